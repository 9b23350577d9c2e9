package monitor.ui;

/**
 * Defines public constants that are used as the names/titles for IDEComponent objects.
 */
public class ComponentNames {

    // **************************************************************************
    // Public Constants
    // **************************************************************************
    
    /** Name/title used for IDEComponent objects of the "editor" type */
    public static final String COMP_EDITOR_NAME = "editor";
    
    /** Name/title used for IDEComponent objects of the "breakpoint" type */
    public static final String COMP_BREAKPOINTS_NAME = "breakpoints";
    
    /** Name/title used for IDEComponent objects of the "disassembly" type */
    public static final String COMP_DISASSEMBLY_NAME = "disassembly";
    
    /** Name/title used for IDEComponent objects of the "memory" type */
    public static final String COMP_MEMORY_NAME = "memory";
    
    /** Name/title used for IDEComponent objects of the "info" type */
    public static final String COMP_INFO_ERRORS_NAME = "info_and_errors";
    
    /** Name/title used for IDEComponent objects of the "variable" type */
    public static final String COMP_VARIABLES_NAME = "variables";
    
    /** Name/title used for IDEComponent objects of the "gdb" type */
    public static final String COMP_GDB_NAME = "gdb";
    
    /** Name/title used for IDEComponent objects of the "file" type */
    public static final String COMP_FILES_NAME = "files";
    
    /** Name/title used for IDEComponent objects of the "register" type */
    public static final String COMP_REGISTERS_NAME = "registers";
    
    /** Name/title used for IDEComponent objects of the "terminal" type */
    public static final String COMP_TERMINAL_NAME = "terminal";
    
    /** Name/title used for IDEComponent objects of the "trace" type */
    public static final String COMP_TRACE_NAME = "trace";
    
    /** Name/title used for IDEComponent objects of the "codebug" type */
    public static final String COMP_CODEBUG_NAME = "codebug";
    
    /** Name/title used for IDEComponent objects of the "watches" type */
    public static final String COMP_WATCHES_NAME = "watches";
    
    /** Name/title used for IDEComponent objects of the "debugger messages" type */
    public static final String COMP_DEBUG_MSGS_NAME = "debug_msgs";
    
    // **************************************************************************
    // Private Constructor
    // **************************************************************************
    
    /**
     * The private constructor
     */
    private ComponentNames() {
        // Private constructor prevents creation of this class.
    }
}
