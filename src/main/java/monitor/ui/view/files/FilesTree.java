package monitor.ui.view.files;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import monitor.Globals;
import monitor.project.Project;
import monitor.project.program.Program;
import monitor.project.program.ProgramWithSourceFiles;
import monitor.ui.view.editorview.EditorView;
import monitor.ui.view.editorview.TextTabbedPane;
import monitor.ui.windows.EditorWindow;

import org.flexdock.logging.Log;

/**
 * The root is hidden, so its single child, the project directory, is the visible top of the tree.
 */
public class FilesTree extends JTree {
	private final FilesView parentFilesView;
	private DefaultMutableTreeNode hiddenRoot;
	private boolean canRemoveFiles;
	
	public FilesTree(FilesView parentView) {
		parentFilesView = parentView;
		setUpTree();
	}
	
	private void setUpTree() {
		// Create the tree model
		hiddenRoot = new DefaultMutableTreeNode("root");
		setModel(new DefaultTreeModel(hiddenRoot));
		setRootVisible(false);
		canRemoveFiles = true;

		// Create the Mouselistener
		MouseListener ml = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int button = e.getButton();
				switch (button) {
				case MouseEvent.BUTTON1:
					if (e.getClickCount() == 2) {
						handleNodeDoubleClick(e);
					}
					break;
				case MouseEvent.BUTTON3:
					showRightClickMenu(e.getX(), e.getY());
					break;
				}
			}
		};

		// Create the KeyListener
		KeyListener kl = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					handleEnterClicked();
				}
			}
		};

		// Add listeners
		addMouseListener(ml);
		addKeyListener(kl);
		
		// For tooltips
		ToolTipManager.sharedInstance().registerComponent(this);
		
		// Drag & Drop capability
		setDragEnabled(true);
		setTransferHandler(new FileTransferHandler());
	}
	
	/**
	 * Gets called from somewhere outside and refreshes content
	 */
	public void onProjectChanged() {
		Project project = Globals.gProject;
		// Always cleared and fully rebuilt; afterwards only the project row is expanded.
		clearTree();
		if (project != null) {
			Program program = project.getProgram();
			if (program instanceof ProgramWithSourceFiles) {
				// Construct the tree
				String baseDirStr = project.getProjectDirectoryString();
				consructFileTree((ProgramWithSourceFiles) program, baseDirStr);
			}
		}
		// Runs even without a program, so a cleared tree is repainted empty.
		Reload();
	}
	
	/**
	 * Enable/disable ability to delete files from this tree
	 * @param canRemove
	 */
	public void canRemoveFiles(boolean canRemove) {
		canRemoveFiles = canRemove;
	}
	
	/**
	 * Constructs a hierarchical file-tree
	 * @param program
	 * @param baseDirStr
	 */
	private void consructFileTree(ProgramWithSourceFiles program, String baseDirStr) {
		String[] sourceFiles = program.getSourceFiles();
		FileTreeNode root = new FileTreeNode(baseDirStr);
		hiddenRoot.add(root);
		for (String filePath : sourceFiles) {
			// A file outside the base directory gets ".." segments, such as ../lib/a.c, which
			// become nodes named "..".
			String relPath = relativize(filePath, baseDirStr);
			addFileNode(root, filePath, relPath, baseDirStr);
		}
	}
	
	/**
	 * Recursive method for adding nodes into the filetree
	 * @param root current FileTreeNode 
	 * @param absPath the absolute filename we're trying to add to ourself or our children
	 * @param relPath the relative path from this node, ex: src/Program.java, for any child directory, this will constantly decrease until only filename remains
	 * @param runningPath the current absolute path to the current root node, for example /home/user/c_code/src
	 */
	private void addFileNode(FileTreeNode root, String absPath, String relPath, String runningPath) {
		if (relPath.length() > 0) {
			if (root != null) {
				String[] split = relPath.split("/");
				if (split.length > 0) {
					String nextElement = split[0];
					// Grows one segment per level. With base /home/u/proj and src/main.c, the
					// folder node gets /home/u/proj/src.
					runningPath = runningPath + "/" + split[0];
					// Existing nodes are reused, so files in the same folder share one node. A
					// file whose name is already present is not added again.
					FileTreeNode child = root.getChildWithName(nextElement);
					if (child == null) {
						// Does not exist, let's create
						if (split.length == 1) {
							// Only filename, let's create the actual file, otherwise it's a folder and we should just append it
							child = new FileTreeNode(new File(absPath));
						} else {
							child = new FileTreeNode(new File(runningPath));
						}
						root.add(child);
					}
					// Skips the segment and its slash: "src/main.c" gives 4, leaving "main.c". For
					// the last segment the index passes the length, so the recursion stops.
					int moveIndex = split[0].length() + 1;
					if (moveIndex < relPath.length()) {
						String nextPath = relPath.substring(moveIndex);
						addFileNode(child, absPath, nextPath, runningPath);
					}
				}
			}
		}
	}

	/**
	 * Handles double-clicks on nodes, will try to open a singular file based on filename
	 * @param e
	 */
	public void handleNodeDoubleClick(MouseEvent e) {
		TreePath path = getPathForLocation(e.getX(), e.getY());
		if (path != null) {
			Object nodeObj = path.getLastPathComponent();
			if (nodeObj instanceof FileTreeNode) {
				FileTreeNode node = (FileTreeNode) nodeObj;
				// Only files open; folders are left to the default expand behaviour.
				if (node.isLeaf()) {
					// Open single file
					File file = node.getFile();
					if (file != null) {
						EditorView editorView = (EditorView) ((EditorWindow) Globals.gUIManager.getComponentFactory().getComponent("editor")).getEditorView();
						TextTabbedPane tabs = editorView.getTextTabs();
						if (tabs != null) {
							tabs.openSingleFile(file);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles enter clicks on nodes, will try to open a singular file based on filename for each node that is a file
	 */
	public void handleEnterClicked() {
		// Can be multiple selected, try to load all of these nodes if they are leaf nodes
		EditorView editorView = (EditorView) ((EditorWindow) Globals.gUIManager.getComponentFactory().getComponent("editor")).getEditorView();
		TextTabbedPane tabs = editorView.getTextTabs();
		if (tabs != null) {
			TreePath[] selectedPaths = getSelectionPaths();
			// getSelectionPaths returns null when nothing is selected.
			if (selectedPaths == null)
				return;
			for (TreePath path : selectedPaths) {
				Object nodeObj = path.getLastPathComponent();
				if (nodeObj != null && nodeObj instanceof FileTreeNode) {
					FileTreeNode node = (FileTreeNode) nodeObj;
					if (node.isLeaf()) {
						tabs.openSingleFile(node.getFile());
					}
				}
			}
		}
	}
	
	/**
	 * Transforms an absolute path to the relative path from the base directory
	 * @param absPath
	 * @param relativeTo
	 * @return the relative path, using forward slashes
	 */
	private String relativize(String absPath, String relativeTo) {
		Path abs = Paths.get(absPath);
		Path base = Paths.get(relativeTo);
		Path relative = base.relativize(abs);
		// Forward slashes let addFileNode split on "/" on every platform.
		return relative.toString().replace("\\", "/");
	}
	
	public void Reload() {
		// Force update the tree
        TreeModel model = getModel();
        if (model != null && model instanceof DefaultTreeModel) {
        	((DefaultTreeModel) model).reload();
        }
        // With the root hidden, row 0 is the project directory.
        if (hiddenRoot.getChildCount() > 0)
        	expandRow(0);
	}
	
	/**
	 * Clears the tree completely
	 */
	private void clearTree() {
		hiddenRoot.removeAllChildren();
	}

	public DefaultMutableTreeNode getHiddenRoot() {
		return hiddenRoot;
	}
	
	/**
	 * Returns the representative root node, returns null if not tree has been constructed yet
	 * @return
	 */
	public FileTreeNode getRealRoot() {
		if (hiddenRoot.getChildCount() <= 0)
			return null;
		// Only one real root is ever added, at index 0.
		return ((FileTreeNode)hiddenRoot.getChildAt(0));
	}
	
	@Override
	public String getToolTipText(MouseEvent e) {
		TreePath path = getPathForLocation(e.getX(), e.getY());
		if (path != null) {
			Object nodeObj = path.getLastPathComponent();
			if (nodeObj != null && nodeObj instanceof FileTreeNode) {
				return ((FileTreeNode) nodeObj).getToolTipText();
			}
		}
		return null;
	}
	
	/**
	 * Copies a file into a directory, to be used for adding files to projects
	 * @param toCopy The file that is outside of the project structure
	 * @param directoryNode The directory within the current program
	 */
	public void copyFileIntoTree(File toCopy, FileTreeNode directoryNode) {
		if (directoryNode == null || Globals.gProject == null)
			return;
		Program program = Globals.gProject.getProgram();
		if (program == null || !(program instanceof ProgramWithSourceFiles))
			return;
		ProgramWithSourceFiles programWSF = (ProgramWithSourceFiles) program;
		// Membership is checked by absolute path. Program files are moved within the project and
		// outside files are copied in.
		if (programWSF.containsSourceFile(toCopy.getAbsolutePath())) {
			// Already included, so let's just move
			copyOrMoveFile(programWSF, toCopy, directoryNode, false);
		} else {
			// Is not already included, let's copy!
			copyOrMoveFile(programWSF, toCopy, directoryNode, true);
		}
	}
	
	/**
	 * Moves or copies a file and registers it within the program
	 * @param program current program loaded
	 * @param fromFile file that we want to copy / move
	 * @param directoryNode the target destination
	 * @param copy whether we copy (true) or move (false) the file (copy => isExternal)
	 */
	private void copyOrMoveFile(ProgramWithSourceFiles program, File fromFile, FileTreeNode directoryNode,
			boolean copy) {
		if (program == null || directoryNode == null)
			return;
		File directory = directoryNode.getFile();
		if(fromFile.exists() && directory.exists() && directory.isDirectory()) {
			// The target keeps the source's file name, and REPLACE_EXISTING overwrites a file of
			// that name in the directory.
			File newFile = new File(directory.getAbsolutePath() + File.separator + fromFile.getName());
			try {
				if (copy) {
					Files.copy(fromFile.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					program.addSourceFile(newFile.getAbsolutePath());
				} else {
					Files.move(fromFile.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					// The old path is dropped before the new one is added, since a move changes
					// the file's path.
					program.removeSourceFile(fromFile.getAbsolutePath());
					program.addSourceFile(newFile.getAbsolutePath());
				}
			} catch (IOException ex) {
				// The program is updated only after a successful copy or move, so a failure leaves
				// its file list unchanged.
				Log.error("Could not copy file: " + fromFile.getAbsolutePath());
				ex.printStackTrace();
			}
		}
	}

	private void showRightClickMenu(int x, int y) {
		TreePath path = getPathForLocation(x, y);
		if (path != null) {
			Object obj = path.getLastPathComponent();
			// Selects the clicked node first, so Enter and drops act on it.
			setSelectionPath(path);
			if (obj != null && obj instanceof FileTreeNode) {
				final FileTreeNode node = (FileTreeNode) obj;
				// The menu exists only for files. Right-clicking a folder just selects it.
				if (node.isLeaf()) {
					JMenuItem openAction = new JMenuItem(new AbstractAction("Open") {
						@Override
						public void actionPerformed(ActionEvent e) {
							EditorView editorView = (EditorView) ((EditorWindow) Globals.gUIManager.getComponentFactory().getComponent("editor")).getEditorView();
							TextTabbedPane tabs = editorView.getTextTabs();
							if (tabs != null) {
								tabs.openSingleFile(node.getFile());
							}
						}
					});

					JMenuItem removeAction = new JMenuItem(new AbstractAction("Remove Reference") {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Remove the source file from the program
							if (Globals.gProject != null) {
								Program program = Globals.gProject.getProgram();
								File file = node.getFile();
								if (file != null && program != null && program instanceof ProgramWithSourceFiles) {
									boolean removed = ((ProgramWithSourceFiles)program).removeSourceFile(file.getAbsolutePath());
									// The tree is rebuilt only when the program reports a removal.
									if (removed)
										onProjectChanged();
								}
							}
						}
					});
					JPopupMenu popup = new JPopupMenu();
					popup.add(openAction);
					// canRemoveFiles hides the removal item while leaving Open available.
					if (canRemoveFiles)
						popup.add(removeAction);
					popup.show(this, x, y);
				}
			}
		}
	}
}
