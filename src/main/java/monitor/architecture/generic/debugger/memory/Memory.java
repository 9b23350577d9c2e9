package monitor.architecture.generic.debugger.memory;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.event.MemoryListener;
import monitor.systeminfo.SystemComponentInterfaceConnection;
import monitor.ui.EventListenerList;

/**
* This class represents memory that is buffered locally. Memory contents are
* read and written through the debugger and cached in blocks.
*/
public class Memory
{
	/**
	 * Value returned for addresses that are not mapped in a Memory object.
	 */
	public static final BigInteger UNMAPPED_VALUE = BigInteger.valueOf( -1L );

	/**
	 * Value returned for invalid addresses in a Memory object.
	 */
	public static final BigInteger  INVALID_VALUE = BigInteger.valueOf( -2L );
	
	protected final int maxMemoryBlocks;
	protected final int bytesPerBlock;
	protected final int wordSize;
	protected final BigInteger wordMinusOne;
	protected final BigInteger bytesPerBlockMinusOne;
	/** Reads and writes go through this debugger. */
	protected Debugger debugger;
	protected MemoryCollection memory;
	private EventListenerList<MemoryListener> memoryListeners;
	/**
	 * Defaults to false, so only devices that report isMemory are read.
	 */
	private boolean enableReadingNonMemoryDevices;
	
	
	public interface DiffIterator
	{
		public void reset();
		public void reset( BigInteger start_address, BigInteger end_address ) throws MemoryAddressException;
		public boolean hasNext();
		public boolean nextDiff();
		public void advance( int numberOfSpaces );
	}
	
	
	public interface ContentIterator
	{
		public void reset();
		public void reset( BigInteger start_address, BigInteger end_address ) throws MemoryAddressException;
		public boolean hasNext();
		public int typeOfNextMemoryLocation();
		public BigInteger nextValue();
		public void advance( int numberOfSpaces );
	}
	
	
	public static enum DiffMode { DO_DIFF, NO_DIFF, FREEZE_DIFF };
	

	public static final int NON_MEMORY_DEVICE = 1;
	
	public static final int MEMORY_DEVICE = 2;
	
	public static final int OTHER = 3;
	
	
	
	/**
	 * Constructor with a debugger parameter for this object (and the debugger
	 * to use in this object), 1KB blocks and at most 0x8000 blocks.
	 * 
	 * @param debugger
	 */
	public Memory( Debugger debugger )
	{
		// 0x100*4 is 1024 bytes per block, and 0x8000 is 32768 blocks, so the cache can hold at
		// most 32 MiB.
		this( debugger, 0x100*4, 0x8000 );
	}
	
	
	/**
	 * Constructor with a debugger parameter for this object and the debugger to
	 * use in this object.
	 * 
	 * @param debugger
	 * @param bytesPerBlock
	 * @param maxMemoryBlocks
	 */
	public Memory( Debugger debugger, int bytesPerBlock, int maxMemoryBlocks )
	{
		this.debugger = debugger;
		this.memory = new MemoryCollection( debugger, bytesPerBlock, maxMemoryBlocks );
		this.memoryListeners = new EventListenerList<MemoryListener>();
		this.bytesPerBlock = bytesPerBlock;
		this.maxMemoryBlocks = maxMemoryBlocks;
		
		// Both masks are used with andNot to round addresses down, which only works when the word
		// size and block size are powers of two; with a word size of 4 the mask is 3, so 0x1007
		// rounds down to 0x1004.
		this.wordSize  = Globals.gProject.getArch().getMemoryWordSize();
		this.wordMinusOne = BigInteger.valueOf( wordSize - 1 );
		this.bytesPerBlockMinusOne = BigInteger.valueOf( getBytesPerBlock() - 1 );
	}
	
	
	/**
	 * Get a reference to the debugger object associated with this Memory object.
	 */
	public Debugger getDebugger()
	{
		return this.debugger;
	}
	
	
	public void addMemoryListener( MemoryListener listener )
	{
		this.memoryListeners.addListener( listener );
	}
	
	
	public boolean removeMemoryListener( MemoryListener listener )
	{
		return this.memoryListeners.removeListener( listener );
	}
	
	
	/**
	 * Clear the memory info from this object.
	 */
	public void clear()
	{
		// Listeners are not notified when the cache is cleared.
		memory.clear();
	}
	
	
	/**
	 * Gets the memory value at the specified address.
	 * 
	 * @param addr
	 * @param valueByteSize
	 * @return the value, or UNMAPPED_VALUE / INVALID_VALUE
	 * @throws MemoryAddressException
	 * @throws DebuggerException 
	 */
	public BigInteger getValue( BigInteger addr, int valueByteSize ) throws MemoryAddressException, DebuggerException
	{
		/*
		 * check the range of addresses for alignment to the basic memory word size
		 */
		memory.checkAlignment( addr, valueByteSize );
		
		/*
		 * map the address range; debugger exceptions without a cause
		 * are ignored
		 */
		try
		{
			// The end is exclusive, so a 2-byte value at 0x1001 maps [0x1001, 0x1003), widened to
			// whole blocks by mapAddressRange.
			mapAddressRange( addr, addr.add( BigInteger.valueOf( valueByteSize ) ) );
		}
		catch( DebuggerException e )
		{
			// A DebuggerException without a cause is swallowed, so the lookup below still runs
			// against whatever is cached and may return UNMAPPED_VALUE or INVALID_VALUE.
			if( e.getCause() != null )
				throw e;
		}

		
		/*
		 * first, get the starting address of the word
		 */
		BigInteger wordAddress = addr.andNot( wordMinusOne );
		
		
		/*
		 * then, retrieve the word of memory data
		 */
		BigInteger wordValue = memory.getWord( wordAddress );
		
		
		/*
		 * check to see if memory is valid (see MemoryCollection.getWord)
		 */
		if( wordValue.signum() >= 0 )
		{
			/*
			 * get the byte offset of the requested address in the word
			 */
			int byteOffset = addr.subtract( wordAddress ).intValue();
			
			/*
			 * get a mask to strip invalid data off of data value retrieved
			 */
			BigInteger valueMask = BigInteger.ONE.shiftLeft( valueByteSize * 8 ).subtract( BigInteger.ONE );
			
			/*
			 * return data value with mask applied
			 */
			return wordValue.shiftRight( byteOffset * 8 ).and( valueMask );
		}
		else
			/*
			 * wordValue is not valid (UNMAPPED or INVALID)
			 */
			return wordValue;
	}
	
	
	/**
	 * Get an iterator for addresses spanned by the given range values.
	 * 
	 * @param startAddressBI            start address for elements in the address
	 *                                  range desired
	 * @param endAddressExcBI           ending (exclusive) address for the elements
	 *                                  in the address range desired
	 * @param valueByteSize             byte size for each value read
	 *                                  
	 * @return ContentIterator object for the address span
	 * 
	 * @throws DebuggerException 
	 */
	public ContentIterator getValues( BigInteger startAddressBI, BigInteger endAddressExcBI, int valueByteSize )
			throws MemoryAddressException, DebuggerException
	{
		memory.checkSpan( startAddressBI, endAddressExcBI, valueByteSize );
		
		/*
		 * map the address range; debugger exceptions without a cause
		 * are ignored
		 */
		try
		{
			mapAddressRange( startAddressBI, endAddressExcBI );
		}
		catch( DebuggerException e )
		{
			if( e.getCause() != null )
				throw e;
		}
		
		// The iterator is built after mapping, so it sees freshly read blocks unless the read
		// failed without a cause.
		return memory.getContentIterator( startAddressBI, endAddressExcBI, valueByteSize );
	}

	
	/**
	 * Get an iterator for addresses spanned by the given range values.
	 * 
	 * @param startAddress              start address for elements in the address
	 *                                  range desired
	 * @param numValues                 number of sequential values to be read
	 * @param valueByteSize             byte size for each value read
	 *                                  
	 * @return ContentIterator object for the address span
	 * 
	 * @throws DebuggerException 
	 */
	public ContentIterator getValues( BigInteger startAddress, int numValues, int valueByteSize )
			throws MemoryAddressException, DebuggerException 
	{
		return getValues( startAddress, startAddress.add( BigInteger.valueOf( numValues * valueByteSize ) ), valueByteSize );
	}
	
	
	/**
	 * Set the operation mode of the underlying memory collection.
	 * 
	 * @param requeryExistingMemory       true if Memory should requery all
	 *                                    existing values in Memory
	 * @param diffMode                    diff mode to use
	 */
	public void setOperationMode( boolean requeryExistingMemory, DiffMode diffMode )
	{
		this.memory.setOperationMode( requeryExistingMemory, diffMode );
	}
	
	
	/**
	 * Add the words in the given memory param to this object's memory.
	 * 
	 * Note: refer to MemoryCollection.updateWith() for details
	 * on how this call is performed.
	 * 
	 * @param other                   Memory object to add values from
	 */
	public void updateWith( Memory other )
	{
		this.memory.updateWith( other.memory );
	}
	
	
	/**
	 * Get an iterator for addresses spanned by the given range values. 
	 * 
	 * @param startAddressBI            start address for elements in the address
	 *                                  range desired
	 * @param endAddressExcBI           ending (exclusive) address for the elements
	 *                                  in the address range desired
	 * @return DiffIterator object for the address span
	 */
	public DiffIterator getDiffIterator( BigInteger startAddressBI, 
	                                     BigInteger endAddressExcBI, 
	                                     int memElementSize )
		throws MemoryAddressException
	{
		// Does not map the range; diffs are taken over cached contents only.
		return memory.getDiffIterator( startAddressBI, endAddressExcBI, memElementSize );
	}
	
	
	/**
	 * Get a iterator for addresses spanned by the given range values. 
	 * 
	 * @param startAddressBI            start address for elements in the address
	 *                                  range desired
	 * @param endAddressExcBI           ending (exclusive) address for the elements
	 *                                  in the address range desired
	 * @return ContentIterator object for the address span
	 */
	public ContentIterator getContentIterator( BigInteger startAddressBI, 
	                                           BigInteger endAddressExcBI, 
	                                           int memElementSize )
		throws MemoryAddressException
	{
		// Unlike getValues, this does not map the range first, so it only iterates what is already
		// cached.
		return memory.getContentIterator( startAddressBI, endAddressExcBI, memElementSize );
	}
	
	/**
	 * Return the block size used by this Memory object.
	 */
	public int getBytesPerBlock()
	{
		return this.bytesPerBlock;
	}
	
	/**
	 * Return the maximum amount of memory blocks allowed by this Memory object.
	 */
	public int getMaxMemoryBlocks()
	{
		return this.maxMemoryBlocks;
	}
	
	
	/**
	 * Set the requery flags for the spans of memory blocks that the given
	 * span of addresses encompasses to the given value.
	 * 
	 * @param startAddressBI    start address in the span of addresses
	 * @param endAddressExcBI   end (exclusive) address in the span of addresses
	 * @param requery           flag to set requery flags to
	 */
	public void setRequeryFlags( BigInteger startAddressBI, 
	                             BigInteger endAddressExcBI, 
	                             boolean requery )
		throws MemoryAddressException
	{
		memory.setRequeryFlags( startAddressBI, endAddressExcBI, requery );
	}
	
	
	/**
	 * Map the local, buffered data with data read from the debugger for the
	 * given range of addresses, extended outwards to whole memory blocks.
	 * 
	 * @param startAddressBI          address value that is the start of the
	 *                                range of interest (inclusive)
	 * @param endAddressExcBI         address value that is the end of the
	 *                                range of interest (exclusive)
	 */
	public void mapAddressRange( BigInteger startAddressBI, 
	                             BigInteger endAddressExcBI )
		throws MemoryAddressException, DebuggerException
	{
		/*
		 * find the start and end values for requests, based on the
		 * size of each memory block
		 */
		startAddressBI = startAddressBI.andNot( bytesPerBlockMinusOne );
		// Round outward to whole blocks; with 1024-byte blocks, [0x1010, 0x1020) becomes [0x1000,
		// 0x1400).
		endAddressExcBI = endAddressExcBI.add( bytesPerBlockMinusOne ).andNot( bytesPerBlockMinusOne );

		mapAddressRangeQuick( startAddressBI, endAddressExcBI );
	}
 
	
	/**
	 * Fine-grained memory read variant of this.mapAddressRange.
	 * 
	 * @param startAddressBI    start address in the span of addresses being
	 *                          used to map the local, buffered data
	 * @param endAddressExcBI   end (exclusive) address in the span of
	 *                          addresses
	 */
	public void mapAddressRangeFineGrain( BigInteger startAddressBI,
	                                      BigInteger endAddressExcBI )
	    throws MemoryAddressException, DebuggerException
	{
		// No block rounding here. mapAddressRangeQuick still rounds the span out to whole words.
		mapAddressRangeQuick( startAddressBI, endAddressExcBI );
	}
	
	
	/**
	 * Internal memory map routine; the addresses are only aligned to whole
	 * memory words.
	 * 
	 * @param startAddressBI          address value that is the start of the
	 *                                range of interest (inclusive)
	 * @param endAddressExcBI         address value that is the end of the
	 *                                range of interest (exclusive)
	 */
	protected void mapAddressRangeQuick( BigInteger startAddressBI,
										BigInteger endAddressExcBI ) 
		throws MemoryAddressException, DebuggerException
	{
		/*
		 * don't read the debugger's memory while debug actions are in progress (the expression
		 * evaluator's own memory is read then, between steps)
		 */
		if( this == debugger.getMemory() && debugger.areDebugActionsInProgress() )
			return;
		
		/*
		 * find the start and end values for requests, based on the
		 * size of each memory element
		 */
		startAddressBI = startAddressBI.andNot( wordMinusOne );
		// Widen the range outward to whole words; with 4-byte words, [0x1002, 0x1005) becomes
		// [0x1000, 0x1008).
		endAddressExcBI = endAddressExcBI.add( wordMinusOne ).andNot( wordMinusOne );
		
		/*
		 * find the blocks in the range that contain unmapped addresses
		 */                                   
		BigInteger unmappedBlocks[] =
			memory.findBlocksWithUnmappedAddresses( startAddressBI,
		                                            endAddressExcBI );
		
		/*
		 * get the memory-space-mapped system component interfaces
		 * of the project's system CPU 
		 */
		ArrayList<SystemComponentInterfaceConnection> memory_interfaces = new ArrayList<SystemComponentInterfaceConnection>();
    	
		// Without a project, the interface list stays empty and no memory is read.
		if ( Globals.gProject != null )
		{
	    	// Both memory and non-memory interfaces are collected here; the non-memory ones are
	    	// skipped later unless enableReadingNonMemoryDevices is set.
	    	for ( SystemComponentInterfaceConnection connection : Globals.gProject.getCPU().getAddressableMemoryConnections() )
	    		memory_interfaces.add( connection );
	    	for ( SystemComponentInterfaceConnection connection : Globals.gProject.getCPU().getAddressableNonMemoryConnections() )
	    		memory_interfaces.add( connection );
		}
		
		// A null result means no block in the range needs reading.
		if ( unmappedBlocks != null )
		{
			/*
			 * examine the blocks checked for mappings to begin with
			 */
			for ( int block = 0; block < unmappedBlocks.length; block++ )
			{
				/*
				 * go through each connection and read the part of the block
				 * that falls within its address range
				 */
				
				for ( int mem_interface = 0;	
				      mem_interface < memory_interfaces.size();
				      mem_interface++ )
				{
					/*
					 * clip the current block to the requested range
					 */
					BigInteger blockStart = startAddressBI.max( unmappedBlocks[ block ] );
					// The clip is recomputed for every interface because the lines below narrow it
					// to one interface's window; reusing the narrowed span would clip the next
					// interface to the previous one.
					BigInteger blockEnd = endAddressExcBI.min( unmappedBlocks[ block ].add( memory.bytesPerBlockBI ) );
					
					/*
					 * only read from memory devices, unless reading non-memory
					 * devices is enabled
					 */
					if( memory_interfaces.get( mem_interface ).getSlaveInterface().isMemory()
					    || enableReadingNonMemoryDevices )
					{
						// Intersect the clipped block with the interface window [base, base +
						// span); a block [0x1000, 0x1400) and an interface at 0x1200 spanning
						// 0x100 give [0x1200, 0x1300).
						blockStart = blockStart.max( BigInteger.valueOf(
							                             memory_interfaces.get(
									                     mem_interface ).getBaseAddress()
							                         )
						                        );
						blockEnd = blockEnd.min( BigInteger.valueOf(
							                               memory_interfaces.get(
							                                    mem_interface ).getBaseAddress()
							                               + memory_interfaces.get(
							                                    mem_interface ).getAddressSpan()
							                         )
					                        );
					
						/*
						 * only query if the clipped span is not empty
						 */
						if ( blockStart.compareTo( blockEnd ) < 0 )
						{
							// Each block is read once per overlapping interface, so a block spread
							// over several devices takes several debugger reads. A failing read
							// propagates and leaves later blocks unread.
							BigInteger values[] = debugger.readMemoryValues(
		                                                    blockStart,
			                                                blockEnd,
			                                                Globals.gProject.getArch().getMemoryWordSize()
			                                             );
        			
							/*
							 * store the read values in this Memory object
							 */
							memory.addWords( blockStart, blockEnd, values );
						}
					}
				}
			}
		}
	}
	
	
	protected void onMemoryValueChanged( BigInteger startAddress, BigInteger endAddress )
	{
		// Listeners are called reflectively by method name and parameter types. If
		// MemoryListener's signature changes, the lookup fails at run time and the failure is
		// wrapped as an unchecked exception.
		try { this.memoryListeners.invoke( MemoryListener.class.getMethod( "onMemoryValueChanged", Memory.class, BigInteger.class, BigInteger.class ), this, startAddress, endAddress ); }
		catch ( NoSuchMethodException e )
		{
			throw new RuntimeException( e );
		}
	}
		
	
	/**
	 * Set the given value at the given address in memory.
	 *  
	 * @param address                     memory address of the value to be set
	 * @param value                       memory value to be set
	 * @param valueByteSize               byte size of the value to set
	 * @throws MemoryAddressException 
	 * @throws DebuggerException 
	 */
	public void setValue( BigInteger address, BigInteger value, int valueByteSize ) throws MemoryAddressException, DebuggerException
	{
		/*
		 * check the range of addresses for alignment to the basic memory word size
		 */
		memory.checkAlignment( address, valueByteSize );

		/*
		 * set values in the debugger
		 */
		debugger.writeMemoryValues( address, new BigInteger[] { value }, valueByteSize );
		
		/*
		 * find the word which the value set is a part of
		 */
		BigInteger wordAddress = address.andNot( wordMinusOne );
		// Only the single word holding the value is flagged and re-read, not the whole block.
		BigInteger wordAddressEnd = wordAddress.add( memory.wordSizeBI );
		
		/*
		 * set the requery flags *ONLY FOR* the word in which our values
		 * set in memory will be changed
		 */
		memory.setRequeryFlags( wordAddress, wordAddressEnd, true );											  
			
		/*
		 * re-map the address range of that word
		 */
		mapAddressRangeQuick( wordAddress, wordAddressEnd );
        
        /*
         * re-draw all memory objects to signal value change
         */
        onMemoryValueChanged( wordAddress, wordAddressEnd );
	}
	
	
	/**
	 * Set the given values to locations in memory starting at startAddress,
	 * specifying the byte size for each value.
	 *  
	 * @param startAddress                memory address of the first value to
	 *                                    be set
	 * @param values                      memory values that will be set: the
	 *                                    values at lower indexes will be
	 *                                    set in lower memory addresses
	 * @param valueByteSize               byte size of values to set
	 * @throws DebuggerException 
	 */
	public void setValues( BigInteger startAddress, BigInteger[] values, int valueByteSize ) throws MemoryAddressException, DebuggerException
	{
		setValues( startAddress, Arrays.asList( values ), valueByteSize );
	}

	
	/**
	 * Set the given values to locations in memory starting at startAddress,
	 * specifying the byte size for each value.
	 *  
	 * @param startAddress                memory address of the first value to
	 *                                    be set
	 * @param values                      memory values that will be set: the
	 *                                    values at lower indexes will be
	 *                                    set in lower memory addresses
	 * @param valueByteSize               byte size of values to set
	 * @throws DebuggerException 
	 */
	public void setValues( BigInteger startAddress, List<BigInteger> values, int valueByteSize ) throws MemoryAddressException, DebuggerException
	{
		/*
		 * check the range of addresses for alignment to the basic memory word size
		 */
		memory.checkAlignment( startAddress, valueByteSize );
		
		/*
		 * write values to the debugger, at most one block at a time
		 */
		BigInteger curStartAddress = startAddress;
		// With an empty list the loop does not run, and the finally block maps an empty range when
		// startAddress is word-aligned.
		int valuesLeft = values.size();
		BigInteger[] valuesToWrite = null; 
		
		try
		{
			Iterator<BigInteger> valueIter = values.iterator();
			
			while ( valuesLeft > 0 )
			{
				// The chunk size is capped at one block's worth of bytes. With 1024-byte blocks,
				// 4-byte values and 600 values, the chunks are 256, 256 and 88 values.
				int numValuesToWrite = Math.min( memory.bytesPerBlock, valuesLeft * valueByteSize ) / valueByteSize;
				
				// The array is reused while the chunk length stays the same, so each pass
				// overwrites the previous chunk's contents.
				if (   valuesToWrite == null
				    || numValuesToWrite != valuesToWrite.length )
				{
					valuesToWrite = new BigInteger[ numValuesToWrite ];
				}
				
				for ( int i = 0; i < numValuesToWrite; i++ )
					valuesToWrite[ i ] = valueIter.next();
	
				debugger.writeMemoryValues( curStartAddress, valuesToWrite, valueByteSize );
				
				// Advance by the bytes just written so the next chunk follows on directly.
				curStartAddress = curStartAddress.add( BigInteger.valueOf( numValuesToWrite * valueByteSize ) );
				valuesLeft -= numValuesToWrite;
			}
		}
		finally
		{
			/*
			 * re-query the words of potentially set addresses in memory
			 */
			BigInteger wordStartAddress = startAddress.andNot( wordMinusOne );
			// The finally block covers the whole requested span, rounded out to words, even if a
			// write threw partway. Cached words are then re-read for every address that may have
			// changed. For start 0x1002 with three 2-byte values and 4-byte words, this is
			// [0x1000, 0x1008).
			BigInteger wordEndAddress =  startAddress.add( BigInteger.valueOf( valueByteSize * values.size() ) )
					                                 .add( wordMinusOne ).andNot( wordMinusOne );
			
			memory.setRequeryFlags( wordStartAddress, wordEndAddress, true );
								   
			// The re-read happens after the flags are set, so the cache reflects what the debugger
			// reports after the write rather than the values passed in.
			mapAddressRangeQuick( wordStartAddress, wordEndAddress );
	       
			/*
			 * re-draw all memory objects to signal value change
			 */
			onMemoryValueChanged( wordStartAddress, wordEndAddress );
		}
	}
	
	
	/**
	 * Set the given values to locations in memory starting at startAddress
	 * and ending at endAddressExclusive.
	 * 
	 * The value byte size is the address span divided by the number of values.
	 *  
	 * @param startAddress          memory address of the first value to be set
	 * @param endAddressExclusive   memory address of the last value to be set,
	 *                              exclusive
	 * @param values                memory values that will be set: the values
	 *                              at lower indexes will be set in lower
	 *                              memory addresses
	 * 
	 * @throws MemoryAddressException if the addressSpan is not evenly
	 *                                divisble by the length of values
	 * 
	 * @throws DebuggerException 
	 */
	public void setValues( BigInteger startAddress, BigInteger endAddressExclusive, BigInteger[] values )
		throws MemoryAddressException, DebuggerException
	{
		setValues( startAddress, endAddressExclusive, Arrays.asList( values ) );
	}
	

	/**
	 * Set the given values to locations in memory starting at startAddress
	 * and ending at endAddressExclusive.
	 * 
	 * The value byte size is the address span divided by the number of values.
	 *  
	 * @param startAddress          memory address of the first value to be set
	 * @param endAddressExclusive   memory address of the last value to be set,
	 *                              exclusive
	 * @param values                memory values that will be set: the values
	 *                              at lower indexes will be set in lower
	 *                              memory addresses
	 * 
	 * @throws MemoryAddressException if the addressSpan is not evenly
	 *                                divisble by the length of values
	 * 
	 * @throws DebuggerException 
	 */
	public void setValues( BigInteger startAddress, BigInteger endAddressExclusive, List<BigInteger> values )
		throws MemoryAddressException, DebuggerException
	{
		int addressSpan = endAddressExclusive.subtract( startAddress ).intValue();
		
		// The value size is derived from the span. An empty list throws ArithmeticException here,
		// and a span that does not divide evenly is rejected.
		if ( addressSpan % values.size() != 0 )
			throw new MemoryAddressException( "Parameters result in incomplete values in address span." );
		
		// For example, an 8-byte span with 4 values writes 2-byte values.
		setValues( startAddress, values, addressSpan/values.size() );
	}


	/**
	 * Fill data values in memory with the same value, specifying 
	 * the byte size for each value.
	 *  
	 * @param startAddress                memory address of the first value to
	 *                                    be set
	 * @param numValues                   number of values that will be set
	 * @param value                       memory value that will be set for each
	 *                                    element in the specified memory range
	 * @param valueByteSize               byte size of values to set
	 * @throws DebuggerException 
	 */
	public void fillValues( BigInteger startAddress, long numValues, BigInteger value, int valueByteSize ) throws MemoryAddressException, DebuggerException
	{
		/*
		 * check the range of addresses for alignment to the basic memory word size
		 */
		memory.checkAlignment( startAddress, valueByteSize );
		
		/*
		 * set values in the debugger
		 */
		BigInteger fillArray[] = null;
		BigInteger curAddr = startAddress;
		long valuesLeft = numValues;
		
		try
		{
			while ( valuesLeft > 0 )
			{
				// The cast cannot overflow because the result never exceeds bytesPerBlock /
				// valueByteSize. When numValues is zero or negative, nothing is written.
				int numValuesTmp = (int)Math.min( memory.bytesPerBlock/valueByteSize, valuesLeft );
	
				if ( fillArray == null || numValuesTmp != fillArray.length )
					fillArray = new BigInteger[ numValuesTmp ];
				
				for ( int i = 0; i < numValuesTmp; i++ )
					fillArray[ i ] = value;
				
				debugger.writeMemoryValues( curAddr, fillArray, valueByteSize );
				
				curAddr = curAddr.add( BigInteger.valueOf( numValuesTmp * valueByteSize ) );
				valuesLeft -= numValuesTmp;
			}
		}
		finally
		{
			/*
			 * re-query the words of changed values in memory
			 */
			BigInteger wordStartAddress = startAddress.andNot( wordMinusOne );
			// The product is computed as a long because numValues is a long.
			BigInteger wordEndAddress =  startAddress.add( BigInteger.valueOf( valueByteSize * numValues ) )
					                                 .add( wordMinusOne ).andNot( wordMinusOne );
			
			// As in setValues, flag the words and then re-read them even if a write threw, so
			// partially filled memory is shown as it is.
			memory.setRequeryFlags( wordStartAddress, wordEndAddress, true );
								   
			mapAddressRangeQuick( wordStartAddress, wordEndAddress );
	       
			/*
			 * re-draw all memory objects to signal value change
			 */
			onMemoryValueChanged( wordStartAddress, wordEndAddress );
		}
	}
	
	
	/**
	 * Fill data values in memory with the same value, from startAddress
	 * up to endAddressExcBI.
	 *  
	 * @param startAddress      memory address of the first value to be set
	 * @param endAddressExcBI   end address of the range to be set
	 * @param value             memory value that will be set for each value
	 *                          between the startAddress and the endAddressExcBI
	 * @param valueByteSize     byte size of value to set
	 * 
	 * @throws DebuggerException 
	 */
	public void fillValues( BigInteger startAddress, BigInteger endAddressExcBI, BigInteger value, int valueByteSize ) 
		throws MemoryAddressException, DebuggerException    
	{
		memory.checkSpan( startAddress, endAddressExcBI, valueByteSize );
		
		// The count is (span + 1) / valueByteSize with integer division; for 0x1000 to 0x1010 with
		// 4-byte values it is 17 / 4 = 4.
		fillValues( startAddress, (endAddressExcBI.subtract( startAddress ).longValue()+1)/valueByteSize, value, valueByteSize );
	}
	
	
	/**
	 * Setter to choose whether memory is also read from non-memory devices;
	 * false by default.
	 * 
	 * @param enableReadingNonMemoryDevices
	 */
	public void setEnableReadingNonMemoryDevices( boolean enableReadingNonMemoryDevices )
	{
		this.enableReadingNonMemoryDevices = enableReadingNonMemoryDevices;
	}
	
	
	/**
	 * Getter for whether non-memory device reads are enabled.
	 */
	public boolean getEnableReadingNonMemoryDevices()
	{
		return this.enableReadingNonMemoryDevices;
	}

}
