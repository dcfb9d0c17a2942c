package org.ow2.jasmine.probe.collectors.jmx.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.jasmine.probe.JasmineIndicValue;
import org.ow2.jasmine.probe.JasmineIndicator;
import org.ow2.jasmine.probe.JasminePropertyInfo;
import org.ow2.jasmine.probe.collector.JasmineCollector;
import org.ow2.jasmine.probe.collector.JasmineCollectorException;
import org.ow2.jasmine.probe.standin.ProbeStandIn;

/**
 * The service as the probe joins it, polling a loopback JMX connector server.
 */
public class JmxCollectorServiceTest {

    /**
     * There is one attribute of each kind the collector flattens: a plain int, a long array, a map
     * and a CompositeData, so every naming rule is exercised through a real connection.
     */
    public interface SampleMBean {
        int getCount();

        long[] getCounts();

        Map<String, Integer> getSizes();

        CompositeData getUsage() throws Exception;
    }

    public static class Sample implements SampleMBean {
        private int count;

        /**
         * Each read returns a higher count, so two polls give different values; synchronized so
         * that concurrent reads never share a number.
         */
        public synchronized int getCount() {
            return ++count;
        }

        public long[] getCounts() {
            return new long[] {7, 8};
        }

        /**
         * A TreeMap yields "a" before "b" even though "b" is put first.
         */
        public Map<String, Integer> getSizes() {
            Map<String, Integer> sizes = new TreeMap<String, Integer>();
            sizes.put("b", 2);
            sizes.put("a", 1);
            return sizes;
        }

        public CompositeData getUsage() throws Exception {
            // This is the helper from JmxCollectorTest: used 3, max 10.
            return JmxCollectorTest.usage(3, 10);
        }
    }

    private static JMXConnectorServer server;

    private static ProbeStandIn probe;

    private JmxCollectorService service;

    @BeforeClass
    public static void startTargets() throws Exception {
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        // Registered as test:type=Sample, which the pattern test:* used by every indicator here
        // matches.
        mbs.registerMBean(new StandardMBean(new Sample(), SampleMBean.class), new ObjectName("test:type=Sample"));
        // The URL has no port or path, so the server picks them; after start, getAddress gives the
        // full URL that the local target uses.
        server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi://localhost"), null, mbs);
        server.start();
        int closedPort;
        // Port 0 binds a free port, and the try block closes it again, so the dead URL points at a
        // port that is very likely unused and its connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        probe = new ProbeStandIn();
        probe.addTarget("local", server.getAddress().toString());
        probe.addTarget("dead", "service:jmx:rmi:///jndi/rmi://localhost:" + closedPort + "/jmxrmi");
    }

    @AfterClass
    public static void stopTargets() throws Exception {
        server.stop();
    }

    @Before
    public void startService() throws Exception {
        // A fresh service per test, so collectors made in one test are not returned in another.
        service = probe.startCollectorService();
    }

    /**
     * attr may be null; withoutAttrEveryAttributeIsPolled relies on that to poll every attribute.
     */
    private static JasmineIndicator indicator(String type, String target, String attr) {
        JasmineIndicator indicator = new JasmineIndicator();
        indicator.setName("sample");
        indicator.setType(type);
        indicator.getProperties().put("target", target);
        indicator.getProperties().put("mbean", "test:*");
        indicator.getProperties().put("attr", attr);
        return indicator;
    }

    /**
     * @return the first result that is not null and not the previous one
     */
    private static JasmineIndicValue next(JasmineCollector collector, JasmineIndicValue previous) throws Exception {
        // Up to 100 tries, 100 ms apart, so about ten seconds before failing. The identity check
        // works because the collector keeps returning the same object until a new poll arrives.
        for (int i = 0; i < 100; i++) {
            JasmineIndicValue value = collector.getLastResult();
            if (value != null && value != previous) {
                return value;
            }
            Thread.sleep(100);
        }
        fail("no new result");
        return null;
    }

    @Test
    public void propertiesInfoTellsWhatIsRequired() {
        List<String> infos = new ArrayList<String>();
        for (JasminePropertyInfo info : service.getPropertiesInfo()) {
            infos.add(info.getName() + "=" + info.isRequired());
        }
        // The order is checked too: target and mbean are required, attr is optional.
        assertEquals(Arrays.asList("target=true", "mbean=true", "attr=false"), infos);
    }

    @Test
    public void oneCollectorPerIndicatorAndPrefix() throws Exception {
        JasmineIndicator indicator = indicator("jmx", "local", "Count");
        JasmineCollector collector = service.getCollector(indicator, 10, "p1");
        // The same indicator and prefix give the very same collector; another prefix gives a new
        // one.
        assertSame(collector, service.getCollector(indicator, 10, "p1"));
        assertNotSame(collector, service.getCollector(indicator, 10, "p2"));
        try {
            service.getCollector(indicator("snmp", "local", "Count"), 10, "p3");
            fail("bad type accepted");
        } catch (JasmineCollectorException e) {
            assertEquals("Bad type: snmp", e.getMessage());
        }
        try {
            service.getCollector(indicator("jmx", "nowhere", "Count"), 10, "p3");
            fail("unknown target accepted");
        } catch (JasmineCollectorException e) {
            assertEquals("Unknown target: nowhere", e.getMessage());
        }
    }

    @Test
    public void pollsTheAttributesOfTheTarget() throws Exception {
        // A null prefix is accepted.
        JasmineCollector collector = service.getCollector(indicator("jmx", "local", "Count,Counts,Sizes,Usage"), 10, null);
        JasmineIndicValue first = next(collector, null);
        Map<String, Number> values = JmxCollectorTest.values(first);
        // The array becomes indexed names, while the map and the composite become dotted names in
        // sorted key order.
        assertEquals(Arrays.asList("Count", "Counts[0]", "Counts[1]", "Sizes.a", "Sizes.b", "Usage.max", "Usage.used"),
                new ArrayList<String>(values.keySet()));
        // subList(1, 7) skips Count, whose value grows with every read; the rest are Long for the
        // array and composite items and Integer for the map values.
        assertEquals(Arrays.<Number>asList(7L, 8L, 1, 2, 10L, 3L),
                new ArrayList<Number>(values.values()).subList(1, 7));

        Map<String, Number> later = JmxCollectorTest.values(next(collector, first));
        // The later result comes from a new poll, and getCount has been read again since, so its
        // count is higher.
        assertTrue(later.get("Count").intValue() > values.get("Count").intValue());
    }

    @Test
    public void withoutAttrEveryAttributeIsPolled() throws Exception {
        JasmineCollector collector = service.getCollector(indicator("jmx", "local", null), 10, "all");
        // Compared as sets, since this order comes from the MBean's attribute info rather than
        // from the attr list.
        assertEquals(new TreeSet<String>(Arrays.asList("Count", "Counts[0]", "Counts[1]", "Sizes.a", "Sizes.b",
                "Usage.max", "Usage.used")), new TreeSet<String>(JmxCollectorTest.values(next(collector, null)).keySet()));
    }

    @Test
    public void unreachableTargetDoesNotStopTheOthers() throws Exception {
        // getCollector accepts the dead target because it is known; the failed connection only
        // shows up while polling.
        JasmineCollector dead = service.getCollector(indicator("jmx", "dead", "Count"), 10, null);
        JasmineCollector local = service.getCollector(indicator("jmx", "local", "Count"), 10, "other");
        // Two successive fresh results from local prove its polling went on while dead failed, and
        // dead still has nothing.
        next(local, next(local, null));
        assertNull(dead.getLastResult());
    }
}
