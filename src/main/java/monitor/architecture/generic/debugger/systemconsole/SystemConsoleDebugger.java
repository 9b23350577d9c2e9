package monitor.architecture.generic.debugger.systemconsole;

import com.altera.binary.types.IAddress;
import com.altera.binary.types.IRegister;
import com.altera.systemconsole.core.ISystemConsole;
import com.altera.systemconsole.core.ISystemFilesystem;
import com.altera.systemconsole.core.ISystemNode;
import com.altera.systemconsole.core.SystemConsoleProvider;
import com.altera.systemconsole.core.services.IProcessorService;
import com.altera.systemconsole.jtag.INodeInfo;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.Endianness;
import monitor.architecture.arm.debugger.instruction.ArmInstruction;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointAddressException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.breakpoint.FileLineNumberPair;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.misc.NumberFormat;

/**
 * Debugger that drives a processor through the System Console processor service. Register and
 * memory bytes are converted here between the project's endianness and BigInteger.
 */
public abstract class SystemConsoleDebugger extends Debugger
{
   // Breakpoint types that the SystemConsole debugger can support
   public static final int[] BREAKPOINT_TYPES = { 0,
                                                 3
                                               };

   // Descriptions of the supported breakpoint types
   public static final String[] BREAKPOINT_TYPE_NAMES = { "instruction breakpoint",
                                                          "access watchpoint"
                                                        };

   /**
    * Null until openProcessor succeeds, and again after closeProcessor.
    */
   protected IProcessorService cpu;
   /**
    * Set by stopExec, then consumed and cleared by the step, continue and run-until loops.
    */
   protected boolean forcedHalt;
   /**
    * Set by endSession, then consumed and cleared by the step and run loops.
    */
   protected boolean forcedDisconnect;
   /**
    * Set by singleStepAction when a step sees a forced halt or disconnect; cleared by stepIntoAction.
    */
   private boolean stepInterrupted;

   //----------------------------------------------------------------
   public void registerLoggerOutput( Logger.Output output )
   {
      Logger.registerMessageType( DebuggerOutput.COMMAND, output, DebuggerOutput.DEFAULT_COMMAND_COLOR );
      Logger.registerMessageType( DebuggerOutput.RESPONSE, output, DebuggerOutput.DEFAULT_RESPONSE_COLOR );
   }

   //----------------------------------------------------------------
   public void unregisterLoggerOutput( Logger.Output output )
   {
      Logger.unregisterMessageType( DebuggerOutput.COMMAND, output );
      Logger.unregisterMessageType( DebuggerOutput.RESPONSE, output );
   }

   /**
    * Number of times endSession may refuse before closing regardless.
    */
   protected static int MAX_END_SESSION_RETRY_COUNT = 20;

   protected int endSessionRetryCount;

   //----------------------------------------------------------------
   @Override
   public boolean endSession()
   {
      // While a debug action runs, endSession forces a halt and returns false so the caller can
      // retry. After MAX_END_SESSION_RETRY_COUNT refusals it closes the processor anyway.
      if ( areDebugActionsInProgress()
      && ( endSessionRetryCount < MAX_END_SESSION_RETRY_COUNT ) )
      {
         // Set before stopExec so that the running loop, once the processor halts, ends its action
         // instead of reporting a normal stop.
         forcedDisconnect = true;

         try
         {
            stopExec();
         }
         catch ( Exception e )
         {
            Logger.log( DebuggerOutput.ERROR, "System Console ERROR: Could not stop program execution. (" + e + ")" );
         }

         endSessionRetryCount++;
         return false;
      }

      // Reset so the next session starts with the full retry budget.
      endSessionRetryCount = 0;

      closeProcessor();
      return super.endSession();
   }

   //----------------------------------------------------------------
   @Override
   public void writeRegisterValue( int regId, BigInteger regValue ) throws DebuggerException
   {
      // The size comes from the register itself, and the value is sign-padded or truncated to it.
      int valueByteSize = ( ( IRegister )cpu.getRegisters().get( regId ) ).sizeInBytes();
      ByteBuffer regBuff = ByteBuffer.allocate( valueByteSize );

      byte[] bytes;

      if ( Globals.gProject.getArch().getEndianness() == Endianness.LITTLE )
      {
         bytes = convertToByteArray( Util.flipBytes( regValue, valueByteSize ), valueByteSize );
      }
      else
      {
         bytes = convertToByteArray( regValue, valueByteSize );
      }

      for ( int i=0; i < valueByteSize; ++i )
      {
         regBuff.put( bytes[i] );
      }

      // Rewinding puts the position back at 0 so setValue reads from the first byte.
      regBuff.rewind();

      try
      {
         ( ( IRegister )cpu.getRegisters().get( regId ) ).setValue( regBuff );
      }
      catch ( Exception e )
      {
         throw new DebuggerException( "Could not write register value. (" + e + ")" );
      }
   }

   //----------------------------------------------------------------
   @Override
   public BigInteger readRegisterValue( int regId ) throws DebuggerException
   {
      int valueByteSize = ( ( IRegister )cpu.getRegisters().get( regId ) ).sizeInBytes();
      ByteBuffer regBuff = ByteBuffer.allocate( valueByteSize );

      try
      {
         ( ( IRegister )cpu.getRegisters().get( regId ) ).getValue( regBuff );
      }
      catch ( Exception e )
      {
         throw new DebuggerException( "Could not read register value. (" + e + ")" );
      }

      byte[] byteArray = new byte[valueByteSize];

      for ( int i=0; i < valueByteSize; ++i )
      {
         // Absolute gets, so the buffer position left by getValue does not matter.
         byteArray[i] = regBuff.get( i );
      }

      // The bytes are read as signed and most significant first, so a top bit of 1 gives a
      // negative number before any flip.
      BigInteger returnValue = new BigInteger( byteArray );

      if ( Globals.gProject.getArch().getEndianness() == Endianness.LITTLE )
      {
         returnValue = Util.flipBytes( returnValue, valueByteSize );
      }

      return returnValue;
   }

   //----------------------------------------------------------------
   @Override
   public void singleStepExec() throws DebuggerException
   {
      onSingleStepStart();
      singleStepAction( true );
      onSingleStepEnd();
   }

   //----------------------------------------------------------------
   private void singleStepAction( boolean updateUI ) throws DebuggerException
   {
      // We are now at the beginning of one instruction and now we need to step to the next

      try
      {
         cpu.singleStep();
      }
      catch ( Exception e )
      {
         throw new DebuggerException( "Could not perform a single step. (" + e + ")" );
      }

      // A forced disconnect from endSession ends the action here without refreshing registers, and
      // the flag is consumed.
      if ( forcedDisconnect == true )
      {
         forcedDisconnect = false;
         stepInterrupted = true;
         endDebugAction();
         return;
      }

      if ( forcedHalt )
      {
         stepInterrupted = true;
         Logger.log( DebuggerOutput.FORCED_HALT, "Single step forced halt." );
      }

      registers.refreshAllValues( updateUI );

      // forcedHalt is cleared only after the refresh, so the log above reflects a halt requested
      // during this step.
      forcedHalt = false;
   }

   //----------------------------------------------------------------
   @Override
   public void stepIntoExec() throws DebuggerException
   {
      onStepIntoStart();
      stepIntoAction( true );
      onStepIntoEnd();
   }

   //----------------------------------------------------------------
   protected void stepIntoAction( boolean updateUI ) throws DebuggerException
   {
      // Without line information, step into falls back to a single instruction step.
      if ( !sourceCode.debugLineInformationExists() )
      {
         singleStepAction( updateUI );
         return;
      }

      Registers origRegisters = registers;

      // We need to create a new Registers object because we need to keep the original registers intact.
      registers = createRegisters();
      // Intermediate steps update this copy, so the original keeps its values until the final
      // refresh.
      registers.copyRegisters( origRegisters );

      FileLineNumberPair fileLineNumberPair = null;

      // Steps one instruction at a time, with no step limit, until the PC maps to a source line
      // or a forced halt or disconnect ends the step.
      // Each step refreshes only the scratch copy, without UI updates.
      stepInterrupted = false;
      do
      {
         singleStepAction( false );

         BigInteger currPC = registers.getValue( registers.getProgramCounter() );
         fileLineNumberPair = sourceCode.getFileAndLineNumber( currPC );
      }
      while ( ( fileLineNumberPair == null ) && !stepInterrupted );

      // We need to get back to the original Registers object.
      registers = origRegisters;

      registers.refreshAllValues( true );
   }

   //----------------------------------------------------------------
   @Override
   public void continueExec() throws DebuggerException
   {
      onContinueStart();

      // True when the run was ended by a forced halt or a forced disconnect rather than a
      // breakpoint.
      boolean cachedForcedHalt = continueAction( true );

      onContinueEnd( cachedForcedHalt );
   }

   //----------------------------------------------------------------
   @Override
   public void stepOverExec() throws DebuggerException
   {
      if ( sourceCode == null )
      {
         Logger.error( "Unable to perform step over. Could not find objdump content." );
         return;
      }

      boolean hitCall = false;
      boolean hitSource = false;

      // First we need to check if the instruction we are executing next
      // is a call of some sort, if it is then we have to
      // get the address of the next instruction and then
      // set up a temporary breakpoint at that address.  We will
      // then perform a continuous run until the temporary breakpoint is hit.

      //============================================
      //  First check if the next instruction is a call instruction.
      //============================================

      Architecture arch = Globals.gProject.getArch();

      BigInteger currAddress = registers.getValue( registers.getProgramCounter() );
      BigInteger iterAddress = currAddress;
      BigInteger nextAddress = null;

      if ( iterAddress == null )
      {
         Logger.error( "Unable to perform step over. Could not find current position." );
         return;
      }

      // We only search for the next call instruction within the bounds of the current function.

      String funcName = sourceCode.getFunctionNameFromAddress( iterAddress );

      if ( ( funcName == null ) || funcName.isEmpty() )
      {
         Logger.error( "Unable to perform step over. Could not find current position." );
         return;
      }

      BigInteger startOfFunc = sourceCode.getStartAddressOfFunction( funcName );
      BigInteger sizeOfFunc = sourceCode.getSizeOfFunction( funcName );
      // The end is start plus size, for example start 0x100 with size 0x20 gives 0x120.
      BigInteger endOfFunc = startOfFunc.add( sizeOfFunc );

      // We are going to be adding temporary breakpoints to the breakpoints table
      // so we need to keep a list of them around and remove them at
      // the end of this method.
      List< Breakpoint > debugEventTmpBreakpoints = new ArrayList< Breakpoint >();

      onStepOverStart();

      // We need to create a new Registers object because we need to keep the original registers intact.
      Registers origRegisters = registers;
      // Refreshes during the inner steps and continues go to this scratch copy. The original is
      // restored and refreshed once at the end.
      registers = createRegisters();
      registers.copyRegisters( origRegisters );

      boolean callBreakpointSet = false;

      while ( iterAddress != null )
      {
         Instruction currentInstruction;
         String opCode;

         // Check if its a call or branch instruction
         try
         {
            currentInstruction = disassembler.disassemble( iterAddress );
            opCode = currentInstruction.getOpCodeAsString();
         }
         catch ( Exception e )
         {
            Logger.error( "Error: Could not disassemble the current instruction. (" + e + ")" );
            registers = origRegisters;
            onStepOverEnd();
            return;
         }

         // Only these exact opcode strings count as calls, and they are compared case-sensitively,
         // unlike the return checks in stepOutExec.
         if ( opCode.equals( "call" )
         || opCode.equals( "bl" )
         || opCode.equals( "blx" ) )
         {
            hitCall = true;
         }

         // The current address itself is excluded, so the line being stepped from never counts as
         // the next source line.
         if ( ( currAddress.compareTo( iterAddress ) != 0 )
         && ( sourceCode.getFileAndLineNumber( iterAddress ) != null ) )
         {
            hitSource = true;
         }

         // If we hit another source line without a call, or we left the function,
         // then we will bail and do a regular step.
         // If we hit a call then we will come in here to set our temp
         // breakpoint.
         if ( ( hitSource && !hitCall )
         || ( iterAddress.compareTo( endOfFunc ) >= 0 ) )
         {
            // One stepInto covers both cases: reaching the next plain source line and scanning
            // past the function's end.
            stepIntoAction( false );
            callBreakpointSet = false;
            break;
         }
         else if ( hitCall || hitSource )
         {
            // If we have hit a call instruction we need to get the next instruction address.
            // If we have hit another source line then we need to set a temporary breakpoint there.

            try
            {
               // The return point is taken as the next instruction at the architecture's fixed
               // instruction size. For example, a call at 0x100 with 4-byte instructions gets its
               // breakpoint at 0x104.
               nextAddress = iterAddress.add( BigInteger.valueOf( arch.getInstructionSize() ) );
               BigInteger addressToSet = hitCall ? nextAddress : iterAddress;
               Breakpoint b = breakpoints.addBreakpoint( 5, addressToSet );

               // If addBreakpoint gives null, nothing is recorded for removal and
               // callBreakpointSet stays false, so no continue is run.
               if ( b != null )
               {
                  debugEventTmpBreakpoints.add( b );
                  callBreakpointSet = true;
               }
            }
            catch ( BreakpointAddressException e )
            {
               Logger.error( "Unable to perform step over. Cannot create temporary breakpoint. (" + e + ")" );
               return;
            }
            catch ( DebuggerException e )
            {
               Logger.error( "Unable to perform step over. cannot add temporary breakpoint or possibly continue execution. (" + e + ")" );
               return;
            }

            break;
         }
         else
         {
            iterAddress = iterAddress.add( BigInteger.valueOf( arch.getInstructionSize() ) );
            continue;
         }
      }

      //================================
      // If we set a temp breakpoint at the call then we need to
      // continue until that temp breakpoint is hit.
      //================================

      if ( callBreakpointSet )
      {
         // Stepping first means the SP captured below is read after the function's first
         // instruction has run.
         if ( currAddress.compareTo( startOfFunc ) == 0 )
         {
            // If this is the first instruction of the function then we
            // single step before performing a continue.
            singleStepAction( false );
         }

         BigInteger originalStackPointerValue = registers.getValue( registers.getStackPointer() );

         BigInteger newStackPointer;
         boolean continueOk;

         // Continues again while the SP is below the value captured before the run. The loop
         // ends only when the SP reaches it or continueAction reports a forced halt.
         do
         {
            // continueAction returns the forced-halt flag, and also true on a forced disconnect,
            // so continueOk turns false once the user stops the target.
            continueOk = !continueAction( false );
            newStackPointer = registers.getValue( registers.getStackPointer() );
         }
         while ( continueOk && ( newStackPointer.compareTo( originalStackPointerValue ) < 0 ) );

         // If the address after the call has no source line then
         // we need to step into the next source line.
         FileLineNumberPair tmpPair = ( nextAddress != null ) ? sourceCode.getFileAndLineNumber( nextAddress ) : null;

         // If the instruction after the call is not the start of a source line, step on to the
         // next one.
         if ( tmpPair == null )
         {
            stepIntoAction( false );
         }
      }

      // Now that we are done we need to remove all of our temporary breakpoints.
      try
      {
         for ( Breakpoint b : debugEventTmpBreakpoints )
         {
            breakpoints.removeBreakpoint( b );
         }
      }
      catch ( DebuggerException ex )
      {
         Logger.error( "Unable to perform step over. Cannot remove temporary breakpoint. (" + ex + ")" );
      }

      // We need to get back to the original Registers object.
      registers = origRegisters;

      registers.refreshAllValues( true );

      onStepOverEnd();

      return;
   }

   //----------------------------------------------------------------
   @Override
   public void stepOutExec() throws DebuggerException
   {
      if ( sourceCode == null )
      {
         Logger.error( "Unable to perform step out. Could not find objdump content." );
         return;
      }

      // First we need to get the current program position.

      Architecture arch = Globals.gProject.getArch();

      BigInteger currAddress = registers.getValue( registers.getProgramCounter() );
      BigInteger iterAddress = currAddress;

      // We only search for return instructions within the bounds of the current function;
      // we are only interested in getting the return address.

      String funcName = sourceCode.getFunctionNameFromAddress( iterAddress );

      if ( ( funcName == null ) || funcName.isEmpty() )
      {
         Logger.error( "\"Unable to perform step out. Function information not found." );
         return;
      }

      // Stepping out of main is refused.
      if ( funcName.equals( "main" ) )
      {
         Logger.error( "Unable to perform step out. Cannot step out of the main function." );
         return;
      }

      BigInteger startOfFunc = sourceCode.getStartAddressOfFunction( funcName );
      BigInteger sizeOfFunc = sourceCode.getSizeOfFunction( funcName );
      BigInteger endOfFunc = startOfFunc.add( sizeOfFunc );

      // These are the temporary breakpoints that we will be setting via addBreakpoint.
      // They need to be removed before we leave this method.
      List< Breakpoint > returns = new ArrayList< Breakpoint >();

      iterAddress = startOfFunc;

      onStepOutStart();

      // We need to create a new Registers object because we need to keep the original registers intact.
      Registers origRegisters = registers;
      registers = createRegisters();
      registers.copyRegisters( origRegisters );

      //============================================
      // We need to locate all of the return instructions so we can
      // set temporary breakpoints and continue until the function returns.
      //============================================
      while ( iterAddress.compareTo( endOfFunc ) < 0 )
      {
         Instruction currentInstruction;
         String opCode;

         // Check if it is a return instruction
         try
         {
            currentInstruction = disassembler.disassemble( iterAddress );
            opCode = currentInstruction.getOpCodeAsString();
         }
         catch ( Exception e )
         {
            Logger.error( "Error: Could not disassemble the current instruction. (" + e + ")" );
            registers = origRegisters;
            onStepOutEnd();
            return;
         }

         // Return detection ignores case. A bx anywhere in the function is treated as a return.
         boolean isRet = opCode.equalsIgnoreCase( "ret" );
         boolean isBx = opCode.equalsIgnoreCase( "bx" );

         // True when the optional POP includes an optional PC register as regList, in which case the SP value
         // from the stack is transferred to the program counter.
         boolean isPcPop = ( opCode.equalsIgnoreCase( "pop" ) && ( currentInstruction instanceof ArmInstruction ) && ( ( ArmInstruction )currentInstruction ).isPopWithPC() );

         if ( isRet || isBx || isPcPop )
         {
            try
            {
               // A failure to add a breakpoint is skipped for that instruction only. Stepping
               // still proceeds if at least one breakpoint was set.
               returns.add( breakpoints.addBreakpoint( 5, iterAddress ) );
            }
            catch ( BreakpointAddressException ex )
            {
               // Ignored; no breakpoint is set for this return instruction.
               ex.printStackTrace();
            }
            catch ( DebuggerException ex )
            {
               // Ignored; no breakpoint is set for this return instruction.
               ex.printStackTrace();
            }
         }

         iterAddress = iterAddress.add( BigInteger.valueOf( arch.getInstructionSize() ) );
      }

      if ( !returns.isEmpty() )
      {
         // Stepping first means the SP captured below is read after the function's first
         // instruction has run.
         if ( currAddress.compareTo( startOfFunc ) == 0 )
         {
            // If this is the first instruction of the function then we
            // single step before performing a continue.
            singleStepAction( false );
         }

         BigInteger originalStackPointerValue = registers.getValue( registers.getStackPointer() );
         BigInteger newStackPointer;
         boolean continueOk;

         // Stops at the first halt where the SP is at or above the captured value. On a
         // downward-growing stack, a return breakpoint hit in a deeper frame, such as a recursive
         // call, has a lower SP and is run past.
         do
         {
            continueOk = !continueAction( false );
            newStackPointer = registers.getValue( registers.getStackPointer() );
         }
         while ( continueOk && ( newStackPointer.compareTo( originalStackPointerValue ) < 0 ) );

         // We only need to do one more step because we are now pointing at the return address.
         stepIntoAction( false );

         try
         {
            for ( Breakpoint b : returns )
            {
               breakpoints.removeBreakpoint( b );
            }
         }
         catch ( DebuggerException ex )
         {
            ex.printStackTrace();
         }

         // We need to get back to the original Registers object.
         registers = origRegisters;

         registers.refreshAllValues( true );

         onStepOutEnd();

         return;
      }

      Logger.error( "Unable to perform step out. Unable to locate any return instructions." );

      // We need to get back to the original Registers object.
      registers = origRegisters;

      onStepOutEnd();
   }

   //----------------------------------------------------------------
   protected boolean continueAction( boolean updateUI ) throws DebuggerException
   {
      // We need to create a new Registers object because we need to keep the original registers intact.
      Registers origRegisters = registers;
      // The scratch copy is swapped back in the finally block, including when leaving debug mode
      // throws.
      registers = createRegisters();
      registers.copyRegisters( origRegisters );

      try
      {
         // Each pass resumes the target and blocks until it halts again. A halt whose breakpoint
         // result is neither NO_HIT nor HIT_AND_HALT resumes again.
         for ( boolean done = false; !done ; )
         {
            try
            {
               cpu.leaveDebugMode();
               waitForDebugMode();
            }
            catch ( Exception e )
            {
               throw new DebuggerException( "Could not leave debug mode to perform a continue operation. (" + e + ")" );
            }

            // Returns true, which callers read the same as a forced halt. The finally block
            // restores the registers, but the refresh below and the clearing of forcedHalt are
            // skipped.
            if ( forcedDisconnect == true )
            {
               forcedDisconnect = false;
               return true;
            }

            registers.refreshAllValues();
            expressionEvaluator.updateRegisterValues( registers );
            expressionEvaluator.refreshValues();

            BigInteger curPC = registers.getValue( registers.getProgramCounter() );
            String curPCStr = Globals.gProject.getArch().convertMemoryAddressValueToString( curPC, NumberFormat.UNSIGNED_HEXADECIMAL, true, true );

            if ( forcedHalt == true )
            {
               Logger.log( DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPCStr );
               done = true;
               break;
            }

            Breakpoints.BreakpointTestResult breakpointTestResult = breakpoints.testBreakpoints();

            // A halt that matches no breakpoint ends the run and is logged as a possible
            // watchpoint.
            if ( breakpointTestResult.testResult == Breakpoint.TestResult.NO_HIT )
            {
               if ( updateUI )
               {
                  Logger.log( DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr + " (possible watchpoint)" );
               }

               // No breakpoint was hit; the halt may come from a watchpoint.
               done = true;
               break;
            }
            else if ( breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT )
            {
               // A valid breakpoint that we hit.  Time to stop.
               Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
               String conditionStr = breakpointCondition.getSingleLineExpressionString();

               if ( updateUI )
               {
                  Logger.log( DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr + ( conditionStr.length() > 0 ? " (Condition '" + conditionStr + "' met.)" : "" ) );
               }

               done = true;
               break;
            }
         }
      }
      finally
      {
         // We need to get back to the original Registers object.
         registers = origRegisters;
      }

      registers.refreshAllValues( updateUI );

      // Read and cleared here so the next action does not start with a pending halt.
      boolean cachedForcedHalt = forcedHalt;
      forcedHalt = false;

      return cachedForcedHalt;
   }

   //----------------------------------------------------------------
   @Override
   public void runUntilExec( Expression haltCondition ) throws DebuggerException
   {
      onContinueStart();

      // We need to create a new Registers object because we need to keep the original registers intact.
      Registers origRegisters = registers;
      registers = createRegisters();
      registers.copyRegisters( origRegisters );

      try
      {
         for ( boolean done = false; !done; )
         {
            try
            {
               // Runs by single steps so the halt condition can be evaluated after every
               // instruction.
               cpu.singleStep();
            }
            catch ( Exception e )
            {
               throw new DebuggerException( "Could not perform a single step. (" + e + ")" );
            }

            if ( forcedDisconnect == true )
            {
               forcedDisconnect = false;
               // onContinueEnd is called here directly because the normal ending below is skipped.
               onContinueEnd( true );
               return;
            }

            registers.refreshAllValues();
            expressionEvaluator.updateRegisterValues( registers );
            expressionEvaluator.refreshValues();

            BigInteger curPC = registers.getValue( registers.getProgramCounter() );
            String curPCStr = Globals.gProject.getArch().convertMemoryAddressValueToString( curPC, NumberFormat.UNSIGNED_HEXADECIMAL, true, true );

            if ( forcedHalt )
            {
               Logger.log( DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPCStr );
               done = true;
               break;
            }

            // Checked before breakpoints, so when both apply, the run-until message is the one
            // logged.
            if ( haltCondition.evaluateCondition() )
            {
               Logger.log( DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr + " (Run until condition '" + haltCondition.getSingleLineExpressionString() + "' met.)" );
               done = true;
               break;
            }

            Breakpoints.BreakpointTestResult breakpointTestResult = breakpoints.testBreakpoints();

            // Unlike continueAction, NO_HIT does not stop the run here; stepping just goes on.
            if ( breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT )
            {
               // A valid breakpoint that we hit. Time to stop.
               Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
               String conditionStr = breakpointCondition.getSingleLineExpressionString();
               Logger.log( DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr + ( conditionStr.length() > 0 ? " (Condition '" + conditionStr + "' met.)" : "" ) );
               done = true;
               break;
            }
         }
      }
      finally
      {
         // We need to get back to the original Registers object.
         registers = origRegisters;
      }

      registers.refreshAllValues();

      boolean cachedForcedHalt = forcedHalt;
      forcedHalt = false;

      onContinueEnd( cachedForcedHalt );
   }

   //----------------------------------------------------------------
   @Override
   public void stopExec() throws DebuggerException
   {
      // Set before requesting the halt, so a loop blocked in waitForDebugMode sees it once the
      // processor stops.
      forcedHalt = true;

      try
      {
         // Debug mode is only requested when the processor is not already in it.
         if ( !cpu.inDebugMode() )
         {
            cpu.enterDebugMode();
         }
      }
      catch ( Exception e )
      {
         throw new DebuggerException( "Error while entering debug mode. (" + e + ")" );
      }
   }

   //----------------------------------------------------------------
   public void waitForDebugMode()
   {
      // Polls with no delay and no timeout. Returns only when the processor reports debug mode.
      for ( boolean isInDebugMode = false; isInDebugMode == false; )
      {
         isInDebugMode = cpu.inDebugMode();
      }
   }

   //----------------------------------------------------------------
   protected boolean openProcessor( String cable, int cpuJTAGHubInstanceID, String architectureName )
   {
      ISystemConsole model = null;

      try
      {
         model = SystemConsoleProvider.createDefault();
         model.start( true );

         // Build the SystemConsole model
         ISystemFilesystem fileSystem = model.getVirtualFilesystem();

         // Get the connections root node
         ISystemNode connectionsRoot = fileSystem.getConnectionPoint( ISystemFilesystem.WellKnownLocation.connections );

         // Locate the connection that is associated with the target cable.
         ISystemNode cableNode = fileSystem.findDescendantByName( connectionsRoot, cable );

         // Get all of the IProcessorService nodes
         Collection< ISystemNode > procNodes = fileSystem.findDescendantsByType( cableNode, IProcessorService.class );

         cpu = null;

         // Takes the first processor node whose JTAG hub instance ID and architecture name both
         // match.
         for ( ISystemNode curNode : procNodes )
         {
            // A node that is not an INodeInfo throws here, and the catch below returns false.
            INodeInfo procInfo = ( INodeInfo )curNode;
            if ( procInfo.getInstanceID() != cpuJTAGHubInstanceID )
            {
               continue;
            }

            IProcessorService procService = ( IProcessorService )curNode.getInterface( IProcessorService.class );
            if ( procService.getArchitectureName().equals( architectureName ) == false )
            {
               continue;
            }

            cpu = procService;
            break;
         }

         // The model is stopped before the chosen service is opened.
         model.stop();
         model = null;

         if ( cpu == null )
         {
            Logger.error( "Error while connecting to the processor. Unable to find a suitable processor to connect to." );
            return false;
         }

         // Open the processor
         cpu.open();

         // Make sure we're in debug mode.
         if ( cpu.inDebugMode() != true )
         {
            cpu.enterDebugMode();
         }

         return true;
      }
      catch ( Exception e )
      {
         if ( model != null )
         {
            try
            {
               model.stop();
            }
            catch ( Exception ex )
            {
               // Ignored; the connection error below is reported instead.
            }
         }

         Logger.error( "Error while connecting to the processor. (" + e + ")" );
         return false;
      }
   }

   //----------------------------------------------------------------
   protected void closeProcessor()
   {
      // Close the processor
      cpu.close();

      // After this, cpu is null, so every method that uses cpu, including a second close, needs
      // openProcessor first.
      cpu = null;
   }

   //----------------------------------------------------------------
   @Override
   public void writeMemoryValues( BigInteger startAddress, BigInteger[] values, int valueByteSize )
   throws DebuggerException
   {
      // Each value is flipped on little-endian targets, then sign-padded or truncated to
      // valueByteSize. All values go into one buffer that is written in a single call.
      boolean littleEndian = Globals.gProject.getArch().getEndianness() == Endianness.LITTLE;
      ByteBuffer memBuff = ByteBuffer.allocate( values.length * valueByteSize );

      for ( int i=0; i < values.length; ++i )
      {
         BigInteger value = values[i];

         if ( littleEndian )
         {
            value = Util.flipBytes( value, valueByteSize );
         }

         byte[] bytes = convertToByteArray( value, valueByteSize );

         for ( int j=0; j < valueByteSize; ++j )
         {
            memBuff.put( bytes[j] );
         }
      }

      // Rewinding puts the position back at 0 so the write reads from the first byte.
      memBuff.rewind();
      // longValue keeps only the low 64 bits of the address.
      IAddress addressToWriteTo = cpu.createAddress( startAddress.longValue() );

      try
      {
         cpu.writeMemory( addressToWriteTo, memBuff, values.length * valueByteSize );
      }
      catch ( Exception e )
      {
         throw new DebuggerException( "Could not write memory values starting @ " + startAddress.toString() );
      }
   }

   //----------------------------------------------------------------
   @Override
   public BigInteger[] readMemoryValues( BigInteger startAddress, int numValues, int valueByteSize )
   throws DebuggerException
   {
      BigInteger[] result = new BigInteger[numValues];

      // For example, numValues 3 with valueByteSize 4 reads 12 bytes, and value i comes from bytes
      // i*4 through i*4+3.
      int numberOfBytes = numValues * valueByteSize;
      ByteBuffer memBuff = ByteBuffer.allocate( numberOfBytes );

      IAddress startAddressIAddress = cpu.createAddress( startAddress.longValue() );

      try
      {
         cpu.readMemory( startAddressIAddress, memBuff, numberOfBytes );
      }
      catch ( Exception e )
      {
         throw new DebuggerException( "Could not read memory values starting @: " + startAddress.toString() );
      }

      for ( int i=0; i < numValues; ++i )
      {
         byte[] singleValueBytes = new byte[valueByteSize];
         for ( int j = i*valueByteSize; j < ( i+1 ) * valueByteSize; j++ )
         {
            singleValueBytes[j - ( i * valueByteSize )] = memBuff.get(j);
         }

         // The bytes are read as signed and most significant first, so a top bit of 1 gives a
         // negative number before any flip.
         BigInteger value = new BigInteger( singleValueBytes );

         if ( Globals.gProject.getArch().getEndianness() == Endianness.LITTLE )
         {
            value = Util.flipBytes( value, valueByteSize );
         }

         result[i] = value;
      }

      return result;
   }
   //----------------------------------------------------------------
   public byte[] convertToByteArray( BigInteger value, int numBytes )
   {
      // Returns exactly numBytes bytes of value in two's-complement, most significant byte first.
      byte[] valueBytes = value.toByteArray();
      // Sign byte used for left padding: 0xFF when the top bit of the most significant byte is set
      // (a negative value), otherwise 0. For example, -1 gives {FF}, and with numBytes 4 it
      // becomes {FF,FF,FF,FF}.
      byte signByte = ( byte )( ( ( valueBytes.length > 0 ) && ( ( valueBytes[0] & 1 << 7 ) != 0 ) ) ? 255 : 0 );

      byte[] resultBytes = new byte[numBytes];

      int rCount = numBytes - 1;
      int vCount = valueBytes.length - 1;

      // Copies from the low end, so the result is right-aligned and most significant first, and
      // any extra high bytes are dropped. For example, 128 gives {00,80}, which becomes
      // {00,00,00,80} for numBytes 4. 2^32 gives {01,00,00,00,00}, which becomes {00,00,00,00} for
      // numBytes 4.
      while ( rCount >= 0 )
      {
         resultBytes[rCount] = ( vCount >= 0 ) ? valueBytes[vCount] : signByte;
         rCount--;
         vCount--;
      }

      return resultBytes;
   }

   //----------------------------------------------------------------
   @Override
   public boolean setBreakpointEnabledState( Breakpoint breakpoint, boolean enabled )
   throws DebuggerException
   {
      IAddress addressOfBreakpoint = cpu.createAddress( breakpoint.getAddress().longValue() );

      boolean success = false;

      try
      {
         switch ( breakpoint.getType() )
         {
            case 0:
               if ( enabled )
               {
                  cpu.addBreakpoint( addressOfBreakpoint, true );
               }
               else
               {
                  cpu.removeBreakpoint( addressOfBreakpoint );
               }

               success = true;
               break;

            case 3:
               if ( enabled )
               {
                     cpu.addWatchpoint( addressOfBreakpoint, 1, true );
               }
               else
               {
                  cpu.removeWatchpoint( addressOfBreakpoint );
               }

               success = true;
               break;

            default:
               // This is thrown inside the try, so an unknown type lands in the catch below and
               // the method returns false instead of propagating the exception.
               throw new UnsupportedOperationException( "Unrecognized breakpoint type." );
         }
      }
      catch ( Exception e )
      {
         // Any failure, from the processor service or from an unknown type, is reported only as
         // false. The cause is discarded.
         return false;
      }

      return success;
   }

   //----------------------------------------------------------------
   @Override
   public int[] getBreakpointTypes()
   {
      return BREAKPOINT_TYPES;
   }

   //----------------------------------------------------------------
   @Override
   public String getBreakpointTypeName( int type )
   {
      // BREAKPOINT_TYPES and BREAKPOINT_TYPE_NAMES are parallel arrays, so the name at the
      // matching index is returned. A type not in the list throws.
      int index = 0;

      while ( index < BREAKPOINT_TYPES.length )
      {
         if ( BREAKPOINT_TYPES[index] == type )
         {
            break;
         }

         index++;
      }

      if ( index < BREAKPOINT_TYPES.length )
      {
         return BREAKPOINT_TYPE_NAMES[index];
      }
      else
      {
         throw new IllegalArgumentException( "Invalid breakpoint type." );
      }
   }
}
