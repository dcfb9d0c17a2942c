package org.ow2.jasmine.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * An indicator that the probe asks a collector to fill in.
 */
public class JasmineIndicator {

    private String name;

    private String type;

    /**
     * the values are divided by the scale; 1 means "do not divide"
     */
    private int scale = 1;

    /**
     * the properties of the indicator, by name
     */
    private Map<String, String> properties = new HashMap<String, String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getScale() {
        return scale;
    }

    /**
     * A scale of 0 is not refused; divideValues divides as double, so it then gives Infinity, or
     * NaN for a zero value.
     */
    public void setScale(int scale) {
        this.scale = scale;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Replaces the map itself, so a null here makes getProperties return null.
     */
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
