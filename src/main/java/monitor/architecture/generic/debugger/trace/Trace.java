/*
 * Keeps a trace of executed blocks in two sequences, debug and pure, and refreshes them around
 * debugger actions. When tracing is enabled, the start of each step, continue or reset clears the
 * hardware trace buffer through resetTraceBuffer. The update entry points pass begin and end
 * marker blocks to update(), which hands them to the background UpdateThread and then spins until
 * that thread finishes. Each update notifies the listeners, runs the subclass's doTraceProcessing,
 * and notifies the listeners again. debugSeq, pureSeq and updateThread are not set in this class,
 * so subclasses must provide them before clear, launch or update are called.
 */
package monitor.architecture.generic.debugger.trace;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.TraceListener;
import monitor.ui.EventListenerList;

abstract public class Trace implements DebugEventListener
{
  protected final Debugger debugger;
  protected boolean enabled;
  protected volatile UpdateThread updateThread;
  protected Sequence debugSeq;
  protected Sequence pureSeq;
  private EventListenerList<TraceListener> traceListeners;

  public Trace(Debugger debugger)
  {
    this.debugger = debugger;
    enabled = false;

    traceListeners = new EventListenerList<TraceListener>();
  }

  public void addTraceListener(TraceListener listener)
  {
    traceListeners.addListener(listener);
  }

  public boolean removeTraceListener(TraceListener listener)
  {
    return traceListeners.removeListener(listener);
  }

  /**
   * Both sequences are always emptied, but the hardware buffer is reset only while tracing is
   * enabled.
   */
  public void clear()
  {
    debugSeq.clear();
    pureSeq.clear();

    if (enabled)
      resetTraceBuffer();
  }

  /**
   * Unlike clear(), this never resets the hardware buffer.
   */
  public void launch()
  {
    debugSeq.clear();
    pureSeq.clear();
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  @Override
  public void onDebugActionStart(Debugger debugger)
  {
  }

  @Override
  public void onDebugActionEnd(Debugger debugger)
  {
  }

  @Override
  public void onSingleStepStart(Debugger debugger)
  {
    if (enabled)
      resetTraceBuffer();
  }

  @Override
  public void onSingleStepEnd(Debugger debugger)
  {
  }

  public void updateTraceAfterSingleStep()
  {
    if (enabled)
      update(MarkerBlock.SINGLE_STEP_CMD_MARKER, null);
  }

  @Override
  public void onStepIntoStart(Debugger debugger)
  {
    if (enabled)
      resetTraceBuffer();
  }

  @Override
  public void onStepIntoEnd(Debugger debugger)
  {
  }

  @Override
  public void onStepOverStart(Debugger debugger)
  {
    if (enabled)
      resetTraceBuffer();
  }

  @Override
  public void onStepOverEnd(Debugger debugger)
  {
  }

  @Override
  public void onStepOutStart(Debugger debugger)
  {
    if (enabled)
      resetTraceBuffer();
  }

  @Override
  public void onStepOutEnd(Debugger debugger)
  {
  }

  /**
   * A forced halt ends the update with USER_HALT_MARKER; any other halt ends it with
   * BREAKPOINT_MARKER.
   */
  public void updateTraceAfterContinueEnd(boolean forcedHalt)
  {
    if (enabled)
    {
      update(MarkerBlock.CONTINUE_CMD_MARKER,
             forcedHalt ? MarkerBlock.USER_HALT_MARKER : MarkerBlock.BREAKPOINT_MARKER);
    }
  }

  @Override
  public void onContinueStart(Debugger debugger)
  {
    if (enabled)
      resetTraceBuffer();
  }

  @Override
  public void onContinueEnd(Debugger debugger, boolean forcedHalt)
  {
  }

  @Override
  public void onSystemReset(Debugger debugger)
  {
    if (enabled)
      resetTraceBuffer();
  }

  public enum SequenceType
  {
    DEBUG,
    PURE
  }

  public Sequence getSequence(SequenceType type)
  {
    switch (type)
    {
      case DEBUG:
        return debugSeq;
      case PURE:
        return pureSeq;
    }

    throw new IllegalArgumentException("Invalid sequence type.");
  }

  abstract protected Sequence createSequence(String name);

  /**
   * Attempt to reset debugger's trace buffer.
   *
   * @return true if trace buffer has been physically reset, false otherwise
   */
  abstract protected boolean resetTraceBuffer();

  protected void onTraceUpdateStart()
  {
    try
    {
      traceListeners.invoke(TraceListener.class.getMethod("onTraceUpdateStart", Trace.class), this);
    }
    catch (NoSuchMethodException e)
    {
      // Should never reach here
      throw new RuntimeException(e);
    }
    catch (RuntimeException e)
    {
      // An interruption while the listeners ran (the thread being terminated) is passed on, so
      // the thread ends its loop. A failing listener does not end it.
      if (e.getCause() instanceof InterruptedException)
        updateThread.interrupt();
    }
  }

  /**
   * An InterruptedException cause is handled the same way as in onTraceUpdateStart.
   */
  protected void onTraceUpdateComplete()
  {
    try
    {
      traceListeners.invoke(TraceListener.class.getMethod("onTraceUpdateComplete", Trace.class), this);
    }
    catch (NoSuchMethodException e)
    {
      // Should never reach here
      throw new RuntimeException(e);
    }
    catch (RuntimeException e)
    {
      if (e.getCause() instanceof InterruptedException)
        updateThread.interrupt();
    }
  }

  /**
   * The caller blocks on a spin loop with no sleep. startUpdate clears updateFinished under the
   * lock before it signals, so a true value left over from the previous update cannot end this
   * wait early.
   */
  protected void update(Block beginBlock, Block endBlock)
  {
    updateThread.startUpdate(beginBlock, endBlock);

    // Wait for the update thread by polling its update finished flag
    while (!updateThread.isUpdateFinished())
      { }
  }

  abstract protected void doTraceProcessing(Block beginBlock, Block endBlock);

  protected class UpdateThread extends Thread
  {
    /**
     * This monitor guards the hand-off of updateStart and the begin and end blocks between
     * startUpdate and run.
     */
    private final Object updateStartObj = new Object();

    private volatile boolean updateStart;
    private volatile Block updateBeginBlock;
    private volatile Block updateEndBlock;
    private volatile boolean updateFinished;

    public static final long TIME_BETWEEN_QUERY_ATTEMPTS = 10;

    public UpdateThread()
    {
      super("Trace.UpdateThread");
    }

    @Override
    public void run()
    {
      // The loop tests the interrupt flag of the thread stored in the updateThread field. An
      // interrupt during wait() ends the thread at once; otherwise the current update finishes
      // first.
      while (!updateThread.isInterrupted())
      {
        // Wait for update request and then read out the parameters
        Block l_beginBlock, l_endBlock;

        synchronized (updateStartObj)
        {
          // Looping on the flag handles spurious wakeups, and a request made before the thread
          // starts waiting is still seen because the flag is set under the same lock.
          while (!updateStart)
          {
            try
            {
              updateStartObj.wait();
            }
            catch (InterruptedException e)
            {
              return;
            }
          }

          l_beginBlock = updateBeginBlock;
          l_endBlock = updateEndBlock;

          // Clearing the flag makes the next pass wait for a new request. If startUpdate is called
          // twice before pickup, the second set of blocks replaces the first.
          updateStart = false;
        }

        // Notify listeners that an update is about to occur
        onTraceUpdateStart();

        try
        {
          // A processing failure is logged, and the update still completes.
          doTraceProcessing(l_beginBlock, l_endBlock);
        }
        catch (Exception e)
        {
          Logger.warning("Could not process trace data. (" + e + ")");
        }

        // Notify listeners that update has completed
        onTraceUpdateComplete();

        // This flag is set only after onTraceUpdateComplete, so update() returns only once the
        // listeners have seen the completion.
        updateFinished = true;
      }
    }

    public boolean isUpdateFinished()
    {
      return updateFinished;
    }

    public void startUpdate(Block beginBlock, Block endBlock)
    {
      synchronized (updateStartObj)
      {
        updateBeginBlock = beginBlock;
        updateEndBlock = endBlock;
        updateStart = true;
        updateFinished = false;
        updateStartObj.notifyAll();
      }
    }
  }

  /**
   * The interrupt reaches run() through wait() throwing or through the loop test.
   */
  public void terminateUpdateThread()
  {
    if (updateThread != null)
      updateThread.interrupt();
  }
}
