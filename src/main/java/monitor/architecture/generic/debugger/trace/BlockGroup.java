package monitor.architecture.generic.debugger.trace;

import java.util.Iterator;
import java.util.List;

/**
 * A block made of other blocks.
 */
public abstract class BlockGroup extends Block
{
    @Override
    public BlockType getType()
    {
        return BlockType.GROUP;
    }

    /**
     * @return the number of non-group blocks in the group, nested groups counted by their contents
     */
    public abstract int getExpandedLength();

    public abstract boolean contains(Block blockCheck);

    /**
     * @return the non-group blocks of the group in order, nested groups flattened
     */
    public abstract List<Block> expand();

    public Iterator<Block> expandIterator()
    {
        return expand().iterator();
    }
}
