/*
 * Holds one sample of an indicator: its name, a Number value and the millisecond timestamp, which
 * JmxCollectorTest shows is copied from the Metric of the poll.
 */
package org.ow2.jasmine.probe;

/**
 * One named numeric value, with the time it was collected.
 */
public class JasmineSingleResult {

    private String name;

    /**
     * in milliseconds
     */
    private long timestamp;

    /**
     * A Number, so that Integer, Long and scaled Double values all fit, as the tests read them
     * back.
     */
    private Number value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Number getValue() {
        return value;
    }

    public void setValue(Number value) {
        this.value = value;
    }
}
