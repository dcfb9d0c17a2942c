package org.ow2.jasmine.probe.jmx;

/**
 * A service that browses the MBeans of the targets.
 */
public interface JmxBrowserService {
}
