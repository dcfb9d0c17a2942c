package org.ow2.jasmine.probe.collectors.jmx.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.ow2.jasmine.probe.JasmineTarget;
import org.ow2.jasmine.probe.collectors.jmx.Metric;
import org.ow2.jasmine.probe.jmxconnection.JmxConnectionService;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

/**
 * Polls the MBeans of one target for its collectors, in a daemon thread
 * started when the worker is made.
 */
public class JmxWorker implements Runnable {

    /**
     * time between two polling rounds, in milliseconds
     */
    private static final long ROUND = 1000;

    private Log logger = LogFactory.getLog(JmxWorker.class);

    private final JasmineTarget target;

    private final JmxConnectionService jmxConnectionService;

    /**
     * added from the thread of getCollector, read by the polling thread
     */
    private final List<JmxCollector> collectors = new CopyOnWriteArrayList<JmxCollector>();

    /**
     * @param target the target to poll
     * @param jmxConnectionService gives the connection to the target
     */
    public JmxWorker(JasmineTarget target, JmxConnectionService jmxConnectionService) {
        this.target = target;
        this.jmxConnectionService = jmxConnectionService;
        // The thread starts inside the constructor, so target and jmxConnectionService must be set
        // before this line. Daemon, so it does not keep the JVM alive; the loop ends only on
        // interrupt.
        Thread thread = new Thread(this, "JmxWorker-" + target.getName());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * @param collector a collector to poll for
     */
    public void addCollector(JmxCollector collector) {
        // The loop iterates a snapshot, so a collector added mid-round is polled from the next
        // round on.
        collectors.add(collector);
    }

    public void run() {
        while (true) {
            for (JmxCollector collector : collectors) {
                // needResult is checked once per ROUND, so polls fall on one-second round
                // boundaries whatever the period.
                if (collector.needResult()) {
                    poll(collector);
                }
            }
            try {
                Thread.sleep(ROUND);
            } catch (InterruptedException e) {
                // An interrupt ends the worker for good; the interrupt flag is not restored.
                return;
            }
        }
    }

    /**
     * Get the attributes of the MBeans matching the collector's pattern.
     * A failure is logged; the next round tries again.
     */
    private void poll(JmxCollector collector) {
        try {
            // If this fails, for example for an unreachable target, the catch below logs it,
            // addResult is skipped and the collector's last result stays as it was.
            MBeanServerConnection mbsc = jmxConnectionService.getMBeanServerConnection(target);
            // one request per attribute, even when several entries share it
            String[] attributes = new LinkedHashSet<String>(Arrays.asList(collector.getAttributes()))
                    .toArray(new String[0]);
            // One timestamp for every MBean of this poll, taken before the queries.
            long timestamp = System.currentTimeMillis();
            List<Metric> metrics = new ArrayList<Metric>();
            // If no MBean matches, an empty list is still handed to addResult.
            for (ObjectName name : mbsc.queryNames(collector.getObjectName(), null)) {
                String[] names = attributes;
                if (names.length == 0) { // no attr list: all the attributes of the MBean
                    MBeanAttributeInfo[] infos = mbsc.getMBeanInfo(name).getAttributes();
                    names = new String[infos.length];
                    for (int i = 0; i < infos.length; i++) {
                        names[i] = infos[i].getName();
                    }
                }
                // Per JMX, getAttributes leaves out attributes it cannot read instead of failing
                // the whole call.
                metrics.add(new Metric(timestamp, mbsc.getAttributes(name, names)));
            }
            collector.addResult(metrics);
        } catch (Exception e) {
            // Only the exception's toString is logged, not its stack trace.
            logger.error("Poll of " + target.getName() + " failed: " + e);
        }
    }
}
