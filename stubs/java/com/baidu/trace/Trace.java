package com.baidu.trace;

/**
 * Stand-in for the Baidu track service's track (not served by any registry): which service and
 * which tracked person.
 */
public class Trace {

    private final long serviceId;
    private final String entityName;

    public Trace(long serviceId, String entityName) {
        this.serviceId = serviceId;
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
