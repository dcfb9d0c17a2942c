package org.ow2.jasmine.probe.collectors.jmx.internal;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.management.Attribute;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.ow2.jasmine.probe.JasmineIndicValue;
import org.ow2.jasmine.probe.JasmineIndicator;
import org.ow2.jasmine.probe.JasmineSingleResult;
import org.ow2.jasmine.probe.collector.JasmineCollectorException;
import org.ow2.jasmine.probe.collectors.JCollector;
import org.ow2.jasmine.probe.collectors.jmx.Metric;
import org.ow2.jasmine.probe.util.CsvConverter;

/**
 * 
 * Acts as a virtual indicator to group all the jmx indicators of 
 * specified domain,props,key. A probe has only one indicator (can have multiple 
 * measures). So a probe would have many JmxCollectors (one for each different 
 * pattern.
 *
 */
public class JmxCollector extends JCollector {
    
    //TODO get rid if all this stuff when parsing/checking (done late)
    
    /**
     * Target->pattern->attlist
     * One collector can poll multiple attributes for a single pattern
     * The attlist can 
     *     (a) include the attributes name(s) (and subattributes if a composite/enum)
     *     (b) not include the attributes name (and subattributes) if a simple one
     * 
     */

    /**
     * String contained in the jasmine definition of the indicator
     */
    private String pattern;
    
    /**
     * the ObjectName we are targetting
     */
    private ObjectName objname=null;
    
    /**
     * the list of attributes we want
     * TODO specify allowed commands
     */
    private Collection<String> attrlist;
    
    /**
     * last polled data for all the attributes targetted
     */
    private List<Metric> metrics = null;
    
    /**
     * cached jasmine return value
     */
    private JasmineIndicValue cached = null;

    /**
     * Creates a new collector
     * 
     * @param name the name of the collector, derived from the indicator
     * @param ind the indicator we are filling
     * @param period the polling period
     * @param mbean the objectname
     * @param csv the attributes (comma separated)
     */
    public JmxCollector(String name,JasmineIndicator ind,int period, String mbean, String csv) {
        super(name,ind,period);
        this.pattern = mbean;
        // Entries may carry an "[i]" or ".sub" suffix: attrName strips it for the JMX query, while
        // isWanted matches against the full entry.
        attrlist = CsvConverter.csv2list(csv);
        if (attrlist == null) { //TODO only on explicit "*" convention
        }
    }
    
    /**
     * lazily return the parsed objectname
     *
     * @return the parsed objectname
     * 
     * @throws JasmineCollectorException if does not parse
     */
    public ObjectName getObjectName() throws JasmineCollectorException {
        // Parsed once and kept. A pattern that fails to parse leaves objname null, so every call
        // retries and throws again.
        if (objname == null) {
            try {
                objname = new ObjectName(pattern);
            } catch (MalformedObjectNameException e) {
                throw new JasmineCollectorException("Malformed pattern: "+ pattern);
            } catch (NullPointerException e) {
                throw new JasmineCollectorException("Null pattern");
            }
        }
        
        return objname;
    }
    
    /**
     * get back all the attributes as one
     * @return the list attributes for the targetted mbeans
     */
    public String[] getAttributes() {
        // One slot per entry, so entries sharing a root repeat it. For example, "Usage.used" and
        // "Usage.max" both give "Usage".
        String[] ret = new String[attrlist.size()];
        int i=0;
        for (String elem: attrlist) {
            String attrname = attrName(elem); //remove optional []/. suffix
            ret[i++] = attrname;
            logger.debug(attrname);
        }
        return ret;
    }
    
    /**
     * return a jasmine value for the indicator
     * 
     * @return a JasmineIndicValue
     */
    @Override
    public synchronized JasmineIndicValue getLastResult() throws JasmineCollectorException {
        // The built value is reused until addResult stores fresh metrics and clears it.
        if (cached != null) {
            logger.debug("cached value returned");
            return cached;
        }
        // Null before the first addResult. Also null after a build, but then the cache above has
        // already answered.
        if (metrics == null) {
            logger.warn("No result ready to return");
            return null;
        }
        JasmineIndicValue jiv = new JasmineIndicValue();
        //maps to a jasmine indicator
        String name = getIndicator().getName();
        logger.debug(name);
        jiv.setName(name);
        
        for (Metric metric : metrics) {
            if (metric.getAttributeList().size() == 0) {
                logger.warn("Result with no value: " + metric.toString());
                continue;
            }
            Iterator it = metric.getAttributeList().iterator();
            while (it.hasNext()) {
                //one value per attribute,split multi types
                Attribute att = (Attribute) it.next();
                //TODO unflatten
                if (att.getValue() == null) {
                    logger.warn("no value for this indicator: " + att.getName());
                    continue; //TODO skip or return ? probes for tests could
                              //accept more (esp. invalid) return vals
                }
                // Array elements are not filtered by isWanted; all of them are emitted. A
                // 3-element "Counts" gives Counts[0], Counts[1] and Counts[2]. Each element must
                // be a Number or the cast throws ClassCastException.
                if (att.getValue().getClass().isArray()) {
                    logger.debug("array: " + att.getName());
                    Object attval = att.getValue();
                    for (int i=0;i<Array.getLength(attval);i++) {
                        String aname = att.getName() + "[" + i + "]";
                        JasmineSingleResult jsr = new JasmineSingleResult();
                        jsr.setName(aname);
                        jsr.setTimestamp(metric.getTimestamp());
                        Number value = (Number)Array.get(attval,i);
                        // Division is skipped when the scale is 1, so unscaled values keep their
                        // original Number type.
                        if (indicator.getScale() != 1) {
                            value = divideValues(value, indicator.getScale());
                        }
                        jsr.setValue(value);
                        jiv.addValue(jsr);
                    }
                } else if (att.getValue() instanceof Map) {
                    logger.debug("map: " + att.getName());
                    Map<?, ?> attval = (Map) att.getValue();
                    //navigate subattrs and constructs names
                    //for each attribute one indicvalue, keys sorted
                    //to get expected order
                    TreeSet<?> ts = new TreeSet(attval.keySet());
                    Iterator<?> itkeys = ts.iterator();
                    while(itkeys.hasNext()) {
                        Object key = itkeys.next();
                        String aname = att.getName() + "." + key.toString();
                        // A bare "Usage" entry accepts every subkey, while "Usage.used" accepts
                        // only that one.
                        if (isWanted(aname)) {
                            //composite/enum data
                            JasmineSingleResult jsr = new JasmineSingleResult();
                            jsr.setName(aname);
                            jsr.setTimestamp(metric.getTimestamp());
                            //TODO use the real ones
                            Number value = (Number)attval.get(key);
                            if (indicator.getScale() != 1) {
                                value = divideValues(value, indicator.getScale());
                            }
                            jsr.setValue(value);
                            jiv.addValue(jsr);
                        }
                    }

                } else if (att.getValue() instanceof CompositeData) {
                    logger.debug("composite: " + att.getName());
                    CompositeData attval = (CompositeData) att.getValue();
                    //navigate subattrs and constructs names
                    //for each attribute one indicvalue
                    Set<String> ks=attval.getCompositeType().keySet();
                    Iterator<String> itkeys = ks.iterator();
                    while (itkeys.hasNext()) {
                        String key = itkeys.next();
                        String aname = att.getName() + "." + key.toString();
                        if (isWanted(aname)) {
                            JasmineSingleResult jsr = new JasmineSingleResult();
                            jsr.setName(aname);
                            jsr.setTimestamp(metric.getTimestamp());
                            // Each composite item must be numeric, or the cast throws
                            // ClassCastException.
                            Number value = (Number)attval.get(key);
                            if (indicator.getScale() != 1) {
                                value = divideValues(value, indicator.getScale());
                            }
                            jsr.setValue(value);
                            jiv.addValue(jsr);
                        }
                    }
                } else {   //unselect unwanted ones in simple and complex values
                    String aname = att.getName();
                    logger.debug("simple: " + aname);
                    if (isWanted(aname)) {
                        //simple data
                        JasmineSingleResult jsr = new JasmineSingleResult();
                        jsr.setName(aname);
                        jsr.setTimestamp(metric.getTimestamp());
                        // A simple attribute must hold a Number.
                        Number value = (Number)att.getValue();
                        if (indicator.getScale() != 1 ) {
                            value = divideValues(value, indicator.getScale());
                        }
                        jsr.setValue(value);
                        jiv.addValue(jsr); 
                    } else {
                        logger.warn("Attribute not wanted ? " +aname); //TODO move to "totrash" ?
                    }
                }
            }
        }
        
        //TODO JasmineIndicValue.attorder ?
        
        cached = jiv;
        // Dropping the metrics makes needResult return true, so the next poll is requested right
        // after a result is consumed.
        metrics = null;
        return jiv;
    }

    /**
     * TODO stop the polling //only stop for unsubscribe of all probes, 
     * so a shared set of collectors for all probes ?
     * 
     */
    @Override
    public void stopPolling() {
        logger.debug("");
        
    }

    /**
     * @return true if we need new polled values (initially and when too old)
     */
    public synchronized boolean needResult() {
        // True when nothing has been polled yet, or when the last poll was already turned into a
        // result.
        if (metrics == null) {
            return true;
        }
        //not using timestamp but metrics ?
        long timestamp = metrics.get(0).getTimestamp();
        if (oldvalue(timestamp)) {
            return true;
        }
        return false;
    }
    
    /**
     * Add new polled values
     * @param metrics polled attributes 
     */
    public synchronized void addResult(List<Metric> metrics) {
        // An empty poll is ignored, which keeps the previous metrics and cached value.
        if (metrics.size() == 0) {
            logger.warn("Empty metric list");
            return;
        }
        //TODO check need ?
        logger.debug("");
        this.metrics = metrics;
        // Invalidates the cache so the next getLastResult rebuilds from these metrics.
        cached = null;
    }

    /**
     * Is timestamp old ?
     * 
     * @param timestamp the time of the polled values, in milliseconds
     * 
     * @return true if too old
     */
    private boolean oldvalue(long timestamp) {
        long now = System.currentTimeMillis();
        // period is in seconds. With period 10, values older than 10000 ms count as stale.
        return (now-timestamp) > period*1000;
        
    }
    
    /**
     * does a attributename comtains subattributes ?
     * @param elem the attribute name
     * @return the prefix before the index/subelem part
     */
    private String attrName(String elem) {
        // An entry ending in ']' must also contain '['. For example, "Counts[2]" gives "Counts".
        if (elem.endsWith("]")) {
            return elem.substring(0,elem.indexOf('[')); 
        }
        if (elem.indexOf('.') > 0) { //a leading '.' is not a separator
            return elem.substring(0,elem.indexOf('.')); 
        }
        return elem;
    }
    
    /**
     * @param attr the name of the CSV emlement
     * @return  true if the element is wanted by the collector
     */
    private boolean isWanted(String attr) {
        // For example, "Usage.used" has root "Usage" and is wanted if either string is listed.
        String root = attrName(attr);
        if (attrlist.isEmpty()) return true; //no attr property: all the attributes
        for (String elem: attrlist) {
            if (elem.equals(attr) || elem.equals(root)) return true;
        }
        return false;
    }

}
