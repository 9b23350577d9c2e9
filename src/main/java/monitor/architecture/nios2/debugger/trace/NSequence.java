/*
 * Rebuilds the executed code ranges from a list of hardware trace messages and appends them as
 * instruction blocks to the trace sequence inherited from Sequence. processTraceMessages first
 * decides whether the new messages continue the previous batch. It then walks the messages, using
 * advanceToFlowControlInstr to disassemble from the current PC to each reported branch and
 * resolveBranchTakenAddress to follow taken branches. extendInstrBlock grows the current block but
 * splits it at every address seen earlier as a branch target, so code that runs again produces
 * matching blocks. After the walk, the newly touched tail of the sequence is expanded and
 * recompressed.
 */
package monitor.architecture.nios2.debugger.trace;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.trace.Block;
import monitor.architecture.generic.debugger.trace.BlockGroup;
import monitor.architecture.generic.debugger.trace.BlockType;
import monitor.architecture.generic.debugger.trace.InstructionBlock;
import monitor.architecture.generic.debugger.trace.MarkerBlock;
import monitor.architecture.generic.debugger.trace.Sequence;
import monitor.architecture.nios2.debugger.instruction.IType;
import monitor.architecture.nios2.debugger.instruction.JType;
import monitor.architecture.nios2.debugger.instruction.RType;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;

public class NSequence extends Sequence {
    /**
     * Byte width of one instruction, taken from the project architecture. It is used for every PC
     * step and as the offset from a branch to its fall-through address.
     */
    protected final BigInteger instrSize;

    /**
     * Two-bit branch codes packed into the data of a type 1 message; a code of zero means the
     * field holds no branch.
     */
    protected static final int BRANCH_NOP = 0;
    protected static final int BRANCH_UNCONDITIONAL_JUMP = 1;
    protected static final int BRANCH_CONDITIONAL_NOT_TAKEN = 2;
    protected static final int BRANCH_CONDITIONAL_TAKEN = 3;

    public NSequence(Debugger debugger, String name) {
        super(name);
        instrSize = BigInteger.valueOf(Globals.gProject.getArch().getInstructionSize());
    }

    /**
     * Appends the blocks for one batch of messages. curPCStop is the PC where the target halted
     * and becomes lastPC, so the next batch is checked against it. exceptionAddress is where
     * decoding resumes after a type 2 message. An empty message list leaves the sequence
     * unchanged.
     */
    public void processTraceMessages(Debugger debugger,
                                     List<Message> msgs,
                                     BigInteger curPCStop,
                                     BigInteger exceptionAddress)
                                         throws ProcessingException {
        Iterator<Message> msgIter = msgs.iterator();
        if (!msgIter.hasNext()) {
            return;
        }

        // The batch counts as a continuation only when the sequence already holds blocks and the
        // first message is a sync point whose address equals the previous halt PC. Otherwise a
        // non-empty sequence gets a gap marker, and an empty one gets none.
        Message msg = msgIter.next();
        boolean synced = true;
        if ((traceSeq.size() > 0)
            && (!msg.isSyncPoint() || !(BigInteger.valueOf(msg.getData()).equals(lastPC)))) {
            addBlock(MarkerBlock.GAP_MARKER);
            synced = false;
        } else if (traceSeq.size() == 0) {
            synced = false;
        }

        // Messages before the first sync point are discarded, because decoding needs a known
        // starting address.
        while (!msg.isSyncPoint() && msgIter.hasNext()) {
            msg = msgIter.next();
        }

        if (!msg.isSyncPoint()) {
            processingError("Could not find a synchronization point.");
            return;
        }

        lastPC = curPCStop;
        BigInteger curPC = BigInteger.valueOf(msg.getData());
        InstructionBlock curInstrBlock;
        // On a continuation, an instruction block at the tail is reopened so the new execution
        // extends it. It is removed from the list and checked out only when decrRefCount reaches
        // zero. Otherwise the count is restored and a fresh one-instruction block starts at the
        // sync address, leaving the stored block as it is.
        if (synced && (traceSeq.getTail().value.getType() == BlockType.INSTRUCTION)) {
            curInstrBlock = (InstructionBlock) traceSeq.getTail().value;
            if (curInstrBlock.decrRefCount() == 0) {
                curInstrBlock.incrRefCount();
                traceSeq.removeTail();
                checkoutInstrBlock(curInstrBlock);
            } else {
                curInstrBlock.incrRefCount();
                curInstrBlock = new InstructionBlock(curPC, curPC.add(instrSize));
            }
        } else {
            curInstrBlock = new InstructionBlock(curPC, curPC.add(instrSize));
        }

        // Addresses reached by taken branches in this batch; they are added to
        // pastBranchDestAddresses afterwards so later blocks split at them.
        Set<BigInteger> branchDestAddresses = new HashSet<>();
        // Block id boundary at the start of this batch, passed to every addInstrBlock and
        // recompression call below.
        int newIdsStart = nextBlockId;
        // Old blocks that may be recompressed together with the new ones: the members of the last
        // node's block group, or the last block itself unless it is a marker. An empty sequence
        // contributes none.
        Set<Block> recmprCandidates = new HashSet<>();
        use_enclosing:
        {
            NodeLinkedList.Node<Block> lastOldNode = traceSeq.getTail();
            if (lastOldNode == null)
                break use_enclosing;
            Block lastOldBlock = lastOldNode.value;
            if (lastOldBlock instanceof BlockGroup) {
                Iterator<Block> blockIter = ((BlockGroup) lastOldBlock).expandIterator();
                while (blockIter.hasNext()) {
                    recmprCandidates.add(blockIter.next());
                }
            } else if (!(lastOldBlock instanceof MarkerBlock)) {
                recmprCandidates.add(lastOldBlock);
            }
        }

        while (msgIter.hasNext()) {
            msg = msgIter.next();
            switch (msg.getType()) {
                // Fields are consumed from the low bits upward, and the loop ends once the
                // remaining bits are zero. For data 0b1101, the first field 01 is an unconditional
                // jump and the next field 11 is a conditional branch taken; zero fields in between
                // are skipped.
                case 1: {
                    // Each two-bit field of the data describes one branch
                    int data = (int) msg.getData();
                    for (; data != 0; data = data >>> 2) {
                        int brType = data & 0x3;
                        if (brType == BRANCH_NOP) {
                            continue;
                        }

                        // Instruction type expected at the next flow control instruction: 0 for an
                        // unconditional jump, 1 for either conditional outcome.
                        int instrType;
                        switch (brType) {
                            case BRANCH_UNCONDITIONAL_JUMP:
                                instrType = 0;
                                break;
                            case BRANCH_CONDITIONAL_NOT_TAKEN:
                            case BRANCH_CONDITIONAL_TAKEN:
                                instrType = 1;
                                break;
                            default:
                                throw new RuntimeException("Unknown branch type.");
                        }

                        // Walks forward from curPC to the branch and closes the current block just
                        // after it.
                        Instruction brInstr = advanceToFlowControlInstr(debugger,
                                                                        curPC,
                                                                        instrType);
                        curPC = brInstr.getAddress();
                        curInstrBlock = extendInstrBlock(curInstrBlock,
                                                         curPC.add(instrSize),
                                                         newIdsStart,
                                                         recmprCandidates);
                        addInstrBlock(curInstrBlock, newIdsStart, recmprCandidates);

                        switch (brType) {
                            case BRANCH_UNCONDITIONAL_JUMP:
                            case BRANCH_CONDITIONAL_TAKEN: {
                                // For these two RType extended opcodes the target is not resolved
                                // here, so curPC stays on the branch instruction and the next
                                // block starts there.
                                if ((brInstr instanceof RType)
                                    && (((RType) brInstr).getOpCodeExtId() == 0x05
                                        || ((RType) brInstr).getOpCodeExtId() == 0x01)) {
                                    break;
                                }

                                curPC = resolveBranchTakenAddress(brInstr);
                                branchDestAddresses.add(curPC);
                                break;
                            }
                            case BRANCH_CONDITIONAL_NOT_TAKEN:
                                // Not taken: execution falls through to the instruction after the
                                // branch.
                                curPC = curPC.add(instrSize);
                                break;
                        }

                        // The next block starts empty at the new PC; its end is set by the next
                        // extension.
                        curInstrBlock = new InstructionBlock(curPC, curPC);
                    }
                    break;
                }
                case 2: {
                    // The message data is treated as the address one instruction past the last
                    // executed one. The block is closed there, and decoding resumes at the
                    // exception address.
                    curPC = BigInteger.valueOf(msg.getData()).subtract(instrSize);
                    curInstrBlock = extendInstrBlock(curInstrBlock,
                                                     curPC.add(instrSize),
                                                     newIdsStart,
                                                     recmprCandidates);
                    addInstrBlock(curInstrBlock, newIdsStart, recmprCandidates);
                    curPC = exceptionAddress;
                    curInstrBlock = new InstructionBlock(curPC, curPC);
                    break;
                }
                case 8: {
                    BigInteger msgAddr = BigInteger.valueOf(msg.getData());
                    // A type 8 message must agree with the next flow control instruction. It can
                    // match either that instruction's fall-through address or, for an IType or
                    // JType of type 0 or 1, its taken target. Any other address stops the batch
                    // with a processing error.
                    Instruction brInstr = advanceToFlowControlInstr(debugger,
                                                                    curPC,
                                                                    3);
                    if (msgAddr.equals(brInstr.getAddress().add(instrSize))) {
                        synced = true;
                    } else if ((brInstr.isType(1)
                                || brInstr.isType(0))
                               && (brInstr instanceof IType || brInstr instanceof JType)
                               && msgAddr.equals(resolveBranchTakenAddress(brInstr))) {
                        synced = true;
                    } else {
                        processingError("Unable to synchronize "
                                        + "with synchronization point. (" + msg + ")");
                        return;
                    }

                    curInstrBlock = extendInstrBlock(curInstrBlock,
                                                     brInstr.getAddress().add(instrSize),
                                                     newIdsStart,
                                                     recmprCandidates);
                    addInstrBlock(curInstrBlock, newIdsStart, recmprCandidates);
                    curPC = msgAddr;
                    curInstrBlock = new InstructionBlock(curPC, curPC);
                    break;
                }
                case 9: {
                    // The next flow control instruction must be type 2, an indirect branch. Its
                    // target cannot be computed from the instruction, so the message data supplies
                    // the address where execution continued.
                    Instruction brInstr = advanceToFlowControlInstr(debugger,
                                                                    curPC,
                                                                    2);
                    curPC = brInstr.getAddress();
                    curInstrBlock = extendInstrBlock(curInstrBlock,
                                                     curPC.add(instrSize),
                                                     newIdsStart,
                                                     recmprCandidates);
                    addInstrBlock(curInstrBlock, newIdsStart, recmprCandidates);
                    curPC = BigInteger.valueOf(msg.getData());
                    curInstrBlock = new InstructionBlock(curPC, curPC);
                    break;
                }
                case 10: {
                    BigInteger msgAddr = BigInteger.valueOf(msg.getData());
                    // If the message address is one instruction past curPC, the block is extended.
                    // If it equals curPC, nothing changes. Otherwise the block is closed, a gap
                    // marker is added and a one-instruction block opens at the message address.
                    if (msgAddr.equals(curPC.add(instrSize))) {
                        curPC = msgAddr;
                        curInstrBlock = extendInstrBlock(curInstrBlock,
                                                         curPC.add(instrSize),
                                                         newIdsStart,
                                                         recmprCandidates);
                    } else if (!msgAddr.equals(curPC)) {
                        addInstrBlock(curInstrBlock, newIdsStart, recmprCandidates);
                        addBlock(MarkerBlock.GAP_MARKER);
                        curPC = msgAddr;
                        curInstrBlock = new InstructionBlock(curPC, curPC.add(instrSize));
                    }
                    break;
                }
            }
        }

        // Reconciles the block with the halt PC. If the target stopped beyond curPC, the block
        // runs up to the stop address; otherwise the current block is stored and an empty block
        // opens at curPC.
        if (!(curPC.equals(lastPC))) {
            if (lastPC.compareTo(curPC) > 0) {
                curInstrBlock = extendInstrBlock(curInstrBlock,
                                                 lastPC,
                                                 newIdsStart,
                                                 recmprCandidates);
            } else {
                addInstrBlock(curInstrBlock, newIdsStart, recmprCandidates);
                curInstrBlock = new InstructionBlock(curPC, curPC);
            }
        }
        // Only blocks that cover at least one instruction are stored before recompression; an
        // empty current block is stored only at the end of this method.
        if (!(curInstrBlock.getStartAddress().equals(curInstrBlock.getEndAddress()))) {
            addInstrBlock(curInstrBlock, newIdsStart, recmprCandidates);
        }

        processBranchDestAddresses(branchDestAddresses, recmprCandidates);
        pastBranchDestAddresses.addAll(branchDestAddresses);

        // Recompression starts from the range reported by getRecompressInfo, which is expanded
        // first. When that range has no first node, the whole sequence is compressed from its
        // head.
        RecompressInfo recmprInfo = getRecompressInfo(traceSeq,
                                                      recmprCandidates,
                                                      newIdsStart);

        NodeLinkedList.Node<Block> firstNodeToCompress;
        int firstNodeToCompressIndex;
        if (recmprInfo.firstNode != null) {
            firstNodeToCompress = expand(traceSeq,
                                         recmprInfo.firstNode,
                                         recmprInfo.lastNode,
                                         recmprCandidates);
            firstNodeToCompressIndex = recmprInfo.firstNodeIndex;
        } else {
            firstNodeToCompress = traceSeq.getHead();
            firstNodeToCompressIndex = 0;
        }

        compress(firstNodeToCompress, firstNodeToCompressIndex);

        if (curInstrBlock.getStartAddress().equals(curInstrBlock.getEndAddress())) {
            addInstrBlock(curInstrBlock, newIdsStart, recmprCandidates);
        }
    }

    /**
     * Grows instrBlock up to extendTo, an exclusive end, but splits it at any address in
     * pastBranchDestAddresses; each finished part is stored and the method recurses with an empty
     * block at the split. The scan starts at the higher of start plus one instruction or the
     * current end, so the start address itself never splits. With size 4, block [0x100,0x104),
     * extendTo 0x110 and 0x108 a past target, [0x100,0x108) is stored and [0x108,0x110) is
     * returned.
     */
    protected InstructionBlock extendInstrBlock(InstructionBlock instrBlock,
                                                BigInteger extendTo,
                                                int newIdsStart,
                                                Set<Block> recmprCandidates) {
        BigInteger address = instrBlock.getStartAddress().add(instrSize)
                                        .max(instrBlock.getEndAddress());
        BigInteger addressUpperBound = extendTo.subtract(instrSize);
        for (; address.compareTo(addressUpperBound) <= 0; address = address.add(instrSize)) {
            if (pastBranchDestAddresses.contains(address)) {
                instrBlock.extendBlock(address);
                addInstrBlock(instrBlock, newIdsStart, recmprCandidates);
                InstructionBlock newBlock = new InstructionBlock(address, address);
                return extendInstrBlock(newBlock, extendTo, newIdsStart, recmprCandidates);
            }
        }
        instrBlock.extendBlock(extendTo);
        return instrBlock;
    }

    /**
     * Disassembles from curPC one instruction at a time until it reaches a type 3 (flow control)
     * instruction. It returns that instruction only if it also has the requested type. A
     * disassembly failure or a type mismatch is reported through processingError with the address,
     * and null is returned if that call returns.
     */
    protected Instruction advanceToFlowControlInstr(Debugger debugger,
                                                    BigInteger curPC,
                                                    int instrType) throws ProcessingException {
        Instruction instr;
        try {
            instr = debugger.getDisassembler().disassembleOnHalt(curPC);
            while (!(instr.isType(3))) {
                curPC = curPC.add(instrSize);
                instr = debugger.getDisassembler().disassembleOnHalt(curPC);
            }
        } catch(Exception e) {
            processingError("Error disassembling instruction (at "
                            +  Globals.gProject.getArch()
                                               .convertMemoryAddressValueToString
                                                   (curPC,
                                                    NumberFormat.UNSIGNED_HEXADECIMAL,
                                                    true,
                                                    true)
                            + ".");
            return null;
        }
        if (instr.isType(instrType)) {
            return instr;
        }
        // The first matching type, checked in this order, names the instruction in the error
        // message.
        String actualInstrType = null;
        if (instr.isType(0)) {
            actualInstrType = "type 0: unconditional branch";
        } else if (instr.isType(1)) {
            actualInstrType = "type 1: conditional branch";
        } else if (instr.isType(2)) {
            actualInstrType = "type 2: indirect branch";
        } else if (instr.isType(3)) {
            actualInstrType = "type 3: flow control";
        } else if (instr.isType(4)) {
            actualInstrType = "type 4: store";
        } else if (instr.isType(5)) {
            actualInstrType = "type 5: load";
        } else {
            actualInstrType = "unknown";
        }

        processingError("Unexpected flow control instruction (at "
                        + Globals.gProject.getArch()
                                          .convertMemoryAddressValueToString
                                              (instr.getAddress(),
                                               NumberFormat.UNSIGNED_HEXADECIMAL,
                                               true,
                                               true)
                        + "); expecting type " + instrType
                        + ", getting " + actualInstrType);
        return null;
    }

    /**
     * IType branches are PC-relative: the 16-bit immediate is sign-extended and added to the
     * address after the branch. So a branch at 0x1000 with immediate 0xFFF8 and size 4 targets
     * 0x1000 + 4 - 8 = 0xFFC. JType targets are the immediate times four, used as an absolute
     * address, and any other instruction is rejected.
     */
    protected BigInteger resolveBranchTakenAddress(Instruction brInstr) {
        if (brInstr instanceof IType) {
            return brInstr.getAddress().add(instrSize)
                                       .add(BigInteger.valueOf((short) ((IType) brInstr).getImmValue()));
        } else if (brInstr instanceof JType) {
            return BigInteger.valueOf(((JType) brInstr).getImmValue() * 4);
        }
        throw new IllegalArgumentException("Cannot resolve branch taken address!");
    }
}
