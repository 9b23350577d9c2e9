package monitor.ui;

import java.awt.EventQueue;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * This class represents a list of event listeners.
 * 
 * @param <Listener> The interface for event listeners.
 */
public class EventListenerList<Listener> {

    // **************************************************************************
    // Private Members
    // **************************************************************************

    /** The list of event listeners. */
    private Vector<Listener> listeners = new Vector<Listener>(1);

    /** A possibly modified list of event listeners. */
    private Vector<Listener> modListeners = null;

    /** Flag that indicates invocation of listeners is in progress. */
    private boolean invocationInProgress = false;

    // **************************************************************************
    // Public Methods
    // **************************************************************************

    /** 
     * Adds the specified listener.
     *
     * @param listener The listener to add.
     */
    public void addListener(Listener listener) {
        // During an invocation, changes go to a copy so the iteration in progress is not
        // disturbed. A listener added now is not called until the next invocation.
        if(invocationInProgress) {
            if(modListeners == null) {
                modListeners = new Vector<Listener>(listeners);
            }

            modListeners.add(listener);
        }
        else {
            listeners.add(listener);
        }
    }

    /** 
     * Removes the specified listener.
     * <p>
     * If the specified listener was added multiple times it
     * will be removed only once.
     * <p>
     * If the specified listener was never added this
     * method call does nothing.
     * 
     * @param listener The listener to remove.
     * @return true if the listener was removed.
     */
    public boolean removeListener(Listener listener) {
        // Removing a listener during an invocation does not stop it from being called in that
        // round. The result reflects the pending copy.
        if(invocationInProgress) {
            if(modListeners == null) {
                modListeners = new Vector<Listener>(listeners);
            }

            return modListeners.remove(listener);
        }
        else {
            return listeners.remove(listener);
        }
    }

    /**
     * Invokes the specified method on all of the added listeners.
     *
     * @param method The method to execute on all listeners.
     * @param methodParams Method parameters.
     */
    public void invoke(Method method, Object... methodParams) {
        invoke(true, method, methodParams);
    }

    /**
     * Invokes the specified method on all of the added listeners.
     *
     * @param block Flag indicating if the invocation should block.
     * @param method The method to execute on all listeners.
     * @param methodParams Method parameters.
     */
    public void invoke(boolean block, Method method, Object... methodParams) {
        // Non-blocking calls always queue on the event dispatch thread, even from that thread.
        // Blocking calls from the dispatch thread run inline, since invokeAndWait cannot be called
        // from it.
        if(!block) {
            SwingUtilities.invokeLater(new EventInvokeThread(method, methodParams));
        }
        else if(EventQueue.isDispatchThread()) {
            invokeInternal(method, methodParams);
        }
        else {
            try {
                SwingUtilities.invokeAndWait(new EventInvokeThread(method, methodParams));
            }
            catch(Exception e) {
                // Interruption and exceptions thrown by listeners reach the caller as an unchecked
                // RuntimeException.
                throw new RuntimeException(e);
            }
        }
    }

    // **************************************************************************
    // Private Methods
    // **************************************************************************

    /**
     * Invokes the specified method on all of the added listeners.
     *
     * @param method The method to execute on all listeners.
     * @param methodParams Method parameters.
     */
    private void invokeInternal(Method method, Object... methodParams) {
        // set flag
        boolean outermost = !invocationInProgress;
        invocationInProgress = true;

        try {
            // notify all listeners
            Iterator<Listener> listenerIter = listeners.iterator();
            while(listenerIter.hasNext()) {
                Listener listener = listenerIter.next();
                try {
                    // Listeners are called in the order they were added. A listener added twice is
                    // called twice.
                    method.invoke(listener, methodParams);
                }
                catch(Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        finally {
            if(outermost) {
                // clear flag
                invocationInProgress = false;

                // swap out list
                if(modListeners != null) {
                    // The swap happens after the flag is cleared, so changes made during the round take
                    // effect from the next invocation.
                    listeners = modListeners;
                    modListeners = null;
                }
            }
        }
    }

    // **************************************************************************
    // EventInvokeThread
    // **************************************************************************

    /**
     * This runnable is executed on the event dispatch thread to run the listener 
     * notification code.
     */
    private class EventInvokeThread implements Runnable {

        // **************************************************************************
        // Private Members
        // **************************************************************************

        /** The method invoked for a given event call. */
        private final Method method;

        /** The method parameters. */
        private final Object[] methodParams;

        // **************************************************************************
        // Public Constructor
        // **************************************************************************

        /**
         * Constructor
         *
         * @param method The method to execute on all listeners.
         * @param methodParams The method parameters.
         */
        public EventInvokeThread(Method method, Object[] methodParams) {
            this.method = method;
            this.methodParams = methodParams;
        }

        // **************************************************************************
        // Public Methods
        // **************************************************************************

        /**
         * Invokes the event listeners with the specified method and parameters.
         */
        @Override
        public void run() {
            // Always executes on the event dispatch thread.
            invokeInternal(method, methodParams);
        }
    }
    // end of private class EventInvokeThread
}
// end of class EventListenerList
