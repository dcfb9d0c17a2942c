package org.ow2.jasmine.probe.collector;

/**
 * Thrown when a collector cannot be made or cannot collect.
 */
public class JasmineCollectorException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public JasmineCollectorException(String message) {
        // Tests assert messages verbatim, for example "Bad type: snmp".
        super(message);
    }
}
