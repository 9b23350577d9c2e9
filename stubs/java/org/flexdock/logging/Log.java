/*
 * Stand-in for org.flexdock.logging.Log of the flexdock docking library, which Debian's flexdock
 * 1.2.4 lacks. Only the members the program calls: error and debug messages, passed on to
 * java.util.logging under the logger name "org.flexdock".
 */
package org.flexdock.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private static final Logger LOGGER = Logger.getLogger("org.flexdock");

    public static void error(String msg) {
        LOGGER.log(Level.SEVERE, msg);
    }

    public static void debug(String msg) {
        LOGGER.log(Level.FINE, msg);
    }
}
