/*
 * Stand-in for the maker's logging library, which is not fetched here:
 * only the members this plug-in calls, handed on to java.util.logging.
 */
package org.ow2.util.log;

/**
 * Gives the logger of a class.
 */
public final class LogFactory {

    private LogFactory() {
    }

    /**
     * @param clazz the class that logs
     * @return a logger named after the class
     */
    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
