package org.ow2.jasmine.probe.collectors;

import org.ow2.jasmine.probe.JasmineIndicator;
import org.ow2.jasmine.probe.collector.JasmineCollector;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

/**
 * Base of the polling collectors: one per indicator.
 */
public abstract class JCollector implements JasmineCollector {

    /**
     * logger
     */
    protected Log logger = LogFactory.getLog(getClass());

    /**
     * the name of the collector
     */
    private String name;

    /**
     * the indicator we are filling
     */
    protected JasmineIndicator indicator;

    /**
     * the polling period in seconds
     */
    protected int period;

    /**
     * @param name the name of the collector
     * @param indicator the indicator we are filling
     * @param period the polling period in seconds
     */
    public JCollector(String name, JasmineIndicator indicator, int period) {
        this.name = name;
        this.indicator = indicator;
        this.period = period;
    }

    /**
     * @return the indicator we are filling
     */
    public JasmineIndicator getIndicator() {
        return indicator;
    }

    /**
     * @param value a polled value
     * @param scale the indicator scale
     * @return the value divided by the scale
     */
    protected Number divideValues(Number value, int scale) {
        // Always gives a Double, for example 6 with scale 4 gives 1.5. The division is in double,
        // so scale 0 gives Infinity or NaN rather than an exception, and a null value throws
        // NullPointerException.
        return value.doubleValue() / scale;
    }
}
