package monitor.project;

import java.math.BigInteger;

import monitor.systeminfo.SystemComponentInterfaceConnection;

/**
 * A class used to represent a GCC linker section.
 */
public class LinkerSection
{
	/**
	 * Creates a linker section with all fields initialized to defaults.
	 */
	public LinkerSection()
	{
		// A new section starts as modified and valid, with a zero address range.
		name = null;
		memoryConnection = null;
		baseAddress = BigInteger.valueOf(0);
		endAddress = BigInteger.valueOf(0);
		isModified = true;
		isRequiredSection = false;
		hasFixedBaseAddress = false;
		hasValidAddressRange = true;
		hasValidName = true;		
	}
	
	/**
	 * Creates a linker section from a memory interface connection component, which has base address and memory range.
	 */
	public LinkerSection(String name, SystemComponentInterfaceConnection memoryConnection)
	{
		this.name = name;
		this.memoryConnection = memoryConnection;
		this.baseAddress = BigInteger.valueOf(memoryConnection.getBaseAddress());
		// The end address is inclusive: base 0x1000 and span 0x100 give end 0x10FF. A span of 0
		// gives an end one below the base.
		this.endAddress = BigInteger.valueOf(memoryConnection.getBaseAddress() + memoryConnection.getAddressSpan() - 1);
		isModified = true;
		isRequiredSection = false;
		hasFixedBaseAddress = false;
		hasValidAddressRange = true;
		hasValidName = true;
	}
	
	
	/**
	 * Creates a copy of the current linker section object.
	 * All fields are the same except for modified.
	 */
	public LinkerSection getCopyOf()
	{
		// The copy starts unmodified. It shares the memory connection object; sharing the
		// BigInteger addresses is harmless because they are immutable.
		LinkerSection newLinkerSection = new LinkerSection();
		
		newLinkerSection.name = this.name;
		newLinkerSection.memoryConnection = this.memoryConnection;
		newLinkerSection.baseAddress = this.baseAddress;
		newLinkerSection.endAddress = this.endAddress;
		newLinkerSection.isModified = false;
		newLinkerSection.isRequiredSection = this.isRequiredSection;
		newLinkerSection.hasFixedBaseAddress = this.hasFixedBaseAddress;
		newLinkerSection.hasValidAddressRange = this.hasValidAddressRange;
		newLinkerSection.hasValidName = this.hasValidName;
		
		return newLinkerSection;
	}

	
	public String getName()
	{
		return name;
	}
	
	
	public void setName(String name)
	{
		// Comparison is by reference, so an equal but distinct string still marks the section
		// modified.
		if(name != this.name)
		{
			this.name = name;
			isModified = true;
		}
	}


	/**
	 * Sets the memory component connected to this section.
	 * Does not change the section's name or address range.
	 */
	public void setMemoryConnection(SystemComponentInterfaceConnection memoryConnection)
	{
		// Unlike the name and address setters, this does not mark the section modified.
		this.memoryConnection = memoryConnection;
	}

	
	/**
	 * Returns the memory component connected to this section.
	 * If null, then there is no component.
	 */
	public SystemComponentInterfaceConnection getMemoryConnection()
	{
		return memoryConnection;
	}

	
	public BigInteger getBaseAddress()
	{
		return baseAddress;
	}
	
	
	public void setBaseAddress(BigInteger baseAddress)
	{
		// Reference comparison: an equal but separate BigInteger still counts as a change.
		if(baseAddress != this.baseAddress)
		{
			this.baseAddress = baseAddress;
			isModified = true;
		}
	}
	
	
	public BigInteger getEndAddress()
	{
		return endAddress;
	}
	
	
	public void setEndAddress(BigInteger endAddress)
	{
		// Reference comparison, as in setBaseAddress.
		if(endAddress != this.endAddress)
		{
			this.endAddress = endAddress;
			isModified = true;
		}
	}
	
	
	/**
	 * Has this section been modified since the last time clearModified() was called?
	 */
	public boolean isModified()
	{
		return isModified;
	}
	
	
	/**
	 * Resets the modified state of this section.
	 */
	public void clearModified()
	{
		isModified = false;
	}
	
	
	/**
	 * Is this a section that must be present?
	 */
	public boolean isRequiredSection()
	{
		return isRequiredSection;
	}
	
	
	public void setAsRequiredSection()
	{
		// One-way: no method clears this flag once set.
		isRequiredSection = true;
	}
	

	/**
	 * Does this linker section have a fixed starting address?
	 */
	public boolean hasFixedBaseAddress()
	{
		return hasFixedBaseAddress;
	}
	
	
	public void setHasFixedBaseAddress()
	{
		// One-way: no method clears this flag once set.
		hasFixedBaseAddress = true;
	}

	
	/**
	 * Does this section have a valid range?
	 */
	public boolean hasValidAddressRange()
	{
		return hasValidAddressRange;
	}
	
	
	public void setValidAddressRange(boolean isValid)
	{
		// Validity flags do not touch isModified.
		this.hasValidAddressRange = isValid;
	}
	
	
	/**
	 * Does the section have a valid name?
	 */
	public boolean hasValidName()
	{
		return hasValidName;
	}
	
	
	public void setValidName(boolean isValidName)
	{
		this.hasValidName = isValidName;
	}
	
	
	private String name;
	private SystemComponentInterfaceConnection memoryConnection;
	private BigInteger baseAddress;
	private BigInteger endAddress;
	private boolean isModified;				// 'true' if the name or section range was changed
	private boolean isRequiredSection;		// 'true' if the section must always be present
	private boolean hasFixedBaseAddress;	// 'true' if the section has a fixed base address
	private boolean hasValidAddressRange;	// 'false' if the section does not have a valid address range
	private boolean hasValidName;			// 'false' if the section does not have a valid name
}
