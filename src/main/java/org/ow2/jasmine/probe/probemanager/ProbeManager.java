package org.ow2.jasmine.probe.probemanager;

import org.ow2.jasmine.probe.JasmineTarget;

/**
 * Knows the targets of the probe.
 */
public interface ProbeManager {

    /**
     * @param name the target name
     * @return the target, or null if unknown
     */
    JasmineTarget getTarget(String name);
}
