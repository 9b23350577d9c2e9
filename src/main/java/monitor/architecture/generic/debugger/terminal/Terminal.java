package monitor.architecture.generic.debugger.terminal;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.event.TerminalListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.systeminfo.SemihostTerminalComponent;
import monitor.ui.EventListenerList;

/**
 * This is a generic implementation of a terminal for a debugger
 * back-end. It supports basic ASCII text and ANSI escape
 * sequences. Received ANSI escape sequences are converted to
 * Command objects and passed to the terminal listeners.
 * Sequences that match no known command are passed on
 * character by character.
 *
 */
abstract public class Terminal implements Runnable, SessionListener
{
  /**
   * Set once here; every method that talks to the target goes through this debugger.
   */
  protected final Debugger debugger;
  protected BufferedInputStream termIn;
  protected OutputStream termOut;
  protected ConcurrentLinkedQueue<Character> termInQueue;
  protected ConcurrentLinkedQueue<Character> termOutQueue;
  /**
   * Volatile because stop() runs on another thread while run() polls this flag on the read thread.
   */
  private volatile boolean stop;
  protected Thread readThread;
  protected EventListenerList<TerminalListener> terminalListeners;
  protected boolean inEscapeSeq;
  protected StringBuilder escapeSeq;
  protected Matcher escapeSeqMatcher;
  protected long rateMeasureStartTime;
  protected int rateMeasureCharCount;

  public Terminal(Debugger debugger)
  {
    this.debugger = debugger;
    stop = false;
    terminalListeners = new EventListenerList<TerminalListener>();
    // Registers with the global session manager. Only onSessionClear() removes this terminal
    // again.
    Globals.gDebuggingSessionManager.addSessionListener(this);
  }

  /**
   * Get the debugger for the system monitored by this terminal.
   *
   * @return  debugger referenced by this terminal
   */
  public Debugger getDebugger()
  {
    return debugger;
  }

  @Override
  public void onSessionPreStart()
  {

  }

  @Override
  public void onSessionStart()
  {

  }

  @Override
  public void onSessionPreEnd()
  {

  }

  @Override
  public void onSessionEnd()
  {
    // When a session ends, the terminal stops reading and the back-end is shut down.
    stop();
  }

  @Override
  public void onSessionClear()
  {
    Globals.gDebuggingSessionManager.removeSessionListener(this);
  }

  /**
   * Register a listener for terminal events (character/command received).
   *
   * @param listener  listener to register
   */
  public void addTerminalListener(TerminalListener listener)
  {
    terminalListeners.addListener(listener);
  }

  /**
   * Deregister a TerminalListener.
   *
   * @param listener  listener to remove
   *
   * @return  true if successfully de-registered, false if not found in list
   */
  public boolean removeTerminalListener(TerminalListener listener)
  {
    return terminalListeners.removeListener(listener);
  }

  /**
   * Send text to the system monitored by this terminal. When writing to the
   * output stream, each character is written as a single byte (characters
   * above 255 are truncated to 8 bits).
   *
   * @param text  String to send
   */
  public void sendText(String text)
  {
    // Checked on every call. Semihosting text goes to the output queue as full chars. Otherwise it
    // is written to the stream as bytes.
    boolean isSemihosting = Globals.gProject.getTerminalConnection().getSlaveInterface().getComponent() instanceof SemihostTerminalComponent;
    if (isSemihosting)
    {
      for (int i=0; i<text.length(); i++)
        termOutQueue.add(text.charAt(i));
    }
    else
    {
      // Before launch() has set termOut, non-semihosting text is dropped without notice.
      if (termOut != null)
      {
        try
        {
          for (int i=0; i<text.length(); i++)
            termOut.write(text.charAt(i));

          termOut.flush();
        }
        catch (IOException e)
        {
          Logger.error("ERROR: Could not write text to terminal. (" + e + ")");
        }
      }
    }
  }

  /**
   * Start all required back-end processes and connections and launch
   * a thread for interfacing with them.
   *
   * @return  true if connection established, false otherwise
   */
  public boolean launch()
  {
    if (!launchBackend())
      return false;

    termIn = getInputStream();
    termOut = getOutputStream();

    // Cleared again so a terminal stopped earlier can be launched a second time.
    stop = false;

    readThread = new Thread(this, "Terminal.run");
    // Daemon thread, so an open terminal never keeps the JVM alive.
    readThread.setDaemon(true);
    readThread.start();

    return true;
  }

  /**
   * Launch the back-end.
   *
   * @return  true if successfully launched back-end, false otherwise
   */
  abstract protected boolean launchBackend();

  /**
   * Get input stream from terminal interface. Implemented by the
   * sub-class to provide the input stream of its back-end.
   *
   * @return  stream from which to read terminal characters
   */
  abstract protected BufferedInputStream getInputStream();

  /**
   * Get output stream to terminal interface. Implemented by the
   * sub-class to provide the output stream of its back-end.
   *
   * @return  stream to which to write terminal characters
   */
  abstract protected OutputStream getOutputStream();

  abstract public void setInputStream(BufferedInputStream is);
  abstract public void setOutputStream(OutputStream os);
  abstract public void setInputQueue(ConcurrentLinkedQueue<Character> iq);
  abstract public void setOutputQueue(ConcurrentLinkedQueue<Character> oq);
  abstract public ConcurrentLinkedQueue<Character> getInputQueue();
  abstract public ConcurrentLinkedQueue<Character> getOutputQueue();

  @Override
  public void run()
  {
    int ch;
    CommandInfo ci;
    Command cmd;
    String[] params;
    int match;

    boolean semihostOut = false;
    
     boolean isSemihosting = Globals.gProject.getTerminalConnection().getSlaveInterface().getComponent() instanceof SemihostTerminalComponent;
     // In semihosting mode, waits until both queues have been set through
     // setInputQueue/setOutputQueue. An interrupt is logged and the wait goes on.
     while ((isSemihosting && (termInQueue == null || termOutQueue == null)))
     {
       try 
       {
         Thread.sleep(10);
       } 
       catch (InterruptedException ex) {
         java.util.logging.Logger.getLogger(Terminal.class.getName()).log(Level.SEVERE, null, ex);
       }
     }

    try
    {
      inEscapeSeq = false;
      escapeSeq = new StringBuilder();
      rateMeasureStartTime = System.currentTimeMillis();

      while (!stop)
      {
        // Polls with 1 ms sleeps instead of a blocking read(), so a stop request is seen even when
        // no input arrives.
        while ((!isSemihosting && termIn.available() < 1) || 
               (isSemihosting && termInQueue.isEmpty()))
        {
          if (stop)
            break;

          try { Thread.sleep(1); } catch (InterruptedException e) { }
        }

        if (stop)
          break;

        if (isSemihosting)
        {
          ch = termInQueue.remove().charValue();
        }
        else
        {
          ch = termIn.read();
        }
        
        // Only the stream path can return -1. A queued char is always 0..65535.
        if (ch == -1)
        {
          Logger.warning("WARNING: EOF reached in terminal input stream.");
          break;
        }

        rateMeasureCharCount++;

        if (inEscapeSeq)
        {
          // The ESC byte itself is not stored, so every pattern in COMMAND_INFO starts after the ESC.
          escapeSeq.append((char) ch);
          match = matchEscapeSeq();

          if (match != PARTIAL_MATCH)
          {
            if (match == NO_MATCH)
            {
              // The buffered characters after ESC are passed on one by one; the ESC is not.
              for (int i = 0; i < escapeSeq.length(); i++)
                onTerminalChar(escapeSeq.charAt(i));

              inEscapeSeq = false;
            }
            else
            {
              // match is an index into COMMAND_INFO. The parameter groups are read from
              // escapeSeqMatcher, which matchEscapeSeq() set for this match.
              ci = COMMAND_INFO[match];

              if (ci.paramIndex == null)
                params = null;
              else
              {
                params = new String[ci.paramIndex.length];

                for (int p = 0; p < params.length; p++)
                  params[p] = escapeSeqMatcher.group(ci.paramIndex[p]);
              }

              cmd = new Command(ci.type, params);
              onTerminalCommand(cmd);

              inEscapeSeq = false;
            }
          }
        }
        else if (ch == 27)
        {
          inEscapeSeq = true;
          escapeSeq.delete(0, escapeSeq.length());
        }
        else
        {
          onTerminalChar((char) ch);
        }

        // Throttle reading when characters arrive faster than one per 3 ms
        long curTime = System.currentTimeMillis();
        long deltaTime = curTime - rateMeasureStartTime;

        // Throttles when the average is above one char per 3 ms since the window start. Example:
        // 200 chars in 400 ms gives 600 > 400, so the thread sleeps 100 ms and a new window
        // starts.
        if ((rateMeasureCharCount * 3) > deltaTime)
        {
          try { Thread.sleep(100); } catch (InterruptedException e) { }

          rateMeasureStartTime = curTime;
          rateMeasureCharCount = 0;
        }
        else if (deltaTime > 500)
        {
          rateMeasureStartTime = curTime;
          rateMeasureCharCount = 0;
        }
      }
    }
    catch (IOException e)
    {
      // stop() closes the streams, so an I/O error after a stop is expected and not logged.
      if (!stop)
        Logger.error("ERROR: I/O exception while reading from Nios II terminal. (" + e + ")");
    }
  }

  /**
   * Stop the terminal from processing further input or execute any
   * further commands. Back-end is de-initialized.
   */
  public void stop()
  {
    // Does nothing until launch() has set termOut.
    if (termOut != null) {
      stop = true;

      stopBackend();

      try {
          termIn.close();
          termOut.close();
      }
      catch (IOException e) { }
    }
  }

  /**
   * De-initialize back-end (used by stop()).
   */
  abstract protected void stopBackend();

  /**
   * Called when a terminal character is received. Invokes all listeners.
   *
   * @param ch  received character
   */
  protected void onTerminalChar(char ch)
  {
    try {
      terminalListeners.invoke(false,
        TerminalListener.class.getMethod("onTerminalChar", Terminal.class, Character.TYPE),
        new Object[] {this, ch});
    } catch (NoSuchMethodException e) {
      // Should never reach here
      throw new RuntimeException(e);
    }
  }

  /**
   * Called when a terminal command (i.e. escape sequence) has been received.
   * Invokes all listeners.
   *
   * @param cmd  received terminal command
   */
  protected void onTerminalCommand(Command cmd)
  {
    try {
      terminalListeners.invoke(false,
        TerminalListener.class.getMethod("onTerminalCommand", Terminal.class, Command.class),
        new Object[] {this, cmd});
    } catch (NoSuchMethodException e) {
      // Should never reach here
      throw new RuntimeException(e);
    }
  }

  /**
   * Match current escape sequence stored in escapeSeq.
   *
   * @return  PARTIAL_MATCH if a partial match of an escape sequence is found, or
   *          the index of a matched escape sequence in COMMAND_INFO, or
   *          NO_MATCH if current escape sequence does not match any terminal command
   */
  protected int matchEscapeSeq()
  {
    String escapeSeqStr;
    CommandInfo ci;
    Matcher m;
    String lastGroup;
    int cmd;

    escapeSeqStr = escapeSeq.toString();

    // Patterns are tried in table order and the first full match decides. Every pattern accepts
    // each prefix of its sequence through empty alternatives.
    for (cmd=0; cmd<COMMAND_INFO.length; cmd++)
    {
      ci = COMMAND_INFO[cmd];
      m = ci.pattern.matcher(escapeSeqStr);

      if (m.matches())
      {
        // The last group holds the final command letter. It is null or empty while the sequence is
        // still incomplete. Example: for ERASE_SCREEN, "[" and "[2" give PARTIAL_MATCH and "[2J"
        // gives the index.
        lastGroup = m.group(m.groupCount());

        if (lastGroup != null && lastGroup.length() > 0)
        {
          escapeSeqMatcher = m;
          return cmd;
        }
        else
          return PARTIAL_MATCH;
      }
    }

    return NO_MATCH;
  }

  protected static class CommandInfo
  {
    public final Command.Type type;
    public final Pattern pattern;
    public final int[] paramIndex;

    /**
     * Called with no group indices, paramIndex is an empty array, so the command gets an empty
     * parameter array.
     */
    public CommandInfo(Command.Type type, Pattern pattern, int ...paramIndex)
    {
      this.type = type;
      this.pattern = pattern;
      this.paramIndex = paramIndex;
    }
  }

  private static final CommandInfo[] COMMAND_INFO =
  {
    // Erase screen
    new CommandInfo(Command.Type.ERASE_SCREEN, Pattern.compile("(\\[(2(J|)|))")),

    // Enable/Disable line wrap
    new CommandInfo(Command.Type.ENABLE_LINE_WRAP, Pattern.compile("(\\[(7(h|)|))")),
    new CommandInfo(Command.Type.DISABLE_LINE_WRAP, Pattern.compile("(\\[(7(l|)|))")),

    // Cursor move up/down/right/left
    new CommandInfo(Command.Type.CURSOR_UP, Pattern.compile("(\\[((\\d*|)(A|)|))"), 3),
    new CommandInfo(Command.Type.CURSOR_DOWN, Pattern.compile("(\\[((\\d*|)(B|)|))"), 3),
    new CommandInfo(Command.Type.CURSOR_RIGHT, Pattern.compile("(\\[((\\d*|)(C|)|))"), 3),
    new CommandInfo(Command.Type.CURSOR_LEFT, Pattern.compile("(\\[((\\d*|)(D|)|))"), 3),
    new CommandInfo(Command.Type.CURSOR_POSITION, Pattern.compile("(\\[((\\d+)(;((\\d+)(f|)|)|)|))"), 3, 6),
    new CommandInfo(Command.Type.CURSOR_POSITION, Pattern.compile("(\\[((\\d+)(;((\\d+)(H|)|)|)|))"), 3, 6),
    new CommandInfo(Command.Type.CURSOR_HOME, Pattern.compile("(\\[(H|))")),

    // Save/Restore cursor position
    new CommandInfo(Command.Type.SAVE_CURSOR_POS, Pattern.compile("(\\[(s|))")),
    new CommandInfo(Command.Type.UNSAVE_CURSOR_POS, Pattern.compile("(\\[(u|))")),

    new CommandInfo(Command.Type.SAVE_CURSOR_POS, Pattern.compile("(7)")),
    new CommandInfo(Command.Type.UNSAVE_CURSOR_POS, Pattern.compile("(8)")),

    // Erase to end of line/start of line/entire line
    new CommandInfo(Command.Type.ERASE_TO_LINE_END, Pattern.compile("(\\[(K|))")),
    new CommandInfo(Command.Type.ERASE_TO_LINE_START, Pattern.compile("(\\[(1(K|)|))")),
    new CommandInfo(Command.Type.ERASE_LINE, Pattern.compile("(\\[(2(K|)|))")),

    // Erase to end of screen/start of screen
    new CommandInfo(Command.Type.ERASE_TO_SCREEN_BOTTOM, Pattern.compile("(\\[(J|))")),
    new CommandInfo(Command.Type.ERASE_TO_SCREEN_TOP, Pattern.compile("(\\[(1(J|)|))")),

    // Query cursor position
    new CommandInfo(Command.Type.QUERY_CURSOR_POSITION, Pattern.compile("(\\[(6(n|)|))")),
  };

  /**
   * Both values are negative so they can never collide with an index into COMMAND_INFO.
   */
  static protected final int NO_MATCH = -2;
  static protected final int PARTIAL_MATCH = -1;
}
