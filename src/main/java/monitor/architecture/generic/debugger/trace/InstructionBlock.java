/*
 * Holds one traced run of instructions as a start and end address pair; the end address can grow
 * later through extendBlock, while the start stays fixed. toString renders both addresses in
 * hexadecimal through the project architecture, and getKey packs both addresses into a single
 * BigInteger.
 */
package monitor.architecture.generic.debugger.trace;

import java.math.BigInteger;

import monitor.Globals;
import monitor.misc.NumberFormat;

public class InstructionBlock extends Block
{
  private final BigInteger startAddress;
  private BigInteger endAddress;

  public InstructionBlock(BigInteger startAddress, BigInteger endAddress)
  {
    this.startAddress = startAddress;
    this.endAddress = endAddress;
  }

  @Override
  public String toString()
  {
    return "instructions " + Globals.gProject.getArch().convertMemoryAddressValueToString(startAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + " : " +
                             Globals.gProject.getArch().convertMemoryAddressValueToString(endAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) +
                             "    " +
                             super.toString();
  }

  @Override
  public String toShortString()
  {
    return super.toShortString();
  }

  @Override
  public BlockType getType()
  {
    return BlockType.INSTRUCTION;
  }

  public BigInteger getStartAddress()
  {
    return startAddress;
  }

  public BigInteger getEndAddress()
  {
    return endAddress;
  }

  /**
   * The start address is shifted left by eight times getMemoryWordSize() bits and the end address
   * is ORed into the low bits. For example, with a word size of 4, start 0x1000 and end 0x1010
   * give 0x0000100000001010. The two halves stay separable only while the end address fits in that
   * many bits.
   */
  public BigInteger getKey()
  {
    return startAddress.shiftLeft(Globals.gProject.getArch().getMemoryWordSize() * 8).or(endAddress);
  }

  /**
   * An equal end address is accepted and leaves the block unchanged. Only a smaller one is
   * rejected, so a block can grow but never shrink.
   */
  public void extendBlock(BigInteger newEndAddress)
  {
    if (newEndAddress.compareTo(endAddress) < 0)
      throw new IllegalArgumentException("newEndAddress < endAddress!");

    endAddress = newEndAddress;
  }
}
