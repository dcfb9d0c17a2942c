/*
 * Tests JmxCollector without any MBeanServer by handing addResult the same Metric lists the worker
 * builds, then reading getLastResult. The cases cover naming and filtering of each value kind,
 * scaling, caching of the last result, and the parsing of the attr list and the MBean pattern. The
 * usage and values helpers are also used by JmxCollectorServiceTest.
 */
package org.ow2.jasmine.probe.collectors.jmx.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.junit.Test;
import org.ow2.jasmine.probe.JasmineIndicValue;
import org.ow2.jasmine.probe.JasmineIndicator;
import org.ow2.jasmine.probe.JasmineSingleResult;
import org.ow2.jasmine.probe.collector.JasmineCollectorException;
import org.ow2.jasmine.probe.collectors.jmx.Metric;

/**
 * JmxCollector's rules, fed through addResult as the worker feeds it.
 */
public class JmxCollectorTest {

    /**
     * Scale lives on the indicator. The arguments after the indicator are the period, the MBean
     * pattern and the attr list.
     */
    private static JmxCollector collector(String attr, int scale) {
        JasmineIndicator indicator = new JasmineIndicator();
        indicator.setName("ind");
        indicator.setType("jmx");
        indicator.setScale(scale);
        return new JmxCollector("indnull", indicator, 10, "test:type=Sample", attr);
    }

    /**
     * Takes alternating name and value arguments and returns one Metric, stamped 42, as if one
     * MBean had matched.
     */
    private static List<Metric> poll(Object... nameValues) {
        AttributeList list = new AttributeList();
        for (int i = 0; i < nameValues.length; i += 2) {
            list.add(new Attribute((String) nameValues[i], nameValues[i + 1]));
        }
        return new ArrayList<Metric>(Collections.singletonList(new Metric(42L, list)));
    }

    /**
     * The item order is max then used, while the arguments are (used, max); both items are LONG,
     * so values come back as Long.
     */
    static CompositeDataSupport usage(long used, long max) throws Exception {
        CompositeType type = new CompositeType("Usage", "usage", new String[] {"max", "used"},
                new String[] {"max", "used"}, new OpenType<?>[] {SimpleType.LONG, SimpleType.LONG});
        return new CompositeDataSupport(type, new String[] {"max", "used"}, new Object[] {max, used});
    }

    /**
     * A LinkedHashMap keeps the results in order, so tests can compare the order of names.
     */
    static Map<String, Number> values(JasmineIndicValue jiv) {
        Map<String, Number> values = new LinkedHashMap<String, Number>();
        for (JasmineSingleResult jsr : jiv.getValues()) {
            values.put(jsr.getName(), jsr.getValue());
        }
        return values;
    }

    @Test
    public void everyKindOfValueIsNamedAndFiltered() throws Exception {
        JmxCollector collector = collector("Count,Counts,Sizes,Usage.used,Missing", 1);
        // A reverse-ordered map iterates "b" first, yet the expected names are Sizes.a then
        // Sizes.b, so map keys come out sorted whatever the map's own order.
        Map<String, Integer> sizes = new TreeMap<String, Integer>(Collections.reverseOrder());
        sizes.put("a", 1);
        sizes.put("b", 2);
        // The null Missing value gives no result, Other is not in the attr list and is dropped,
        // and Usage.used keeps only that subkey of the composite.
        collector.addResult(poll("Count", 5, "Counts", new long[] {7, 8}, "Sizes", sizes,
                "Usage", usage(3, 10), "Missing", null, "Other", 9));

        JasmineIndicValue jiv = collector.getLastResult();
        assertEquals("ind", jiv.getName());
        assertEquals(Arrays.asList("Count", "Counts[0]", "Counts[1]", "Sizes.a", "Sizes.b", "Usage.used"),
                new ArrayList<String>(values(jiv).keySet()));
        // With scale 1 the polled types stay as they were: Integer 5, Long array elements, Integer
        // map values, Long composite item.
        assertEquals(Arrays.<Number>asList(5, 7L, 8L, 1, 2, 3L), new ArrayList<Number>(values(jiv).values()));
        // Each result takes the timestamp of the Metric it came from.
        assertEquals(42L, jiv.getValues().get(0).getTimestamp());
    }

    @Test
    public void bareEntryTakesEverySubkeyAndScaleDivides() throws Exception {
        // Scale 4 divides each value: max 10 / 4 = 2.5 and used 6 / 4 = 1.5. A bare "Usage" entry
        // takes both subkeys.
        JmxCollector collector = collector("Usage", 4);
        collector.addResult(poll("Usage", usage(6, 10)));

        Map<String, Number> values = values(collector.getLastResult());
        assertEquals(2, values.size());
        assertEquals(2.5, values.get("Usage.max").doubleValue(), 0);
        assertEquals(1.5, values.get("Usage.used").doubleValue(), 0);
    }

    @Test
    public void valueIsCachedUntilTheNextPoll() throws Exception {
        JmxCollector collector = collector("Count", 1);
        // Before any poll there is no result, not an empty one.
        assertNull(collector.getLastResult());

        collector.addResult(poll("Count", 1));
        JasmineIndicValue first = collector.getLastResult();
        assertSame(first, collector.getLastResult());

        // A poll that matched no MBean leaves the previous result in place.
        collector.addResult(new ArrayList<Metric>());
        assertSame(first, collector.getLastResult());

        collector.addResult(poll("Count", 2));
        JasmineIndicValue second = collector.getLastResult();
        assertNotSame(first, second);
        assertEquals(2, values(second).get("Count"));
    }

    @Test
    public void patternAndAttributeNamesAreParsed() throws Exception {
        // Indexes and subkeys are cut off and spaces trimmed, but duplicates stay in entry order
        // (Usage twice); JmxWorker removes them before asking the MBean.
        assertArrayEquals(new String[] {"Counts", "Usage", "Usage", "Count"},
                collector("Counts[1], Usage.used,Usage.max,Count", 1).getAttributes());
        try {
            new JmxCollector("bad", new JasmineIndicator(), 10, "no pattern", "Count").getObjectName();
            fail("malformed pattern accepted");
        } catch (JasmineCollectorException e) {
            // The message quotes the pattern exactly as given.
            assertEquals("Malformed pattern: no pattern", e.getMessage());
        }
    }
}
