/*
 * Stand-in for the probe that loads this plug-in (an OSGi runtime with iPOJO, its probe
 * manager and its JMX connection service), which can't be had here. It keeps the targets
 * its caller registers, connects to them with the JDK's JMX connector, and does iPOJO's
 * part for JmxCollectorService. Its main is the example.
 */
package org.ow2.jasmine.probe.standin;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.ow2.jasmine.probe.JasmineIndicValue;
import org.ow2.jasmine.probe.JasmineIndicator;
import org.ow2.jasmine.probe.JasmineSingleResult;
import org.ow2.jasmine.probe.JasmineTarget;
import org.ow2.jasmine.probe.collector.JasmineCollector;
import org.ow2.jasmine.probe.collector.JasmineCollectorException;
import org.ow2.jasmine.probe.collectors.jmx.internal.JmxCollectorService;
import org.ow2.jasmine.probe.jmxconnection.JmxConnectionService;
import org.ow2.jasmine.probe.probemanager.ProbeManager;

public class ProbeStandIn implements ProbeManager, JmxConnectionService {

    private final Map<String, JasmineTarget> targets = new ConcurrentHashMap<String, JasmineTarget>();

    /**
     * one connector per target name
     */
    private final Map<String, JMXConnector> connectors = new ConcurrentHashMap<String, JMXConnector>();

    /**
     * @param name the target name
     * @param url its JMX service URL
     */
    public void addTarget(String name, String url) {
        JasmineTarget target = new JasmineTarget();
        target.setName(name);
        target.setUrl(url);
        targets.put(name, target);
    }

    public JasmineTarget getTarget(String name) {
        return name == null ? null : targets.get(name);
    }

    public MBeanServerConnection getMBeanServerConnection(JasmineTarget target) throws IOException {
        JMXConnector connector = connectors.get(target.getName());
        if (connector == null) {
            connector = JMXConnectorFactory.connect(new JMXServiceURL(target.getUrl()));
            connectors.put(target.getName(), connector);
        }
        return connector.getMBeanServerConnection();
    }

    /**
     * Create the component, inject its @Requires fields and its @ServiceProperty, and
     * call its @Validate method, as iPOJO does.
     *
     * @return the started service
     */
    public JmxCollectorService startCollectorService() throws ReflectiveOperationException {
        JmxCollectorService service = new JmxCollectorService();
        inject(service, "jmxConnectionService", this);
        inject(service, "probeManager", this);
        inject(service, "indicatorType", "jmx");
        service.start();
        return service;
    }

    private static void inject(Object component, String field, Object value) throws ReflectiveOperationException {
        Field f = component.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(component, value);
    }

    private static JasmineIndicator indicator(String name, String target, String mbean, String attr, int scale) {
        JasmineIndicator indicator = new JasmineIndicator();
        indicator.setName(name);
        indicator.setType("jmx");
        indicator.setScale(scale);
        indicator.getProperties().put(JmxCollectorService.PROP_TARGET, target);
        indicator.getProperties().put(JmxCollectorService.PROP_MBEAN, mbean);
        indicator.getProperties().put(JmxCollectorService.PROP_ATTR, attr);
        return indicator;
    }

    /**
     * The example: polls this JVM's platform MBeanServer through a loopback JMX connector.
     */
    public static void main(String[] args) throws Exception {
        int period = 2;
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi://localhost"), null, ManagementFactory.getPlatformMBeanServer());
        server.start();
        ProbeStandIn probe = new ProbeStandIn();
        try {
            probe.addTarget("local", server.getAddress().toString());
            JmxCollectorService service = probe.startCollectorService();
            JasmineCollector[] collectors = {
                service.getCollector(indicator("heap", "local", "java.lang:type=Memory",
                        "HeapMemoryUsage.used,HeapMemoryUsage.max", 1024), period, null),
                service.getCollector(indicator("threads", "local", "java.lang:type=Threading",
                        "ThreadCount,PeakThreadCount", 1), period, null)
            };
            try {
                service.getCollector(indicator("remote", "nowhere", "java.lang:type=Memory", null, 1), period, null);
            } catch (JasmineCollectorException e) {
                System.out.println("refused: " + e.getMessage());
            }
            for (int round = 0; round < 3; round++) {
                Thread.sleep(period * 1000L);
                for (JasmineCollector collector : collectors) {
                    JasmineIndicValue value = collector.getLastResult();
                    if (value == null) {
                        continue;
                    }
                    StringBuilder line = new StringBuilder(value.getName() + ":");
                    for (JasmineSingleResult result : value.getValues()) {
                        line.append(' ').append(result.getName()).append('=').append(result.getValue());
                    }
                    System.out.println(line);
                }
            }
        } finally {
            for (JMXConnector connector : probe.connectors.values()) {
                connector.close();
            }
            server.stop();
        }
    }
}
