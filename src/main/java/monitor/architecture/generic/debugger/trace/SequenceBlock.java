/*
 * Holds an ordered array of blocks, any of which may itself be a BlockGroup, so sequences nest
 * into a tree. getExpandedLength, contains and expand walk that tree recursively down to the
 * non-group blocks. The hash is computed once in the constructor from the child IDs, while equals
 * compares the children pairwise in order. Reference counting is passed down, so counting a
 * sequence also counts every direct child.
 */
package monitor.architecture.generic.debugger.trace;

import java.util.List;
import java.util.Vector;

/**
 * The SequenceBlock class is a group of blocks (or groups of blocks) that
 * are logically next to each other. The hashCode() of this class is
 * computed from the IDs of all blocks in the group, and equals() compares
 * the blocks of both sequences element by element.
 */
public class SequenceBlock extends BlockGroup
{
  protected final Block[] blocks;
  protected final int hash;

  /**
   * The varargs array is stored as it is, and getBlocks returns that same array. XOR makes the
   * hash independent of order and lets repeated IDs cancel out: IDs 3 and 5 give 6, while IDs 3
   * and 3 give 0.
   */
  public SequenceBlock(Block ...blocks)
  {
    this.blocks = blocks;

    int computedHash = 0;

    for (int i=0; i<blocks.length; i++)
      computedHash ^= blocks[i].getId();

    hash = computedHash;
  }

  public Block getBlock(int i)
  {
    return blocks[i];
  }

  public Block[] getBlocks()
  {
    return blocks;
  }

  public int getLength()
  {
    return blocks.length;
  }

  /**
   * Nested groups count their own expanded length, and other blocks count as one. For example, a
   * sequence of A followed by a sequence of B and C has an expanded length of 3.
   */
  @Override
  public int getExpandedLength()
  {
    int length = 0;

    for (int i=0; i<blocks.length; i++)
    {
      if (blocks[i] instanceof BlockGroup)
        length += ((BlockGroup) blocks[i]).getExpandedLength();
      else
        length++;
    }

    return length;
  }

  /**
   * Blocks are matched by identity (==), not by equals, and the search continues down into nested
   * groups.
   */
  @Override
  public boolean contains(Block blockCheck)
  {
    for (int i=0; i<blocks.length; i++)
    {
      if (blocks[i] == blockCheck)
        return true;
      else if (blocks[i] instanceof BlockGroup)
      {
        if (((BlockGroup) blocks[i]).contains(blockCheck))
          return true;
      }
    }

    return false;
  }

  /**
   * The order of the children matters: a sequence of A then B is not equal to one of B then A,
   * even though both have the same hash.
   */
  @Override
  public boolean equals(Object o)
  {
    if (o instanceof SequenceBlock)
    {
      SequenceBlock otherSeqBlock = (SequenceBlock) o;

      if (blocks.length == otherSeqBlock.blocks.length)
      {
        for (int i=0; i<blocks.length; i++)
        {
          if (!blocks[i].equals(otherSeqBlock.blocks[i]))
            return false;
        }

        return true;
      }
    }

    return false;
  }

  @Override
  public int hashCode()
  {
    return hash;
  }

  @Override
  public List<Block> expand()
  {
    Vector<Block> expanded = new Vector<Block>(2);
    expandSequence(this, expanded);
    return expanded;
  }

  /**
   * Each nested group is flattened through its own expand(), so groups of other kinds nested
   * inside are expanded by their own rules.
   */
  private static void expandSequence(SequenceBlock seqBlock, Vector<Block> expanded)
  {
    Block[] blocks = seqBlock.blocks;

    for (int i=0; i<blocks.length; i++)
    {
      if (blocks[i] instanceof BlockGroup)
        expanded.addAll(((BlockGroup) blocks[i]).expand());
      else
        expanded.add(blocks[i]);
    }
  }

  @Override
  public String toString()
  {
    StringBuilder str = new StringBuilder("SEQUENCE:");

    for (int i=0; i<blocks.length; i++)
      str.append("\n    ").append(blocks[i].toString());

    str.append("\nEND SEQUENCE");

    return str.toString();
  }

  @Override
  public String toShortString()
  {
    StringBuilder str = new StringBuilder(super.toShortString());

    str.append("[");

    // The index is incremented in the separator test, so a comma goes only between items and never
    // after the last one.
    for (int i=0; i<blocks.length; )
    {
      str.append(blocks[i].toShortString());

      if (++i < blocks.length)
        str.append(", ");
    }

    str.append("]");

    return str.toString();
  }

  /**
   * Each child is incremented before this group's own count.
   */
  @Override
  public void incrRefCount()
  {
    for (int i=0; i<blocks.length; i++)
      blocks[i].incrRefCount();

    super.incrRefCount();
  }

  /**
   * Each child is decremented, but the value returned is only this group's own count, as given by
   * super.
   */
  @Override
  public int decrRefCount()
  {
    for (int i=0; i<blocks.length; i++)
      blocks[i].decrRefCount();

    return super.decrRefCount();
  }
}
