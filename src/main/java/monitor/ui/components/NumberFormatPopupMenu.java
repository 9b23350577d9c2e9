/*
 * Fills a popup menu with one radio item per radix and a "Signed representation" check box, and
 * tells the subclass, through numberFormatSelected, whenever the radix or sign changes. The radio
 * items are not in a ButtonGroup, so the code itself clears the other selections.
 * selectNumberFormat syncs the items to a given format and also fires the callback.
 */
package monitor.ui.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import monitor.misc.NumberFormat;
import monitor.ui.MenuBuilder;

public abstract class NumberFormatPopupMenu {
	// UI
	protected JRadioButtonMenuItem[] menuItemsRadix;
	protected JCheckBoxMenuItem menuItemSigned;
	protected MenuBuilder menuBuilder;
	
	// Constants
	public static final int[] RADICES = { 2, 8, 10, 16 };
	/**
	 * Matched to RADICES by index, so both arrays must keep the same length and order.
	 */
	public static final String[] DESCRIPTIONS = { "Binary", "Octal", "Decimal", "Hexadecimal" };
	
	public NumberFormatPopupMenu(JPopupMenu popupMenu) {
		menuBuilder = new MenuBuilder(popupMenu);
		
		menuItemsRadix = new JRadioButtonMenuItem[RADICES.length];
		for(int i = 0; i < menuItemsRadix.length; i++) {
			// Each listener captures its own copy of the loop index.
			final int index = i;
			menuItemsRadix[i] = new JRadioButtonMenuItem(DESCRIPTIONS[i]);
			menuItemsRadix[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					radixActionPerformed(index, e);
				}
			});
			menuBuilder.addMenuItem(menuItemsRadix[i]);
		}
		
		menuBuilder.addSeparator();
		
		menuItemSigned = new JCheckBoxMenuItem("Signed representation");
		menuItemSigned.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signedActionPerformed(e);
			}
		});
		menuBuilder.addMenuItem(menuItemSigned);
	}
	
	public MenuBuilder getMenuBuilder() {
		return menuBuilder;
	}
	
	/**
	 * For example, radix 16 selects item 3 ("Hexadecimal"), clears the others and calls
	 * numberFormatSelected(16, signed). A radix outside RADICES, such as 3, clears every item and
	 * throws IllegalStateException before the signed box is touched.
	 */
	public void selectNumberFormat(NumberFormat numberFormat) {
		int radix = -1;
		for(int i = 0; i < RADICES.length; i++) {
			if(RADICES[i] == numberFormat.getRadix()) {
				radix = RADICES[i];
				menuItemsRadix[i].setSelected(true);
			} else {
				menuItemsRadix[i].setSelected(false);
			}
		}
		if(radix == -1)
			throw new IllegalStateException("No radix is selected.");
		
		boolean signed = numberFormat.isSigned();
		menuItemSigned.setSelected(signed);
		
		numberFormatSelected(radix, signed);
	}
	
	/**
	 * Choosing index 1, for example, leaves only "Octal" selected and reports radix 8 with the
	 * current signed state.
	 */
	protected void radixActionPerformed(int index, ActionEvent e) {
		for(int j = 0; j < menuItemsRadix.length; j++)
			menuItemsRadix[j].setSelected(j == index);
		numberFormatSelected(RADICES[index], menuItemSigned.isSelected());
	}
	
	/**
	 * Uses the first selected radio item; it throws if none is selected, for example when the box
	 * is toggled before selectNumberFormat has ever run.
	 */
	protected void signedActionPerformed(ActionEvent e) {
		int radix = -1;
		for(int i = 0; i < menuItemsRadix.length; i++) {
			if(menuItemsRadix[i].isSelected()) {
				radix = RADICES[i];
				break;
			}
		}
		if(radix == -1)
			throw new IllegalStateException("No radix is selected.");
		
		numberFormatSelected(radix, menuItemSigned.isSelected());
	}
	
	protected abstract void numberFormatSelected(int radix, boolean signed);
}
