package monitor.project.ui.linkerinfo;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import monitor.Util;
import monitor.misc.NumberFormat;
import monitor.project.LinkerSection;

/**
 * The table data model for displaying and managing the current configuration 
 * of linker sections and corresponding memory components for the project.
 * 
 */
public class LinkerSectionTableModel extends AbstractTableModel {

	// Attributes
	
	/** The list of linker sections. */
	protected List<LinkerSection> linkerSections = null;     
	
	// Methods
	/**
	 * Sets the list of linker sections for the project.
	 * 
	 * @param linkerSections the list of Linker Sections
	 */
	public void setLinkerSectionsList(List<LinkerSection> linkerSections) {
		this.linkerSections = linkerSections;
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}

	@Override
	public int getRowCount() {
		if (linkerSections == null)
			return 0;
		return linkerSections.size();
	}

	@Override
	public Object getValueAt(int row, int col) {
		LinkerSection section = (LinkerSection) linkerSections.get(row);
		switch (col) {
		case COL_ID_SECTION_NAME: return section.getName();
		case COL_ID_MEMORY_COMPONENT: 
			if (section.getMemoryConnection() != null) {
				// Shows the name of the component behind the connection's slave interface, or an
				// empty cell when no connection is set.
				return section.getMemoryConnection().getSlaveInterface().getComponent().getName();
			} else {
				return null;
			}
		case COL_ID_ADDRESS_RANGE: 
			return (
					Util.convertToString(section.getBaseAddress(), 
							4,
							NumberFormat.UNSIGNED_HEXADECIMAL, true, true)
					+ " - " + Util.convertToString(section.getEndAddress(), 
							4,
							NumberFormat.UNSIGNED_HEXADECIMAL, true, true) );
		default: return null;
		}
	}
	
	/**
	 * Moves the linker section at the given row to its place in the list,
	 * ordered by base address.
	 * 
	 * @param row the current row of the updated linker section
	 */	
	public void sortRegion(int row) {
		
		// Requires the list, apart from this row, to be sorted by base address. The section is
		// reinserted before the first larger base. With equal bases it goes at its old index or
		// later, so equal-base sections keep their order. For example, with A and B both at 0x100
		// and C at 0x200, moving B puts it back between A and C.
		LinkerSection linkerSectionToSort = (LinkerSection)linkerSections.remove(row);
		for (int i=0; i < getRowCount(); i++) {
			LinkerSection linkerSectionToTest = (LinkerSection)linkerSections.get(i);			
			if (linkerSectionToSort.getBaseAddress().compareTo(linkerSectionToTest.getBaseAddress()) == -1) {
				linkerSections.add(i, linkerSectionToSort);
				return;
			} else if (linkerSectionToSort.getBaseAddress().compareTo(linkerSectionToTest.getBaseAddress()) == 0 && i >= row) {
				linkerSections.add(i, linkerSectionToSort);
				return;
			}			
		}
		
		// No later base is larger, so the section goes last.
		linkerSections.add(linkerSectionToSort);
	}
	
	/**
	 * Marks overlapping address ranges and duplicate names of the linker
	 * sections as invalid.
	 */
	public void validateRegions() {
		// initialize first
		if (getRowCount() == 0)
			return;
		LinkerSection curLinkerSection = (LinkerSection) linkerSections.get(0);
		curLinkerSection.setValidAddressRange(true);
		// check address range
		for (int i=0; i < getRowCount()-1; i++) {
			LinkerSection nextLinkerSection = (LinkerSection)linkerSections.get(i+1);			
			// Each section is reset to valid only when it becomes the next one, so a flag cleared
			// for it as the previous one is kept.
			nextLinkerSection.setValidAddressRange(true);
			// Each section is compared with the earlier section that reaches furthest, so this
			// relies on the base-address order kept by sortRegion. Touching ranges overlap too: end 0x200 with next base 0x200 is invalid,
			// while end 0x1FF is fine.
			if ( curLinkerSection.getEndAddress().compareTo(nextLinkerSection.getBaseAddress()) != -1) {
				curLinkerSection.setValidAddressRange(false);
				nextLinkerSection.setValidAddressRange(false);
			} 
			if (nextLinkerSection.getEndAddress().compareTo(curLinkerSection.getEndAddress()) > 0)
				curLinkerSection = nextLinkerSection;
		}
		
		// initialize all names as valid
		for (int i=0; i < getRowCount(); i++) {
			LinkerSection linkerSection = (LinkerSection)linkerSections.get(i);	
			linkerSection.setValidName(true);		
		}		
		// check duplicate name validity
		for (int i=0; i < getRowCount()-1; i++) {
			for (int j=i+1; j < getRowCount(); j++) {
				LinkerSection firstLinkerSection = (LinkerSection)linkerSections.get(i);
				LinkerSection secondLinkerSection = (LinkerSection)linkerSections.get(j);
				// Names are compared case-sensitively, and every pair is checked, so all copies of
				// a duplicate are marked.
				if ( (firstLinkerSection.getName().equals(secondLinkerSection.getName())) ) {
					firstLinkerSection.setValidName(false);
					secondLinkerSection.setValidName(false);
				}
			}
		}
	}
	
	// Static Variables
	
	/** Column headers for the Linker Section table. */
	protected static final String[] COLUMN_NAMES = {
		"Section Name", "Memory Device", "Address Range"};
	static final int COL_ID_SECTION_NAME = 0; 
	static final int COL_ID_MEMORY_COMPONENT = 1;
	static final int COL_ID_ADDRESS_RANGE = 2;
}
