package monitor.ui;

import java.util.List;
import java.util.Vector;

/**
 * EventNames constants
 */
public class EventNames {

    // **************************************************************************
    // File Menu
    // **************************************************************************    

    /** Dummy object used for signaling an Exit action. */
    public static final Object EVENT_EXIT = new Object();

    // **************************************************************************
    // Help Menu
    // **************************************************************************

    /** Dummy object used for signaling an About action. */
    public final static Object EVENT_ABOUT = new Object();

    // **************************************************************************
    // Config Menu
    // **************************************************************************

    /** Dummy object used for signaling a New Project action. */
    public static final Object EVENT_CONFIG_NEW = new Object();

    /** Dummy object used for signaling a Load Project action. */
    public static final Object EVENT_CONFIG_LOAD = new Object();

    /** Dummy object used for signaling a Save Project action. */
    public static final Object EVENT_CONFIG_SAVE = new Object();

    /** Dummy objects used for signaling a Load Recent Project action. */
    public static final List<Object> EVENT_CONFIG_LOAD_RECENT = new Vector<Object>(5);

    static {
        // Creates one distinct object per recent-project slot, so a slot is identified by its
        // index and by object identity. The count must match the number of slots. The Vector
        // capacity of 5 does not limit the size.
        for(int i = 0; i < 5; ++i) {
            EVENT_CONFIG_LOAD_RECENT.add(new Object());
        }
    }

    // **************************************************************************
    // Program Menu
    // **************************************************************************

    /** Dummy object used for signaling a Compile action. */
    public static final Object EVENT_PROG_COMPILE = new Object();

    /** Dummy object used for signaling a Load action. */
    public static final Object EVENT_PROG_LOAD = new Object();

    /** Dummy object used for signaling a Compile and Load action. */
    public static final Object EVENT_PROG_COMPILE_LOAD = new Object();

    // **************************************************************************
    // Debug Menu
    // **************************************************************************

    /** Dummy object used for signaling a Single Step action. */
    public static final Object EVENT_DBG_SINGLE_STEP = new Object();

    /** Dummy object used for signaling a Step Into action. */
    public static final Object EVENT_DBG_STEP_INTO = new Object();

    /** Dummy object used for signaling a Step Over action. */
    public static final Object EVENT_DBG_STEP_OVER = new Object();

    /** Dummy object used for signaling a Step Out action. */
    public static final Object EVENT_DBG_STEP_OUT = new Object();

    /** Dummy object used for signaling a Continue action. */
    public static final Object EVENT_DBG_CONTINUE = new Object();

    /** Dummy object used for signaling a Restart action. */
    public static final Object EVENT_DBG_RESTART = new Object();

    /** Dummy object used for signaling a Stop action. */
    public static final Object EVENT_DBG_STOP = new Object();

    /** Dummy object used for signaling a Reset System action. */
    public static final Object EVENT_DBG_RESET_SYSTEM = new Object();

    /** Dummy object used for signaling a End Debugger Session action. */
    public static final Object EVENT_DBG_END_SESSION = new Object();

    /** Dummy object used for signaling a Restart Debugger Session action. */
    public static final Object EVENT_DBG_RESTART_SESSION = new Object();

    /** Dummy object used for signaling a Dbg Connect action. */
    public static final Object EVENT_DBG_CONNECT = new Object();

    /** Dummy object used for signaling a Step Over Subroutine action. */
    public static final Object EVENT_DBG_STEP_OVER_SUBROUTINE = new Object();    

    // **************************************************************************
    // Tools Menu
    // **************************************************************************

    /** Dummy object used for signaling a Configure System action. */
    public static final Object EVENT_CONFIG_SYSTEM = new Object();

    /** Dummy object used for signaling a Regenerate BSP  action. */
    public static final Object EVENT_REGENERATE_BSP = new Object();

    /** Dummy object used for signaling a Convert Program to Hexadecimal action. */
    public static final Object EVENT_CONVERT_PROG_TO_HEX = new Object();

    /** Dummy object used for signaling a Generate uBoot SD Card Binaries action. */
    public static final Object EVENT_GENERATE_UBOOT_SD_BINARIES = new Object();

    /** Dummy object used for signaling a Download System action. */
    public static final Object EVENT_DOWNLOAD_SYSTEM = new Object();

    /** Dummy object used for signaling a Configure HPS action. */
    public static final Object EVENT_CONFIGURE_HPS = new Object();

    // **************************************************************************
    // Tutorial Menu
    // **************************************************************************
    
    /** Dummy object used for signaling an ARM A9 Tutorial action */
    public static final Object EVENT_ARM_A9_TUTORIAL = new Object();
    
    /** Dummy object used for signaling a Nios II Tutorial action */
    public static final Object EVENT_NIOS_II_TUTORIAL = new Object();

    // **************************************************************************
    // File Operations
    // **************************************************************************

    /** Dummy object used for signaling a New action. */
    public static final Object EVENT_NEW_FILE = new Object();

    /** Dummy object used for signaling an Open action. */
    public static final Object EVENT_OPEN_FILE = new Object();

    /** Dummy object used for signaling a Save action. */
    public static final Object EVENT_SAVE_FILE = new Object();

    /** Dummy object used for signaling a Save As action. */
    public static final Object EVENT_SAVE_FILE_AS = new Object();

    /** Dummy object used for signaling an Undo action. */
    public static final Object EVENT_UNDO = new Object();

    /** Dummy object used for signaling a Redo action. */
    public static final Object EVENT_REDO = new Object();

    /** Dummy object used for signaling a Find action. */
    public static final Object EVENT_FIND = new Object();

    /** Dummy object used for signaling a Replace action. */
    public static final Object EVENT_REPLACE = new Object();

    // ************************************************************************** 
    // Miscellaneous
    // **************************************************************************

    /** Dummy objects used for signaling a C Source Level Debug Toggled action. */
    public static final Object EVENT_TOGGLE_SOURCE_LEVEL_DEBUG = new Object();

    // **************************************************************************
    // Private Constructor
    // **************************************************************************
    /**
     * Empty constructor prevents creation of this class.
     */
    private EventNames() {}
}
// end of class EventNames
