package org.ow2.jasmine.probe;

/**
 * A monitored target: its name and its JMX service URL.
 */
public class JasmineTarget {

    private String name;

    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Expected in service:jmx form, as the tests and the example register it.
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
