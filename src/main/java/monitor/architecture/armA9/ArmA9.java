/*
 * Describes the ARM Cortex-A9 target to the rest of the monitor: 4-byte words and addresses,
 * little-endian byte order, memory elements of 1, 2 or 4 bytes, the program types a project may
 * choose, and the debugger and instruction display objects to create. Program loading is passed on
 * to the current debugging session's debugger. setDefaultLinkerSections rebuilds a project's
 * linker section list around the CPU's reset address and reset connection.
 */
package monitor.architecture.armA9;

import java.math.BigInteger;
import java.util.ArrayList;

import monitor.Globals;
import monitor.architecture.Architecture;
import monitor.architecture.Endianness;
import monitor.architecture.arm.ui.instruction.ArmInstructionDisplayManager;
import monitor.architecture.armA9.debugger.gdb.ArmA9GDBDebugger;
import monitor.architecture.armA9.program.ArmA9AsmProgram;
import monitor.architecture.armA9.program.ArmA9BinaryProgram;
import monitor.architecture.armA9.program.ArmA9CProgram;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.project.LinkerSection;
import monitor.project.Project;
import monitor.project.program.NoProgram;
import monitor.project.program.ProgramType;

/**
 * An architecture class for the ARM Cortex-A9 processor.
 * <p>
 * A shared instance is available as {@link #INSTANCE}.
 */
public class ArmA9 extends Architecture
{
   @Override
   public ArrayList<ProgramType> getProgramTypes()
   {
      // A new list and new program type objects are built on each call, with NoProgram first.
      ArrayList<ProgramType> programTypes = new ArrayList<>();
      programTypes.add(new NoProgram());
      programTypes.add(new ArmA9AsmProgram());
      programTypes.add(new ArmA9CProgram());
      programTypes.add(new ArmA9BinaryProgram());
      return programTypes;
   }
   
   @Override
   public ProgramType getNoProgramType()
   {
      return new NoProgram();
   }
   
   @Override
   public int getMemoryWordSize()
   {
      return 4;
   }
   
   @Override
   public int getMemoryAddressSize()
   {
      return 4;
   }

   @Override
   public int[] getMemoryElementSizes()
   {
      // Returns the static array itself, not a copy, so a change made through it is seen by every
      // caller.
      return MEMORY_ELEMENT_SIZES;
   }
   
   @Override
   public String getMemoryElementSizeName(int elemSize)
   {
      // Accepts exactly the sizes in MEMORY_ELEMENT_SIZES; any other value throws
      // IllegalArgumentException.
      switch (elemSize)
      {
         case 1:
            return "byte";
         case 2:
            return "half-word";
         case 4:
            return "word";
         default:
            throw new IllegalArgumentException("Invalid Nios II memory element size.");
      }
   }
   
   @Override
   public Endianness getEndianness()
   {
      return Endianness.LITTLE;
   }
   
   @Override
   public InstructionDisplayManager createInstructionDisplayManager()
   {
      return new ArmInstructionDisplayManager();
   }

   /**
    * Sets up the default linker sections for the project.
    * <p>
    * The linker sections are as follows from earliest address to highest address:
    * .vectors
    * .text
    * .stack
    */
   public void setDefaultLinkerSections(Project proj, ArrayList<LinkerSection> linkerSections,
                                        String mode, boolean includeStackSection)
   {
      // Without a CPU the caller's list is left untouched. With one, the list is cleared and
      // refilled in address order.
      if (proj.getCPU() != null)
      {
         linkerSections.clear();
         
         // This test handles a null mode; any mode other than "Exceptions" produces no vectors
         // section.
         if (mode != null && mode.equals("Exceptions"))
         {
            // Create the vectors section.
            LinkerSection vectorSection = new LinkerSection(".vectors", proj.getCPU().getResetConnection());
            vectorSection.setBaseAddress(BigInteger.valueOf(proj.getCPU().getResetAddress()));
            // The end address is inclusive: with a reset address of 0 the vectors section covers 0
            // through 63, which is 64 bytes, and the text section starts at 64.
            vectorSection.setEndAddress(BigInteger.valueOf(proj.getCPU().getResetAddress()+63));
            vectorSection.setAsRequiredSection();
            vectorSection.setHasFixedBaseAddress();
            linkerSections.add(vectorSection);
         }
         
         // Create the text section.
         LinkerSection textSection = new LinkerSection(".text", proj.getCPU().getResetConnection());
         // Without the vectors section, the text section starts at the reset address itself.
         if (mode != null && mode.equals("Exceptions"))
            textSection.setBaseAddress(BigInteger.valueOf(proj.getCPU().getResetAddress()+64));
         else
            textSection.setBaseAddress(BigInteger.valueOf(proj.getCPU().getResetAddress()));
         // Pulls the text section's end back by 8 bytes to leave room for the stack section added
         // below.
         if (includeStackSection)
            textSection.setEndAddress(textSection.getEndAddress().subtract(BigInteger.valueOf(8)));
         textSection.setAsRequiredSection();
         linkerSections.add(textSection);

         if (includeStackSection)
         {
            // Create the stack linker section if it should be included.
            LinkerSection stackSection = new LinkerSection(".stack", proj.getCPU().getResetConnection());
            // The base is 7 below the section's end, so the inclusive range spans 8 bytes.
            stackSection.setBaseAddress(stackSection.getEndAddress().subtract(BigInteger.valueOf(7)));
            stackSection.setAsRequiredSection();;
            linkerSections.add(stackSection);
         }
      }
   }

   @Override
   public boolean loadProgram(boolean connectOnly)
   {
      // The cast requires the session's debugger to be an ArmA9GDBDebugger; any other debugger
      // type throws ClassCastException.
      return ((ArmA9GDBDebugger)Globals.gDebuggingSessionManager.getDebugger()).loadProgram(connectOnly);
   }
   
   @Override
   public Debugger createDebugger()
   {
      // Each call creates a new debugger object.
      return new ArmA9GDBDebugger();
   }
   

   @Override
   public String toString()
   {
      return STR_NAME;
   }

   
   /** The shared architecture object. */
   public static final ArmA9 INSTANCE = new ArmA9();
   
   /** Architecture name. */
   public static final String STR_NAME = "ARM Cortex-A9";

   /** The array of memory element sizes associated with the architecture. */
   public static final int MEMORY_ELEMENT_SIZES[] = { 1, 2, 4 };
   
}
