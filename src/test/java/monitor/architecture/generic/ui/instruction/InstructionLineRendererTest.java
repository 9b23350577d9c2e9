package monitor.architecture.generic.ui.instruction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import monitor.Globals;
import monitor.architecture.arm.debugger.instruction.ArmInstructionFactory;
import monitor.architecture.arm.debugger.instruction.GeneralInstruction;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.nios2.debugger.TestTarget;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Instruction words disassembled and rendered by the line renderer the disassembly view takes
 * from the architecture's display manager (line type 2).
 */
public class InstructionLineRendererTest {

    private static TestTarget target;

    @BeforeClass
    public static void setUp() throws Exception {
        target = new TestTarget();
    }

    /** Records the text and the hoverables that a renderer puts on one line. */
    private static class LineRecorder extends CharacterCountRenderingContext {
        final StringBuilder text = new StringBuilder();
        final List<Hoverable> hoverables = new ArrayList<Hoverable>();
        final List<BigInteger> displayed = new ArrayList<BigInteger>();

        @Override
        public void renderText(String str) {
            super.renderText(str);
            text.append(str);
        }

        @Override
        public void skipCharacters(int charsToSkip) {
            super.skipCharacters(charsToSkip);
            text.append(" ".repeat(charsToSkip));
        }

        @Override
        public void addHoverable(int leftPos, int rightPos, Hoverable hoverable) {
            hoverables.add(hoverable);
        }

        @Override
        public boolean hasHoverableSupport() {
            return true;
        }

        @Override
        public InstructionDisplay getInstructionDisplay() {
            return displayed::add;
        }
    }

    /** Renders the instruction with the line renderer of instruction lines (type 2). */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static LineRecorder render(InstructionDisplayManager manager, Instruction instr) {
        LineRecorder line = new LineRecorder();
        LineRenderer renderer = manager.getLineRenderer(2);
        renderer.render(line, instr);
        return line;
    }

    /** Disassembles the word at the address and renders it as the disassembly view does. */
    private static LineRecorder renderNios(int address) throws Exception {
        Instruction instr = target.debugger.getDisassembler().disassemble(BigInteger.valueOf(address));
        return render(Globals.gProject.getArch().createInstructionDisplayManager(), instr);
    }

    @Test
    public void niosWordsRenderAsDisassembly() throws Exception {
        // R type: add r2, r3, r4; rdctl r5, status; an unused OPX
        target.putWord(0x0, (3L << 27) | (4 << 22) | (2 << 17) | (0x31 << 11) | 0x3a);
        target.putWord(0x4, (5 << 17) | (0x26 << 11) | 0x3a);
        target.putWord(0x8, 0x3a);
        // I type: addi sp, sp, -16 (a 16-byte stack push); ldw r2, 8(sp); andi r2, r3, 0xff00
        target.putWord(0xc, (27L << 27) | (27 << 22) | (0xfff0 << 6) | 0x04);
        target.putWord(0x10, (27L << 27) | (2 << 22) | (8 << 6) | 0x17);
        target.putWord(0x14, (3L << 27) | (2 << 22) | (0xff00 << 6) | 0x0c);
        // Custom: custom 5, r2, r3, c4 (writerc and readra set, readrb clear)
        target.putWord(0x18, (3L << 27) | (4 << 22) | (2 << 17) | (1 << 16) | (1 << 14) | (5 << 6) | 0x32);

        assertEquals("add     r2, r3, r4", renderNios(0x0).text.toString());
        assertEquals("rdctl   r5, status", renderNios(0x4).text.toString());
        assertEquals("?", renderNios(0x8).text.toString());
        assertEquals("addi    sp, sp, -0x10", renderNios(0xc).text.toString());
        assertEquals(BigInteger.valueOf(16),
                target.debugger.getDisassembler().disassemble(BigInteger.valueOf(0xc)).getStackPushOffset());
        assertEquals("ldw     r2, 8(sp)", renderNios(0x10).text.toString());
        assertEquals("andi    r2, r3, 0xFF00", renderNios(0x14).text.toString());
        assertEquals("custom  5, r2, r3, c4", renderNios(0x18).text.toString());
    }

    @Test
    public void niosBranchTargetsAreClickableAddresses() throws Exception {
        // bne r2, r3, -8 at 0x400 goes to 0x400 + 4 - 8; call with imm26 0x100 goes to 0x400
        target.putWord(0x400, (2L << 27) | (3 << 22) | (0xfff8 << 6) | 0x1e);
        target.putWord(0x404, (0x100 << 6) | 0x00);

        LineRecorder bne = renderNios(0x400);
        assertEquals("bne     r2, r3, -0x8 (0x000003FC)", bne.text.toString());
        LineRecorder call = renderNios(0x404);
        assertEquals("call    0x00000100 (0x00000400)", call.text.toString());
        assertLinkTo(bne, 0x3fc);
        assertLinkTo(call, 0x400);
    }

    /** The last hoverable of the line is a link that shows the instruction at the address. */
    private static void assertLinkTo(LineRecorder line, int address) {
        ((Clickable) line.hoverables.get(line.hoverables.size() - 1)).clicked();
        assertEquals(List.of(BigInteger.valueOf(address)), line.displayed);
    }

    @Test
    public void armWordsRenderTheirObjdumpText() throws Exception {
        File objdump = File.createTempFile("prog", ".objdump");
        objdump.deleteOnExit();
        try (FileWriter out = new FileWriter(objdump)) {
            out.write("     100:\te3a00001 \tmov\tr0, #1\n");
        }
        assertTrue(GeneralInstruction.getInstructionsFromFile(objdump.getPath()));

        Instruction instr = new ArmInstructionFactory().createInstruction(BigInteger.valueOf(0x100),
                BigInteger.valueOf(0xe3a00001L));
        LineRecorder line = render(ArmA9.INSTANCE.createInstructionDisplayManager(), instr);
        assertEquals("mov    r0, #1", line.text.toString());
        assertEquals("mov", instr.getOpCodeAsString());
    }
}
