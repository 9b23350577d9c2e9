package monitor.ui.view.memory;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.event.SessionListener;
import monitor.misc.NumberFormat;
import monitor.ui.UserInterface;
import monitor.ui.components.NumberFormatPopupMenu;
import monitor.ui.components.NumericalTextField;
import monitor.ui.windows.MainWindow;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * A panel used for performing memory fill operations.
 */
public class MemoryFillPanel extends JPanel implements SessionListener, DebugEventListener
{
	protected final MemoryView memoryView;
	protected NumberFormat valueFormat;			// number format for value field
	protected NumberFormatPopupMenu valueFormatPopupMenu;
	
	/**
	 * Initializes the panel.
	 *
	 * @param memoryView the memory view that this panel will appear in
	 */
	public MemoryFillPanel(MemoryView memoryView)
	{
		initComponents();
		
		this.memoryView = memoryView;
		
		// intialize value format
		JPopupMenu popupMenu = createValueFormatPopupMenu();
		txtValueFormat.setComponentPopupMenu(popupMenu);
		valueFormat = NumberFormat.UNSIGNED_HEXADECIMAL;		// default value format
		// valueFormatPopupMenu is assigned only inside createValueFormatPopupMenu, so this call
		// must come after it.
		valueFormatPopupMenu.selectNumberFormat(valueFormat);
		// updateValueFormatField switches on valueFormat, so valueFormat has to be set first.
		updateValueFormatField();			// update format text to according to selections
		
		// disable items which don't apply by default
		optEndAddress.setSelected(true);		// default range type
		txtEndAddress.setEnabled(true);			// end address field is enabled
		txtNumValues.setEnabled(false);			// number of values field is disabled
		
		// Only session events are subscribed here. Debug events are added per session in
		// onSessionPreStart and removed in onSessionEnd.
		Globals.gDebuggingSessionManager.addSessionListener(this);
	}
	
	
	/**
	 * @see SessionListener#onSessionPreStart
	 */
	@Override
	public void onSessionPreStart()
	{
		// The debugger is fetched per session, so the listener is attached to the debugger of the
		// session that is starting.
		Globals.gDebuggingSessionManager.getDebugger().addDebugEventListener(this);
	}
	
	
	/**
	 * @see SessionListener#onSessionPreEnd
	 */
	@Override
	public void onSessionPreEnd()
	{
	}
	
	
	/**
	 * @see SessionListener#onSessionStart
	 */
	@Override
	public void onSessionStart()
	{
		// fill memory element size select box and select the element size from the previous debugging session
		// (if the element size is valid for the architecture in this session)
		int selectionIndex = 0;
		cbSize.removeAllItems();
		int memElemSizes[] = Globals.gProject.getArch().getMemoryElementSizes();
		for(int i = 0; i < memElemSizes.length; i++)
		{
			String sizeName = Globals.gProject.getArch().getMemoryElementSizeName(memElemSizes[i]);
			// Requires a non-empty size name, because substring(0, 1) throws on an empty string.
			sizeName = sizeName.substring(0, 1).toUpperCase() + sizeName.substring(1);		// capitalize first character
			// Example: a size of 1 gives "(1-byte)" and a size of 4 gives "(4-bytes)".
			cbSize.addItem(sizeName + " (" + memElemSizes[i] + "-byte" + (memElemSizes[i] == 1 ? "" : "s") + ")");
			
			// previouslySelectedMemorySize starts at -1 and never matches a size, so the first
			// session, or a size the new architecture lacks, leaves index 0 selected.
			if(memElemSizes[i] == previouslySelectedMemorySize)		// reselect element size from previous session
				selectionIndex = i;
		}
		// Must come before updateValueField, which reads the element size through this selection
		// index.
		cbSize.setSelectedIndex(selectionIndex);
		
		// Re-renders the current value in the same format, now for the element size selected
		// above.
		updateValueField(valueFormat);
	}
	
	
	/**
	 * @see SessionListener#onSessionEnd
	 */
	@Override
	public void onSessionEnd()
	{
		Globals.gDebuggingSessionManager.getDebugger().removeDebugEventListener(this);
	}
	
	
	/**
	 * @see SessionListener#onSessionClear
	 */
	@Override
	public void onSessionClear()
	{
	}
	
	
	////////////// Debug event support //////////////
	
	/**
	 * @see DebugEventListener#onDebugActionStart
	 */
	@Override
	public void onDebugActionStart(Debugger sender)
	{
		// Re-applies the current enabled state so that setEnabled re-checks
		// areDebugActionsInProgress() and turns the fill button off or on again, while leaving the
		// panel's own state unchanged.
		setEnabled(isEnabled());		// causes fill button to be disabled
	}
	
	
	/**
	 * @see DebugEventListener#onDebugActionEnd
	 */
	@Override
	public void onDebugActionEnd(Debugger sender)
	{
		// Same re-check as at action start: the fill button comes back only if no other debug
		// action is still in progress.
		setEnabled(isEnabled());		// causes fill button to be enabled
	}
	
	
	/**
	 * @see DebugEventListener#onSingleStepStart
	 */
	@Override
	public void onSingleStepStart(Debugger sender)
	{
	}
	
	
	/**
	 * @see DebugEventListener#onSingleStepEnd
	 */
	@Override
	public void onSingleStepEnd(Debugger sender)
	{
	}
	
	
	/**
	 * @see DebugEventListener#onContinueStart
	 */
	@Override
	public void onContinueStart(Debugger sender)
	{
	}
	
	
	/**
	 * @see DebugEventListener#onContinueEnd
	 */
	@Override
	public void onContinueEnd(Debugger sender, boolean forcedHalt)
	{
	}
	
	
	/**
	 * @see DebugEventListener#onStepIntoStart
	 */
	@Override
	public void onStepIntoStart(Debugger sender)
	{
	}
	
	
	/**
	 * @see DebugEventListener#onStepIntoEnd
	 */
	@Override
	public void onStepIntoEnd(Debugger sender)
	{
	}
	
	
	/**
	 * @see DebugEventListener#onStepOverStart
	 */
	@Override
	public void onStepOverStart(Debugger sender)
	{
	}
	
	
	/**
	 * @see DebugEventListener#onStepOverEnd
	 */
	@Override
	public void onStepOverEnd(Debugger sender)
	{
	}
	
	
	/**
	 * @see DebugEventListener#onStepOutStart
	 */
	@Override
	public void onStepOutStart(Debugger sender)
	{
	}
	
	
	/**
	 * @see DebugEventListener#onStepOutEnd
	 */
	@Override
	public void onStepOutEnd(Debugger sender)
	{
	}
	
	
	/**
	 * @see DebugEventListener#onSystemReset
	 */
	@Override
	public void onSystemReset(Debugger sender)
	{
	}
	
	
	////////////// Misc //////////////
	
	/**
	 * Enables or disables all the components that make up this panel.
	 *
	 * @param enabled true to enable the fill panel; false to disable it
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		// enable/disable every component except for the hide button
		Component comps[] = getComponents();
		// The hide button is exempt so the panel can always be closed, even while it is disabled.
		for(int i = 0; i < comps.length; i++)
			comps[i].setEnabled(comps[i] == btnHide ? true : enabled);
		
		// disable components which don't apply
		txtEndAddress.setEnabled(enabled && optEndAddress.isSelected());
		txtNumValues.setEnabled(enabled && optNumValues.isSelected());
		// Fill stays off while the debugger reports debug actions in progress. The debug-action
		// start and end callbacks re-run this check.
		btnFill.setEnabled(enabled && !Globals.gDebuggingSessionManager.getDebugger().areDebugActionsInProgress());
		
		// Keeps isEnabled() in step with the children, because the debug-action callbacks read it
		// back and pass it in again.
		super.setEnabled(enabled);
	}
	
	
	/**
	 * Makes this panel visible and sets the keyboard focus on the start address box.
	 */
	public void activate()
	{
		// Focus is requested after the panel becomes visible, because a hidden component cannot
		// take focus.
		setVisible(true);
		focusAndSelectStartAddress();
	}
	
	
	/**
	 * Focuses the start address box and selects its text (deferred to the event dispatch thread).
	 */
	public void focusAndSelectStartAddress()
	{
		// Deferred so the focus request runs after any pending layout or visibility change on the
		// event dispatch thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				txtStartAddress.requestFocusInWindow();
				txtStartAddress.selectAll();
			}
		});
	}
	
	
	/**
	 * Focuses the end address box and selects its text (deferred to the event dispatch thread).
	 */
	public void focusAndSelectEndAddress()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				txtEndAddress.requestFocusInWindow();
				txtEndAddress.selectAll();
			}
		});
	}
	
	
	/**
	 * Focuses the number of values box and selects its text (deferred to the event dispatch thread).
	 */
	public void focusAndSelectNumValues()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				txtNumValues.requestFocusInWindow();
				txtNumValues.selectAll();
			}
		});
	}
	
	
	/**
	 * Focuses the value box and selects its text (deferred to the event dispatch thread).
	 */
	public void focusAndSelectValue()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				txtValue.requestFocusInWindow();
				txtValue.selectAll();
			}
		});
	}
	
	
	/**
	 * Creates the value field popup menu. This is the menu that appears when the user right-clicks on the value format
	 * text field and allows setting the number format to use for the value field.
	 *
	 * @return the newly created popup menu
	 */
	protected JPopupMenu createValueFormatPopupMenu()
	{
		JPopupMenu popupMenu = new JPopupMenu();
		
		valueFormatPopupMenu = new NumberFormatPopupMenu(popupMenu)
		{
			/**
			 * Sets the value field to the specified number format.
			 */
			@Override
			protected void numberFormatSelected(int radix, boolean signed)
			{
				// Captured before valueFormat is overwritten, so updateValueField can reparse the
				// existing text.
				NumberFormat oldValueFormat = valueFormat;
				
				valueFormat = NumberFormat.fromParameters(radix, signed);
				updateValueFormatField();		// updat text box accordingly
				updateValueField(oldValueFormat);
			}
		};
		
		return popupMenu;
	}
	
	
	/**
	 * Updates the value field based on the specified value format and the value field number format. This method should
	 * be called right after the value format changes.
	 *
	 * @param oldValueFormat the previous value format (used to convert the current value to the new format)
	 */
	protected void updateValueField(NumberFormat oldValueFormat)
	{
		// Nothing to convert without a project and architecture, because the element size comes
		// from them.
		if(Globals.gProject == null || Globals.gProject.getArch() == null)
			return;
		
		// The cbSize index must line up with the architecture's element size array; onSessionStart
		// fills the box in the same order.
		int size = Globals.gProject.getArch().getMemoryElementSizes()[cbSize.getSelectedIndex()];
		
		// convert value field to new format
		BigInteger value;
		try
		{
			// Parses the text with the old format, because the field still holds text written in
			// that format.
			value = Util.convertFromString(txtValue.getText(), size, oldValueFormat);
		}
		catch(NumberFormatException e)
		{
			// Text that does not parse, including empty text, clears the field instead of aborting
			// the format change.
			value = null;
		}
		
		String newStr;
		if(value != null)
			newStr = Util.convertToString(value, size, valueFormat, valueFormat.getRadix() != 10, false);
		else
			newStr = "";
		
		((NumericalTextField)txtValue).setNumberFormat(valueFormat.getRadix(), valueFormat.isSigned());
		txtValue.setText(newStr);
	}
	
	
	/**
	 * Updates the value format text field based on the current value format. This method should be called right after
	 * the value format changes.
	 */
	protected void updateValueFormatField()
	{
		String text;
		switch(valueFormat)
		{
			case UNSIGNED_BINARY:
				text = "Unsigned binary";
				break;
				
			case SIGNED_BINARY:
				text = "Signed binary";
				break;
				
			case UNSIGNED_OCTAL:
				text = "Unsigned octal";
				break;
				
			case SIGNED_OCTAL:
				text = "Signed octal";
				break;
				
			case UNSIGNED_DECIMAL:
				text = "Unsigned decimal";
				break;
				
			case SIGNED_DECIMAL:
				text = "Signed decimal";
				break;
				
			case UNSIGNED_HEXADECIMAL:
				text = "Unsigned hexadecimal";
				break;
				
			case SIGNED_HEXADECIMAL:
				text = "Signed hexadecimal";
				break;
				
			default:
				// Reached only if NumberFormat gains a constant that this switch does not list.
				throw new IllegalStateException("Unknown number format.");
		}
		
		txtValueFormat.setText(text);
		// Moves the caret to 0 so the start of the text is visible when the field is narrower than
		// the text.
		txtValueFormat.setCaretPosition(0);			// scroll back to start if invisible text
	}
	
	
	////////////// Member classes //////////////
	
	/**
	 * The memory fill thread class. An instance of this class is used to perform the memory fill operations. This
	 * allows the memory fill operations to be performed in a separate thread without blocking the rest of Monitor.
	 */
	protected class FillThread extends Thread
	{
		/**
		 * Used as the parent of the error dialog.
		 */
		protected final MemoryFillPanel pnl;
		protected final BigInteger startAddress, endAddress;
		protected final long numValues;
		protected final BigInteger fillValue;
		protected final int fillValueByteSize;
		
		/**
		 * Creates a memory fill thread.
		 *
		 * @param pnl the memory fill panel
		 * @param startAddress start address
		 * @param endAddress ending address
		 * @param fillValue the fill value
		 * @param fillValueByteSize the number of bytes the fill value takes up
		 */
		public FillThread(MemoryFillPanel pnl, BigInteger startAddress, BigInteger endAddress, BigInteger fillValue,
		  int fillValueByteSize)
		{
			this.pnl = pnl;
			this.startAddress = startAddress;
			this.endAddress = endAddress;
			this.fillValue = fillValue;
			this.fillValueByteSize = fillValueByteSize;
			// A value of -1 marks end-address mode; run() checks endAddress first in any case.
			this.numValues = -1;
		}
		
		
		/**
		 * Creates a memory fill thread.
		 *
		 * @param pnl the memory fill panel
		 * @param startAddress start address
		 * @param numValues number of values to fill
		 * @param fillValue the fill value
		 * @param fillValueByteSize the number of bytes the fill value takes up
		 */
		public FillThread(MemoryFillPanel pnl, BigInteger startAddress, long numValues, BigInteger fillValue,
		  int fillValueByteSize)
		{
			this.pnl = pnl;
			this.startAddress = startAddress;
			this.numValues = numValues;
			this.fillValue = fillValue;
			this.fillValueByteSize = fillValueByteSize;
			// A null end address marks count mode, so run() falls through to the numValues branch.
			this.endAddress = null;
		}
		
		
		/**
		 * Performs the fill operation.
		 */
		@Override
		public void run()
		{
			// set cursor to wait (hourglass) to let user know the program is busy
			MainWindow mainWnd = Globals.gUIManager.getMainWindow();
			// The cursor is saved so it can be restored after the fill.
			Cursor cursor = mainWnd.getCursor();		// store current cursor
			mainWnd.setCursor(Globals.gUIManager.getWaitCursor());
			
			// perform memory fill
			Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
			// Each startDebugAction is paired with endDebugAction in the finally block, so the
			// debugger leaves the in-progress state even when the fill throws.
			debugger.startDebugAction(false);
			try
			{
				// determine the range type and perform fill
				if(endAddress != null)
				{
					// Fills the inclusive start to end range with fillValueByteSize-byte elements.
					debugger.getMemory().fillValues(startAddress, endAddress, fillValue, fillValueByteSize);
				}
				else if(numValues != -1)
					debugger.getMemory().fillValues(startAddress, numValues, fillValue, fillValueByteSize);
			}
			catch(MemoryAddressException e)
			{
				JOptionPane.showMessageDialog(pnl, "Memory address error.\n" + e.getMessage(),
				  Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
				  " - Memory fill", JOptionPane.ERROR_MESSAGE);
				// Focus is handed to the event dispatch thread by invokeLater inside this helper.
				focusAndSelectStartAddress();
			}
			catch(DebuggerException e)
			{
				// Other debugger failures are logged only; no dialog is shown.
				Logger.error("ERROR: Could not perform memory fill. (" + e + ")");
			}
			finally
			{
				debugger.endDebugAction();
			}
			
			mainWnd.setCursor(cursor);
		}
	}
	
	
	////////////// Methods and member variables created with the GUI layout editor (adapted) //////////////
	
	// Begin of variable declarations
	protected int previouslySelectedMemorySize = -1;		// region size (e.g. 1-byte) in previous debugging session
	JButton btnFill;
	JButton btnHide;
	JComboBox cbSize;
	JLabel jLabel1;
	JLabel jLabel2;
	JLabel jLabel3;
	JLabel jLabel4;
	JLabel jLabel5;
	JLabel jLabel6;
	JLabel jLabel7;
	JLabel jLabel8;
	JLabel jLabel9;
	JSeparator jSeparator1;
	JSeparator jSeparator2;
	JRadioButton optEndAddress;
	JRadioButton optNumValues;
	ButtonGroup rangeTypeBtnGroup;
	JTextField txtEndAddress;
	JTextField txtNumValues;
	JTextField txtStartAddress;
	JTextField txtValue;
	JTextField txtValueFormat;
	// End of variables declaration
	private void initComponents()
	{
		rangeTypeBtnGroup = new ButtonGroup();
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		txtStartAddress = new NumericalTextField(16, false);			// hexadecimal only
		txtEndAddress = new NumericalTextField(16, false);			// hexadecimal only
		jSeparator1 = new JSeparator();
		jLabel4 = new JLabel();
		cbSize = new JComboBox<String>();
		jLabel5 = new JLabel();
		// Radix 0 is a placeholder; updateValueField sets the real radix and sign when a session
		// starts or the format changes.
		txtValue = new NumericalTextField(0, false);			// number format set later
		btnHide = new JButton();
		btnFill = new JButton();
		jLabel6 = new JLabel();
		txtValueFormat = new JTextField();
		jLabel7 = new JLabel();
		jLabel8 = new JLabel();
		jSeparator2 = new JSeparator();
		optEndAddress = new JRadioButton();
		optNumValues = new JRadioButton();
		jLabel3 = new JLabel();
		jLabel9 = new JLabel();
		txtNumValues = new NumericalTextField(10, false);			// unsigned decimal only
		
		setBorder(BorderFactory.createEtchedBorder());
		jLabel1.setText("Specify addresses in hexadecimal.");
		
		jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel2.setText("Start address:");
		
		txtStartAddress.setFont(new Font("Monospaced", 0, 12));
		txtStartAddress.setHorizontalAlignment(JTextField.RIGHT);
		
		txtEndAddress.setFont(new Font("Monospaced", 0, 12));
		txtEndAddress.setHorizontalAlignment(JTextField.RIGHT);
		
		jLabel4.setText("Size:");
		
		jLabel5.setText("Value:");
		
		txtValue.setFont(new Font("Monospaced", 0, 12));
		txtValue.setHorizontalAlignment(JTextField.RIGHT);
		
		btnHide.setText("Hide");
		btnHide.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent evt)
					{
						btnHideActionPerformed(evt);
					}
				});
		
		btnFill.setMnemonic('F');
		btnFill.setText("Fill");
		btnFill.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent evt)
					{
						btnFillActionPerformed(evt);
					}
				});
		
		jLabel6.setText("Format:");
		
		// This field is display only; the format changes only through the popup menu attached in
		// the constructor.
		txtValueFormat.setEditable(false);
		txtValueFormat.setText("Unsigned hexadecimal");
		txtValueFormat.setOpaque(false);
		
		jLabel7.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel7.setText("Right-click on box to change format.");
		
		jLabel8.setFont(new Font("Tahoma", 1, 11));
		jLabel8.setText("Memory fill");
		
		rangeTypeBtnGroup.add(optEndAddress);
		// The constructor selects this option again and sets the matching field states.
		optEndAddress.setSelected(true);
		optEndAddress.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		optEndAddress.setMargin(new Insets(0, 0, 0, 0));
		optEndAddress.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent evt)
					{
						optEndAddressActionPerformed(evt);
					}
				});
		
		
		rangeTypeBtnGroup.add(optNumValues);
		optNumValues.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		optNumValues.setMargin(new Insets(0, 0, 0, 0));
		optNumValues.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent evt)
					{
						optNumValuesActionPerformed(evt);
					}
				});
		
		
		jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel3.setText("End address:");
		
		jLabel9.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel9.setText("# of values:");
		
		txtNumValues.setHorizontalAlignment(JTextField.RIGHT);
		
		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup(GroupLayout.LEADING)
					.add(GroupLayout.TRAILING, layout.createSequentialGroup()
						.add(jLabel8)
						.addPreferredGap(LayoutStyle.RELATED, 58, Short.MAX_VALUE)
						.add(btnHide))
					.add(GroupLayout.TRAILING, jSeparator2, GroupLayout.DEFAULT_SIZE, 174, Short.MAX_VALUE)
					.add(jSeparator1, GroupLayout.DEFAULT_SIZE, 174, Short.MAX_VALUE)
					.add(GroupLayout.TRAILING, layout.createSequentialGroup()
						.add(layout.createParallelGroup(GroupLayout.LEADING)
							.add(layout.createSequentialGroup()
								.add(layout.createParallelGroup(GroupLayout.LEADING, false)
									.add(optNumValues, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.add(optEndAddress))
								.addPreferredGap(LayoutStyle.RELATED)
								.add(layout.createParallelGroup(GroupLayout.LEADING)
									.add(jLabel9, GroupLayout.DEFAULT_SIZE, 72, Short.MAX_VALUE)
									.add(jLabel3, GroupLayout.DEFAULT_SIZE, 72, Short.MAX_VALUE)))
							.add(jLabel2, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.RELATED)
						.add(layout.createParallelGroup(GroupLayout.LEADING, false)
							.add(txtEndAddress)
							.add(txtStartAddress, GroupLayout.DEFAULT_SIZE, 81, Short.MAX_VALUE)
							.add(txtNumValues)))
					.add(jLabel1, GroupLayout.DEFAULT_SIZE, 174, Short.MAX_VALUE)
					.add(layout.createParallelGroup(GroupLayout.TRAILING, false)
						.add(GroupLayout.LEADING, layout.createSequentialGroup()
							.add(layout.createParallelGroup(GroupLayout.LEADING)
								.add(jLabel5)
								.add(jLabel4)
								.add(jLabel6))
							.addPreferredGap(LayoutStyle.RELATED)
							.add(layout.createParallelGroup(GroupLayout.LEADING)
								.add(cbSize, 0, 101, Short.MAX_VALUE)
								.add(txtValueFormat)
								.add(txtValue, GroupLayout.DEFAULT_SIZE, 132, Short.MAX_VALUE)))
						.add(btnFill)
						.add(GroupLayout.LEADING, jLabel7)))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(btnHide)
					.add(jLabel8))
				.addPreferredGap(LayoutStyle.RELATED)
				.add(jSeparator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(jLabel1, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(jLabel2)
					.add(txtStartAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(optEndAddress)
					.add(txtEndAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.add(jLabel3))
				.addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(optNumValues)
					.add(jLabel9)
					.add(txtNumValues, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.RELATED)
				.add(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(jLabel4)
					.add(cbSize, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(jLabel5)
					.add(txtValue, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(jLabel6)
					.add(txtValueFormat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.RELATED)
				.add(jLabel7)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(btnFill)
				.addContainerGap(65, Short.MAX_VALUE))
		);
	}
	
	
	private void btnFillActionPerformed(ActionEvent evt)
	{
		// These are the same sentinels as in FillThread: a null end address and -1 values mean the
		// mode is not in use.
		BigInteger startAddress, endAddress = null;
		long numValues = -1;
		
		// parse and validate start address
		try
		{
			// Addresses are always parsed as unsigned hexadecimal, matching the fixed radix of the
			// address fields.
			startAddress = Globals.gProject.getArch().convertStringToMemoryAddressValue(txtStartAddress.getText(),
			  NumberFormat.UNSIGNED_HEXADECIMAL);
		}
		catch(NumberFormatException e)
		{
			JOptionPane.showMessageDialog(this, "Please enter a valid start address.",
			  Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
			  " - Memory fill", JOptionPane.ERROR_MESSAGE);
			focusAndSelectStartAddress();
			return;
		}
		// The start address is rejected above the architecture's maximum address. Only parse
		// errors are caught before this point.
		if(startAddress.compareTo(Globals.gProject.getArch().getMaxMemoryAddress()) > 0)
		{
			JOptionPane.showMessageDialog(this, "Starting address exceeds maximum address value.",
			  Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
			  " - Memory fill", JOptionPane.ERROR_MESSAGE);
			focusAndSelectStartAddress();
			return;
		}
		
		// parse and validate end address (if applicable) or number of values (if applicable)
		if(optEndAddress.isSelected())
		{
			try
			{
				endAddress = Globals.gProject.getArch().convertStringToMemoryAddressValue(txtEndAddress.getText(),
				  NumberFormat.UNSIGNED_HEXADECIMAL);
			}
			catch(NumberFormatException e)
			{
				JOptionPane.showMessageDialog(this, "Please enter a valid end address.",
				  Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
				  " - Memory fill", JOptionPane.ERROR_MESSAGE);
				focusAndSelectEndAddress();
				return;
			}
			if(endAddress.compareTo(Globals.gProject.getArch().getMaxMemoryAddress()) > 0)
			{
				JOptionPane.showMessageDialog(this, "Ending address exceeds maximum address value.",
				  Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
				  " - Memory fill", JOptionPane.ERROR_MESSAGE);
				focusAndSelectEndAddress();
				return;
			}
			// Equal start and end addresses are allowed and give a one-element range.
			if(startAddress.compareTo(endAddress) > 0)
			{
				JOptionPane.showMessageDialog(this, "Start address exceeds end address.",
				  Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
				  " - Memory fill", JOptionPane.ERROR_MESSAGE);
				focusAndSelectStartAddress();
				return;
			}
		}
		if(optNumValues.isSelected())
		{
			try
			{
				// Empty text, or text beyond Long.MAX_VALUE, throws NumberFormatException and
				// shows the error dialog. A count of 0 is accepted.
				numValues = Long.valueOf(txtNumValues.getText());		// assume unsigned
			}
			catch(NumberFormatException e)
			{
				JOptionPane.showMessageDialog(this, "Please enter a valid number of values.",
				  Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
				  " - Memory fill", JOptionPane.ERROR_MESSAGE);
				focusAndSelectNumValues();
				return;
			}
		}
		
		// parse and validate the fill value
		int valueByteSize = Globals.gProject.getArch().getMemoryElementSizes()[cbSize.getSelectedIndex()];
		// Saved before the value is validated, so the size is remembered for the next session even
		// when this fill is rejected.
		previouslySelectedMemorySize = valueByteSize;		// save region size for next debugging session
		BigInteger fillValue;
		try
		{
			// Parsed with the selected element size and the current format. Range checks against
			// that size follow below.
			fillValue = Util.convertFromString(txtValue.getText(), valueByteSize, valueFormat);
		}
		catch(NumberFormatException e)
		{
			JOptionPane.showMessageDialog(this, "Invalid fill value.",
			  Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
			  " - Memory fill", JOptionPane.ERROR_MESSAGE);
			focusAndSelectValue();
			return;
		}
		
		// validate fill value against format
		if(valueFormat.isSigned())
		{
			// check to see if number is less than the lower bound for signed numbers
			BigInteger bound = BigInteger.ONE.shiftLeft(valueByteSize * 8 - 1).negate();
			// Worked number: for a 2-byte size the lower signed bound is -(1 << 15) = -32768.
			if(fillValue.compareTo(bound) < 0)
			{
				String boundStr = Util.convertToString(bound, valueByteSize, valueFormat,
				  valueFormat.getRadix() != 10, true);
				JOptionPane.showMessageDialog(this, "Fill value '" + valueFormat.getPrefix() + txtValue.getText() +
				  "' exceeds the lower bound value (" + boundStr + ").",
				  Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
				  " - Memory fill", JOptionPane.ERROR_MESSAGE);
				focusAndSelectValue();
				return;
			}
			
			// check to see if number is more than the upper bound for signed numbers
			bound = bound.negate().subtract(BigInteger.ONE);
			if(fillValue.compareTo(bound) > 0)
			{
				String boundStr = Util.convertToString(bound, valueByteSize, valueFormat,
				  valueFormat.getRadix() != 10, true);
				JOptionPane.showMessageDialog(this, "Fill value '" + valueFormat.getPrefix() + txtValue.getText() +
				  "' exceeds the upper bound value (" + boundStr + ").",
				  Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
				  " - Memory fill", JOptionPane.ERROR_MESSAGE);
				focusAndSelectValue();
				return;
			}
		}
		else		// unsigned number format
		{
			// check to see if number is more than the upper bound for unsigned numbers
			BigInteger bound = BigInteger.ONE.shiftLeft(valueByteSize * 8).subtract(BigInteger.ONE);
			// For 2 bytes the unsigned bound is (1 << 16) - 1 = 65535.
			if(fillValue.compareTo(bound) > 0)
			{
				String boundStr = Util.convertToString(bound, valueByteSize, valueFormat,
				  valueFormat.getRadix() != 10, true);
				JOptionPane.showMessageDialog(this, "Fill value '" + valueFormat.getPrefix() + txtValue.getText() +
				  "' exceeds the upper bound value (" + boundStr + ").",
				  Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
				  " - Memory fill", JOptionPane.ERROR_MESSAGE);
				focusAndSelectValue();
				return;
			}
		}
		
		// create and start fill thread
		Thread memFillThread = null;
		// The ButtonGroup allows only one range option to be selected, so exactly one of the two
		// constructors applies.
		if(endAddress != null)
			memFillThread = new FillThread(this, startAddress, endAddress, fillValue, valueByteSize);
		else if(numValues != -1)
			memFillThread = new FillThread(this, startAddress, numValues, fillValue, valueByteSize);
		
		// A daemon thread, so an unfinished fill does not keep the JVM alive when the application
		// exits.
		memFillThread.setDaemon(true);
		memFillThread.start();
	}
	
	
	private void optNumValuesActionPerformed(ActionEvent evt)
	{
		// Only the field for the chosen range type is editable; btnFillActionPerformed also reads
		// only the chosen one.
		txtEndAddress.setEnabled(false);
		txtNumValues.setEnabled(true);
		focusAndSelectNumValues();
	}
	
	
	private void optEndAddressActionPerformed(ActionEvent evt)
	{
		txtEndAddress.setEnabled(true);
		txtNumValues.setEnabled(false);
		focusAndSelectEndAddress();
	}
	
	
	private void btnHideActionPerformed(ActionEvent evt)
	{
		// Hiding keeps all field contents; activate() shows the panel again.
		setVisible(false);
	}
}
