package org.ow2.jasmine.probe.jmxconnection;

import java.io.IOException;

import javax.management.MBeanServerConnection;

import org.ow2.jasmine.probe.JasmineTarget;

/**
 * Connects to the targets.
 */
public interface JmxConnectionService {

    /**
     * @param target the target to connect to
     * @return the connection to its MBeanServer
     * @throws IOException if the target cannot be reached
     */
    MBeanServerConnection getMBeanServerConnection(JasmineTarget target) throws IOException;
}
