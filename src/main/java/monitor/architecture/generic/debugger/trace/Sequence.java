package monitor.architecture.generic.debugger.trace;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

import monitor.Logger;
import monitor.misc.NodeLinkedList;

/**
 * An execution trace as a list of blocks. Equal instruction blocks (same address range) and equal
 * groups share one object and one id. A run of blocks that occurs twice in a row is replaced by a
 * group (SequenceBlock) that then stands once for each repetition, so a loop shows as the same
 * group several times in a row.
 */
public class Sequence
{
    /**
     * Longest run, in list entries, that compress() looks for when finding a repeat.
     */
    protected static final int MAX_REPEAT_LENGTH = 32;

    protected final String name;
    protected final NodeLinkedList<Block> traceSeq = new NodeLinkedList<Block>();
    /**
     * Address where execution halted at the end of the last batch of trace data.
     */
    protected BigInteger lastPC;
    protected int nextBlockId;
    /**
     * Taken branch destinations seen so far. Each one starts an instruction block, so no
     * instruction block spans one of them.
     */
    protected final NavigableSet<BigInteger> pastBranchDestAddresses = new TreeSet<BigInteger>();
    private final Map<BigInteger, InstructionBlock> instrBlocks = new HashMap<BigInteger, InstructionBlock>();
    private final Map<SequenceBlock, SequenceBlock> seqBlocks = new HashMap<SequenceBlock, SequenceBlock>();

    public Sequence(String name)
    {
        this.name = name;
    }

    public NodeLinkedList<Block> getList()
    {
        return traceSeq;
    }

    public NodeLinkedList.Node<Block> addBlock(Block block)
    {
        block.incrRefCount();
        return traceSeq.addToTail(block);
    }

    public void clear()
    {
        traceSeq.clear();
        instrBlocks.clear();
        seqBlocks.clear();
        pastBranchDestAddresses.clear();
        lastPC = null;
        nextBlockId = 0;
    }

    /**
     * Appends the sequence's block for the address range of instrBlock. A block of an earlier
     * batch (id below newIdsStart) that occurs again is offered for recompression.
     */
    protected void addInstrBlock(InstructionBlock instrBlock, int newIdsStart, Set<Block> recmprCandidates)
    {
        Block block = checkinInstrBlock(instrBlock);
        if (block.getId() < newIdsStart)
            recmprCandidates.add(block);
        addBlock(block);
    }

    /**
     * Takes instrBlock, which has just been removed from the end of the list, out of the
     * sequence, so that it can be extended and added again.
     */
    protected void checkoutInstrBlock(InstructionBlock instrBlock)
    {
        instrBlocks.remove(instrBlock.getKey(), instrBlock);
        instrBlock.decrRefCount();
    }

    /**
     * @return the block the sequence keeps for the address range of instrBlock; instrBlock itself,
     *         with a new id, if the sequence has none yet
     */
    private InstructionBlock checkinInstrBlock(InstructionBlock instrBlock)
    {
        InstructionBlock shared = instrBlocks.get(instrBlock.getKey());
        if (shared != null)
            return shared;

        instrBlock.id = nextBlockId++;
        instrBlocks.put(instrBlock.getKey(), instrBlock);
        return instrBlock;
    }

    private SequenceBlock checkinSeqBlock(Block[] blocks)
    {
        SequenceBlock seqBlock = new SequenceBlock(blocks);
        SequenceBlock shared = seqBlocks.get(seqBlock);
        if (shared != null)
            return shared;

        seqBlock.id = nextBlockId++;
        seqBlocks.put(seqBlock, seqBlock);
        return seqBlock;
    }

    /**
     * Logs the error and ends the processing of the current trace data.
     */
    protected void processingError(String message) throws ProcessingException
    {
        Logger.error("ERROR: Trace processing (" + name + " sequence): " + message);
        throw new ProcessingException(message);
    }

    /**
     * Offers for recompression every instruction block that one of the new branch destinations
     * falls inside; expand() splits them there.
     */
    protected void processBranchDestAddresses(Set<BigInteger> branchDestAddresses, Set<Block> recmprCandidates)
    {
        for (InstructionBlock instrBlock : instrBlocks.values())
        {
            for (BigInteger address : branchDestAddresses)
            {
                if ((address.compareTo(instrBlock.getStartAddress()) > 0) && (address.compareTo(instrBlock.getEndAddress()) < 0))
                {
                    recmprCandidates.add(instrBlock);
                    break;
                }
            }
        }
    }

    /**
     * The range to recompress runs to the tail. It starts at the earliest of: the first node of
     * the trailing run of nodes that are new (id at or above newIdsStart) or hold a candidate, and
     * the first node holding a block that must be split at a branch destination. firstNode is null
     * if there is no such node.
     */
    protected RecompressInfo getRecompressInfo(NodeLinkedList<Block> list, Set<Block> recmprCandidates, int newIdsStart)
    {
        RecompressInfo info = new RecompressInfo();
        int index = list.size();
        for (NodeLinkedList.Node<Block> node = list.getTail(); node != null; node = node.getPrev())
        {
            if ((node.value.getId() < newIdsStart) && !holdsAny(node.value, recmprCandidates))
                break;
            info.firstNode = node;
            info.firstNodeIndex = --index;
        }

        Set<Block> toSplit = new HashSet<Block>();
        for (Block block : recmprCandidates)
        {
            if ((block instanceof InstructionBlock) && !splitPoints((InstructionBlock) block).isEmpty())
                toSplit.add(block);
        }
        if (!toSplit.isEmpty())
        {
            index = 0;
            for (NodeLinkedList.Node<Block> node = list.getHead(); node != info.firstNode; node = node.getNext(), index++)
            {
                if (holdsAny(node.value, toSplit))
                {
                    info.firstNode = node;
                    info.firstNodeIndex = index;
                    break;
                }
            }
        }

        if (info.firstNode != null)
            info.lastNode = list.getTail();
        return info;
    }

    /**
     * True if block is one of blocks or a group holding one of them.
     */
    private static boolean holdsAny(Block block, Set<Block> blocks)
    {
        if (blocks.contains(block))
            return true;
        if (block instanceof BlockGroup)
        {
            Iterator<Block> blockIter = ((BlockGroup) block).expandIterator();
            while (blockIter.hasNext())
            {
                if (blocks.contains(blockIter.next()))
                    return true;
            }
        }
        return false;
    }

    private NavigableSet<BigInteger> splitPoints(InstructionBlock instrBlock)
    {
        return pastBranchDestAddresses.subSet(instrBlock.getStartAddress(), false, instrBlock.getEndAddress(), false);
    }

    /**
     * Between firstNode and lastNode, replaces each group holding a candidate by its blocks, and
     * splits each instruction block at the branch destinations inside it.
     *
     * @return the node that now comes first in the range
     */
    protected NodeLinkedList.Node<Block> expand(NodeLinkedList<Block> list,
                                                NodeLinkedList.Node<Block> firstNode,
                                                NodeLinkedList.Node<Block> lastNode,
                                                Set<Block> recmprCandidates)
    {
        NodeLinkedList.Node<Block> before = firstNode.getPrev();
        NodeLinkedList.Node<Block> end = lastNode.getNext();
        for (NodeLinkedList.Node<Block> node = firstNode; node != end; )
        {
            NodeLinkedList.Node<Block> next = node.getNext();
            List<Block> blocks = (node.value instanceof BlockGroup) && holdsAny(node.value, recmprCandidates)
                                 ? ((BlockGroup) node.value).expand()
                                 : Collections.singletonList(node.value);
            List<Block> parts = new ArrayList<Block>();
            for (Block block : blocks)
                parts.addAll(split(block));

            if ((parts.size() != 1) || (parts.get(0) != node.value))
                replaceNodes(list, node, node, parts.toArray(new Block[parts.size()]));
            node = next;
        }
        return (before == null) ? list.getHead() : before.getNext();
    }

    private List<Block> split(Block block)
    {
        if (!(block instanceof InstructionBlock) || splitPoints((InstructionBlock) block).isEmpty())
            return Collections.singletonList(block);

        InstructionBlock instrBlock = (InstructionBlock) block;
        List<Block> parts = new ArrayList<Block>();
        BigInteger start = instrBlock.getStartAddress();
        for (BigInteger address : splitPoints(instrBlock))
        {
            parts.add(checkinInstrBlock(new InstructionBlock(start, address)));
            start = address;
        }
        parts.add(checkinInstrBlock(new InstructionBlock(start, instrBlock.getEndAddress())));
        return parts;
    }

    /**
     * Replaces the nodes firstNode to lastNode by nodes holding blocks, keeping the reference
     * counts.
     *
     * @return the last node added
     */
    private NodeLinkedList.Node<Block> replaceNodes(NodeLinkedList<Block> list,
                                                    NodeLinkedList.Node<Block> firstNode,
                                                    NodeLinkedList.Node<Block> lastNode,
                                                    Block... blocks)
    {
        NodeLinkedList.Node<Block> end = lastNode.getNext();
        NodeLinkedList.Node<Block> added = null;
        for (Block block : blocks)
        {
            block.incrRefCount();
            added = new NodeLinkedList.Node<Block>(block);
            list.addBefore(firstNode, added);
        }
        for (NodeLinkedList.Node<Block> node = firstNode; node != end; )
        {
            NodeLinkedList.Node<Block> next = node.getNext();
            node.value.decrRefCount();
            list.unlink(node);
            node = next;
        }
        return added;
    }

    /**
     * Looks for repeats as if the blocks from firstNode on were appended one at a time.
     * firstNodeIndex is the position of firstNode in the list, which bounds how far back a repeat
     * can reach.
     */
    protected void compress(NodeLinkedList.Node<Block> firstNode, int firstNodeIndex)
    {
        int index = firstNodeIndex;
        for (NodeLinkedList.Node<Block> node = firstNode; node != null; )
        {
            NodeLinkedList.Node<Block> next = node.getNext();
            index = compressRepeats(node, index) + 1;
            node = next;
        }
    }

    /**
     * Compresses, until none is left, repeats that end at node: the run just before the last k
     * blocks being a group of those k blocks (the group then stands for them too), or the last k
     * blocks (k of at least 2, not all the same block) equalling the k before them (both become
     * one group).
     *
     * @return the position of the node that now ends the list part looked at
     */
    private int compressRepeats(NodeLinkedList.Node<Block> node, int index)
    {
        while (true)
        {
            // recent[i] is the i-th node back from node
            int count = Math.min(index + 1, 2 * MAX_REPEAT_LENGTH);
            List<NodeLinkedList.Node<Block>> recent = new ArrayList<NodeLinkedList.Node<Block>>(count);
            for (NodeLinkedList.Node<Block> n = node; recent.size() < count; n = n.getPrev())
                recent.add(n);

            NodeLinkedList.Node<Block> added = null;
            int removed = 0;
            for (int k = 1; (added == null) && (k < count); k++)
            {
                Block before = recent.get(k).value;
                if ((before instanceof SequenceBlock) && (((SequenceBlock) before).getLength() == k)
                    && matches(recent, ((SequenceBlock) before).getBlocks()))
                {
                    added = replaceNodes(traceSeq, recent.get(k - 1), node, before);
                    removed = k - 1;
                }
            }
            for (int k = 2; (added == null) && (2 * k <= count); k++)
            {
                Block[] unit = new Block[k];
                for (int i = 0; i < k; i++)
                    unit[i] = recent.get(2 * k - 1 - i).value;
                if (matches(recent, unit) && !allSame(unit))
                {
                    SequenceBlock seqBlock = checkinSeqBlock(unit);
                    added = replaceNodes(traceSeq, recent.get(2 * k - 1), node, seqBlock, seqBlock);
                    removed = 2 * k - 2;
                }
            }

            if (added == null)
                return index;
            node = added;
            index -= removed;
        }
    }

    /**
     * True if the first blocks.length nodes of recent hold blocks, the last block first.
     */
    private static boolean matches(List<NodeLinkedList.Node<Block>> recent, Block[] blocks)
    {
        for (int i = 0; i < blocks.length; i++)
        {
            if (!blocks[blocks.length - 1 - i].equals(recent.get(i).value))
                return false;
        }
        return true;
    }

    private static boolean allSame(Block[] blocks)
    {
        for (int i = 1; i < blocks.length; i++)
        {
            if (!blocks[i].equals(blocks[0]))
                return false;
        }
        return true;
    }

    public static class ProcessingException extends Exception
    {
        public ProcessingException(String message)
        {
            super(message);
        }
    }

    /**
     * Range of the list to expand and compress again after new blocks were added.
     */
    protected static class RecompressInfo
    {
        public NodeLinkedList.Node<Block> firstNode;
        public NodeLinkedList.Node<Block> lastNode;
        public int firstNodeIndex;
    }
}
