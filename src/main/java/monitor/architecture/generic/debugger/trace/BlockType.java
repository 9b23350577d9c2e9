package monitor.architecture.generic.debugger.trace;

/**
 * Kinds of blocks in a trace sequence: executed instructions, a group of blocks, or a marker.
 */
public enum BlockType
{
    INSTRUCTION,
    GROUP,
    GAP,
    SINGLE_STEP_CMD,
    CONTINUE_CMD,
    USER_HALT,
    BREAKPOINT
}
