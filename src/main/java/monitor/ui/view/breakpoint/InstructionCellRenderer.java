package monitor.ui.view.breakpoint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import monitor.Globals;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.instruction.BasicLineRendererContext;
import monitor.architecture.generic.ui.instruction.CharacterCountRenderingContext;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.instruction.LineRenderer;
import monitor.architecture.generic.ui.instruction.LineRendererContext;

/**
 * A renderer that displays an instruction in the cell. This is used to display the instruction
 * in the breakpoint panel's instruction column.
 */
public class InstructionCellRenderer extends JComponent implements TableCellRenderer
{
	/** Whether or not this component is selected. */
	protected boolean isSelected;

	/** The instruction being displayed. */
	protected Instruction instruction;

	/** The table in which the instruction will be displayed. */
	protected JTable table;

	/**
	 * Creates a new instruction cell renderer.
	 */
	public InstructionCellRenderer()
	{
		super();
		setBorder(null);
	}

	/*
	 *  Implementing TableCellRenderer
	 */

	@Override
	public Component getTableCellRendererComponent(JTable table, Object instrValue,
			boolean isSelected, boolean hasFocus, int row, int col)
	{
		// Set the font first, because the counting context below measures getFont().
		this.setFont(table.getFont());
		this.table = table;
		this.isSelected = isSelected;
		this.instruction = (Instruction)instrValue;

		// Character counting context
		CharCountRenderingContext context = new CharCountRenderingContext(getFont());

		InstructionDisplayManager instrDispMng = Globals.gUIManager.getUserInterface().getInstructionDisplayManager();
		// Use the same line renderer as paint so the measured width matches what gets drawn.
		LineRenderer instructionLineRenderer = instrDispMng.getLineRenderer(2);
		instructionLineRenderer.render(context, instruction);
		int numChars = context.getPosition();

		// Fit to the number of characters
		Dimension size = new Dimension(numChars * context.charWidth, context.charHeight);
		// Width is the character count times the width of a space, which fits only if all
		// characters are that wide; e.g. 20 characters at 7 px gives 140 px, and the height is one
		// text line.
		setPreferredSize(size);
		setSize(size);

		return this;
	}

	/*
	 *  JComponent overrides
	 */

	@Override
	public void paint(Graphics g)
	{
		LineRendererContext context = new RenderingContext(this, g);

		InstructionDisplayManager instrDispMng = Globals.gUIManager.getUserInterface().getInstructionDisplayManager();
		LineRenderer instructionLineRenderer = instrDispMng.getLineRenderer(2);

		Rectangle clipRect = g.getClipBounds();

		// Draw the background
		g.setColor((isSelected) ? table.getSelectionBackground() : table.getBackground());
		// Only the clip area is filled, which covers the cell when the table paints it whole.
		g.fillRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);

		// Set the foreground color if selected
		if (isSelected)
		{
			// While selected, RenderingContext ignores the renderer's colors, so the text keeps
			// this selection foreground.
			g.setColor(table.getSelectionForeground());
		}

		// Only render when an instruction is set
		if (instruction != null)
		{
			instructionLineRenderer.render(context, instruction);
		}
	}

	/*
	 *  Inner classes
	 */

	/**
	 * Utility class to fit the instruction into a cell. It measures the font's character size
	 * and counts the characters the instruction needs; skipping characters is a no-op.
	 */
	protected class CharCountRenderingContext extends CharacterCountRenderingContext
	{
		public final int charWidth;
		public final int charAscent;
		public final int charHeight;

		public CharCountRenderingContext(Font font)
		{
			// Metrics come from the enclosing component, so no graphics context is needed to
			// measure.
			FontMetrics fm = InstructionCellRenderer.this.getFontMetrics(font);
			this.charWidth = fm.charWidth(' ');
			this.charAscent = fm.getMaxAscent();
			this.charHeight = fm.getHeight();
		}

		@Override
		public void skipCharacters(int charsToSkip)
		{
			// no-op
		}
	}

	/**
	 * The rendering context used to draw an instruction. Colors are ignored while the cell
	 * is selected, and skipping characters is a no-op, as in CharCountRenderingContext.
	 */
	protected class RenderingContext extends BasicLineRendererContext
	{
		public RenderingContext(InstructionCellRenderer comp, Graphics g)
		{
			super(comp, g);
		}

		@Override
		public void setColor(Color color)
		{
			// Passing colors through only when unselected keeps the text readable on the selection
			// background.
			if (!InstructionCellRenderer.this.isSelected)
			{
				g.setColor(color);
			}
		}

		@Override
		public void skipCharacters(int charsToSkip)
		{
			// no-op
		}
	}
}
