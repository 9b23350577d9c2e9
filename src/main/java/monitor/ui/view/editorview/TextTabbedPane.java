/*
 * Editor tab pane that keeps a list of FilePane objects parallel to its tabs, so tab index i and
 * filepanes.get(i) refer to the same file, and each add and remove in this class updates both
 * together. Files are opened from a chooser or by path, found again by absolute path, and jumped
 * to by line for breakpoints and variable selection. Compile and debug-session callbacks share one
 * in-session flag that disables editing in every pane. Paths changed during a session are queued
 * and offered for reload when it ends, and before loading the pane checks for unsaved tabs and for
 * an ELF file older than the project's sources.
 */
package monitor.ui.view.editorview;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.filechooser.FileFilter;

import monitor.Globals;
import monitor.Logger;
import monitor.misc.FileExtensionFilter;
import monitor.project.program.AsmProgram;
import monitor.project.program.BSPProgram;
import monitor.project.program.CProgram;
import monitor.project.program.Program;
import monitor.project.program.ProgramWithSourceFiles;
import monitor.ui.UIManager;
import monitor.ui.components.FileChooser;
import monitor.ui.docking.DockableWindow;

import org.flexdock.logging.Log;

public class TextTabbedPane extends JTabbedPane {
	
	private static final String SPLASH_IMAGE_RELATIVE_PATH = "/monitor/ui/icons/splash.png";
	
	private static final String POP_UP_TITLE_MESSAGE = "Intel FPGA Monitor Program"; 
	
	private static final String UNSAVED_DOCUMENTS_LOADING_MESSAGE = "One or more source files for this project have local changes in the Monitor Program." +
			" \nYou must recompile the source files before loading."; 
	
	public static final String SOURCE_FILES_NEWER_THAN_ELF_MESSAGE = "The executable is older than one or more source files." +
			" \nYou must recompile before loading the program.";
	
	public static final String SOURCE_FILES_CHANGED_DURING_SESSION = "Some source files have changed during the debug session. Would you like to reload these changes?";
	
	private static final int SPLASH_SECTIONS = 8;
	
	/**
	 * Indexed exactly like the tabs; a mismatch would make getSelectedIndex point at the wrong
	 * pane in save, close and lookup code.
	 */
	private final List<FilePane> filepanes = new ArrayList<FilePane>();
	/**
	 * Absolute paths of files changed during a session, kept free of duplicates by
	 * AddFilePathToReloadList and emptied once the end-of-session reload prompt has been handled.
	 */
	private final List<String> filePathsToReload = new ArrayList<String>();
	
	/** true if we are currently in a session (or compiling) */
	private boolean currentlyInSession = false;

	 
	  /**
	   * Stays null when the splash resource cannot be read.
	   */
	  Image splashImage;
	  
	  public TextTabbedPane(){
		  super();
		  setUp();
	  }
		 
	  private void setUp(){ 
		  setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		  this.setUI(new CustomTabbedPaneUI());
		  
		  try {
			  splashImage = ImageIO.read(getClass().getResource(SPLASH_IMAGE_RELATIVE_PATH));
		  } catch (IOException ex) {
			  splashImage = null; 
			  Log.debug("Could not load splash page for editor."); 
		  }
		  
		  setTransferHandler(new TextTabbedPaneTransferHandler());
	  }
	  
	  @SuppressWarnings("serial")
	  public void OpenFile() {
	    FileChooser fc = new FileChooser();
	    FileFilter CSourceFilter = new FileExtensionFilter("C Source Files (*.c)", "c");
	    FileFilter CHeaderFilter = new FileExtensionFilter("C Header Files (*.h)", "h");
	    FileFilter ASMSourceFilter = new FileExtensionFilter("ASM Source Files (*.s)", "s");
	    fc.addChoosableFileFilter(CSourceFilter);
	    fc.addChoosableFileFilter(CHeaderFilter);
	    fc.addChoosableFileFilter(ASMSourceFilter);
	    fc.setAcceptAllFileFilterUsed(true);
	    fc.setMultiSelectionEnabled(true);
	    if (Globals.gProject == null) {
	      fc.setFileFilter(fc.getAcceptAllFileFilter());
	    } else {
	      Program prog = Globals.gProject.getProgram();
	      if (prog == null) {
	        fc.setFileFilter(fc.getAcceptAllFileFilter());
	      } else if (prog instanceof AsmProgram) {
	        fc.setFileFilter(ASMSourceFilter);
	      } else if (prog instanceof CProgram || prog instanceof BSPProgram) {
	        fc.setFileFilter(CSourceFilter);
	      } else {
	        fc.setFileFilter(fc.getAcceptAllFileFilter());
	      }
	    }

	    if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
	      File[] files = fc.getSelectedFiles();
	      for (File file : files) {
	        openSingleFile(file);
	      }
	    }
	  }

	  /** Create a new empty file */
	  public void OpenNewFile() {
	    FilePane filepane = new FilePane();
	    filepanes.add(filepane);

	    // Read before add: because add appends, the current tab count is the index the new tab
	    // will get, e.g. 3 tabs means the new one is index 3.
	    int newIndex = getTabCount();
	    add(filepane);
	    setSelectedIndexAndShow(newIndex);
	    super.setToolTipTextAt(newIndex, "New File");
	  }	  
	  
	  /**
	   * An existing file is either opened in a new tab or, if findFile already knows it, brought
	   * to the front; a null or missing file is only logged.
	   */
	  public void openSingleFile(File file){
		  if (file != null && file.exists()){
			  int file_index = findFile(file); 
			  if (file_index < 0){
				  openTab(file.getAbsolutePath());
			  } else {
				  setSelectedIndexAndShow(file_index);
			  }
		  } else {
			  if (file != null){
				  Logger.error("File not found: " + file.getAbsolutePath());
			  } else {
				  Logger.error("NULL file to open");
			  }
		  }
	  }
	  
	  private void openTab(String filename){
		FilePane filepane = new FilePane(filename);
		filepanes.add(filepane);
		
		int insertIndex = getTabCount();
		add(filepane);
		setSelectedIndexAndShow(insertIndex);
		super.setToolTipTextAt(insertIndex, filename);
		
		// Files opened while compiling or debugging start disabled like the panes already open.
		if (currentlyInSession){
			filepane.SetDisabledInSession(true);
		}
	}

	private void setSelectedIndexAndShow(int index){
		// Selection is skipped for an index that is not valid in both the list and the tabs, but
		// the dockable window is still displayed.
		if (index < filepanes.size() && index < getTabCount()){
			setSelectedIndex(index);
		}
		DockableWindow dockableWnd = UIManager.getDockableWindow(this);
		if (dockableWnd != null){
			dockableWnd.display();
		}
	}
	  
	  public void SaveCurrentFile(){
		  int currIndex = getSelectedIndex();
		  if (currIndex >= 0){
			  FilePane fp = filepanes.get(currIndex);
			  fp.Save();
			  super.setToolTipTextAt(currIndex, fp.getAbsoluteFilepath());
		  }
	  }
	  
	  public void SaveCurrentFileAs(){
		  int currIndex= getSelectedIndex();
		  if (currIndex >= 0){
			  FilePane fp = filepanes.get(currIndex);
			  // Title and tooltip change only when SaveAs reports success, so a cancelled dialog
			  // leaves the tab as it was.
			  if (fp.SaveAs()){
				  super.setToolTipTextAt(currIndex, fp.getAbsoluteFilepath());
				  super.setTitleAt(currIndex, fp.getName());
			  }
		  }
	  }
	  
	  public void refreshAllTabs(){
		  for (FilePane fp : filepanes){
			  fp.getLeftBar().repaint();
			  fp.getTextArea().clearHighlighting();
		  }
	  }
  
	  /**
	   * If the file is not open but exists as a regular file, it is opened; since openTab appends,
	   * the new pane is the last list entry. A breakpoint highlights the line; otherwise the view
	   * scrolls to line and column. An unknown file does nothing.
	   */
	  public void goToFileAtLine(String file, int lineNumber, int columnNumber, boolean breakpoint){
		  int file_index = findFile(new File(file));
		  FilePane fp = null;
		  if (file_index >= 0){
			  // Uses plain setSelectedIndex, so unlike a freshly opened file the dockable window
			  // is not displayed here.
			  setSelectedIndex(file_index);
			  fp = filepanes.get(file_index);
		  } else {
			  File f = new File(file);
			  if (f.exists() && f.isFile()){
				  openSingleFile(f);
				  file_index = filepanes.size() - 1;
				  fp = filepanes.get(file_index);
			  } 
		  }
		  
		  if (fp != null){
			  FileTextArea textArea = fp.getTextArea(); 
			  
			  if (breakpoint){
				  textArea.setAndHighlightLine(lineNumber);
			  } else {
				  textArea.scrollTo(lineNumber, columnNumber);
			  }
		  }
	  }

	public void programStoppedOnLineInFile(String file, int lineNumber){
		goToFileAtLine(file, lineNumber, 0, true);
	}
	
	public void selectVariableInFile(String file, int lineNumber, String name){
		goToFileAtLine(file, lineNumber, 0, false);
		int file_index = findFile(new File(file));
		if (file_index >= 0){
			FilePane fp = filepanes.get(file_index);
			FileTextArea textArea = fp.getTextArea(); 
			textArea.select(textArea.getLineStartOffset(lineNumber-1), textArea.getLineEndOffset(lineNumber-1));
		}
	}
	
	public void clearHighlighting(){
		for(FilePane file : filepanes){
			file.getTextArea().clearHighlighting(); 
		}
	}
	
	public void setDebugAbility(boolean debugOn){
		for (FilePane f : filepanes){
			f.getLeftBar().setEnabled(debugOn);
		}
	}
	  
	/**
	 * Compares absolute path strings without canonicalising them, so two different spellings of
	 * the same file do not match; returns -1 for null, missing or non-regular files.
	 */
	private int findFile(File file){
		if (file != null && file.exists() && file.isFile()){
			int index = 0;
			for (FilePane f : filepanes){
				if (f.getAbsoluteFilepath().equals(file.getAbsolutePath())){
					return index;
				}
				index++;
			}
		}
		return -1;
	}
	
	public FilePane getCurrentFilepane(){
		int currIndex = getSelectedIndex();
		return (currIndex >= 0 ? filepanes.get(currIndex) : null);
	}
	
	public String getCurrentFilepath(){
		FilePane fp = getCurrentFilepane();
		// Empty string, not null, when no tab is selected.
		return (fp != null ? fp.getAbsoluteFilepath() : "");
	}
	
	@Override
	public void remove(int index) {
		if (index >= 0 && index < getTabCount()){
			// The pane can veto closing, in which case both the list entry and the tab stay.
			if (filepanes.get(index).aboutToClose(false)){
				filepanes.remove(index);
			    super.remove(index);
	    	}
		}
		// The parent must be an EditorView or the cast fails; the search bar closes whenever no
		// tabs remain, even after a vetoed close.
		if (getTabCount() <= 0){
			((EditorView) getParent()).closeSearchBar();
		}
	  }

	  @Override
	  public void removeAll() {
		for (FilePane file : filepanes){
			// Passing true and ignoring the result means no pane can stop a full close.
			file.aboutToClose(true);
		}
	    filepanes.clear();
	    super.removeAll();
	    ((EditorView) getParent()).closeSearchBar();
	  }
	  
	  public boolean AnyTabsNeedToBeSaved(){
		  for (FilePane f : filepanes){
			  if (f.NeedsSaving()){
				  return true;
			  }
		  }
		  return false;
	  }
	  
	  public boolean TheseTabsNeedToBeSaved(String [] programFiles){
		  for (FilePane fp : filepanes){
			  // Only panes that are both dirty and listed in programFiles count.
			  if (fp.NeedsSaving() && fp.isFilePathInList(programFiles)){
				  return true;
			  }
		  }
		  return false;
	  }
	  
	  public void SaveAll(){
		  for (FilePane f : filepanes){
			  f.Save();
		  }
	  }
	  
	  public void saveSourceFiles() {
		  for(FilePane fp : filepanes){
			  if (fp.NeedsSaving()){
				  // A dirty pane whose last change was a declined reload is re-read from disk
				  // rather than written over it.
				  if (fp.lastChangeNotReload()){
					  fp.readFile();
				  } else {
					  fp.Save();
				  }
			  }
		  }
	  }
	  
	  /**
	   * Returns false with an error dialog on the first source whose modification time is later
	   * than the ELF's, e.g. ELF at 1000 and a source at 1200. A missing ELF, no project, or no
	   * program with sources all return true.
	   */
	  public boolean checkElfFileOutOfDate(){
		  ProgramWithSourceFiles program = GetProgramWithSourceFiles();
		  if (program != null){
			  String elfFilePath = program.getELFFileName();
			  File elfFile = new File(elfFilePath);
			  if (elfFile.exists() && elfFile.isFile()){
				  String [] sources = program.getSourceFiles();
				  
				  for (String source : sources){
					  File sourceFile = new File(source);
					  if (elfFile.lastModified() < sourceFile.lastModified()){
						  JOptionPane.showMessageDialog(
								  	this,
								  	SOURCE_FILES_NEWER_THAN_ELF_MESSAGE,
								  	POP_UP_TITLE_MESSAGE,
								    JOptionPane.ERROR_MESSAGE);
						  return false;
					  }
				  }
			  } 
		  }
		  
		  return true;
	  }
	  
	  public boolean checkSourceFileLocalChanges(){
		  ProgramWithSourceFiles program = GetProgramWithSourceFiles();
		  if (program != null){
			  String [] sourceFiles = program.getSourceFiles();
		  
			  // A null source list counts as nothing unsaved.
			  if (sourceFiles != null && TheseTabsNeedToBeSaved(sourceFiles)){
				  JOptionPane.showMessageDialog(
						  this,
						  UNSAVED_DOCUMENTS_LOADING_MESSAGE,
						  POP_UP_TITLE_MESSAGE,
						  JOptionPane.ERROR_MESSAGE); 
				return false;
			  }
		  }
		  
		  return true;
	  }
	  
	  private ProgramWithSourceFiles GetProgramWithSourceFiles() {
		  Program program = (Globals.gProject != null ? Globals.gProject.getProgram() : null); 
		  return (program != null && program instanceof ProgramWithSourceFiles
				  ? (ProgramWithSourceFiles) program : null);
	  }
	  
	  public void compileStarting(){
		  currentlyInSession = true;
		  setFilesDisabled();
	  }
	  
	  public void compileEnded(boolean willLoad){
		  // if the compile is followed by a load do not reset these fields yet
		  // this will be done when the session ends.
		  if (!willLoad){
			  currentlyInSession = false;
			  setFilesEnabled();
		  }
	  }
	
	  public void sessionStarting(){
		  // A compile followed by a load already set the flag, so panes are not disabled a second
		  // time.
		  if (!currentlyInSession){
			  currentlyInSession = true;
			  setFilesDisabled();
		  }
	  }
	  
	  public void sessionEnded(){
		  currentlyInSession = false;
		  setFilesEnabled();
	  }
	  
	  private void setFilesEnabled(){
		  // The reload prompt runs before panes are re-enabled, so reloaded text lands in panes
		  // that are still locked.
		  ReloadFilePanesOnDebugSessionEnded();
		  
		  for(FilePane fp : filepanes){
			  fp.SetDisabledInSession(false);
		  }
	  }
	  
	  private void setFilesDisabled(){
		  for (FilePane fp : filepanes){
			  fp.SetDisabledInSession(true);
		  }
	  }
	  
	  private void ReloadFilePanesOnDebugSessionEnded(){
		  if (filePathsToReload.size() > 0){
			  
			  int result = Globals.gDefaults.bypassReloadFileDialogWithAnswer();
			  // 2: no stored answer, ask the user
			  if (result == 2){ 
				  result = JOptionPane.showConfirmDialog(
						  	this, 
							SOURCE_FILES_CHANGED_DURING_SESSION,
							"Files Modified", 
							JOptionPane.YES_NO_OPTION);
			  }
			  
			  // Any answer other than yes, including closing the dialog, counts as no; declined
			  // panes are flagged so saveSourceFiles re-reads them later.
			  boolean reload = (result == JOptionPane.YES_OPTION);
			  
			  for (FilePane fp : filepanes){
				  if (filePathsToReload.contains(fp.getAbsoluteFilepath())){
					  if (reload){
						  fp.readFile();
					  } else {
						  fp.FileChangedDidNotReload(true);  
					  }
				  }
			  }
			  // Cleared whichever answer was given, so the same changes are not offered again next
			  // session.
			  filePathsToReload.clear();
		  }
	  }
	  
	  public void AddFilePathToReloadList(String filePath){
		  if (!filePathsToReload.contains(filePath)){
			  filePathsToReload.add(filePath);
		  }
	  }
	  
	  public void showRightClickMenu(int x, int y, final int tabIndex) {
			if (getTabCount() > 0) {
					JMenuItem closeAction = new JMenuItem(new AbstractAction("Close") {
					@Override
					public void actionPerformed(ActionEvent e) {
					// tabIndex is fixed when the menu is built, and the overridden remove is
					// called, so the pane's close veto still applies.
					TextTabbedPane.this.remove(tabIndex);
				}
			  });
			  JPopupMenu popup = new JPopupMenu();
			  popup.add(closeAction);
			  popup.show(TextTabbedPane.this, x, y);
			}
		}
	  
	  // -1 - sender should abort command such as closing program
	  // 0 - all documents have been saved or discarded
	  // 1 - user has chosen option to discard all docs
	  // 2 - user has chosen option not to save and also cancel command
	  public int askToSaveAll(boolean canCancel) {
		if (AnyTabsNeedToBeSaved()) {
			
			int option = JOptionPane.showConfirmDialog(this, 
							"There are unsaved files. Would you like to save them all before they are closed?",
							"Unsaved Files", 
							(canCancel ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION));

			switch (option) {
			case JOptionPane.YES_OPTION:
				SaveAll();
				return 0;
			case JOptionPane.NO_OPTION:
				return 1;
			case JOptionPane.CANCEL_OPTION:
				return 2;
			}
		} else {
			return 0;
		}

		// Reached only when the dialog is closed without choosing an option, since the switch has
		// no case for that result.
		return -1;
	}
}
