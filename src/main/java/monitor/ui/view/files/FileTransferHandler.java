package monitor.ui.view.files;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.TransferHandler;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Transfer handler that accepts a list of files into the tree structure
 * The dropped files won't simply be referenced, but copied (or moved, if already part of the program) into the selected directory
 * 
 */
class FileTransferHandler extends TransferHandler {
	@Override
	public boolean importData(TransferSupport support) {
		Component comp = support.getComponent();
		Transferable transfer = support.getTransferable();
		if (!(comp instanceof FilesTree))
			return false;
		if (transfer.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			FilesTree tree = (FilesTree) comp;
			// The target comes from the current selection: a selected folder, or the parent folder
			// of a selected file.
			FileTreeNode node = getSelectedNodeForImport(tree);
			if (node != null) {
				try {
					@SuppressWarnings("unchecked")
					List<File> data = (List<File>) transfer.getTransferData(DataFlavor.javaFileListFlavor);
					Iterator<File> i = data.iterator();
					File file;
					while (i.hasNext()) {
						file = (File) i.next();
						tree.copyFileIntoTree(file, node);
					}
					// Rebuild once, after the whole list has been handled.
					tree.onProjectChanged();
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					// Files copied before the failure are already in place, so rebuild anyway.
					tree.onProjectChanged();
				}
			}
		}
		return false;
	}

	@Override
	public boolean canImport(TransferSupport support) {
		Component comp = support.getComponent();
		if (comp instanceof FilesTree) {
			if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				FilesTree tree = (FilesTree) comp;
				// Only drags whose source offers COPY are accepted, and the action is forced to
				// COPY so the source keeps its files; whether the file is copied or moved is
				// decided later by the tree.
				if (canDropOnNode(tree) && (support.getSourceDropActions() & COPY) == COPY) {
					support.setDropAction(COPY);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Helper method to see if a node can be chosen for drop
	 * Only directory nodes are accepted, and only if there are source files (aka a tree structure)
	 * @param tree The parent FilesTree
	 * @return true if the currently hovered on node can be dropped on
	 */
	private boolean canDropOnNode(FilesTree tree) {
		// The hidden root has children only after a program with source files has been loaded, so
		// an empty tree rejects every drop.
		if (tree.getHiddenRoot().getChildCount() > 0) {
			// getMousePosition returns null when the pointer is outside the tree.
			Point mousePoint = tree.getMousePosition();
			if (mousePoint != null) {
				TreePath path = tree.getPathForLocation(mousePoint.x, mousePoint.y);
				if (path != null) {
					Object nodeObj = path.getLastPathComponent();
					if (nodeObj != null && nodeObj instanceof FileTreeNode) {
						// Folder nodes are created only on the way to a file, so they always have
						// children; a leaf here is a file.
						return !((FileTreeNode) nodeObj).isLeaf();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Helper to get the node that we want to drop the file(s) on
	 * 
	 * @param tree
	 * @return the selected node that we are to drop into, or null if it cannot be found
	 */
	private FileTreeNode getSelectedNodeForImport(FilesTree tree) {
		TreePath path = tree.getSelectionPath();
		if (path != null) {
			Object obj = path.getLastPathComponent();
			if (obj != null && obj instanceof FileTreeNode) {
				FileTreeNode node = (FileTreeNode) obj;
				if (!node.isLeaf()) {
					return node;
				} else {
					// Leaf node, add file to it's parent instead
					TreeNode parent = node.getParent();
					if (parent != null && parent instanceof FileTreeNode) {
						return (FileTreeNode) parent;
					}
				}
			}
		}
		return null;
	}
}
