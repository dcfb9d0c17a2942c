/*
 * Stand-in for the maker's logging library, which is not fetched here:
 * only the members this plug-in calls, handed on to java.util.logging.
 */
package org.ow2.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named logger.
 */
public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void debug(String message) {
        logger.log(Level.FINE, message);
    }

    public void warn(String message) {
        logger.log(Level.WARNING, message);
    }

    public void error(String message) {
        logger.log(Level.SEVERE, message);
    }
}
