package org.ow2.jasmine.probe.collectors.jmx.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.ServiceProperty;
import org.apache.felix.ipojo.annotations.Validate;
import org.ow2.jasmine.probe.JasmineIndicator;
import org.ow2.jasmine.probe.JasminePropertyInfo;
import org.ow2.jasmine.probe.JasmineTarget;
import org.ow2.jasmine.probe.collector.JasmineCollector;
import org.ow2.jasmine.probe.collector.JasmineCollectorException;
import org.ow2.jasmine.probe.collector.JasmineCollectorService;
import org.ow2.jasmine.probe.collectors.JCollector;
import org.ow2.jasmine.probe.jmx.JmxBrowserService;
import org.ow2.jasmine.probe.jmxconnection.JmxConnectionService;
import org.ow2.jasmine.probe.probemanager.ProbeManager;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

/**
 * A JmxCollectorService is the endpoint/root node for operations on jmx 
 * collectors. Can raised to a service for probemanager
 * TODO accept "jmx" only for now, more types could be added for example a 
 *      jmxprodstats and what is in probehmxlist in monitor
 * TODO use 1 singleton probe for all collectors of a same type (or limit dans le
 *      nombre de threads de polling
 * TODO counters to measure useless polls
 * TODO should not be stopped for none use
 * TODO metric tree cache
 */
@Component(name="JmxCollectorService")
@Provides
public class JmxCollectorService implements JasmineCollectorService, JmxBrowserService {
    /**
     * logger
     */
    protected Log logger;
    
     /**
     * Map of the fully identified collectors -> JmxCollector
     */
    private HashMap<String,JmxCollector> collectorList;
    
    /**
     * Map of the mbean workers /one per target
     */
    private HashMap<String,JmxWorker> workerList;
    
    /**
     * the JasminePropertyInfo list
     */
    private Collection<JasminePropertyInfo> properties;
    
    /**
     * the properties
     */
    public static final String PROP_TARGET = "target";
    /**
     * Keys read from the indicator properties in getCollector. They must match the names published
     * in start().
     */
    public static final String PROP_MBEAN = "mbean";
    public static final String PROP_ATTR = "attr";
  
    /**
     * our unique type binding
     */
    @ServiceProperty(name="indicator.type", value="jmx")
    private String indicatorType;
    
    /**
     * the dependency on a jmxConnection service 
     */
    @Requires
    private JmxConnectionService jmxConnectionService = null;

    /**
     * the dependency on the probemanager, used to look up targets
     */
    @Requires
    ProbeManager probeManager = null;
    
    //TODO imbedded ObjectInstances storage ? more to the jmxbrowser ?
    
    /**
     * Create an instance of the component
     */
    public JmxCollectorService() {
        // default is create
        this(null);
    }

    /**
     * Initialize an instance of the collector
     * @param instance InstanceManager injected by iPojo OSGi runtime.
     */
    private JmxCollectorService(InstanceManager instance) {

        // create the mandatory fields here
        this.logger = LogFactory.getLog(JCollector.class);//XXX replace by our?
        // The maps are created here rather than in start(), so they exist before the component is
        // validated.
        this.collectorList = new HashMap<String, JmxCollector>();
        this.workerList = new HashMap<String, JmxWorker>();
        this.jmxConnectionService = null;
        this.probeManager = null;
    }

    /**
     * Call when the component is started
     * This method is automatically executed by iPOJO because of the annotation.
     * set the properties info for the jmx collector
     */
    @Validate
    public void start() { 
        // Before start() runs, getPropertiesInfo returns null.
        this.properties = new ArrayList<JasminePropertyInfo>();
        this.properties.add(new JasminePropertyInfo(PROP_TARGET, "Jmx target name", true));
        this.properties.add(new JasminePropertyInfo(PROP_MBEAN, "MBean Jmx filter", true));
        this.properties.add(new JasminePropertyInfo(PROP_ATTR, "Comma separated list of attributes", false));
    }
    
    /**
     * Call when the component is stopping
     * This method is automatically executed by iPOJO because of the annotation.
     */
    @Invalidate
    public void stop() {
    }

    /**
     * Get a new polling collector for a jmx of a specialized JMX probe
     * 
     * @param indicator the one we want to fill-in 
     * @param period the polling period in seconds
     * @param prefix the prefix of this collector
     * 
     * @return the collector
     */
    public synchronized JasmineCollector getCollector(JasmineIndicator indicator, int period,
            String prefix) throws JasmineCollectorException {
        //TODO if prefix specified => by probeid
        //else by host/port/url TODO single level MBS name cache
        //FIXME 2 levels for target 1 per probeid and one per agentname
        
        //  we assume that probe ask for only one property in a property 
        // (ie Object[0])

        //we always create a new collector by jmx indicator 
        //-> one for a few Objects for each probe ?
        // -> we should use the best one, maybe more than one in order to target
        //    multiple attribute in order to have a consistent snapshot of 
        //    the mbeans (they belong to several classloader and domain)
        
        String key = indicator.getName()+prefix;
        // The key is the indicator name concatenated with the prefix. A null prefix appends
        // "null", and the same indicator under another prefix gets a separate collector. The
        // method is synchronized, so the lookup and the inserts into both maps happen atomically.
        JmxCollector collector = this.collectorList.get(key);
        
        // Checks only run on the first request for a key. Later calls return the existing
        // collector and ignore the period passed in.
        if (collector == null) {
            //TODO check prefix null ?
            if (! indicator.getType().equals(indicatorType)) {
                logger.error("Bad type: " + indicator.getType());
                throw new JasmineCollectorException("Bad type: " + indicator.getType());
            }
            Map<String, String> props = indicator.getProperties();
            String target = props.get(PROP_TARGET);
            String mbean = props.get(PROP_MBEAN);
            String attr = props.get(PROP_ATTR);
            
            // The target must already be known to the probe manager. If it is not, the call throws
            // and nothing is registered.
            JasmineTarget jt = this.probeManager.getTarget(target);
            if (jt == null) {
                logger.error("Unknown target: " + target);
                throw new JasmineCollectorException("Unknown target: " + target);
            }
            
            // attr is the optional property and may be null here.
            collector = new JmxCollector(key,indicator,period,mbean,attr);
            //create a jmxindicator
            collectorList.put(key, collector); 
            
            //create a probeworker
            JmxWorker jmxworker = workerList.get(target);
            if (jmxworker == null) {
                jmxworker = new JmxWorker(jt, jmxConnectionService);
                workerList.put(target, jmxworker);
            }
            jmxworker.addCollector(collector);
        }

        //TODO collect the connections, cache them, and create a listener that test
        //  if they are still valid
        return collector;
    }
    
    /**
     * @return JasminePropertyInfo for the collectors of this type
     */
    public Collection<JasminePropertyInfo> getPropertiesInfo() {
        // This is the same collection built in start(), not a copy.
        return properties;
    }


}
