package org.ow2.jasmine.probe;

/**
 * Describes a property that an indicator of a collector type takes.
 */
public class JasminePropertyInfo {

    /**
     * The fields are set only by the constructor and there are no setters, so an instance never
     * changes once made.
     */
    private String name;

    private String description;

    private boolean required;

    /**
     * @param name the property name
     * @param description what the property is
     * @param required true if the indicator must set it
     */
    public JasminePropertyInfo(String name, String description, boolean required) {
        this.name = name;
        this.description = description;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }
}
