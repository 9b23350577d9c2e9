package monitor.architecture.generic.debugger.trace;

/**
 * One entry of a trace sequence. A sequence keeps a single object for each distinct entry, so
 * equal entries share one id, and the reference count tells how often the entry occurs in the
 * sequence (counting occurrences inside groups too).
 */
public abstract class Block
{
    /**
     * Assigned by the sequence when the block is first added; -1 until then.
     */
    protected int id = -1;
    protected int refCount;

    public int getId()
    {
        return id;
    }

    public abstract BlockType getType();

    public void incrRefCount()
    {
        refCount++;
    }

    /**
     * @return the count left, 0 when the block no longer occurs in the sequence
     */
    public int decrRefCount()
    {
        return --refCount;
    }

    public String toShortString()
    {
        return "#" + id;
    }

    @Override
    public String toString()
    {
        return "(id " + id + ", refs " + refCount + ")";
    }
}
