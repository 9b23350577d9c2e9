package monitor.architecture.generic.debugger.memory;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import monitor.Globals;
import monitor.Util;
import monitor.architecture.Endianness;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.memory.Memory.DiffMode;
import monitor.misc.NumberFormat;
import monitor.systeminfo.SystemComponentInterfaceConnection;
import monitor.systeminfo.SystemComponentMasterInterface;

/**
 * Sparse cache of target memory in power-of-two blocks keyed by base address, evicting the least
 * recently used block, with per-word requery flags and per-byte diff flags.
 */
public class MemoryCollection {

	// Parent debugger instance
	protected Debugger debugger;
	
	// Memory blocks by base address
	protected Map<BigInteger,MemoryBlock> memBlockMap;
	/**
	 * getMemoryBlockFromBaseAddress moves a used block to the tail, and eviction takes from the
	 * head.
	 */
	protected LinkedList<BigInteger> memBlockQueue;	// Head = oldest, tail = newest
	
	protected final int wordSize;
	protected final BigInteger wordSizeBI;
	
	// Maximum number of memory blocks
	protected final int maxBlocks;
	
	// Bytes per memory block
	protected final int bytesPerBlock;
	protected final BigInteger bytesPerBlockBI;
	
	// Bitmask to obtain the base address of a block from an arbitrary address
	protected final BigInteger baseAddressMask;

	// Diff mode
	protected Memory.DiffMode diffMode;
	
	public static final int BYTES_PER_BLOCK = 512;
	public static final int DEFAULT_MAX_BLOCKS = 65536;
	
	public MemoryCollection(Debugger debugger, int bytesPerBlock, int maxBlocks) {
		// Perform some sanity checks on the arguments
		this.debugger = debugger;
		this.bytesPerBlock = bytesPerBlock;
		// Requires Globals.gProject to be set when the collection is built.
		wordSize = Globals.gProject.getArch().getMemoryWordSize();
		// Together with the power-of-two check this gives at least 64 bytes, so the iterators'
		// bytesPerBlock/32 diff ints per block is a whole number.
		if(bytesPerBlock <= 32)
			throw new IllegalArgumentException("Bytes per memory bloc must be greater than 32 bytes.");
		// This bit test equals "is a multiple of wordSize" only when wordSize is a power of two.
		if((bytesPerBlock & (wordSize - 1)) != 0)
			throw new IllegalArgumentException("Bytes per memory block must be a multiple of the architecture memory word size.");
		if(!Util.isPowerOf2(bytesPerBlock))
			throw new IllegalArgumentException("Bytes per memory block is not a power of two.");
		this.maxBlocks = maxBlocks;
		diffMode = DiffMode.NO_DIFF;
		
		wordSizeBI = BigInteger.valueOf(wordSize);
		bytesPerBlockBI = BigInteger.valueOf(this.bytesPerBlock);
		memBlockMap = new HashMap<BigInteger,MemoryBlock>();
		memBlockQueue = new LinkedList<BigInteger>();
		// With 512 bytes per block, ~511 clears the low 9 bits, so 0x1234 maps to base 0x1200;
		// valueOf sign-extends the negative int, keeping all high address bits.
		baseAddressMask = BigInteger.valueOf(~(bytesPerBlock - 1));
	}
	
	public void clear() {
		// Clear memory data
		memBlockMap.clear();
		memBlockQueue.clear();
	}
	
	/**
	 * addr is used as a map key as given, so only a block whose base address equals it is removed.
	 */
	public void clearAddress(BigInteger addr) {
		if(memBlockMap.remove(addr) != null)
			memBlockQueue.remove(addr);
	}
	
	public void checkAlignment(BigInteger address, int memElemSize) throws MemoryAddressException {
		// Only the low 32 bits are tested; memElemSize must be a power of two for the mask to mean
		// alignment.
		if((address.intValue() & (memElemSize - 1)) != 0)
			throw new MemoryAddressException("Address value " +
					Globals.gProject.getArch().convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) +
					" is not aligned to " +
					memElemSize + "-byte boundary.");
	}
	
	public void checkSpan(BigInteger startAddress, BigInteger endAddress, int memElemSize) throws MemoryAddressException {
		checkAlignment(startAddress, memElemSize);
		checkAlignment(endAddress, memElemSize);
		if(endAddress.compareTo(startAddress) < 0)
			throw new MemoryAddressException("End address " +
					Globals.gProject.getArch().convertMemoryAddressValueToString(endAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) +
					" occurs before the start address " +
					Globals.gProject.getArch().convertMemoryAddressValueToString(startAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) +
					".");
		
	}
	
	public void addWord(BigInteger address, BigInteger value) throws MemoryAddressException {
		// Check alignment
		checkAlignment(address, wordSize);
		BigInteger baseAddress = address.and(baseAddressMask);
		int offset = address.subtract(baseAddress).intValue()/wordSize;
		// The block is created or moved to the newest end even when the value is negative and not
		// stored.
		MemoryBlock memBlock = getMemoryBlockFromBaseAddress(baseAddress);
		
		// Only change values if real
		if(value.signum() >= 0) {
			// Perform diff
			if(diffMode == DiffMode.DO_DIFF) {
				// A word that was still UNMAPPED_VALUE is not diffed, so the first load of memory
				// never marks changes.
				if((memBlock.values[offset] != Memory.UNMAPPED_VALUE) && !memBlock.values[offset].equals(value))
					doDiff(memBlock, offset, memBlock.values[offset], value);
			}
			
			// Install value
			memBlock.values[offset] = value;
			
			// Clear requery flag
			memBlock.clearRequery(offset);
		}	
	}
	
	public void addWords(BigInteger startAddress, BigInteger endAddress, BigInteger[] words) throws MemoryAddressException {
		// Obtain base address, offset and memory block
		BigInteger curAddress = startAddress.and(BigInteger.valueOf(~3));
		BigInteger curBaseAddress = null;
		MemoryBlock curMemBlock = null;
		
		for(int wordIndex = 0; wordIndex < words.length; wordIndex++) {
			// Obtain base address and memory block
			BigInteger baseAddress = curAddress.and(baseAddressMask);
			// The block is looked up only on crossing into a new block, so the eviction order is
			// touched once per block.
			if(!baseAddress.equals(curBaseAddress)) {
				curBaseAddress = baseAddress;
				curMemBlock = getMemoryBlockFromBaseAddress(curBaseAddress);
			}
			
			// Only change values if real
			if(words[wordIndex].signum() >= 0) {
				// Obtain memory offset
				int offset = curAddress.subtract(curBaseAddress).intValue()/wordSize;
								
				if(diffMode == DiffMode.DO_DIFF) {
					if((curMemBlock.values[offset] != Memory.UNMAPPED_VALUE) && !curMemBlock.values[offset].equals(words[wordIndex]))
						doDiff(curMemBlock, offset, curMemBlock.values[offset], words[wordIndex]);
				}
				
				// Install memory word (two cases for unaligned first and last word access)
				if((wordIndex == 0) && (startAddress.and(BigInteger.valueOf(3))).compareTo(BigInteger.valueOf(0)) > 0) {
					// The first word may begin before startAddress, so its low (startAddress & 3)
					// bytes are cleared; a low part of 2 gives mask ...FFFF0000, keeping bytes 2
					// and 3.
					BigInteger mask = BigInteger.valueOf(-1);
					for(int i = 0; i < startAddress.and(BigInteger.valueOf(3)).intValue(); i++)
						mask = mask.subtract(BigInteger.valueOf(0xFF).shiftLeft(i*8));
					curMemBlock.values[offset] = words[wordIndex].and(mask);
				}
				else if((wordIndex == words.length-1) && (endAddress.and(BigInteger.valueOf(3))).compareTo(BigInteger.valueOf(0)) > 0) {
					// The last word may run past endAddress, so only its low (endAddress & 3)
					// bytes are kept; a low part of 1 gives mask 0xFF. A single unaligned first
					// word takes the branch above instead.
					BigInteger mask = BigInteger.valueOf(0);
					for(int i = 0; i < endAddress.and(BigInteger.valueOf(3)).intValue(); i++)
						mask = mask.add(BigInteger.valueOf(0xFF).shiftLeft(i*8));
					curMemBlock.values[offset] = words[wordIndex].and(mask);
				}
				else
					curMemBlock.values[offset] = words[wordIndex];
				
				// Remove from requery list
				curMemBlock.clearRequery(offset);
			}
			
			// Advance addresses
			curAddress = curAddress.add(wordSizeBI);
		}
	}
	
	public BigInteger getWord(BigInteger address) throws MemoryAddressException {
		checkAlignment(address, wordSize);
		BigInteger baseAddress = address.and(baseAddressMask);
		// A read never creates a block; an unseen block reads as UNMAPPED_VALUE.
		MemoryBlock memBlock = memBlockMap.get(baseAddress);
		if(memBlock == null)
			return Memory.UNMAPPED_VALUE;
		int offset = address.subtract(baseAddress).intValue()/wordSize;
		return memBlock.values[offset];
	}
	
	public BigInteger[] getWords(BigInteger startAddress, BigInteger endAddress) throws MemoryAddressException {
		checkSpan(startAddress, endAddress, wordSize);		
		// endAddress is exclusive: 0x100 to 0x110 with word size 4 gives 4 words.
		int wordCount = endAddress.subtract(startAddress).intValue()/wordSize;
		BigInteger[] values = new BigInteger[wordCount];
		
		BigInteger curAddress = startAddress;
		BigInteger curBaseAddress = null;
		MemoryBlock curMemBlock = null;
		
		for(int index = 0; index < wordCount; index++) {
			BigInteger baseAddress = curAddress.and(baseAddressMask);
			if(!baseAddress.equals(curBaseAddress)) {
				curBaseAddress = baseAddress;
				curMemBlock = memBlockMap.get(curBaseAddress); 
			}
		
			if(curMemBlock != null) {
				int offset = curAddress.subtract(curBaseAddress).intValue()/wordSize;
				values[index] = curMemBlock.values[offset];
			}
			else
				values[index] = Memory.UNMAPPED_VALUE;
			
			curAddress = curAddress.add(wordSizeBI);
		}
		
		return values;
	}
	
	public void setRequeryFlags(BigInteger startAddress, BigInteger endAddress, boolean requery) throws MemoryAddressException {
		checkSpan(startAddress, endAddress, wordSize);
		
		int wordCount = endAddress.subtract(startAddress).intValue()/wordSize;
		
		BigInteger curAddress = startAddress;
		BigInteger curBaseAddress = null;
		MemoryBlock curMemBlock = null;
		
		for(int index = 0; index < wordCount; index++) {
			BigInteger baseAddress = curAddress.and(baseAddressMask);
			if(!baseAddress.equals(curBaseAddress)) {
				curBaseAddress = baseAddress;
				// Unseen blocks are created here and start fully flagged, so clearing flags on
				// them leaves their values UNMAPPED_VALUE.
				curMemBlock = getMemoryBlockFromBaseAddress(curBaseAddress);
			}
		
			int offset = curAddress.subtract(curBaseAddress).intValue()/wordSize;
			if(requery) {
				curMemBlock.setRequery(offset);
			}
			else {
				curMemBlock.clearRequery(offset);
			}

			// Advance addresses
			curAddress = curAddress.add(wordSizeBI);
		}
	}
	
	public BigInteger[] findBlocksWithUnmappedAddresses(BigInteger startAddress, BigInteger endAddress) throws MemoryAddressException {
		checkSpan(startAddress, endAddress, wordSize);

		Vector<BigInteger> unmappedBlocks = new Vector<BigInteger>();

		BigInteger curBaseAddress = null;
		MemoryBlock curMemBlock = null;
		BigInteger curAddress = startAddress;
		
		while(curAddress.compareTo(endAddress) < 0) {
			BigInteger baseAddress = curAddress.and(baseAddressMask);
			if(!baseAddress.equals(curBaseAddress)) {
				curBaseAddress = baseAddress;
				curMemBlock = memBlockMap.get(curBaseAddress);
			}
			if(curMemBlock == null) {
				unmappedBlocks.add(curBaseAddress);
				// After a block is reported the scan jumps to the next block's base, so each base
				// address is listed once, in ascending order.
				curAddress = curAddress.add(bytesPerBlockBI).and(baseAddressMask);
			}
			else {
				int offset = curAddress.subtract(curBaseAddress).intValue()/wordSize;
				// One missing or requery-flagged word is enough to report the whole block.
				if((curMemBlock.values[offset] == Memory.UNMAPPED_VALUE) || curMemBlock.needRequery(offset)) {
					unmappedBlocks.add(curBaseAddress);
					curAddress = curAddress.add(bytesPerBlockBI).and(baseAddressMask);
				}
				else
					curAddress = curAddress.add(wordSizeBI);
			}
		}
		
		// Returns null, not an empty array, when nothing needs fetching.
		if(unmappedBlocks.size() > 0) {
			BigInteger rv[] = new BigInteger[unmappedBlocks.size()];
			for(int i = 0; i < rv.length; i++)
				rv[i] = unmappedBlocks.elementAt(i);
			return rv;
		}
		else
			return null;
	}
	
	public void setOperationMode(boolean requeryExisting, DiffMode diffMode) {
		// Blocks are visited only to flag requery, or when leaving DO_DIFF for a mode other than
		// FREEZE_DIFF.
		boolean needIteration = requeryExisting ||
								((this.diffMode == DiffMode.DO_DIFF) && (diffMode != DiffMode.FREEZE_DIFF));
	
		// If we should requery everything, then first delete the blocks mapped to non-memory addressable devices
		if (requeryExisting && !debugger.getMemory().getEnableReadingNonMemoryDevices()) {
			ArrayList<SystemComponentInterfaceConnection> memory_interfaces = new ArrayList<SystemComponentInterfaceConnection>();
			if (Globals.gProject != null) {
				// Build a list of all master interfaces and their slave connections.
				ArrayList<SystemComponentMasterInterface> master_interfaces = Globals.gProject.getCPU().getMasterInterfaces();
				for (SystemComponentMasterInterface masterInterface: master_interfaces) {
					// Find the connections in each master interface
					ArrayList<SystemComponentInterfaceConnection> connections_temp = masterInterface.getSlaveConnections();
					for (SystemComponentInterfaceConnection connection: connections_temp) {
						// If the connection is to a non-memory slave interface, save it
						if (!connection.getSlaveInterface().isMemory()) {
							memory_interfaces.add(connection);
						}
					}
				}
			}
			
			// Clear all the caches of non-memory device addresses.
			for (int mem_interface = 0; mem_interface < memory_interfaces.size(); mem_interface++) {
				BigInteger blockStart = BigInteger.valueOf(memory_interfaces.get(mem_interface).getBaseAddress());
				BigInteger blockEnd = BigInteger.valueOf(memory_interfaces.get(mem_interface).getBaseAddress() +
						memory_interfaces.get(mem_interface).getAddressSpan());
				
				// If we made it to here, then this device is likely unmapped (i.e. not a memory-addressable device in the project specification).
				if(!Globals.gProject.getCPU().isMappedToAddressableMemoryComponents(blockStart.longValue())) {
					// Clear all cache data.
					for(int i = 0; i < ((blockEnd.intValue() - blockStart.intValue()) / 4); i++) {
						// Keys are block base addresses, so stepping by 4 from a 4-aligned
						// blockStart removes every block whose base lies in the span.
						clearAddress(blockStart.add(BigInteger.valueOf(i*4)));
					}
				}
			}
		}
		
		if(needIteration) {
			Iterator<MemoryBlock> iter = memBlockMap.values().iterator();
			while(iter.hasNext()) {
				MemoryBlock memBlock = iter.next();
				if(requeryExisting)
					memBlock.setRequery();
				
				// Staying in DO_DIFF starts a fresh diff window, going to NO_DIFF drops the
				// arrays, and FREEZE_DIFF keeps the flags as they are.
				if((this.diffMode == DiffMode.DO_DIFF) && (diffMode == DiffMode.DO_DIFF))
					memBlock.resetDiff();
				else if((this.diffMode == DiffMode.DO_DIFF) && (diffMode == DiffMode.NO_DIFF))
					memBlock.destroyDiff();
			}
		}
		// Assigned last because the loop above compares the old mode with the new one.
		this.diffMode = diffMode;
	}
	
	public void updateWith(MemoryCollection m) {
		if(bytesPerBlock != m.bytesPerBlock)
			throw new IllegalArgumentException("Memory collection bytes per block mismatch.");
		
		Iterator<Map.Entry<BigInteger,MemoryBlock>> iter = m.memBlockMap.entrySet().iterator();
		
		while(iter.hasNext()) {
			Map.Entry<BigInteger,MemoryBlock> mEntry = iter.next();
			BigInteger baseAddress = mEntry.getKey();
			MemoryBlock memBlock = mEntry.getValue();
			
			if(memBlockMap.containsKey(baseAddress)) {
				// Overwrite block already in main memory map
				try {
					// Blocks already held are merged word by word, which diffs them, clears their
					// requery flags and skips negative words.
					addWords(baseAddress,baseAddress.add(bytesPerBlockBI), memBlock.values);
				}
				catch(MemoryAddressException e) {
					// Should never get address exception
					throw new RuntimeException(e);
				}
			}
			else {
				// Install new memory block
				memBlockMap.put(baseAddress, memBlock);
				// New blocks are adopted by reference from m and become newest; the block limit is
				// enforced once after the loop.
				memBlockQueue.addLast(baseAddress);
				// An adopted block's diff flags are dropped when this collection is not diffing.
				if(diffMode == DiffMode.NO_DIFF)
					memBlock.destroyDiff();
			}
		}
		
		// Trim memory blocks if block limit exceeded
		trimMemoryBlocks();
	}
	
	public Memory.DiffIterator getDiffIterator(BigInteger startAddress, BigInteger endAddress, int memElemSize)
		throws MemoryAddressException
	{
		return new DiffIterator(startAddress, endAddress, memElemSize);
	}
	
	public Memory.ContentIterator getContentIterator(BigInteger startAddress, BigInteger endAddress, int memElemSize)
		throws MemoryAddressException
	{
		return new ContentIterator(startAddress, endAddress, memElemSize);
	}
	
	// Method which obtains a memory block structure for a given base address.
	// If none is allocated, one is created.
	protected MemoryBlock getMemoryBlockFromBaseAddress(BigInteger baseAddress) {
		// An existing block is taken out of the queue and appended again so it becomes the newest;
		// LinkedList.remove scans the queue.
		MemoryBlock memBlock = memBlockMap.get(baseAddress);
		if(memBlock == null) {
			// Trimming before the insert keeps the count at most maxBlocks afterwards.
			trimMemoryBlocks();
			memBlock = this.new MemoryBlock();
			memBlockMap.put(baseAddress, memBlock);
		}
		else
			memBlockQueue.remove(baseAddress);
		
		// Move to tail of queue
		memBlockQueue.addLast(baseAddress);
		
		return memBlock;
	}

	// Method which trims the memory blocks to the maximum block limit
	private void trimMemoryBlocks() {
		// Evicts oldest blocks until there is room for one more; a maxBlocks below 1 makes
		// removeFirst throw on an empty queue.
		while(memBlockQueue.size() >= maxBlocks)
			memBlockMap.remove(memBlockQueue.removeFirst());
	}
	
	// Method which generates a diff bit flag from the differences between
	// old and new values.
	protected void doDiff(MemoryBlock memBlock, int offset, BigInteger oldValue, BigInteger newValue) {
		// Byte i of the numeric value marks byte offset offset*wordSize+i, whatever the
		// endianness; with word size 4, offset 3, old 0x11223344 and new 0x11223355, only byte 12
		// is marked.
		int byteOffset = offset*wordSize;
		BigInteger diff = oldValue.xor(newValue);
		for(int b = 0; b < wordSize; b++) {
			if((diff.intValue() & 0xFF) != 0)
				memBlock.markDiff(byteOffset);
			byteOffset++;
			diff = diff.shiftRight(8);
		}
	}
	
	protected class MemoryBlock {
		// Memory content
		public BigInteger[] values;
		
		// Memory word requery flag
		protected int[] wordRequery;
		
		// Bytewise memory diff flags
		protected int[] byteDiff;
		
		public MemoryBlock() {
			// Allocate values vector
			int nWords = bytesPerBlock/wordSize;
			values = new BigInteger[nWords];
			for(int i = 0; i < nWords; i++)
				values[i] = Memory.UNMAPPED_VALUE;

			// Word requery vector
			wordRequery = new int[(nWords+31)/32];
			// New blocks start with every word flagged, so findBlocksWithUnmappedAddresses reports
			// them until values are installed.
			setRequery();
		}
		
		// Method which determines if a word requires re-querying, given its word offset
		boolean needRequery(int offset) {
			// Bitset of one bit per word: word 37 is int 1, bit 5.
			return (wordRequery[offset >> 5] & (1 << (offset & 31))) != 0;
		}
		
		// Method which clears the requery flag of a word, given its word offset
		void clearRequery(int offset) {
			wordRequery[offset >> 5] &= ~(1 << (offset & 31));
		}
		
		// Method which sets the requery flag of a word, given its word offset
		void setRequery(int offset) {
			wordRequery[offset >> 5] |= 1 << (offset & 31);
		}	
		
		// Method which enables requery on the entire block
		void setRequery() {
			for(int i = 0; i < wordRequery.length; i++)
				wordRequery[i] = 0xFFFFFFFF;
		}
		
		// Method which destroys the diff information in the block
		void destroyDiff() {
			byteDiff = null;
		}
		
		// Method which clears the diff information in the block
		void resetDiff() {
			if(byteDiff != null)
				for(int i = 0; i < byteDiff.length; i++)
					byteDiff[i] = 0;
		}
		
		// Method which clears the diff flag in a memory block, given its byte offset
		void clearDiff(int offset) {
			if(byteDiff != null)
				byteDiff[offset >> 5] &= ~(1 << (offset & 31));
		}
				
		// Method which marks the diff flag in a memory block, given its byte offset
		void markDiff(int offset) {
			if(byteDiff == null)
				byteDiff = new int [(values.length*wordSize + 31)/32];
			byteDiff[offset >> 5] |= 1 << (offset & 31);
		}
		
		// Method which obtains the diff instance
		int[] getDiff() {
			return byteDiff;
		}
	} // End of class MemoryBlock
	
	protected class DiffIterator implements Memory.DiffIterator {
		private BigInteger startAddress;
		private BigInteger endAddress;
		
		// Iterating values
		private BigInteger curAddress;
		
		// Iterating memory block
		private int[] diffBlock;
		private int diffOffset;
		private int diffShift;
		
		// Constants for iteration
		private int memElemSize;
		private int baseDiffMask;
		
		protected DiffIterator(BigInteger startAddress, BigInteger endAddress, int memElemSize)
			throws MemoryAddressException
		{
			this.memElemSize = memElemSize;
			// One bit per byte of the element, so element size 4 gives 0xF; alignment from
			// checkSpan keeps those bits inside one int of the diff array.
			baseDiffMask = (1 << memElemSize) - 1;
			
			reset(startAddress,endAddress);
		}
		
		@Override
		public void reset() {
			curAddress = startAddress;
			
			// Obtain memory block (may be null if unmapped)
			BigInteger baseAddress = curAddress.and(baseAddressMask);
			MemoryBlock memBlock = memBlockMap.get(baseAddress);
			diffBlock = memBlock != null ? memBlock.getDiff() : null;
			// One diff bit per byte: >>5 picks the int, &31 the bit, so byte 37 is int 1, bit 5.
			int byteOffset = startAddress.subtract(baseAddress).intValue(); 
			diffOffset = byteOffset >> 5;
			diffShift = byteOffset & 31;
		}
		
		@Override
		public void reset(BigInteger startAddress, BigInteger endAddress) throws MemoryAddressException {
			// Check span
			checkSpan(startAddress, endAddress, memElemSize);
			
			// Update range
			this.startAddress = startAddress;
			this.endAddress = endAddress;
			
			// Reset iterator
			reset();
		}
		
		@Override
		public boolean hasNext() {
			// endAddress is exclusive.
			return curAddress.compareTo(endAddress) < 0;
		}
		
		@Override
		public boolean nextDiff() {
			if(hasNext()) {
				boolean diff;
				if(diffBlock != null)
					diff = ((diffBlock[diffOffset] >> diffShift) & baseDiffMask) != 0;
				else
					diff = false;
				advance(1);
				return diff;
			}
			else
				throw new NoSuchElementException("End address reached in DiffIterator.");
		}
		
		@Override
		public void advance(int num) {
			curAddress = curAddress.add(BigInteger.valueOf(memElemSize*num)); 
			diffShift += memElemSize*num;
			diffOffset += diffShift/32;
			diffShift = diffShift%32;
			// A block has bytesPerBlock/32 diff ints; on crossing into the next block its diff
			// array is looked up again and may be null.
			if(diffOffset >= bytesPerBlock/32) {
				// Obtain memory block (may be null if unmapped)
				BigInteger baseAddress = curAddress.and(baseAddressMask);
				MemoryBlock memBlock = memBlockMap.get(baseAddress);
				diffBlock = memBlock != null ? memBlock.getDiff() : null;
				diffOffset %= bytesPerBlock/32;
			}
		}
	} // End of class DiffIterator
	
	public class ContentIterator implements Memory.ContentIterator {
		// Endianness and word size constants
		private final boolean bigEndian;
		private final int wordSize;
		
		private BigInteger startAddress;
		private BigInteger endAddress;
		
		// Iterating values
		private BigInteger curAddress;
		
		// Iterating memory block
		private BigInteger[] values;
		private int valueOffset;
		private int valueShift;
		
		// Constants for iteration
		private int memElemSize;
		private BigInteger baseValueMask;
		
		protected ContentIterator(BigInteger startAddress, BigInteger endAddress, int memElemSize)
			throws MemoryAddressException
		{
			this.memElemSize = memElemSize;
			bigEndian = Globals.gProject.getArch().getEndianness()
							== Endianness.BIG;
			// Shadows the outer wordSize with the same architecture value.
			wordSize = Globals.gProject.getArch().getMemoryWordSize();		
			baseValueMask = BigInteger.valueOf(((long)1 << memElemSize*8) - 1);
			
			reset(startAddress,endAddress);
		}
		
		@Override
		public void reset() {
			curAddress = startAddress;
			
			// Obtain memory block (may be null if unmapped)
			BigInteger baseAddress = curAddress.and(baseAddressMask);
			MemoryBlock memBlock = memBlockMap.get(baseAddress);
			values = memBlock != null ? memBlock.values : null;
			int byteOffset = startAddress.subtract(baseAddress).intValue();
			valueOffset = byteOffset/wordSize;
			// valueShift is in bits within the word; byte offset 6 with word size 4 gives
			// valueOffset 1 and valueShift 16.
			valueShift = (byteOffset & (wordSize-1))*8;
		}
		
		@Override
		public void reset(BigInteger startAddress, BigInteger endAddress) throws MemoryAddressException {
			// Check span
			checkSpan(startAddress, endAddress, memElemSize);
			
			// Update range
			this.startAddress = startAddress;
			this.endAddress = endAddress;
			
			// Reset iterator
			reset();
		}
		
		@Override
		public boolean hasNext() {
			return curAddress.compareTo(endAddress) < 0;
		}
		
		public static final int NON_MEMORY_ADDRESSABLE_DEVICE_TYPE = 1;
		public static final int MEMORY_ADDRESSABLE_DEVICE_TYPE = 2;
		public static final int OTHER_ADDRESSABLE_DEVICE_TYPE = 3;
		@Override
		public int typeOfNextMemoryLocation()
		{
			// nextValue has already advanced, so curAddress-1 is the last byte of the element just
			// returned; before any nextValue it is the byte before startAddress.
			if(Globals.gProject.getCPU().isMappedToAddressableNonMemoryComponents(curAddress.add(BigInteger.valueOf(-1)).longValue())) {
				return NON_MEMORY_ADDRESSABLE_DEVICE_TYPE;
			} else if(Globals.gProject.getCPU().isMappedToAddressableMemoryComponents(curAddress.add(BigInteger.valueOf(-1)).longValue())) {
				return MEMORY_ADDRESSABLE_DEVICE_TYPE;
			} else {
				return OTHER_ADDRESSABLE_DEVICE_TYPE;
			}
		}
		
		@Override
		public BigInteger nextValue() {
			if(hasNext()) {
				BigInteger value;
				if(values != null) {
					// Negative values are special markers and are passed through unchanged
					if(values[valueOffset].signum() < 0) {
						value = values[valueOffset];
					}
					else {
						if(values != null) {
							// Big-endian words hold the lowest address in the top byte; with word
							// size 4, element size 1 and valueShift 0 the shift is 24.
							if(bigEndian)
								value = values[valueOffset].shiftRight(
										wordSize*8 - memElemSize*8 - valueShift
										).and(baseValueMask);
							else
								value = values[valueOffset].shiftRight(
										valueShift
										).and(baseValueMask);
						}
						else
							value = Memory.UNMAPPED_VALUE;
					}
				}
				else
					value = Memory.UNMAPPED_VALUE;
				advance(1);
				return value;
			}
			else
				throw new NoSuchElementException("End address reached in ContentIterator.");
		}
		
		@Override
		public void advance(int num) {
			curAddress = curAddress.add(BigInteger.valueOf(memElemSize*num)); 
			valueShift += memElemSize*8*num;
			valueOffset += valueShift/(wordSize*8);
			valueShift = valueShift%(wordSize*8);
			// On crossing into the next block its value array is looked up again; null means every
			// value reads as UNMAPPED_VALUE.
			if(valueOffset >= bytesPerBlock/wordSize) {
				// Obtain memory block (may be null if unmapped)
				BigInteger baseAddress = curAddress.and(baseAddressMask);
				MemoryBlock memBlock = memBlockMap.get(baseAddress);
				values = memBlock != null ? memBlock.values : null;
				valueOffset %= bytesPerBlock/wordSize;
			}
		}
	} // End of class ContentIterator
}
