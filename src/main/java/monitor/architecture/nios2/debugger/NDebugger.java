/*
 * Nios II debugger that builds device-aware memory reads and architecture-specific helper objects
 * on top of the inherited GDB-based debugger. A read is split into runs of ordinary memory and
 * runs that map to addressable non-memory components. Device runs return Memory.UNMAPPED_VALUE
 * unless the memory model enables reading non-memory devices. The create methods supply the Nios
 * II symbol, source, expression and terminal classes alongside the generic memory, disassembler
 * and breakpoint classes. The title combines the program name with the session status, which
 * endSession sets to Disconnected.
 */
package monitor.architecture.nios2.debugger;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import monitor.Globals;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.nios2.debugger.gdb.NGDBDebuggerOld;
import monitor.architecture.nios2.debugger.instruction.NInstructionFactory;
import monitor.project.program.Program;
import monitor.project.program.ProgramWithSourceFiles;

public class NDebugger extends NGDBDebuggerOld {

  public NDebugger() {
  }

  public String getTitleString() {
    Program curProgram = Globals.gProject.getProgram();
    
    // The SREC name is used only for a program with source files outside connect-only mode;
    // otherwise the fixed label is shown. A null SREC name is returned as null.
    String srecFileName = null;
    if(curProgram != null && curProgram instanceof ProgramWithSourceFiles && !isConnectOnly) {
      srecFileName = curProgram.getSRECFileName();
    } else {
      srecFileName = "Connect to System";
    }
    
    if(srecFileName != null) {
      // Keeps the text after the last '/', e.g. "/work/app/prog.srec" becomes "prog.srec"; with no
      // '/', lastIndexOf gives -1 and the whole name is kept.
      srecFileName = srecFileName.substring(srecFileName.lastIndexOf('/') + 1);
      return srecFileName + " [" + getStatus() + "]";
    }
    else {
      return srecFileName;
    }
  }
  
  public boolean endSession() {
	// Status is set before the parent ends the session, so a title built afterwards shows
	// Disconnected.
	setStatus("Disconnected");
    return super.endSession();
  }
  
  /**
   * Returns tuples {start address, value count, 1 if non-memory else 0} in address order. The flag
   * starts at memory, and a tuple closes whenever the mapping changes and once more at the end
   * address. When the first address is a device, the first tuple therefore has count 0. Example:
   * start 0x1000, three 4-byte values, only 0x1004 a device, gives {0x1000,1,0}, {0x1004,1,1},
   * {0x1008,1,0}.
   */
  private List<long[]> partitionToMemAndNonMemAddresses(BigInteger startAddress, int numValues, int valueByteSize) {
    Vector<long[]> partitions = new Vector<long[]>();
    
    long startAddressLongVal = startAddress.longValue();
    long curStartVal = startAddressLongVal;
    boolean nonMemoryDevFlag = false;
    for(long curVal = startAddressLongVal; 
      curVal <= startAddressLongVal + (numValues)*valueByteSize; 
      curVal += valueByteSize) {
      if(Globals.gProject.getCPU().isMappedToAddressableNonMemoryComponents(curVal) ^ nonMemoryDevFlag || 
        curVal == startAddressLongVal + (numValues)*valueByteSize) {
        long [] rangeTuple = new long [3];
        rangeTuple[0] = curStartVal;
        rangeTuple[1] = (curVal-curStartVal)/valueByteSize;
        rangeTuple[2] = nonMemoryDevFlag ? 1 : 0;
        curStartVal = curVal;
        nonMemoryDevFlag = !nonMemoryDevFlag;
        
        partitions.add(rangeTuple);
      }
    }
    
    return partitions;
  }
 
  public BigInteger[] readMemoryValues(BigInteger startAddress, int numValues, int valueByteSize) 
    throws DebuggerException {
    List<long[]> addressPartitions = partitionToMemAndNonMemAddresses(startAddress, numValues, valueByteSize);
    BigInteger[] values = new BigInteger[numValues];
    int valuesIndex = 0;
    for(Iterator<long[]> iter = addressPartitions.iterator(); iter.hasNext(); ) {
      long[] partition = iter.next();
      // Skips the empty leading run produced when the range starts on a device.
      if(partition[1] == 0) {
        continue;        
      }
      
      if (partition[2] == 1 && !memory.getEnableReadingNonMemoryDevices()) {
        for(long i = 0; i < partition[1]; ++i) {
          values[valuesIndex++] = Memory.UNMAPPED_VALUE;
        }
        continue;
      }
       
      BigInteger[] partitionValues = super.readMemoryValues(BigInteger.valueOf(partition[0]), (int)partition[1], valueByteSize);
      for(int i = 0; i < partitionValues.length; ++i) {
        values[valuesIndex++] = partitionValues[i];
      }
    }
    
    return values;
  }
 
 @Override
 public Symbols createSymbols() {
   return new NSymbols(this);
 }
 
 @Override
 public SourceCode createSourceCode() {
   return new NSourceCode(this);
 }
 
 @Override
 public Memory createMemory() {
    return new Memory(this, 512, 65536);
 }
 
 @Override
 public Disassembler createDisassembler() {
   return new Disassembler(this, new NInstructionFactory());
 }
 
 @Override
 public ExpressionEvaluator createExpressionEvaluator() {
    return new NExpressionEvaluator(this);
 }
 
 @Override
 public Breakpoints createBreakpoints() {
 	return new Breakpoints(this);
 }
 
 @Override
 public Terminal createTerminal() {
    return new NTerminal(this);
 }
 
}
