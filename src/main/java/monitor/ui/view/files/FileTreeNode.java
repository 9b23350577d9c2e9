/*
 * Tree node holding a File, shown by its bare name with a forward-slash absolute path as tooltip.
 * The tree builder looks up children by that name to reuse existing directory nodes.
 */
package monitor.ui.view.files;

import java.io.File;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A node with files
 *
 */
@SuppressWarnings("serial")
public class FileTreeNode extends DefaultMutableTreeNode {
	private String filePathFrontSlash;
	
	public FileTreeNode(File file) {
		super(file);
		// Computed once here, so later changes to the user object don't affect it; C:\proj\src
		// becomes C:/proj/src.
		filePathFrontSlash = file.getAbsolutePath().replace("\\", "/");
	}

	public FileTreeNode(String filePath) {
		this(new File(filePath));
	}

	public File getFile() {
		if (userObject != null && userObject instanceof File)
			return (File) userObject;
		return null;
	}

	public FileTreeNode getChildWithName(String fileElement) {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			TreeNode tmp = getChildAt(i);
			if (tmp instanceof FileTreeNode) {
				FileTreeNode tmpTreeNode = (FileTreeNode) tmp;
				// Matches by displayed name only, returning the first hit.
				if (tmpTreeNode.toString().equals(fileElement)) {
					return tmpTreeNode;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		File file = getFile();
		return file != null ? file.getName() : "";
	}
	
	public String getToolTipText() {
		return filePathFrontSlash;
	}
}
