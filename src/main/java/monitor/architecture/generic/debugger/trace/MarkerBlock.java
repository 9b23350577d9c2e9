package monitor.architecture.generic.debugger.trace;

/**
 * A marker in a trace sequence: a gap where the trace lost track of execution, or a debug event.
 * The markers are shared by all sequences; their ids are negative so they never clash with the ids
 * a sequence assigns.
 */
public class MarkerBlock extends Block
{
    public static final MarkerBlock GAP_MARKER = new MarkerBlock(BlockType.GAP, "---- gap in trace ----");
    public static final MarkerBlock SINGLE_STEP_CMD_MARKER = new MarkerBlock(BlockType.SINGLE_STEP_CMD, ">> single step");
    public static final MarkerBlock CONTINUE_CMD_MARKER = new MarkerBlock(BlockType.CONTINUE_CMD, ">> continue");
    public static final MarkerBlock USER_HALT_MARKER = new MarkerBlock(BlockType.USER_HALT, "|| halted by user");
    public static final MarkerBlock BREAKPOINT_MARKER = new MarkerBlock(BlockType.BREAKPOINT, "|| breakpoint");

    private final BlockType type;
    private final String label;

    private MarkerBlock(BlockType type, String label)
    {
        this.type = type;
        this.label = label;
        id = -1 - type.ordinal();
    }

    @Override
    public BlockType getType()
    {
        return type;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
