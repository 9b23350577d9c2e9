/*
 * Turns program trace on and off on the target by sending setup packets over the GDB connection,
 * so the debugger must be a GDBDebugger. Enabling sends the reset flags, then the setup flags, and
 * keeps the enabled state only if both replies are OK. Disabling sends only the reset flags and
 * logs a warning if that fails. Clearing repeats the reset while trace is enabled, and launch does
 * nothing. Sequence creation and trace processing throw UnsupportedOperationException.
 */
package monitor.architecture.arm.debugger.trace;

import java.awt.Color;
import java.math.BigInteger;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.gdb.Connection;
import monitor.architecture.generic.debugger.gdb.GDBDebugger;
import monitor.architecture.generic.debugger.trace.Block;
import monitor.architecture.generic.debugger.trace.Sequence;
import monitor.architecture.generic.debugger.trace.Trace;

public class ArmTrace extends Trace {
    
  protected BigInteger exceptionAddress;
  
  protected static final String SETUP_CMD_PREFIX = "qPart:trace:setup::";
  protected static final String RESET_FLAGS = "o";
  protected static final String SETUP_FLAGS = "OXflsd";


  protected static final int MESSAGE_PAIR_SIZE = 9;
  protected static final int MESSAGE_ONE_SIZE = 5;


  public ArmTrace(Debugger debugger) {
    super(debugger);
  }
  
  
  @Override
  public void launch() {
  }
  
  @Override
  public void setEnabled(boolean enabled) {  
    // Nothing is sent when the requested state already matches the current one.
    if (this.enabled != enabled) {
      super.setEnabled(enabled);
      
      if (!enabled) {
        Connection gdbConn = ((GDBDebugger) debugger).getConnection();
        try {
          // super.setEnabled has already recorded the disabled state, so a failed reply only logs
          // a warning and the state stays disabled.
          String response = gdbConn.sendCommand(SETUP_CMD_PREFIX + RESET_FLAGS);
          if ("OK".equals(response)) {
            return;
          }

          Logger.warning("WARNING: Could not disable trace.");
        } catch (DebuggerException e) {
          Logger.warning("Could not disable trace. (" + e + ")");
        }
      } else {
        // The earlier super.setEnabled(true) marks trace enabled; if either packet fails, this
        // call turns it back off.
        super.setEnabled(resetTraceBuffer());
      }
    }
  }
  

  @Override
  protected boolean resetTraceBuffer() {
    Connection gdbConn = ((GDBDebugger) debugger).getConnection();
    try {
      String response = gdbConn.sendCommand(SETUP_CMD_PREFIX + RESET_FLAGS);
      // A non-OK reply to the reset packet is read as no trace support, and the setup packet is
      // then not sent.
      if (!"OK".equals(response)) {
        Color color = new Color(0, 0, 255);
        Logger.info("INFO: Program Trace is not supported for the Arm A9.", color);
        return false;
      }

    response = gdbConn.sendCommand(SETUP_CMD_PREFIX + SETUP_FLAGS);
    if ("OK".equals(response)) {
        return true;
    } else {
        Color color = new Color(0, 0, 255);
        Logger.info("INFO: Program Trace is not supported for the Arm A9.", color);
        return false;
    }
    } catch (DebuggerException e) {
        Logger.warning("Could not reset trace buffer. (" + e + ")");
        return false;
    }

  }
  
  
  @Override
  public void clear() {
      // The buffer is reset only while trace is on, and the result of the reset is ignored here.
      if (enabled) {
          resetTraceBuffer();
      }
  }

    
  @Override
  protected Sequence createSequence(String name) {
    throw new UnsupportedOperationException("Not supported yet.");
  }


  @Override
  protected void doTraceProcessing(Block beginBlock, Block endBlock) {

    throw new UnsupportedOperationException("Not supported yet.");
  }
  
}
