package org.ow2.jasmine.probe.collector;

import java.util.Collection;

import org.ow2.jasmine.probe.JasmineIndicator;
import org.ow2.jasmine.probe.JasminePropertyInfo;

/**
 * Gives the collectors of one indicator type.
 */
public interface JasmineCollectorService {

    /**
     * @param indicator the indicator to fill in
     * @param period the polling period in seconds
     * @param prefix the prefix of the collector
     * @return the collector
     * @throws JasmineCollectorException if the indicator cannot be collected
     */
    JasmineCollector getCollector(JasmineIndicator indicator, int period, String prefix)
            throws JasmineCollectorException;

    /**
     * @return the properties that an indicator of this type takes
     */
    Collection<JasminePropertyInfo> getPropertiesInfo();
}
