/*
 * Serializable holder for a JMX connection's URL, plus optional user, password and protocol
 * providers, all starting null.
 */
package org.ow2.jasmine.probe.collectors.jmx;

import java.io.Serializable;

public class JmxTarget implements Serializable {

    private String jmxUrl = null;
    //user/password: optional
    private String user = null;
    private String password = null;
    //protocolProviders: optional
    private String protocolProviders = null; 

}
