package org.ow2.jasmine.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * The values collected for an indicator.
 */
public class JasmineIndicValue {

    private String name;

    private List<JasmineSingleResult> values = new ArrayList<JasmineSingleResult>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The live list, not a copy: addValue and every caller of this getter change the same list.
     */
    public List<JasmineSingleResult> getValues() {
        return values;
    }

    /**
     * @param value a value to add to the indicator
     */
    public void addValue(JasmineSingleResult value) {
        values.add(value);
    }
}
