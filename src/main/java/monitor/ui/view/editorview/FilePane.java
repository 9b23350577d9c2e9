package monitor.ui.view.editorview;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Timer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.ui.components.FileChooser;

@SuppressWarnings("serial")
/**
 * The JPanel containing an EditorLeftBar and a FileTextArea, plus item relating to the file associated with this
 * FilePane.
 * This contains a FileWatcher that is used to prompt if the file changes on disk.
 */
public class FilePane extends JPanel
{
  private final String DEFAULT_FILENAME = "Untitled";
  private final String NO_SAVE_WHITE_SPACE = "     ";
  private final String SAVE_WHITE_SPACE_PLUS = "  +  ";

  private String filepath;
  private File file;			//The file where the text came from, this is where this pane saves its contents to
  private boolean disabledInSession;
  private boolean fileIsWriteable;
  private FileWatcher fileWatcherTask;
  private Timer fileTimer;
  private final static int FILE_WATCH_TIMER_PERIOD = 1000;		//The FileWatcherTask checks if 
  //the watched file has been externally modified every FILE_WATCH_TIMER_PERIOD milliseconds

  private EditorLeftBar leftBar;
  private FileTextArea text;

  private boolean needToSave;			//The file needs saving to disk, as there are changes
  private boolean lastChangeNotReload;	//When the user or this program changes the contents of the document
  //this is set to false.  It is set to true if file is detected as changed but choose no to reload
  //as it allows for the saving of the new text thats is different from the file on disk.
  private boolean neverBeenSaved;

  public FilePane()
  {
    filepath = DEFAULT_FILENAME;
    init();
    file = null;
    needToSave = false;
    lastChangeNotReload = false;
    neverBeenSaved = true;
    disabledInSession = false;
    fileIsWriteable = true;
  }

  public FilePane(String filepath)
  {
    init();
    // ChangeFilepath must run before readFile, because readFile reads permissions from "file", and
    // "file" is only set by ChangeFilepath. It also starts the watcher for this path.
    ChangeFilepath(filepath);
    readFile();
    neverBeenSaved = false;
  }

  private void init()
  {
    text = new FileTextArea();
    text.setFont(new Font("monospaced", Font.PLAIN, 12));

    leftBar = new EditorLeftBar(this);
    text.SetLeftBar(leftBar);
    
    setLayout(new BorderLayout());
    add(text, BorderLayout.CENTER);
    add(leftBar, BorderLayout.WEST);

    text.getDocument().addDocumentListener(leftBar);
  }

  public boolean NeedsSaving()
  {
    // A never-saved "Untitled" pane never reports needing a save, even after edits.
    return needToSave && !isFileNew();
  }
  
  public boolean lastChangeNotReload()
  {
    return lastChangeNotReload;
  }

  public boolean isFileNew()
  {
    // Both conditions are required: a real file whose name contains "Untitled" stays non-new once
    // loaded or saved.
    return new File(filepath).getName().contains(DEFAULT_FILENAME) && neverBeenSaved;
  }

  public boolean Save()
  {
    // An empty path, or exactly "Untitled", has nowhere to save to, so the user is asked for one.
    if (filepath.isEmpty() || filepath.equals(DEFAULT_FILENAME)) {
      return SaveAs();
    }
    else {
      if (needToSave) {
        writeFile();		// User saves so stop watching file to prevent "File Externally Changed" popping up
      }

      return true;
    }
  }

  public boolean SaveAs()
  {
    FileChooser fc = new FileChooser();
    fc.setDialogTitle("Save file as...");
    fc.setApproveButtonText("Save");

    // disable the "All files" option.
    fc.setAcceptAllFileFilterUsed(false);

    // show the save dialog
    int retVal = fc.showSaveDialog(this);

    if (retVal == JFileChooser.APPROVE_OPTION) {
      filepath = fc.getSelectedFile().getAbsolutePath();
      writeFile();                                                                // User saves so stop watching file to prevent "File Externally Changed" popping up
      // The write happens while the previous watcher is still attached. ChangeFilepath then
      // replaces the watcher and its timer with ones for the new path.
      ChangeFilepath(filepath);

      return true;
    }

    return false;
  }

  @Override
  public String getName()
  {
    File f = new File(filepath);
    // Both suffixes are five characters wide, so the tab width does not jump when the state
    // changes. For example, "main.c  +  " versus "main.c     ".
    return f.getName() + (needToSave ? SAVE_WHITE_SPACE_PLUS : NO_SAVE_WHITE_SPACE);
  }

  public void readFile()
  {
    /*
     * READ FILE
     */
    text.readInFile(filepath);
    GetAndSetEnabledFromFilePermissions();

    // A freshly read file matches the disk, so it is marked clean and any "did not reload" state
    // is cleared.
    FileChanged(false);
  }

  private void writeFile()
  {
    if (fileWatcherTask != null) {
      fileWatcherTask.StartedModifying();
    }

    boolean success = text.writeOutFile(filepath);

    if (fileWatcherTask != null) {
      fileWatcherTask.EndModifying();
    }
    
    if(success){
      FileChanged(false);
      neverBeenSaved = false;
    }
  }
  
  public String getAbsoluteFilepath()
  {
    return filepath;
  }
  
  public FileTextArea getTextArea()
  {
    return text;
  }
  
  public EditorLeftBar getLeftBar()
  {
    return leftBar;
  }
  
  /**
   * For example, base "/proj" and path "/proj/src/a.c" give "src/a.c". Paths.relativize throws if
   * one path is absolute and the other relative.
   */
  public String getRelativeFilepath(String base)
  {
    Path pabs = Paths.get(filepath);
    Path pbase = Paths.get(base);
    Path prel = pbase.relativize(pabs);
    
    return prel.toString();
  }

  public boolean aboutToClose(boolean silent)
  {
    boolean close;
    
    // Passing silent closes without asking, discarding unsaved changes.
    if (needToSave && !silent) {
      close = AskToSaveOnExit();
    }
    else {
      close = true;
    }

    // The watcher timer is only stopped when the pane really closes. A cancelled close leaves
    // watching active.
    if (close && fileTimer != null) {
      fileTimer.cancel();
      fileTimer.purge();
    }

    return close;
  }

  public void FileChanged(boolean toSave)
  {
    // The tab title is only rewritten when the save state actually flips.
    if (needToSave != toSave) {
      needToSave = toSave;

      //update the tab title to show whether the file needs saving
      TextTabbedPane tabbedPane = (TextTabbedPane) SwingUtilities.getAncestorOfClass(TextTabbedPane.class, this);
      if (tabbedPane != null) {
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
          // The pane may be nested inside the tab's component, so descendants are matched rather
          // than only the direct component.
          if (SwingUtilities.isDescendingFrom(this, tabbedPane.getComponentAt(i))) {
            tabbedPane.setTitleAt(i, getName());
          }
        }
      }
    }

    lastChangeNotReload = false;
  }

  public void FileChangedDidNotReload(boolean didNotReload)
  {
    // File has been changed externally but not reloaded,
    // so the current contents differ from the file on disk and have not been saved.
    if (didNotReload) {
      FileChanged(true);                                                                                                          // Prompt the user to save. This will set "lastChangeNotReload" to "false"
    }

    // Assigned after FileChanged(true), because FileChanged always clears lastChangeNotReload and
    // would otherwise wipe the true set here.
    lastChangeNotReload = didNotReload;
  }

  private void ChangeFilepath(String filepath)
  {
    this.filepath = filepath;
    file = new File(filepath);

    //Watch the file loaded to see if it changed externally
    fileWatcherTask = new FileWatcher(this, file) {
      @Override
      protected void onFileChangedOutside(File file)
      {
        int result = JOptionPane.NO_OPTION;

        // When disabled for the session, no dialog is shown and result stays NO_OPTION. The file
        // is never reloaded here; only its permissions are refreshed.
        if (!disabledInSession) {
          result = Globals.gDefaults.bypassReloadFileDialogWithAnswer();

          if (result == 2) {                                                                                                    // 2 = no stored answer, ask the user
            result = JOptionPane.showConfirmDialog(getParentContainer(), "'" + file.getName() + "' has been changed outside of the application, would you like to load the changes?", "File Modified Externally", JOptionPane.YES_NO_OPTION);
          }

          if (result != JOptionPane.YES_OPTION) {
            FileChangedDidNotReload(true);
          }
        }
        else {
          //file is disabled for this session, mark it as needing to be reloaded when the user selects it
          Container parentFilePane = getParentContainer();

          // The path is queued for reload only when the watcher's parent is this kind of pane
          // sitting directly in a TextTabbedPane.
          if (parentFilePane instanceof FilePane) {
            Container parentTabPane = parentFilePane.getParent();
            if (parentTabPane instanceof TextTabbedPane) {
              ((TextTabbedPane) parentTabPane).AddFilePathToReloadList(getAbsoluteFilepath());
            }
          }
        }

        if (result == JOptionPane.YES_OPTION) {
          readFile();
        }
        else {
          GetAndSetEnabledFromFilePermissions();
        }
      }

      @Override
      protected void onFilePermissionsChangedOutside(File file)
      {
        GetAndSetEnabledFromFilePermissions();
      }
    };

    if (fileTimer != null) {
      fileTimer.cancel();
      fileTimer.purge();
    }

    // Cancelling the old timer first leaves at most one watcher thread per pane. The first check
    // runs immediately, then every FILE_WATCH_TIMER_PERIOD ms, on the Timer's background thread
    // rather than the Swing event thread.
    fileTimer = new Timer();
    fileTimer.schedule(fileWatcherTask, new Date(), FILE_WATCH_TIMER_PERIOD);			//Check for external changing of file every n second
  }

  private boolean AskToSaveOnExit()
  {
    int response = JOptionPane.showConfirmDialog(this, "'" + new File(filepath).getName() + "' has been changed, would you like to save?", "Save", JOptionPane.YES_NO_CANCEL_OPTION);
    switch (response){
      case JOptionPane.YES_OPTION:
        return Save();
      case JOptionPane.NO_OPTION:
        return true;//Still close the file even though not saving
      case JOptionPane.CANCEL_OPTION:
      case JOptionPane.CLOSED_OPTION:
        return false;
    }

    return true;
  }

  /**
   * Use the "file" defined in ChangeFilepath(...) to get the files writing permissions.
   * If no file then set read/write
   * Disable / enable the "text" based on file permissions plus if disabled this "disabledInSession" bool
   */
  private void GetAndSetEnabledFromFilePermissions()
  {
    // A path that does not exist yet counts as writable, so a new file can still be edited. A null
    // "file" also counts as writable.
    fileIsWriteable = file == null || !file.exists() || file.canWrite();
    text.setEnabled(fileIsWriteable && !disabledInSession);
  }

  // Disables editing of this file for the rest of the session
  public void SetDisabledInSession(boolean inSession)
  {
    disabledInSession = inSession;
    GetAndSetEnabledFromFilePermissions();
  }
  
  /**
   * Return true if the filepath for this file is contained in the "fileList" array.
   * Backslashes in this file's path are replaced with forward slashes before comparing.
   */
  public boolean isFilePathInList(String[] fileList)
  {
    if(fileList != null) {
      // Entries in fileList must already use forward slashes. Matching is exact and
      // case-sensitive, and a null list gives false.
      String thisFileWithFrontSlashes = filepath.replace("\\", "/");

      for(String filePath : fileList){
        if(filePath.equals(thisFileWithFrontSlashes)) {
          return true;
        }
      }
    }
    
    return false;
  }
}
