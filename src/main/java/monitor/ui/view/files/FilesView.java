package monitor.ui.view.files;

import java.awt.BorderLayout;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * View that shows an expandable tree of the program's source files
 * Paths will be shown as a hierarchical structure
 *
 */
@SuppressWarnings("serial")
public class FilesView extends JPanel {
    private final JScrollPane treeView;
    private final FilesTree fileTreeView;
	
    public FilesView() {
    	initComponents();
    	// Must follow initComponents: it replaces the GroupLayout installed there. In the other
    	// order the GroupLayout would stay.
    	setLayout(new BorderLayout());
    	// The tree keeps this view as its parent.
    	fileTreeView = new FilesTree(this);
    	// The scroll pane lets a deep or wide tree scroll inside the panel.
    	treeView = new JScrollPane(fileTreeView);
    	add(treeView, BorderLayout.CENTER);
	}
	
	/**
	 * Gets called from somewhere outside and refreshes content
	 */
	public void onProjectChanged() {
		// Only the tree holds project state, so the refresh is passed straight on.
		fileTreeView.onProjectChanged();
	}
	
	/**
	 * Enable/disable remove ability of tree
	 * @param canRemove
	 */
	public void canRemoveFiles(boolean canRemove) {
		fileTreeView.canRemoveFiles(canRemove);
	}

	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 200, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 351, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents
}
