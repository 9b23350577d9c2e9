package monitor.ui.view.editorview;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Segment;
import javax.swing.undo.UndoManager;

import monitor.Logger;

import org.syntax.jedit.JEditTextArea;
import org.syntax.jedit.KeywordMap;
import org.syntax.jedit.SyntaxDocument;
import org.syntax.jedit.SyntaxStyle;
import org.syntax.jedit.tokenmarker.CTokenMarker;
import org.syntax.jedit.tokenmarker.TokenMarker;

/**
 * This is the class used by the FilePane to display the text of the file.
 */
public class FileTextArea extends JEditTextArea
{
  public static final Color BREAKPOINT_HIT_HIGHLIGHT_COLOR = new Color(255, 255, 172);
  private final UndoManager undo_redo;                                                                                                                        // To allow user to undo text changes have to maintain their own undo manager

  private EditorLeftBar leftBar;
  private final DebugLineHighlight debugLine = new DebugLineHighlight();
  private static final Color ENABLED_COLOUR = Color.WHITE;
  private static final Color DISABLED_COLOUR = new Color(223, 223, 223);
  
  public FileTextArea()
  {
    setDocument(new SyntaxDocument());                                                                                                                          // The library's defaults hand every text area one shared document
    getPainter().setLineHighlightEnabled(false);                                                                                                                // Disable current line highlighting
    getPainter().addCustomHighlight(debugLine);
    debugLine.setDebugLineHighlightColor(BREAKPOINT_HIT_HIGHLIGHT_COLOR);                                                                                      // Colour for the line where a breakpoint was hit
    undo_redo = new UndoManager();
    document.addUndoableEditListener(undo_redo);
    // Tabs are shown four columns wide.
    document.putProperty("tabSize", 4);
    leftBar = null;

    // In the jEdit key notation, "C+" means Ctrl.
    inputHandler.addKeyBinding("C+S", new save());
    inputHandler.addKeyBinding("C+O", new open());
    inputHandler.addKeyBinding("C+N", new open_new());
    inputHandler.addKeyBinding("C+F", new find());
    inputHandler.addKeyBinding("C+H", new replace());
    
    setUpPopupMenu(null);
  }

  // Right click popup menu
  private void setUpPopupMenu(String filename)
  {
    popup = new JPopupMenu();
    
    JMenuItem cutAction = new JMenuItem(new AbstractAction("Cut") {
      public void actionPerformed(ActionEvent e) {
        cut();
      }
    });
    cutAction.setAccelerator(KeyStroke.getKeyStroke('X', InputEvent.CTRL_MASK));
    
    JMenuItem copyAction = new JMenuItem(new AbstractAction("Copy") {
      public void actionPerformed(ActionEvent e) {
        copy();
      }
    });
    copyAction.setAccelerator(KeyStroke.getKeyStroke('C', InputEvent.CTRL_MASK));
    
    JMenuItem pasteAction = new JMenuItem(new AbstractAction("Paste") {
      public void actionPerformed(ActionEvent e) {
        paste();
      }
    });
    pasteAction.setAccelerator(KeyStroke.getKeyStroke('V', InputEvent.CTRL_MASK));
    
    
    popup.add(cutAction);
    popup.add(copyAction);
    popup.add(pasteAction);
    
    if(filename != null && filename.endsWith(".s")) {
      JMenu chooseHighlighter = new JMenu("Choose ASM Source Highlighting");

      JMenuItem armAsm = new JMenuItem(new AbstractAction("Arm A9") {
        public void actionPerformed(ActionEvent ae) {
          setTokenMarker(new ArmAsmTokenMarker());
          repaint();
        }
      });
      chooseHighlighter.add(armAsm);
      
      JMenuItem niosAsm = new JMenuItem(new AbstractAction("Nios II") {
        public void actionPerformed(ActionEvent ae) {
          setTokenMarker(new Nios2AsmTokenMarker());
          repaint();
        }
      });
      chooseHighlighter.add(niosAsm);
      
      popup.addSeparator();
      popup.add(chooseHighlighter);
    }
  }
  
  public boolean readInFile(String filename)
  {
    boolean ret;
    // The listener is detached so that loading a file cannot be undone. It is re-attached below on
    // every path, including failures.
    document.removeUndoableEditListener(undo_redo);
    
    try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
      String line;
      String text = "";

      // Every line gets a "\n", so CRLF endings become LF and a final newline is always present.
      // For example, "a\r\nb" loads as "a\nb\n".
      while ((line = br.readLine()) != null) {
        text += line + "\n";
      }
      setText(text);
      br.close();
      
      checkTextSetTokenMarker(filename, text);
      
      // The popup is rebuilt with the filename so that ".s" files gain the highlighter submenu.
      setUpPopupMenu(filename);
      setCaretPosition(0);// Make file display from top
      ret = true;
    }
    catch (FileNotFoundException ex) {
      JOptionPane.showMessageDialog(this, "The file " + filename + " could not be read. It may have been deleted externally.", "File Not Found", JOptionPane.ERROR_MESSAGE);
      ret = false;
    }
    catch (IOException ex) {
      ex.printStackTrace();
      ret = false;
    }
    
    document.addUndoableEditListener(undo_redo);
    return ret;
  }

  public void SetLeftBar(EditorLeftBar lb)
  {
    leftBar = lb;
  }

  public boolean writeOutFile(String filename)
  {
    try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename))) {
      String text = getText();
      bw.write(text);
      // The marker is re-chosen from the target name, so Save As to a ".c" path switches
      // highlighting.
      checkTextSetTokenMarker(filename, text);
      bw.close();
      return true;
    }
    catch (IOException ex) {
      Logger.error("Unable to save file:" + filename);
    }
    
    return false;
  }
  
  public void setAndHighlightLine(int lineNumber)
  {
    scrollTo(lineNumber, 0);
    debugLine.SetBreakLine(lineNumber - 1);                                                                                                                    // Set to "-1" as lines start at zero
  }

  public void clearHighlighting()
  {
    debugLine.ClearBreakLine();
  }

  // call to the undo_redo method
  public void ctrl_z()
  {
    UndoRedo(true);
  }

  public void ctrl_shift_z()
  {
    UndoRedo(false);
  }

  /**
   * Undo or redo with nothing to apply does nothing.
   */
  public void UndoRedo(boolean undo)
  {
    if (undo && undo_redo.canUndo()) {
      undo_redo.undo();
    }
    else if (!undo && undo_redo.canRedo()) {
      undo_redo.redo();
    }
  }

  // Jedit calls this function to scroll the text area up / down
  // Update the LeftBar when scrolled
  @Override
  public void setFirstLine(int firstLine)
  {
    // leftBar stays null until SetLeftBar is called, so scrolls before then update nothing extra.
    if (leftBar != null) {
      leftBar.onCaretUpdated();
    }

    super.setFirstLine(firstLine);
  }

  public void checkTextSetTokenMarker(String filename, String text)
  {
    // Suffix checks are case-sensitive, so "main.C" or "x.S" get no marker change here.
    if (filename.endsWith(".c") || filename.endsWith(".h")) {
      setTokenMarker(new CTokenMarker());                                                                                                                       // Highlight the code
      //set colours
      setHighlightingColours();
    } else if (filename.endsWith(".s")) {
      KeywordMap arm  = ArmAsmTokenMarker.getKeywords();
      KeywordMap nios = Nios2AsmTokenMarker.getKeywords();

      if(arm != null && nios != null){
        //check each word in each line of the text work out whether it is a nios ii or arm file
        String[] words = text.split("\\s+");
        // The first word that is a keyword of exactly one architecture decides the marker. Words
        // known to both or to neither are skipped. If no word decides, the current marker is kept.
        for(String word : words){
          Segment seg = new Segment(word.toCharArray(), 0, word.length());
          byte armToken = arm.lookup(seg, 0, word.length());
          byte niosToken = nios.lookup(seg, 0, word.length());

          // 0 = the word is not a keyword of that architecture
          if(niosToken != 0 && armToken == 0) { 
            setTokenMarker(new Nios2AsmTokenMarker());                                                                                                                     // Highlight the code
            setHighlightingColours();
            return;
          }
          else if(niosToken == 0 && armToken != 0) {
            setTokenMarker(new ArmAsmTokenMarker());
            setHighlightingColours();
            return;
          }
        }

        setHighlightingColours();
      }
    }
    else {
      setHighlightingColours();
    }
  }
  
  /**
   * Only these three marker types change the painter styles. Any other marker keeps whatever
   * styles were set last.
   */
  private void setHighlightingColours()
  {
    TokenMarker marker = getTokenMarker();
    if(marker != null) {
      if(marker instanceof CTokenMarker) {
        getPainter().setStyles(C_STYLES);
      }
      else if(marker instanceof Nios2AsmTokenMarker) {
        getPainter().setStyles(NIOS_II_STYLES);
      }
      else if(marker instanceof ArmAsmTokenMarker) {
        getPainter().setStyles(ARM_STYLES);
      }
    }
  }
  
  public void findAndSelectWord(String word, boolean next, boolean matchCase, boolean wrap, boolean showError)
  {
    String searchArea = getText();

    //(?i) flag makes pattern case insensitive
    Pattern pattern = Pattern.compile(createRegexStringForWord(word, matchCase));
    Matcher m = pattern.matcher(searchArea);

    int wrapStart = -1;
    int wrapEnd = -1;
    int start = -1;
    int end = -1;
    boolean foundWithWrap = false;
    boolean foundWithoutWrap = false;

    // If next is true, take the first match after the caret
    // If next is false, take the last match before the caret
    // Keep track of both; "wrapStart/End" if we wrap over EOF and "start/end" if found without wrapping over EOF
    while (m.find()) {
      // A forward hit must start strictly after the caret. Because a selection leaves the caret at
      // its end, repeated searches advance past the current match.
      if (m.start() > getCaretPosition() && next) {
        start = m.start();
        end = m.end();
        foundWithoutWrap = true;
        break;                                                                                                                                 // Dont wrap over EOF so break out of while loop
      }
      else if (m.end() < getCaretPosition() && !next) {
        start = m.start();
        end = m.end();
        foundWithoutWrap = true;
        continue;                                                                                                                              // continue to keep checking text for opposite to "next" start/end position as this is what we want to match to
      }
      else if (wrap && (!foundWithWrap || !next)) {                                                                                                       // Wrapping: keep the first match when searching forward, the last when searching backward
        wrapStart = m.start();
        wrapEnd = m.end();
        foundWithWrap = true;
      }
    }

    if (foundWithoutWrap) {
      select(start, end);
    }
    else if (foundWithWrap) {
      select(wrapStart, wrapEnd);
    }

    if (!foundWithWrap && !foundWithoutWrap && showError) {
      JOptionPane.showMessageDialog(this, "No match found for '" + word + "'");
    }
  }

  public void findAndReplace(String from, String to, boolean all, boolean matchCase, boolean wrap)
  {
    if (all) {
      findAndReplaceAll(from, to, matchCase, wrap);
    }
    else {
      findAndReplaceSingleWord(from, to, matchCase, wrap);
    }
  }

  // Replace the first found string;  if a word is highlighted and it matched the replace word then replace it
  // Eg if "Render" is select then the next "replace" will change it to the "with" word
  private void findAndReplaceSingleWord(String from, String to, boolean matchCase, boolean wrap)
  {
    String selectedText = getSelectedText();

    if (selectedText != null) {                                                                                          // least one character has been selected, test it to see if it needs replaced
      // A selection that already equals "from" is replaced first, then the next match is selected
      // without an error dialog.
      if ((matchCase && selectedText.equals(from)) || (!matchCase && selectedText.equalsIgnoreCase(from))) {
        setSelectedText(to);
        findAndSelectWord(from, true, matchCase, wrap, false);
      }
      else {
        findAndSelectWord(from, true, matchCase, wrap, true);
      }
    }
    else {// no text selected so select next otherwise selected text
      findAndSelectWord(from, true, matchCase, wrap, true);
    }
  }

  // Replace all words that match
  private void findAndReplaceAll(String from, String to, boolean matchCase, boolean wrap)
  {
    String selectedText = getSelectedText();

    // Replace-all only runs when the current selection equals "from" exactly, case included,
    // whatever matchCase says. Otherwise it just selects the next match.
    if (selectedText != null && selectedText.equals(from)) {
      String searchArea = getText();
      SyntaxDocument doc = getDocument();
      
      // Replace all words with this Pattern trick
      Pattern pattern = Pattern.compile(createRegexStringForWord(from, matchCase));              // create pattern
      Matcher matcher = pattern.matcher(searchArea);                                             // create matcher to search the text area
      int delta = to.length() - from.length();                                                   // keep track of how much longer/shorted the replacing word is
      int cummulativeDelta = 0;                                                                  // keep track of how many characters the text is the bigger over all, if it is
      
      // The matcher runs over a snapshot taken before any replacement, so each later offset is
      // shifted by the growth so far. For example, replacing "ab" with "xyz" (delta 1) at snapshot
      // offsets 0 and 5 edits the document at 0 and then at 6.
      while (matcher.find()) {
        try {
          doc.beginCompoundEdit();                                                               // wrap each replacement in a compound edit
          // Removing from.length() characters is exact because the pattern is the quoted literal,
          // so every match is as long as "from".
          doc.replace(matcher.start() + cummulativeDelta, from.length(), to, null);
          cummulativeDelta += delta;
        }
        catch (BadLocationException ex) {
          ex.printStackTrace();
        }
        finally {
          doc.endCompoundEdit();
        }
      }
    }
    else {
      // search for word then highlighted the replaceable text
      findAndSelectWord(from, true, matchCase, wrap, false);
    }
  }
  
  //(?i) flag makes pattern case insensitive; the word itself is matched literally
  private String createRegexStringForWord(String word, boolean caseSensitive)
  {
    // Pattern.quote makes "a.b" match only "a.b". Without UNICODE_CASE, (?i) folds ASCII letters
    // only.
    return (caseSensitive ? "" : "(?i)") + Pattern.quote(word);
  }
  
  @Override
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    // Disabling also makes the area read-only and greys the background.
    setEditable(enabled);
    
    if(painter != null) {
      painter.setBackground(enabled ? ENABLED_COLOUR : DISABLED_COLOUR);
    }
  }

  /*
* SHORTCUT LISTENERS
   */
  public static class save implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Each shortcut assumes the event source sits directly in a FilePane whose parent is a
      // TextTabbedPane. Any other nesting throws ClassCastException.
      FilePane fp = (FilePane) ((Component) e.getSource()).getParent();
      TextTabbedPane tabs = (TextTabbedPane) fp.getParent();
      tabs.SaveCurrentFile();
    }
  }

  public static class open_new implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      FilePane fp = (FilePane) ((Component) e.getSource()).getParent();
      TextTabbedPane tabs = (TextTabbedPane) fp.getParent();
      tabs.OpenNewFile();
    }
  }

  public static class open implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      FilePane fp = (FilePane) ((Component) e.getSource()).getParent();
      TextTabbedPane tabs = (TextTabbedPane) fp.getParent();
      tabs.OpenFile();
    }
  }

  public static class find implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      FilePane fp = (FilePane) ((Component) e.getSource()).getParent();
      // This assumes the FilePane's grandparent is the EditorView.
      EditorView view = (EditorView) fp.getParent().getParent();
      view.showSearchBar(fp.getTextArea().getSelectedText(), false);
    }
  }

  public static class replace implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      FilePane fp = (FilePane) ((Component) e.getSource()).getParent();
      EditorView view = (EditorView) fp.getParent().getParent();
      view.showSearchBar(fp.getTextArea().getSelectedText(), true);
    }
  }
  
  /**
   * Arrays are indexed by the syntax package's token ids. Size 11 covers ids 0 to 10, and slot 0
   * stays null.
   */
  public static final SyntaxStyle[] C_STYLES = new SyntaxStyle[11];
  public static final SyntaxStyle[] NIOS_II_STYLES = new SyntaxStyle[11];
  public static final SyntaxStyle[] ARM_STYLES = new SyntaxStyle[11];
  static{
    // Defaults
    C_STYLES[1]     = new SyntaxStyle(new Color(0x969696),true, false);      //gray italic
    C_STYLES[2]     = new SyntaxStyle(new Color(0x969696),true, false);      //gray italic
    C_STYLES[6]     = new SyntaxStyle(new Color(0x0000e6),false,true);       //blue bold
    C_STYLES[7]     = new SyntaxStyle(new Color(0x009B00),false,false);      //green
    C_STYLES[8]     = new SyntaxStyle(new Color(0x0000e6),false,false);      //blue
    C_STYLES[3]     = new SyntaxStyle(new Color(0xCE7B00),false,false);      //dark-yellow/orange
    C_STYLES[4]     = new SyntaxStyle(Color.magenta,      false,true);       //magenta bold
    C_STYLES[5]     = new SyntaxStyle(new Color(0x990033),false,true);       //dark red bold
    C_STYLES[9]     = new SyntaxStyle(Color.black,        false,true);       //black bold
    C_STYLES[10]    = new SyntaxStyle(Color.red,          false,true);       //red bold
    
    // ------------------------------------------------ nios2
    NIOS_II_STYLES[1]     = new SyntaxStyle(new Color(0x969696),true, false);      //gray italic
    NIOS_II_STYLES[2]     = new SyntaxStyle(new Color(0x969696),true, false);      //gray italic
    NIOS_II_STYLES[6]     = new SyntaxStyle(new Color(0x009B00),false,false);      //green
    NIOS_II_STYLES[7]     = new SyntaxStyle(Color.black,        true, false);      //black italic
    NIOS_II_STYLES[8]     = new SyntaxStyle(Color.black,        true, false);      //black italic
    NIOS_II_STYLES[3]     = new SyntaxStyle(new Color(0xCE7B00),false,false);      //dark-yellow/orange
    NIOS_II_STYLES[4]     = new SyntaxStyle(new Color(0x0000e6),false,false);      //blue
    NIOS_II_STYLES[5]     = new SyntaxStyle(Color.black,        false,true);       //black bold
    NIOS_II_STYLES[9]     = new SyntaxStyle(Color.black,        false,true);       //black bold
    NIOS_II_STYLES[10]    = new SyntaxStyle(Color.red,          false,true);       //red bold
    
    // ------------------------------------------------ arm a9
    ARM_STYLES[1]     = new SyntaxStyle(new Color(0x969696),true, false);      //gray italic
    ARM_STYLES[2]     = new SyntaxStyle(new Color(0x969696),true, false);      //gray italic
    ARM_STYLES[6]     = new SyntaxStyle(new Color(0x009B00),false,false);      //green
    ARM_STYLES[7]     = new SyntaxStyle(Color.black,        true, false);      //black italic
    ARM_STYLES[8]     = new SyntaxStyle(Color.black,        true, false);      //black italic
    ARM_STYLES[3]     = new SyntaxStyle(new Color(0xCE7B00),false,false);      //dark-yellow/orange
    ARM_STYLES[4]     = new SyntaxStyle(new Color(0x0000e6),false,false);      //blue
    ARM_STYLES[5]     = new SyntaxStyle(Color.black,        false,true);       //black bold
    ARM_STYLES[9]     = new SyntaxStyle(Color.black,        false,true);       //black bold
    ARM_STYLES[10]    = new SyntaxStyle(Color.red,          false,true);       //red bold
  }
}
