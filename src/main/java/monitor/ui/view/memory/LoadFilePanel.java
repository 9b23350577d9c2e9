package monitor.ui.view.memory;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.event.SessionListener;
import monitor.misc.FileExtensionFilter;
import monitor.misc.NumberFormat;
import monitor.ui.UserInterface;
import monitor.ui.components.FileChooser;
import monitor.ui.components.NumericalTextField;
import monitor.ui.windows.MainWindow;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Panel that allows the user to load a file into memory.
 *
 */
@SuppressWarnings("serial")
public class LoadFilePanel extends JPanel implements SessionListener, DebugEventListener {
    protected final MemoryView memoryView;
    protected final FileChooser fileChooser;
    /**
     * The three filter instances identify the file format. The loader compares the chooser's
     * selected filter against them by reference.
     */
    protected final FileFilter hexFileFilter;
    protected final FileFilter binaryFileFilter;
    protected final FileFilter delimHexFileFilter;
    
    /**
     * Class constructor.
     * 
     * @param memoryView Memory view component that this file load panel is a part of.
     */
    public LoadFilePanel(MemoryView memoryView) {
        // Must run first, since it creates the components that the rest of the constructor
        // configures.
        initComponents();
        this.memoryView = memoryView;

        // Set up delimiter character text box
        txtDelimChar.setDocument(new PlainDocument() {
            @Override
            public void insertString(int offs, String str, AttributeSet attrs) throws BadLocationException {
                // Text is accepted only while the field is empty, and only its first character is
                // kept. This limits the field to at most one character; a multi-character paste
                // keeps just the first.
                if ((getLength() == 0) && (str.length() > 0)) {
                    super.insertString(offs, str.substring(0, 1), attrs);
                }
            }
        });
        // Set again here because the new document replaced the one that initComponents filled with
        // ",".
        txtDelimChar.setText(",");
        
        // Set up file chooser
        fileChooser = new FileChooser();
        fileChooser.setDialogTitle("Select file to load");
        fileChooser.setApproveButtonText("Select");
        // With the accept-all filter removed, the selected filter is always one of the three
        // format filters below.
        fileChooser.setAcceptAllFileFilterUsed(false);

        // Add delimited hex file filter
        delimHexFileFilter = new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Accepts every file, so the format is decided by which filter is selected, not by
                // the file name. The binary filter behaves the same way.
                return true;
            }

            @Override
            public String getDescription() {
                return "Delimited hexadecimal value file (*.*)";
            }
        };
        fileChooser.addChoosableFileFilter(delimHexFileFilter);

        // Add Intel HEX-format file filter
        hexFileFilter = new FileExtensionFilter("Intel HEX-format file (*.hex)", "hex");
        fileChooser.addChoosableFileFilter(hexFileFilter);

        // Add binary format file filter
        binaryFileFilter = new FileFilter() {
            @Override
            public boolean accept(File f) {
                return true;
            }

            @Override
            public String getDescription() {
                return "Binary files (*.*)";
            }
        };
        fileChooser.addChoosableFileFilter(binaryFileFilter);
        // The delimited hex format is preselected.
        fileChooser.setFileFilter(delimHexFileFilter);

        // Add self as session listener
        Globals.gDebuggingSessionManager.addSessionListener(this);
        
        // Hide stuff that we do not want the user to see yet
        lblDelimChar.setVisible(false);
        txtDelimChar.setVisible(false);
        lblValueByteSize.setVisible(false);
        txtValueByteSize.setVisible(false);
    }

    // Methods from SessionListener
    
    @Override
    public void onSessionPreStart() {
        // Add self as debug event listener
        Globals.gDebuggingSessionManager.getDebugger().addDebugEventListener(this);
    }

    @Override
    public void onSessionStart() {
    }

    @Override
    public void onSessionPreEnd() {
    }

    /**
     * Undoes the debug event registration made in onSessionPreStart.
     */
    @Override
    public void onSessionEnd() {
        // Remove self as debug event listener
        Globals.gDebuggingSessionManager.getDebugger().removeDebugEventListener(this);
    }
    
    @Override
    public void onSessionClear() {
    }
    
    
    // Methods from DebugEventListener
    
    @Override
    public void onDebugActionStart(Debugger debugger) {
        // Re-applies the current enabled state so that the Load button follows whether debug
        // actions are in progress.
        setEnabled(isEnabled());
    }

    @Override
    public void onDebugActionEnd(Debugger debugger) {
        setEnabled(isEnabled());
    }

    @Override
    public void onSingleStepStart(Debugger debugger) {
    }
    
    @Override
    public void onSingleStepEnd(Debugger debugger) {
    }

    @Override
    public void onStepIntoStart(Debugger debugger) {
    }

    @Override
    public void onStepIntoEnd(Debugger debugger) {
    }

    @Override
    public void onContinueStart(Debugger debugger) {
    }

    @Override
    public void onContinueEnd(Debugger debugger, boolean forcedHalt) {
    }

    @Override
    public void onStepOverStart(Debugger debugger) {
    }

    @Override
    public void onStepOverEnd(Debugger debugger) {
    }

    @Override
    public void onStepOutStart(Debugger debugger) {
    }

    @Override
    public void onStepOutEnd(Debugger debugger) {
    }

    @Override
    public void onSystemReset(Debugger debugger) {
    }

    
    /**
     * Controls whether the file load panel is enabled, i.e. whether individual controls within are user selectable. When disabled, the controls
     * are effectively grayed out and the user will not be able to select them.
     * 
     * @param enabled True to enable the window or false to disable it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Enable/disable all user components
        Component[] comps = getComponents();
        for(int i = 0; i < comps.length; i++) {
            // The Hide button stays enabled even while the panel is disabled.
            comps[i].setEnabled((comps[i] == btnHide) || enabled);
        }

        // Enable/disable "Load" button accordingly
        btnLoad.setEnabled(enabled && (!Globals.gDebuggingSessionManager.getDebugger().areDebugActionsInProgress()));

        // Records the requested state so that isEnabled() returns it when the debug-event handlers
        // re-apply it.
        super.setEnabled(enabled);
    }

    
    /**
     * Activates the file load panel. Activation is performed as a hint to the panel that the user is about to use it so that, when displayed, the panel
     * can and should prepare itself for operation (e.g. by focusing certain controls).
     */
    public void activate() {
        setVisible(true);
        focusBrowseButton();
    }
    
    
    /**
     * Gives focus to the "Browse..." push button.
     */
    public void focusBrowseButton() {
        // The focus request is queued on the event thread, so it runs after the current event, for
        // example after the panel has just been made visible.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                btnBrowse.requestFocusInWindow();
            }
        });
    }

    /**
     * Gives focus to the start address text box and pre-selects the text contained within.
     */
    public void focusAndSelectStartAddress() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                txtStartAddress.requestFocusInWindow();
                txtStartAddress.selectAll();
            }
        });
    }

    /**
     * Gives focus to the delimiter character text box and pre-selects the text contained within.
     */
    public void focusAndSelectDelimChar() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                txtDelimChar.requestFocusInWindow();
                txtDelimChar.selectAll();
            }
        });
    }

    /**
     * Gives focus to the value byte size text box and pre-selects the text contained within.
     */
    public void focusAndSelectValueByteSize() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                txtValueByteSize.requestFocusInWindow();
                txtValueByteSize.selectAll();
            }
        });
    }
    
    
    /**
     * Helper method to load binary data files into memory.
     * 
     * @param file File to load data from.
     * @param startAddress Starting address where data should be loaded.
     * @throws IOException Upon an I/O error.
     */
    protected void loadBinaryFile(File file, BigInteger startAddress) throws IOException {
        // Get memory subsystem
        Memory memory = Globals.gDebuggingSessionManager.getDebugger().getMemory();
        
        // Determine the number of bytes we should read from file per call
        int bytesPerBlock = memory.getBytesPerBlock();
        
        // Open file for binary data and do a direct binary copy from file to memory
        FileInputStream fileIn = new FileInputStream(file);
        try {
            BigInteger maxEndAddress = Globals.gProject.getArch().getMaxEndAddress();
            BigInteger curAddress = startAddress;
            byte[] buffer = new byte[bytesPerBlock];
            int bytesRead;
            // A read may return fewer bytes than the buffer size; only `bytesRead` bytes are used.
            // It returns -1 at end of file.
            while((bytesRead = fileIn.read(buffer)) != -1) {
                // Obtain new address and make sure that it does not exceed out memory addressing space
                BigInteger endAddress = curAddress.add(BigInteger.valueOf(bytesRead));
                // `endAddress` is one past the last byte of this block and is compared with the
                // maximum end address. The whole block is rejected before writing, while earlier
                // blocks remain written.
                if (endAddress.compareTo(maxEndAddress) > 0) {
                    Logger.error("ERROR: File data exceeds address space; file loading halted.");
                    return;
                }

                // Convert bytes read into list of unsigned byte-sized values
                BigInteger[] values = new BigInteger[bytesRead];
                for(int i = 0; i < bytesRead; i++) {
                    // Masking with 0xff turns Java's signed byte into 0..255; for example,
                    // (byte)0xF0 = -16 becomes 240.
                    values[i] = BigInteger.valueOf(buffer[i] & 0xff);
                }
                
                // Write values into memory
                if(!setMemoryValues(memory, curAddress, Arrays.asList(values), 1)) {
                    return;
                }

                // Update current address
                curAddress = endAddress;
            }
        } finally {
            fileIn.close();
        }
    }

    /**
     * Helper method to load delimited hex value files into memory.
     * 
     * @param file File to load data from.
     * @param startAddress Starting address where data should be loaded.
     * @param delimChar Delimiter character used in file.
     * @param valueByteSize Size of one value element, in bytes.
     * @throws IOException Upon an I/O error.
     */
    protected void loadDelimHexFile(File file, BigInteger startAddress, char delimChar, int valueByteSize) throws IOException {
        // Get memory subsystem
        Memory memory = Globals.gDebuggingSessionManager.getDebugger().getMemory();

        // Determine the number of bytes we should read from file per call, as well as the memory word size
        int bytesPerBlock = memory.getBytesPerBlock();
        String delimCharStr = String.valueOf(delimChar);
        // This is 2^(8 * value size), used to map negative values into the unsigned range. For
        // example, with a size of 2 the offset is 65536, so "-1" becomes 65535 (0xFFFF).
        BigInteger offsetToMakeUnsigned = BigInteger.ONE.shiftLeft(valueByteSize * 8);
                
        BigInteger memoryAddressIncrementSize = BigInteger.valueOf(Globals.gProject.getArch().getMemoryWordSize());

        // Open file for reading text lines
        BufferedReader fileIn = new BufferedReader(new FileReader(file));
        try {
            BigInteger curAddress = startAddress;

            // List of values to be written prior to setting memory
            List<BigInteger> cachedValues = new LinkedList<BigInteger>();
            int cachedBytes = 0;

            // Start address for cached data
            BigInteger curStartAddress = curAddress;

            // Parse values in the file one at a time and send them to the memory subsystem
            String line;
            while((line = fileIn.readLine()) != null) {
                // StringTokenizer never returns empty tokens, so repeated delimiters and blank
                // lines are skipped. Line breaks also separate values, and whitespace around a
                // value is not stripped.
                StringTokenizer tokens = new StringTokenizer(line, delimCharStr);
                while(tokens.hasMoreTokens()) {
                    // Check that new current address is not out of range
                    if (curAddress.compareTo(Globals.gProject.getArch().getMaxMemoryAddress()) > 0) {
                        Logger.error("ERROR: File data exceeds address space; file loading halted.");
                        return;
                    }
                    
                    String token = tokens.nextToken();
                    
                    // Convert token to individual value
                    BigInteger value;
                    try {
                        if((token.length() > 0) && (token.charAt(0) == '-')) {
                            value = Util.convertFromString(token, valueByteSize, NumberFormat.SIGNED_HEXADECIMAL);
                            // A token that parses as signed but is not negative (for example "-0")
                            // is kept as is.
                            if(value.signum() < 0) {
                                value = value.add(offsetToMakeUnsigned);
                            }
                        } else {
                            value = Util.convertFromString(token, valueByteSize, NumberFormat.UNSIGNED_HEXADECIMAL);
                        }
                    } catch(NumberFormatException e) {
                        Logger.error("ERROR: Value element '" + token + "' is not a valid hexadecimal value.");
                        return;
                    }
                    
                    // Add value to list of values to be written to memory
                    cachedValues.add(value);
                    // The cache is counted in bytes, not values. When the value size does not
                    // divide the block size, a batch may exceed the block size; for example,
                    // 3-byte values with 8-byte blocks flush at 9 bytes.
                    cachedBytes += valueByteSize;

                    // Update current address
                    curAddress = curAddress.add(BigInteger.valueOf(valueByteSize));

                    // Check whether cached values should be written to memory
                    if(cachedBytes >= bytesPerBlock) {
                        // Write values into memory
                        if(!setMemoryValues(memory, curStartAddress, cachedValues, valueByteSize)) {
                            return;
                        }

                        // Clear list of values and update cached byte count
                        cachedValues.clear();
                        cachedBytes = 0;

                        // Update current start address
                        curStartAddress = curAddress;
                    }
                }
            }

            // Write last cached values into memory
            if(cachedBytes > 0) {
                if(!setMemoryValues(memory, curStartAddress, cachedValues, valueByteSize)) {
                    return;
                }
            }
        } finally {
            fileIn.close();
        }
    }

    /**
     * Helper method to load Intel HEX-format files into memory.
     * 
     * @param file File to load data from.
     * @param startAddress Starting address where data should be loaded.
     * @throws IOException Upon an I/O error.
     */
    protected void loadHexFile(File file, BigInteger startAddress) throws IOException {
        // Get memory subsystem
        Memory memory = Globals.gDebuggingSessionManager.getDebugger().getMemory();

        // Open file for reading text records
        BufferedReader fileIn = new BufferedReader(new FileReader(file));
        try {
            BigInteger maxEndAddress = Globals.gProject.getArch().getMaxEndAddress();

            BigInteger extAddress = BigInteger.ZERO;

            // List of values to be written prior to setting memory
            Map<BigInteger, BigInteger[]> cachedData = new HashMap<BigInteger, BigInteger[]>();
            int cachedBytes = 0;

            // Parse values in the file one at a time and send them to the memory subsystem
            String line;
            while((line = fileIn.readLine()) != null) {
                // Trim off whitespace
                int lastNonWhitespaceChar = line.length() - 1;
                for(; lastNonWhitespaceChar >= 0; lastNonWhitespaceChar--) {
                    char ch = line.charAt(lastNonWhitespaceChar);
                    if((ch != ' ') && (ch != '\t')) {
                        break;
                    }
                }
                // Only trailing spaces and tabs are removed; leading whitespace still fails the
                // ':' check. The line is lowercased so that uppercase hex digits match the
                // lowercase record patterns.
                line = line.substring(0, lastNonWhitespaceChar + 1).toLowerCase();

                // Empty or whitespace-only lines are rejected, not skipped.
                if((line.length() == 0) || (line.charAt(0) != ':')) {
                    Logger.error("ERROR: Line in Intel HEX-format file does not start with ':'.");
                    return;
                }

                Matcher m;
                if((m = HEX_DATA_RECORD.matcher(line)).matches()) {
                    // Check checksum
                    if(!checkHexChecksum(line.substring(1, line.length() - 2), line.substring(line.length() - 2))) {
                        Logger.error("ERROR: Checksum error in data record in HEX file.");
                        return;
                    }

                    // Extract record information
                    short recordLength = Short.valueOf(m.group(1), 16);
                    int address = Integer.parseInt(m.group(2), 16);
                    String dataStr = m.group(3);
                    // The pattern accepts any even number of data digits, so the count declared in
                    // the length byte is checked here.
                    if(dataStr.length() != recordLength * 2) {
                        Logger.error("ERROR: Number of actual data bytes differs from record length in data record in HEX file.");
                        return;
                    }

                    // Compute the memory address where the record data starts
                    BigInteger recStartAddress = startAddress.add(extAddress.add(BigInteger.valueOf(address)));

                    // Convert data read into array of byte-sized values
                    BigInteger[] values = new BigInteger[recordLength];
                    for(int b = 0; b < recordLength; b++) {
                        values[b] = new BigInteger(dataStr.substring(b * 2, (b + 1) * 2), 16);
                    }

                    // Add values to list of values to be written to memory
                    if(recordLength > 0) {
                        cachedData.put(recStartAddress, values);
                    }
                    cachedBytes += recordLength;

                    // Check whether cached values should be written to memory
                    if(cachedBytes >= 8 * memory.getBytesPerBlock()) {
                        // Write values into memory
                        if(!writeHexCachedData(memory, cachedData)) {
                            return;
                        }

                        // Clear list of cached values and update cached byte count
                        cachedData.clear();
                        cachedBytes = 0;
                    }
                } else if((m = HEX_EXT_LINEAR_ADDR_RECORD.matcher(line)).matches()) {
                    // Check checksum
                    if(!checkHexChecksum(line.substring(1, line.length() - 2), line.substring(line.length() - 2))) {
                        Logger.error("ERROR: Checksum error in extended linear address record in HEX file.");
                        return;
                    }

                    // Extract record information; the record holds the upper 16 bits of the address
                    extAddress = new BigInteger(m.group(1), 16).shiftLeft(16);
                } else if((m = HEX_EOF_RECORD.matcher(line)).matches()) {
                    // Check checksum
                    if(!checkHexChecksum(line.substring(1, line.length() - 2), line.substring(line.length() - 2))) {
                        Logger.error("ERROR: Checksum error in EOF record in HEX file.");
                        return;
                    }

                    // Write last cached values into memory
                    if(!writeHexCachedData(memory, cachedData)) {
                        return;
                    }

                    // Leaving with break keeps `line` non-null, which is how the check below tells
                    // an EOF record apart from the end of the stream. Any lines after the EOF
                    // record are never read.
                    break;
                } else {
                    // Record types other than 00, 01 and 04 (with its fixed length and offset)
                    // stop the load.
                    Logger.error("ERROR: Unrecognized record format in HEX file.");
                    return;
                }
            }
            
            // Check if EOF record was detected
            if(line == null) {
                Logger.error("ERROR: Premature end-of-file encountered in Intel HEX-format file.");
                return;
            }
        } finally {
            fileIn.close();
        }
    }

    /**
     * Helper method to verify the one-byte checksum in an Intel HEX-format record.
     * 
     * @param record Record without the leading ':' character and two trailing character (checksum) digits.
     * @param checksum Checksum found at the end of the record, as two hexadecimal digits.
     * @return True if the checksum is valid.
     */
    protected boolean checkHexChecksum(String record, String checksum) {
        short sum = 0;
        
        // This steps through the record two hex digits (one byte) at a time. It relies on the
        // record having an even length, which the record patterns guarantee.
        for(int i = 0; i < record.length(); i += 2) {
            short value = Short.valueOf(record.substring(i, i + 2), 16);
            // The short sum may wrap on long records, but the wrap is modulo 65536, so the low 8
            // bits that the checksum uses are unaffected.
            sum += value;
        }
        
        // The checksum is the two's complement of the low byte of the sum. For the record bytes 03
        // 00 30 00 02 33 7A the sum is 0xE2, so the checksum is 0x100 - 0xE2 = 0x1E. A low byte of
        // 0 gives a checksum of 0.
        short computedChecksum = (short)((~(sum & 0xff) + 1) & 0xff);

        return computedChecksum == Short.valueOf(checksum, 16);
    }
    
    /**
     * Helper method to write cached Intel HEX-format data into memory, spanning across consecutive portions of the cached memory map.
     * 
     * @param memory Memory object to which data should be written.
     * @param cachedData Cached data map, to be updated to reflect the data that has been written.
     * @return True if write successful; false if an error was detected, in which case the operation should be aborted.
     */
    protected boolean writeHexCachedData(Memory memory, Map<BigInteger, BigInteger[]> cachedData) {
        // Obtain a list of starting addresses for the cached data
        Vector<BigInteger> startAddresses = new Vector<BigInteger>(cachedData.keySet());
        Collections.sort(startAddresses);
        
        // Write cached data in blocks of consecutive addresses, one block at a time
        while(startAddresses.size() > 0) {
            // After sorting, the first address is the lowest one still pending, so each run is
            // written starting from its lowest address.
            BigInteger startAddress = startAddresses.firstElement();
            Vector<BigInteger> blockData = new Vector<BigInteger>();
            Vector<BigInteger> processedAddresses = new Vector<BigInteger>();
            
            // Go through cache addresses starting with startAddress until we nothing more to write for this block
            BigInteger curAddress = startAddress;
            BigInteger[] data;
            // This chains records that start exactly where the previous one ended into one
            // contiguous run that is written with a single call. Records with a gap or an overlap
            // start a new run.
            while((data = cachedData.get(curAddress)) != null) {
                blockData.ensureCapacity(blockData.size() + data.length);
                for(int i = 0; i < data.length; i++) {
                    blockData.add(data[i]);
                }

                processedAddresses.add(curAddress);
                
                curAddress = curAddress.add(BigInteger.valueOf(data.length));
            }
            
            // Write block data into memory
            if(!setMemoryValues(memory, startAddress, blockData, 1)) {
                return false;
            }

            // Remove processed data entries from map/vector of starting addresses and cache map
            for(Iterator<BigInteger> addrIter = processedAddresses.iterator(); addrIter.hasNext(); ) {
                BigInteger addressToRemove = addrIter.next();
                startAddresses.remove(addressToRemove);
                cachedData.remove(addressToRemove);
            }
        }
        
        // All data has been written without error
        return true;
    }
    
    /**
     * Helper method to call {@link Memory#setValues} with error handling.
     * 
     * @param memory Memory object to which values should be written.
     * @param startAddress Starting address of values to be written.
     * @param values List of values to be written to memory, one value per element.
     * @param valueByteSize Size of one value element, in bytes.
     * @return True if write successful; false if an error was detected, in which case the operation should be aborted.
     */
    protected boolean setMemoryValues(Memory memory, BigInteger startAddress, List<BigInteger> values, int valueByteSize) {
        // Only memory address and debugger exceptions are caught here. Each one is logged and
        // reported as false so that the caller stops loading.
        try {
            memory.setValues(startAddress, values, valueByteSize);
            return true;
        } catch (MemoryAddressException e) {
            Logger.error("ERROR: Could not set memory values due to memory address exception. (" + e + ")");
        } catch (DebuggerException e) {
            Logger.error("ERROR: Could not set memory values. (" + e + ")");
        }
        return false;
    }

    /**
     * File loading thread.
     *
     */
    protected class FileLoadThread extends Thread {
        protected final File fileToLoad;
        protected final BigInteger startAddress;
        protected final FileFilter selectedFileFilter;
        protected final Object[] params;
        
        public FileLoadThread(File fileToLoad, BigInteger startAddress, FileFilter selectedFileFilter, Object... params) {
            this.fileToLoad = fileToLoad;
            this.startAddress = startAddress;
            this.selectedFileFilter = selectedFileFilter;
            this.params = params;
        }
        
        @Override
        public void run() {
            // Change UI mouse cursor
            MainWindow mainWnd = Globals.gUIManager.getMainWindow();
            Cursor cursor = mainWnd.getCursor();
            mainWnd.setCursor(Globals.gUIManager.getWaitCursor());

            // Inform the debugger that a debug action is in progress, since this operation is akin to setting the value of individual memory address
            Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
            // This marks a debug action as in progress so that debug-event listeners, including
            // this panel's Load button, treat memory as busy for the whole load.
            debugger.startDebugAction(false);

            // The finally block ends the debug action even when loading throws, so the in-progress
            // state is not left set.
            try {
                // The format is chosen by filter identity, not by file extension.
                if(selectedFileFilter == binaryFileFilter) {
                    loadBinaryFile(fileToLoad, startAddress);
                } else if(selectedFileFilter == hexFileFilter) {
                    loadHexFile(fileToLoad, startAddress);
                } else if(selectedFileFilter == delimHexFileFilter) {
                    // `params` is filled only for delimited files: [0] is the one-character
                    // delimiter String and [1] is the Integer value size, as set in
                    // btnLoadActionPerformed.
                    loadDelimHexFile(fileToLoad, startAddress, ((String)params[0]).charAt(0), (Integer)params[1]);
                } else {
                    Logger.error("ERROR: Unrecognized file type.");
                }
            } catch (IOException e) {
                Logger.error("ERROR: Could not load file data into memory. (" + e + ")");
            } finally {
                // Inform the debugger that the current debug action should be considered finished and no longer in progress
                debugger.endDebugAction();
            }

            // Change UI mouse cursor back to previous state
            mainWnd.setCursor(cursor);
        }
    }
    
    // Pre-compile some needed regular expressions
    public static final Pattern HEX_DATA_RECORD                 = Pattern.compile(":([0-9a-f]{2})([0-9a-f]{4})00((?:[0-9a-f]{2})*)([0-9a-f]{2})");
    /**
     * The length is fixed at 02, the offset at 0000 and the type at 04. Group 1 holds the upper 16
     * address bits.
     */
    public static final Pattern HEX_EXT_LINEAR_ADDR_RECORD      = Pattern.compile(":02000004([0-9a-f]{4})([0-9a-f]{2})");
    /**
     * The length is fixed at 00 and the type at 01. The offset and checksum are captured but only
     * the checksum is checked.
     */
    public static final Pattern HEX_EOF_RECORD                  = Pattern.compile(":00([0-9a-f]{4})01([0-9a-f]{2})");

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        jTextField2 = new JTextField();
        btnHide = new JButton();
        jLabel1 = new JLabel();
        jSeparator1 = new JSeparator();
        jLabel2 = new JLabel();
        txtFileName = new JTextField();
        btnBrowse = new JButton();
        jLabel3 = new JLabel();
        lblFileType = new JLabel();
        jSeparator2 = new JSeparator();
        jLabel5 = new JLabel();
        txtStartAddress = new NumericalTextField(16,false);
        btnLoad = new JButton();
        lblDelimChar = new JLabel();
        txtDelimChar = new JTextField();
        lblValueByteSize = new JLabel();
        txtValueByteSize = new NumericalTextField(10,false);
        jTextField2.setText("jTextField2");
        setBorder(BorderFactory.createEtchedBorder());
        btnHide.setText("Hide");
        btnHide.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnHideActionPerformed(evt);
            }
        });
        jLabel1.setFont(new Font("Tahoma", Font.BOLD, 11));
        jLabel1.setText("Load file");
        jLabel2.setText("Select a file:");
        txtFileName.setEditable(false);
        btnBrowse.setMnemonic('B');
        btnBrowse.setText("Browse...");
        btnBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnBrowseActionPerformed(evt);
            }
        });
        jLabel3.setText("File type:");
        lblFileType.setText(" ");
        jLabel5.setText("Start address (hex):");
        txtStartAddress.setFont(new Font("Monospaced", Font.PLAIN, 12));
        btnLoad.setMnemonic('L');
        btnLoad.setText("Load");
        btnLoad.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnLoadActionPerformed(evt);
            }
        });
        lblDelimChar.setText("Delimiter character:");
        txtDelimChar.setFont(new Font("Monospaced", Font.PLAIN, 12));
        txtDelimChar.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtDelimChar.setText(",");
        lblValueByteSize.setText("Value size (bytes):");
        txtValueByteSize.setFont(new Font("Monospaced", Font.PLAIN, 12));
        txtValueByteSize.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtValueByteSize.setText("1");
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jSeparator2, GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
                    .add(txtFileName, GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jLabel1)
                        .addPreferredGap(LayoutStyle.RELATED, 69, Short.MAX_VALUE)
                        .add(btnHide))
                    .add(layout.createSequentialGroup()
                        .add(jLabel2)
                        .addPreferredGap(LayoutStyle.RELATED, 31, Short.MAX_VALUE)
                        .add(btnBrowse))
                    .add(layout.createSequentialGroup()
                        .add(jLabel3)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(lblFileType, GroupLayout.DEFAULT_SIZE, 118, Short.MAX_VALUE))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(lblDelimChar)
                            .add(lblValueByteSize))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(txtValueByteSize, GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE)
                            .add(txtDelimChar, GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE)))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, btnLoad)
                    .add(layout.createSequentialGroup()
                        .add(jLabel5)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(txtStartAddress, GroupLayout.DEFAULT_SIZE, 67, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(jLabel1)
                    .add(btnHide))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(btnBrowse))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(txtFileName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel3)
                    .add(lblFileType))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblDelimChar)
                    .add(txtDelimChar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblValueByteSize)
                    .add(txtValueByteSize, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel5)
                    .add(txtStartAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnLoad)
                .addContainerGap(164, Short.MAX_VALUE))
        );
    }

    private void btnLoadActionPerformed(ActionEvent evt) {
        // Check that the user filled in some text in the file name field
        if(txtFileName.getText().length() == 0) {
            JOptionPane.showMessageDialog(this,
                    "Please select a file to load.",
                    Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Load file",
                    JOptionPane.ERROR_MESSAGE);
            focusBrowseButton();
            return;
        }

        // Check that specified file exists
        File fileToLoad = new File(txtFileName.getText());
        if(!fileToLoad.exists()) {
            JOptionPane.showMessageDialog(this,
                    "The specified file '" + txtFileName.getText() + "' does not exist.",
                    Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Load file",
                    JOptionPane.ERROR_MESSAGE);
            focusBrowseButton();
            return;
        }

        // Check that the user specified a valid starting address
        BigInteger startAddress;
        try {
            startAddress = Globals.gProject.getArch().convertStringToMemoryAddressValue(txtStartAddress.getText(), NumberFormat.UNSIGNED_HEXADECIMAL);
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this,
                    "Please enter a valid start address.",
                    Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Load file",
                    JOptionPane.ERROR_MESSAGE);
            focusAndSelectStartAddress();
            return;
        }
        // The start address may equal the maximum memory address but not exceed it.
        if (startAddress.compareTo(Globals.gProject.getArch().getMaxMemoryAddress()) > 0) {
            JOptionPane.showMessageDialog(this,
                    "Starting address exceeds maximum address value.",
                    Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Load file",
                    JOptionPane.ERROR_MESSAGE);
            focusAndSelectStartAddress();
            return;
        }

        // File load operation may now proceed
        FileFilter selectedFileFilter = fileChooser.getFileFilter();
        Object[] params = null;
        if(selectedFileFilter == delimHexFileFilter) {
            // Gather and check additional information that is specific to delimited hex data files
            params = new Object[2];
            
            // Check that the user entered a delimiter character
            if(txtDelimChar.getText().length() != 1) {
                JOptionPane.showMessageDialog(this,
                        "Please enter a delimiter character.",
                        Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Load file",
                        JOptionPane.ERROR_MESSAGE);
                focusAndSelectDelimChar();
                return;
            }
            params[0] = txtDelimChar.getText();

            // Check that the user specified a valid value byte size
            int valueByteSize;
            try {
                valueByteSize = Integer.parseInt(txtValueByteSize.getText());
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(this,
                        "Please enter a size of one value element, in bytes.",
                        Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Load file",
                        JOptionPane.ERROR_MESSAGE);
                focusAndSelectValueByteSize();
                return;
            }
            int[] memElemSizes = Globals.gProject.getArch().getMemoryElementSizes();
            boolean valueByteSizeSupported = false;
            // The value size must be one of the architecture's memory element sizes.
            for(int i = 0; (i < memElemSizes.length) && !valueByteSizeSupported; i++) {
                valueByteSizeSupported = memElemSizes[i] == valueByteSize;
            }
            if(!valueByteSizeSupported) {
                // This builds a list such as "1, 2, or 4" for sizes {1, 2, 4}, "1, or 2" for two
                // sizes, and "1" for a single size.
                StringBuffer supportedByteSizes = new StringBuffer();
                for(int i = 0; i < memElemSizes.length - 1; i++) {
                    supportedByteSizes.append(memElemSizes[i]);
                    supportedByteSizes.append(", ");
                }
                if(memElemSizes.length > 1) {
                    supportedByteSizes.append("or ");
                }
                supportedByteSizes.append(memElemSizes[memElemSizes.length - 1]);
                JOptionPane.showMessageDialog(this,
                        "Please enter a valid value byte size supported by the " + Globals.gProject.getArch().toString() +
                        " architecture. (" + supportedByteSizes + " byte(s))",
                        Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Load file",
                        JOptionPane.ERROR_MESSAGE);
                focusAndSelectValueByteSize();
                return;
            }
            params[1] = valueByteSize;
        }

        // Create a new thread object to perform file loading
        Thread fileLoadThread = new FileLoadThread(fileToLoad, startAddress, selectedFileFilter, params);
        // As a daemon thread, an unfinished load does not keep the JVM running at exit.
        fileLoadThread.setDaemon(true);

        // Start asynchronous file loading thread
        fileLoadThread.start();
    }

    private void btnBrowseActionPerformed(ActionEvent evt) {
        switch (fileChooser.showOpenDialog(this)) {
            case JFileChooser.APPROVE_OPTION:
                String fileName;
                try {
                    // The canonical path is shown so the file name field holds an absolute,
                    // resolved path.
                    fileName = fileChooser.getSelectedFile().getCanonicalPath();
                } catch (IOException e) {
                    Logger.error("ERROR: Could not resolve file path. (" + e + ")");
                    return;
                }
                txtFileName.setText(fileName);
                txtFileName.setCaretPosition(fileName.length());
                txtFileName.setToolTipText(fileName);
                focusAndSelectStartAddress();

                FileFilter selectedFileFilter = fileChooser.getFileFilter();
                if (selectedFileFilter == hexFileFilter) {
                    lblFileType.setText("Intel HEX-format");
                } else if (selectedFileFilter == binaryFileFilter) {
                    lblFileType.setText("Binary format");
                } else if (selectedFileFilter == delimHexFileFilter) {
                    lblFileType.setText("Delimited hex value format");
                }

                // The delimiter and value size fields are shown only for delimited hex files.
                boolean showDelimHexFields = (selectedFileFilter == delimHexFileFilter);
                lblDelimChar.setVisible(showDelimHexFields);
                txtDelimChar.setVisible(showDelimHexFields);
                lblValueByteSize.setVisible(showDelimHexFields);
                txtValueByteSize.setVisible(showDelimHexFields);
                break;
            default:
                // Dialog cancelled or closed; do nothing
                break;
        }
    }

    private void btnHideActionPerformed(ActionEvent evt) {
        setVisible(false);
    }
    // Variables declaration - do not modify
    JButton btnBrowse;
    JButton btnHide;
    JButton btnLoad;
    JLabel jLabel1;
    JLabel jLabel2;
    JLabel jLabel3;
    JLabel jLabel5;
    JSeparator jSeparator1;
    JSeparator jSeparator2;
    JTextField jTextField2;
    JLabel lblDelimChar;
    JLabel lblFileType;
    JLabel lblValueByteSize;
    JTextField txtDelimChar;
    JTextField txtFileName;
    JTextField txtStartAddress;
    JTextField txtValueByteSize;
    // End of variables declaration

}
