package monitor;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Routes each message to the outputs registered for its type. Messages of a type with no list yet
 * are kept in a bounded backlog and replayed when an output registers for that type.
 */
public class Logger {
    /**
     * Possible messages types for use with the log() methods.
     * 
     * To add more types, simply create a new Object and add it to this list
     * (there is no need to declare beforehand - it is just an Object).
     * 
     * All that will matter is reference equality.
     */
    public static final Object MSG_DEBUG = new Object();
    public static final Object MSG_ERROR = new Object();
    public static final Object MSG_INFO = new Object();
    public static final Object MSG_WARNING = new Object();
    
    /**
     * Class to represent an output and a default color to use if no other color is given.
     */
    private static class OutputInfo {
        public final Output output;
        public final Color defaultColor;
        
        public OutputInfo(Output output, Color defaultColor) {
            this.output = output;
            this.defaultColor = defaultColor;
        }
    }
    
    /**
     * Class to hold info about a message (content and color).
     */
    private static class MsgInfo {
        public final String msg;
        public final Color msgColor;
        
        public MsgInfo(String msg, Color msgColor) {
            this.msg = msg;
            this.msgColor = msgColor;
        }
    }
    
    /**
     * Interface for message outputs
     */
    public interface Output { 
        
        /**
         * Method to be called for putting a message to the output. If msgCl is
         * null, then the output's default message color should be used instead.
         * If msgType is a type that was never registered, this message should be ignored.
         * 
         * @param msgType the type of message
         * @param msg the message to write
         * @param msgCl the color of the message
         */
        public void log(Object msgType, String msg, Color msgCl);
    }
    
    /**
     * Type keys are plain Objects, so lookup is by identity and each type constant is distinct.
     */
    private static final Map<Object, Vector<OutputInfo>> msgTypeMap = new HashMap<>();
    private static final Map<Object, Vector<MsgInfo>> msgBacklogMap = new HashMap<>();
    
    /**
     * Default message color for INFO messages.
     */
    public static final Color MSG_INFO_COLOR = Color.BLACK;
    
    /**
     * Default message color for WARNING messages.
     */
    public static final Color MSG_WARNING_COLOR = new Color(0xff, 0x53, 0);
    
    /**
     * Default message color for ERROR messages.
     */
    public static final Color MSG_ERROR_COLOR = Color.RED;
    
    /**
     * Default message color for DEBUG messages.
     */
    public static final Color MSG_DEBUG_COLOR = Color.BLACK;
    
    /**
     * Prints a message to the default output(s) for the given message type using
     * the default color for the output.
     * 
     * @param msgType the type / kind of message to print
     * @param msg the message to print
     */
    public static void log(Object msgType, String msg) {
        Vector<OutputInfo> outputInfoList = msgTypeMap.get(msgType);
        
        // Once a type has a list, even an empty one after every output unregisters, its messages
        // are no longer backlogged.
        if (outputInfoList != null) {
            for (Iterator<OutputInfo> outputInfoIter = outputInfoList.iterator(); outputInfoIter.hasNext();) {
                OutputInfo outputInfo = outputInfoIter.next();
                
                // Each output receives its own registered default color.
                outputInfo.output.log(msgType, msg, outputInfo.defaultColor);
            }
        } else {
            // Stored with a null color so that replay uses each output's default.
            backlog(msgType, msg, null);
        }
    }
    
    /**
     * Prints a message to the default output(s) for the given message type using
     * the specified color if layer supports it (Swing controls do).
     * 
     * @param msgType the type / kind of message to print
     * @param msg the message to print
     * @param msgCl the color of the message
     */
    public static void log(Object msgType, String msg, Color msgCl) {
        Vector<OutputInfo> outputInfoList = msgTypeMap.get(msgType);
        
        if (outputInfoList != null) {
            for (Iterator<OutputInfo> outputInfoIter = outputInfoList.iterator(); outputInfoIter.hasNext();) {
                OutputInfo outputInfo = outputInfoIter.next();
                
                // msgCl is passed unchanged, even when null, in which case the output picks its
                // default color.
                outputInfo.output.log(msgType, msg, msgCl);
            }
        } else {
            backlog(msgType, msg, msgCl);
        }
    }
    
    /**
     * Prints a message to the default output(s) for debugging messages using the
     * default color for the output.
     * 
     * @param msg the message to put to the debugging output(s)
     */
    public static void debug(String msg) {
        log(MSG_DEBUG, msg);
    }
    
    /**
     * Prints a message to the default output(s) for debugging messages using the
     * given color if the default output(s) support color (such as in-window log).
     * 
     * @param msg the message to put to the debugging output(s)
     * @param msgCl the message color
     */
    public static void debug(String msg, Color msgCl) {
        log(MSG_DEBUG, msg, msgCl);
    }
    
    /**
     * Prints a message to the default output(s) for info messages using the
     * default color for the output.
     * 
     * @param msg the message to put to the msg output(s)
     */
    public static void info(String msg) {
        log(MSG_INFO, msg);
    }
    
    /**
     * Prints a message to the default output(s) for info messages using the
     * given color if the default output(s) support color (such as in-window log).
     * 
     * @param msg the message to put to the info output(s)
     * @param msgCl the message color
     */
    public static void info(String msg, Color msgCl) {
        log(MSG_INFO, msg, msgCl);
    }
    
    /**
     * Prints a message to the default output(s) for warning messages using the
     * default color for the output.
     * 
     * @param msg the message to put to the warning output(s)
     */
    public static void warning(String msg) {
        log(MSG_WARNING, msg);
    }
    
    /**
     * Prints a message to the default output(s) for warning messages using the
     * given color if the default output(s) support color (such as in-window log).
     * 
     * @param msg the message to put to the warning output(s)
     * @param msgCl the message color
     */
    public static void warning(String msg, Color msgCl) {
        log(MSG_WARNING, msg, msgCl);
    }
    
    /**
     * Prints a message to the default output(s) for error messages using the
     * default color for the output.
     * 
     * @param msg the message to put to the error output(s)
     */
    public static void error(String msg) {
        log(MSG_ERROR, msg);
    }
    
    /**
     * Prints a message to the default output(s) for error messages using the
     * given color if the default output(s) support color (such as in-window log).
     * 
     * @param msg the message to put to the error output(s)
     * @param msgCl the message color
     */
    public static void error(String msg, Color msgCl) {
        log(MSG_ERROR, msg, msgCl);
    }
    
    /**
     * Registers an output for the given message type. Messages of that type
     * that were backlogged are then logged again.
     * 
     * @param msgType the message type that the parameterized output(s) are for
     * @param output the output to send the message to.
     * @param defaultColor the default color for this output (when no color is given)
     */
    public static void registerMessageType(Object msgType, Output output, Color defaultColor) {
        // add output / color pair to the msgTypeMap
        Vector<OutputInfo> outputInfoList = msgTypeMap.get(msgType);
        if (outputInfoList == null) {
            
            outputInfoList = new Vector<>(1);
            msgTypeMap.put(msgType, outputInfoList);
        }
        // Registering the same output twice makes it receive each message twice.
        outputInfoList.add(new OutputInfo(output, defaultColor));
        
        // log the messages that were backlogged
        Vector<MsgInfo> msgBacklogList = msgBacklogMap.get(msgType);
        // Replay goes only to the output being registered. The backlog is never cleared, so each
        // later registration receives it as well.
        if (msgBacklogList != null) {
            
            for (Iterator<MsgInfo> msgInfoIter = msgBacklogList.iterator(); msgInfoIter.hasNext();) {
               
                MsgInfo msgInfo = msgInfoIter.next();
                
                // A null color is replayed with this output's default color, matching how the
                // message was first logged.
                if (msgInfo.msgColor == null) {
                    output.log(msgType, msgInfo.msg, defaultColor);
                } else {
                    output.log(msgType, msgInfo.msg, msgInfo.msgColor);
                }
            }
        }
    }
    
    /**
     * Unregisters an output for the given message type. The given output should
     * be the one that was passed to registerMessageType.
     * 
     * @param msgType the message type that the parameterized output(s) are registered for
     * @param output the output to unregister
     * @return true if the output existed when this method was called and was removed.
     */
    public static boolean unregisterMessageType(Object msgType, Output output) {
        Vector<OutputInfo> outputInfoList = msgTypeMap.get(msgType);
        if (outputInfoList != null) {
            
            for (Iterator<OutputInfo> outputInfoIter = outputInfoList.iterator(); outputInfoIter.hasNext();) {
                
                OutputInfo outputInfo = outputInfoIter.next();
                // Compared by reference, and only the first matching registration is removed.
                if (outputInfo.output == output) {
                    outputInfoIter.remove();
                    
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Adds a message as a backlog for when an output wants to know about previous messages.
     * 
     * @param msgType the message type
     * @param msg the message
     * @param msgCl the color of the message
     */
    private static void backlog(Object msgType, String msg, Color msgCl) {
        
        Vector<MsgInfo> msgBacklogList = msgBacklogMap.get(msgType);
        
        if (msgBacklogList == null) {
            msgBacklogList = new Vector<>(1);
            
            msgBacklogMap.put(msgType, msgBacklogList);
        }
        
        // keep only the most recent Constants.LOGGER_MAX_NUM_IN_BACKLOG
        // removing all but the Constants.LOGGER_MAX_NUM_IN_BACKLOG messages that were first recorded
        while (msgBacklogList.size() >= Constants.LOGGER_MAX_NUM_IN_BACKLOG) {
            msgBacklogList.removeElementAt(0);
        }
        
        msgBacklogList.add(new MsgInfo(msg, msgCl));
    }
}
