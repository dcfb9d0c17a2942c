package org.ow2.jasmine.probe.collector;

import org.ow2.jasmine.probe.JasmineIndicValue;

/**
 * A collector fills in one indicator.
 */
public interface JasmineCollector {

    /**
     * @return the last collected value, or null if none is ready
     * @throws JasmineCollectorException if the value cannot be built
     */
    JasmineIndicValue getLastResult() throws JasmineCollectorException;

    /**
     * Stop polling for this collector.
     */
    void stopPolling();
}
