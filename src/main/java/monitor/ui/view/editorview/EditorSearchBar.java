/*
 * Builds a single-row Swing panel of find and replace controls and forwards each button press to
 * one EditorSearchBarListener. Each action listener reads the text fields and the Wrap and Match
 * Case boxes at click time and passes them on, so no search state is kept here between presses.
 * setMode shows or hides the four replace components. The inner focus policy reads the same
 * replaceMode flag, so Tab and Shift+Tab skip those hidden components. The owner adds panel to its
 * own layout, sets the listener and shows or hides the panel itself.
 */
package monitor.ui.view.editorview;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The editor search bar which has a search and replace dialog
 */

public class EditorSearchBar {

	/**
	 * Root container laid out left to right; owners add it to their own layout and show or hide
	 * it, since the bar has no visibility method of its own.
	 */
	protected JPanel panel;
	
	protected JLabel findLabel;
	protected JTextField findTextField;
	protected JLabel replaceLabel;
	protected JTextField replaceTextField;
	
	protected JButton nextButton;
	protected JButton prevButton;
	
	protected JButton replaceButton;
	protected JButton replaceAllButton;
	
	protected JCheckBox wrapDocumentCheck;
	protected JCheckBox matchCaseCheck;
	protected JButton closeButton;
	
	/**
	 * Whether the replace label, field and buttons are shown; the focus policy also reads it to
	 * choose which components Tab may land on.
	 */
	protected boolean replaceMode;
	
	/**
	 * Receives the search actions; until one is set, presses of Next, Prev, Replace and Replace
	 * All do nothing.
	 */
	EditorSearchBarListener listener;
	
	/**
	 * Every component starts visible, which matches replaceMode being set to true here; call
	 * setMode(false) to hide the replace controls.
	 */
	public EditorSearchBar()
	{
		createSearchBar();
		replaceMode = true;
	}
	
	private void createSearchBar()
	{
		panel = new JPanel();
		
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		// Making the panel a focus cycle root with this policy keeps Tab inside the bar, wrapping
		// from the close button back to the find field.
		panel.setFocusTraversalPolicy(new SearchBarFocusTraversalPolicy());
		panel.setFocusCycleRoot(true);
		
		findLabel = new JLabel("Find:");
		findTextField = new JTextField();
		
		replaceLabel = new JLabel("Replace:");
		replaceTextField = new JTextField();
		
		//Create the buttons
		nextButton = new JButton("Next");
		prevButton = new JButton("Prev");
		
		replaceButton = new JButton("Replace");
		replaceAllButton = new JButton("Replace All");
		
		wrapDocumentCheck = new JCheckBox("Wrap");
		matchCaseCheck = new JCheckBox("Match Case");
		closeButton = new JButton("x");
		closeButton.setBorderPainted(false);
		closeButton.setFocusPainted(false);
					
		//Add them in order
		panel.add(findLabel);
		// Each rigid area gives a fixed 5 pixel gap and is an extra child of the panel, placed
		// between every pair of controls.
		addHorizontalSpaceBuffer(5);	
		
		panel.add(findTextField);
		addHorizontalSpaceBuffer(5);
		
		panel.add(replaceLabel);
		addHorizontalSpaceBuffer(5);
		
		panel.add(replaceTextField);
		addHorizontalSpaceBuffer(5);
		
		panel.add(nextButton);
		nextButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					String findText = findTextField.getText();
					
					boolean matchCase = matchCaseCheck.isSelected();
					boolean wrap = wrapDocumentCheck.isSelected();
					
					if (listener != null)
					{
						listener.findNext(findText, matchCase, wrap);
					}
				}
			}
		);
		addHorizontalSpaceBuffer(5);
		
		panel.add(prevButton);
		prevButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					String findText = findTextField.getText();
					
					boolean matchCase = matchCaseCheck.isSelected();
					boolean wrap = wrapDocumentCheck.isSelected();
					
					if (listener != null)
					{
						listener.findPrev(findText, matchCase, wrap);
					}
				}
			}
		);
		addHorizontalSpaceBuffer(5);
		
		panel.add(replaceButton);
		replaceButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					String findText = findTextField.getText();
					String replaceText = replaceTextField.getText();
			
					boolean matchCase = matchCaseCheck.isSelected();
					boolean wrap = wrapDocumentCheck.isSelected();
					
					if (listener != null)
					{
						// false asks for a single replacement; Replace All below passes true with
						// otherwise identical arguments.
						listener.replace(findText, replaceText, false, matchCase, wrap);
					}
				}
			}
		);
		addHorizontalSpaceBuffer(5);
		
		panel.add(replaceAllButton);
		replaceAllButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					String findText = findTextField.getText();
					String replaceText = replaceTextField.getText();
			
					boolean matchCase = matchCaseCheck.isSelected();
					boolean wrap = wrapDocumentCheck.isSelected();
					
					if (listener != null)
					{
						listener.replace(findText, replaceText, true, matchCase, wrap);
					}
				}
			}
		);
		addHorizontalSpaceBuffer(5);
		
		panel.add(wrapDocumentCheck);
		addHorizontalSpaceBuffer(5);
		
		panel.add(matchCaseCheck);
		addHorizontalSpaceBuffer(5);
		
		panel.add(closeButton);
		closeButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					listener.closeSearchBar();
				}
			}
		);
	}
	
	private void addHorizontalSpaceBuffer(int space)
	{
		panel.add(Box.createRigidArea(new Dimension(space, 0)));
	}
	
	/**
	 * Only visibility changes; text typed in the replace field is kept while hidden and is still
	 * there when the mode is switched back.
	 */
	public void setMode(boolean replace)
	{
		this.replaceMode = replace;
		
		this.replaceLabel.setVisible(replaceMode);
		this.replaceTextField.setVisible(replaceMode);
		this.replaceButton.setVisible(replaceMode);
		this.replaceAllButton.setVisible(replaceMode);
	}
	
	/**
	 * A null or empty argument leaves the last typed query in the find field, so reopening the bar
	 * without new text keeps the previous search.
	 */
	public void setDefaultText(String text)
	{
		if (text != null && !text.isEmpty())
		{
			findTextField.setText(text);
		}
	}
	
	public void setSearchBarListener(EditorSearchBarListener lisGiven)
	{
		this.listener = lisGiven;
	}
	
	/**
	 * Focus is requested for the panel first and then moved to the find field; the returned value
	 * reflects only the find field request, which Swing reports as false when the field cannot
	 * take focus, for example while the panel is hidden.
	 */
	public boolean requestFocusInWindow()
	{
		panel.requestFocusInWindow();

		return findTextField.requestFocusInWindow();
	}
	
	/**
	 * Orders Tab traversal as find, replace, Next, Prev, Replace, Replace All, Wrap, Match Case,
	 * close, then back to find; in find-only mode the replace field and buttons are skipped.
	 */
	class SearchBarFocusTraversalPolicy extends FocusTraversalPolicy
	{
		public Component getComponentAfter(Container aContainer, Component aComponent)
		{
			Component comp;
			
			// A null or unrecognised component restarts the cycle at the find field.
			if (aComponent == null)
			{
				comp = findTextField;
			}
			else if (aComponent.equals(findTextField))
			{
				// Example: with replaceMode false, Tab from the find field goes straight to Next,
				// skipping the hidden replace field.
				if (replaceMode)
					comp = replaceTextField;
				else
					comp = nextButton;
			}
			else if (aComponent.equals(replaceTextField))
			{
				comp = nextButton;
			}
			else if (aComponent.equals(nextButton))
			{
				comp = prevButton;
			}
			else if (aComponent.equals(prevButton))
			{
				if (replaceMode)
					comp = replaceButton;
				else
					comp = wrapDocumentCheck;
			}
			else if (aComponent.equals(replaceButton))
			{
				if (replaceMode)
					comp = replaceAllButton;
				else
					comp = wrapDocumentCheck;
			}
			else if (aComponent.equals(replaceAllButton))
			{
				comp = wrapDocumentCheck;
			}
			else if (aComponent.equals(wrapDocumentCheck))
			{
				comp = matchCaseCheck;
			}
			else if (aComponent.equals(matchCaseCheck))
			{
				comp = closeButton;
			}
			else if (aComponent.equals(closeButton))
			{
				comp = findTextField;
			}
			else
			{
				comp = findTextField;
			}
			
			return comp;
		}

		/**
		 * Mirror of getComponentAfter: Shift+Tab from the find field wraps to the close button,
		 * and with replaceMode false Wrap goes back to Prev rather than to the hidden Replace All.
		 */
		public Component getComponentBefore(Container aContainer, Component aComponent)
		{
			Component comp;
			
			if (aComponent == null)
			{
				comp = findTextField;
			}
			else if (aComponent.equals(findTextField))
			{
				comp = closeButton;
			}
			else if (aComponent.equals(replaceTextField))
			{
				comp = findTextField;
			}
			else if (aComponent.equals(nextButton))
			{
				if (replaceMode)
					comp = replaceTextField;
				else
					comp = findTextField;
			}
			else if (aComponent.equals(prevButton))
			{
				comp = nextButton;
			}
			else if (aComponent.equals(replaceButton))
			{
				comp = prevButton;
			}
			else if (aComponent.equals(replaceAllButton))
			{
				if (replaceMode)
					comp = replaceButton;
				else
					comp = prevButton;
			}
			else if (aComponent.equals(wrapDocumentCheck))
			{
				if (replaceMode)
					comp = replaceAllButton;
				else
					comp = prevButton;
			}
			else if (aComponent.equals(matchCaseCheck))
			{
				comp = wrapDocumentCheck;
			}
			else if (aComponent.equals(closeButton))
			{
				comp = matchCaseCheck;
			}
			else
			{
				comp = findTextField;
			}
			
			return comp;
		}

		public Component getFirstComponent(Container aContainer) 
		{
			return findTextField;
		}

		public Component getLastComponent(Container aContainer) 
		{
			return closeButton;
		}

		public Component getDefaultComponent(Container aContainer) 
		{
			return findTextField;
		}
	}
}
