/*
 * Turns a trace sequence into indented text lines and draws them. The constructor copies the
 * sequence's linked list of blocks into a list and passes it to addLines, which collapses runs of
 * equal blocks and recurses into group blocks. getText formats instruction blocks with the
 * architecture's address format and the debugger's symbol lookup. getRenderDimensions returns null
 * until calculateRenderDimensions has run. render draws only the lines inside the graphics clip.
 */
package monitor.ui.view.trace;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.trace.Block;
import monitor.architecture.generic.debugger.trace.InstructionBlock;
import monitor.architecture.generic.debugger.trace.Sequence;
import monitor.architecture.generic.debugger.trace.SequenceBlock;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;

/**
 * The text lines of one trace sequence, one line per run of equal blocks. A block repeated in a
 * row shows once with its count; a repeated group shows as a loop line followed by its blocks,
 * indented. Instruction blocks show their first and last instruction address and the symbol at
 * the start.
 */
public class SequenceRenderInfo
{
    protected static final String INDENT = "    ";

    protected final Debugger debugger;
    protected final int charWidth;
    protected final int charHeight;
    protected final int charAscent;
    protected final List<String> lines = new ArrayList<String>();
    protected Dimension renderDimensions;

    public SequenceRenderInfo(Debugger debugger, Sequence seq, int charWidth, int charHeight, int charAscent)
    {
        this.debugger = debugger;
        this.charWidth = charWidth;
        this.charHeight = charHeight;
        this.charAscent = charAscent;

        List<Block> blocks = new ArrayList<Block>();
        for (NodeLinkedList.Node<Block> node = seq.getList().getHead(); node != null; node = node.getNext())
            blocks.add(node.value);
        addLines(blocks, "");
    }

    protected void addLines(List<Block> blocks, String indent)
    {
        for (int i = 0; i < blocks.size(); )
        {
            Block block = blocks.get(i);
            int count = 1;
            // Runs are found with Block.equals on neighbours only, so the blocks A A A B give
            // count 3 for A. i then jumps to index 3, the B.
            while ((i + count < blocks.size()) && blocks.get(i + count).equals(block))
                count++;
            i += count;

            if (block instanceof SequenceBlock)
            {
                // A group that occurs once is just its blocks
                if (count > 1)
                    lines.add(indent + "loop x" + count + ":");
                // The blocks of a repeated group go one INDENT deeper under their loop line. A
                // group seen once is flattened at the current indent.
                addLines(Arrays.asList(((SequenceBlock) block).getBlocks()), (count > 1) ? indent + INDENT : indent);
            }
            else if (block instanceof InstructionBlock)
            {
                // An empty block only marks where execution stopped
                InstructionBlock instrBlock = (InstructionBlock) block;
                if (!instrBlock.getStartAddress().equals(instrBlock.getEndAddress()))
                    lines.add(indent + getText(instrBlock) + ((count > 1) ? "  (x" + count + ")" : ""));
            }
            else
                lines.add(indent + block + ((count > 1) ? "  (x" + count + ")" : ""));
        }
    }

    protected String getText(InstructionBlock instrBlock)
    {
        // The end address is taken as one past the last instruction, so one instruction size is
        // subtracted. With size 4, a block from 0x100 to 0x10C shows as 0x100 - 0x108.
        BigInteger lastAddress = instrBlock.getEndAddress().subtract(BigInteger.valueOf(Globals.gProject.getArch().getInstructionSize()));
        String text = toAddressString(instrBlock.getStartAddress()) + " - " + toAddressString(lastAddress);
        String symbol = debugger.getSymbols().lookupSymbol(instrBlock.getStartAddress());
        // A null lookup means no symbol starts there, and the bracketed name is left off.
        return (symbol != null) ? text + "  <" + symbol + ">" : text;
    }

    private static String toAddressString(BigInteger address)
    {
        return Globals.gProject.getArch().convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
    }

    public List<String> getLines()
    {
        return lines;
    }

    public void calculateRenderDimensions()
    {
        int maxLength = 0;
        for (String line : lines)
            maxLength = Math.max(maxLength, line.length());
        // One spare character is added to the longest line. For example, 20 characters at
        // charWidth 7 give 147 pixels; the height is the line count times charHeight.
        renderDimensions = new Dimension((maxLength + 1) * charWidth, lines.size() * charHeight);
    }

    public Dimension getRenderDimensions()
    {
        return renderDimensions;
    }

    /**
     * Draws the lines that fall in the clip area of g.
     */
    public void render(Graphics g)
    {
        Rectangle clip = g.getClipBounds();
        int first = (clip != null) ? Math.max(0, clip.y / charHeight) : 0;
        int last = (clip != null) ? Math.min(lines.size() - 1, (clip.y + clip.height) / charHeight) : lines.size() - 1;
        for (int i = first; i <= last; i++)
            g.drawString(lines.get(i), 0, i * charHeight + charAscent);
    }
}
