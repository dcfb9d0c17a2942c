package org.ow2.jasmine.probe.collectors.jmx;

import javax.management.AttributeList;

/**
 * What one poll of one MBean gave.
 */
public class Metric {

    /**
     * the time of the poll, in milliseconds
     */
    private long timestamp;

    private AttributeList attributeList;

    /**
     * @param timestamp the time of the poll, in milliseconds
     * @param attributeList the polled attributes
     */
    public Metric(long timestamp, AttributeList attributeList) {
        // There is one Metric per matched MBean, and all Metrics of one poll share the timestamp
        // taken before the first query.
        this.timestamp = timestamp;
        this.attributeList = attributeList;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public AttributeList getAttributeList() {
        return attributeList;
    }
}
