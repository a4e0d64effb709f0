/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named log; messages go to java.util.logging under the class name.
 */
public class Log {

    private final Logger logger;

    private Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public static Log getLog(Class<?> forClass) {
        return new Log(forClass.getName());
    }

    public void debug(Object message) {
        log(Level.FINE, message, null);
    }

    public void debug(Object message, Throwable error) {
        log(Level.FINE, message, error);
    }

    public void info(Object message) {
        log(Level.INFO, message, null);
    }

    public void info(Object message, Throwable error) {
        log(Level.INFO, message, error);
    }

    public void warn(Object message) {
        log(Level.WARNING, message, null);
    }

    public void warn(Object message, Throwable error) {
        log(Level.WARNING, message, error);
    }

    public void error(Object message) {
        log(Level.SEVERE, message, null);
    }

    public void error(Object message, Throwable error) {
        log(Level.SEVERE, message, error);
    }

    private void log(Level level, Object message, Throwable error) {
        if (message instanceof Throwable t && error == null) {
            logger.log(level, t.getMessage(), t);
        } else {
            logger.log(level, String.valueOf(message), error);
        }
    }
}
