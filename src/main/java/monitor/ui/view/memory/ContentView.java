package monitor.ui.view.memory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.text.PlainDocument;

import monitor.Globals;
import monitor.Util;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.misc.NumberFormat;
import monitor.ui.components.NumericalTextField;

/**
 * ContentView is the content area of MemoryView, in other words, the
 * view portion of MemoryView. It renders the memory contents in a
 * MemoryView according to the current value location and value format.
 */
public class ContentView extends JPanel {
	/**
	 * This one object is shared by all instances. Every getClickedMemoryAddrInfo call overwrites
	 * and returns it, and each constructor replaces it. Callers must read its fields before the
	 * next query.
	 */
	static MemoryAddrInfo mostRecentlyQueriedMemoryAddr;
	
	public ContentView(MemoryView memoryView,
	                   EditingNotification editNotify) {
		// NOTE: All code inside constructor must run on the
		//       AWT event thread.
		
		// Initialize GUI components.
		initComponents();

		// Initialize fields
		this.memoryView = memoryView;
		this.editNotify = editNotify;
		
		renderLock = new ReentrantLock();

		// This stays 0 until the first calculateRenderingParameters() call.
		numWordsPerLine = 0;
		userNumWordsPerLine = AUTO_NUM_WORDS_PER_LINE;
		numberFormat = NumberFormat.UNSIGNED_HEXADECIMAL;
		showEquivChars = false;
		leftToRight = true;
		
		// The metrics come from the font set in initComponents(), which must run first. They are
		// final, so a later font change does not update the column math.
		FontMetrics fm = getFontMetrics(getFont());
		charWidth = fm.charWidth(' ');
		charHeight = fm.getHeight();
		charAscent = fm.getMaxAscent();
		
		editingTextField = new EditingTextField();
		editingTextField.setHorizontalAlignment(SwingConstants.RIGHT);
		editingTextField.setBorder(new LineBorder(Color.BLACK));
		editingTextField.setFont(getFont());
		editingTextField.setVisible(false);
		// Under the null layout, the field appears only where setBounds() places it.
		add(editingTextField);
		
		setFocusable(true);
		setRequestFocusEnabled(true);
		mostRecentlyQueriedMemoryAddr = new MemoryAddrInfo();
	}

	// Query rendering parameters - all method must be invoked from the
	// AWT event dispatch thread.

	public int getRenderWidth() {
		return renderWidth;
	}

	/**
	 * At the beginning of each call to paint(), it acquires a mutex
	 * using this method. If the mutex was successfully captured,
	 * rendering proceeds, otherwise it just renders an "updating"
	 * message. The mutex is released at the end of rendering.
	 * <p>
	 * The lock is used so that the MemoryView update thread can pass
	 * on frequently updated content without significant delay.
	 * 
	 * @return The render lock used for mutual exclusion.
	 */
	public Lock getRenderLock() {
		return renderLock;
	}

	public int getMemoryElementSize() {
		return memElemSize;
	}
	
	/**
	 * @return Address of first visible word (rounded down to the
	 * nearest valid word boundary).
	 */
	public BigInteger getTopAddress() {
		return topAddress;
	}
	
	public int getNumWordsPerLine() {
		// A user-chosen count overrides the fitted one unless it equals the sentinel.
		return (userNumWordsPerLine == AUTO_NUM_WORDS_PER_LINE ?
		        numWordsPerLine :
		        userNumWordsPerLine);
	}

	public int getNumLinesToShow() {
		return numLinesToShow;
	}

	/**
	 * @return Number of fully visible (not partially cut off)
	 * lines that can be shown at current bounds.
	 */
	public int getNumCompleteLinesToShow() {
		return numCompleteLinesToShow;
	}
	
	public NumberFormat getNumberFormat() {
		return numberFormat;
	}

	public boolean isShowEquivChars() {
		return showEquivChars;
	}

	public boolean isLeftToRight() {
		return leftToRight;
	}

	public Memory.ContentIterator getContentIterator() {
		return contentIter;
	}

	public Memory.DiffIterator getDiffIterator() {
		return diffIter;
	}

	public int getHorzOffset() {
		return horzOffset;
	}

	// API to modify rendering parameters - the following methods
	// must be invoked from the AWT event dispatch thread.

	/**
	 * This method must be called before calling paint() to specify
	 * various iterators and display parameters.
	 * <p>
	 * MUST BE CALLED FROM AWT EVENT DISPATCH THREAD!
	 * 
	 * @param contentIter Memory element content iterator for memory
	 * contents to be viewed.
	 * @param diffIter Difference iterator for "contentIter".
	 * @param memElemSize Size of memory element in bytes.
	 * @param numWordsPerLine Number of debugged program words to
	 * display per line, or AUTO_NUM_WORDS_PER_LINE for
	 * automatically calculated default.
	 * @param numberFormat View value format.
	 * @param showEquivChars Show value as ASCII characters next
	 * to hex values.
	 * @param leftToRight True to render from left to right.
	 * @param horzOffset Horizontal panning offset.
	 * @param topAddress Address of the first displayed line.
	 */
	public void setRenderParameters(Memory.ContentIterator contentIter,
	                                Memory.DiffIterator diffIter,
	                                int memElemSize, int numWordsPerLine,
	                                NumberFormat numberFormat,
	                                boolean showEquivChars,
	                                boolean leftToRight,
	                                int horzOffset,
									BigInteger topAddress) {
		// NOTE: All code inside this method must run on the
		//       AWT event thread.
		if (Globals.gProject == null||Globals.gProject.getArch()==null) return;
		
		// The lock is held while the parameters change. A paint() that fails tryLock() then shows
		// "Updating..." instead of a half-updated view.
		renderLock.lock();
		try {
			// Compute deltas to adjust variables relative to
			// panning and scrolling displacements and changes.
			int horzOffsetDelta = horzOffset - this.horzOffset;
			// On the first call there is no previous top address, so the edit field is not shifted
			// vertically.
			BigInteger topAddressDelta = (
				this.topAddress != null ?
				topAddress.subtract(this.topAddress) :
				BigInteger.ZERO
			);
			// ceil counts partially visible lines and floor counts only complete ones. One line is
			// subtracted for the header in both. For example, height 100 with charHeight 15 gives
			// 6 and 5.
			numLinesToShow = Math.max(0, (int)Math.ceil((float)getSize().height / charHeight) - 1);
			numCompleteLinesToShow = Math.max(0, (int)Math.floor((float)getSize().height / charHeight) - 1);

			// Set parameter fields.
			this.contentIter = contentIter;
			this.diffIter = diffIter;
			this.memElemSize = memElemSize;
			userNumWordsPerLine = numWordsPerLine;
			this.numberFormat = numberFormat;
			this.showEquivChars = showEquivChars;
			this.leftToRight = leftToRight;
			this.horzOffset = horzOffset;
			this.topAddress = topAddress;

			// Save size on which we're basing rendering calculations.
			renderDimensions = getSize();

			// Calculate other necessary rendering parameters
			// based on the ones just set.
			calculateRenderingParameters();
			
			// Adjust editing text field bounds (in 2D graphics space
			// instead of iterator space) if currently editing in word
			// display region.
			if (editingTextField.isVisible() && editingValue) {
				Point curLoc = editingTextField.getLocation();

				// Adjust x-coordinate for change in horizontal scroll offset.
				curLoc.x += horzOffsetDelta;
				
				// Adjust y-coordinate for change in vertical scroll offset.
				
				// Determine distance to corresponding box in 2D graphics
				// representation.
				BigInteger addressSpanPerLine = BigInteger.valueOf(
					getNumWordsPerLine()*Globals.gProject.getArch().getMemoryWordSize()
				);
				// Integer division assumes the top address moves by whole lines. Any partial line
				// is truncated.
				int lineDelta = topAddressDelta.divide(addressSpanPerLine).intValue();

				// Adjust y by delta, note y is -(lineDelta*charHeight) vs.
				//    +(lineDelta*charHeight), since advances in top address
				//    correspond to motion in edit box in negative Y direction.
				curLoc.y += (-lineDelta*charHeight);

				// Update edit box location.
				editingTextField.setLocation(curLoc);
			}
		} finally {
			renderLock.unlock();
		}
	}

	/**
	 * Adjusts the top address and horizontal panning so that the
	 * given address is visible.
	 * 
	 * @param address Address to be made visible.
	 */
	public void ensureAddressIsVisible(BigInteger address) {
		int wordSize = Globals.gProject.getArch().getMemoryWordSize();
		BigInteger addressSpan = BigInteger.valueOf(getNumWordsPerLine()*wordSize);
		// Two hex digits per address byte, the hex prefix, and a 3-char gap. For example, a 4-byte
		// address uses 8 digits plus the prefix length plus 3.
		int numAddressChars = 2*Globals.gProject.getArch().getMemoryAddressSize()+NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length()+3;

		// Adjust visible address range if necessary.
		if (address.compareTo(topAddress) < 0) {
			// Address is above the top line.

			// Adjust topAddress to be largest lower multiple of
			// words per line.
			topAddress = address.subtract(address.remainder(addressSpan));
		} else if (address.compareTo(topAddress.add(addressSpan.multiply(BigInteger.valueOf(numCompleteLinesToShow)))) >= 0) {
			// Bring address to within last line.

			// Adjust topAddress to be largest lower multiple of
			// words per line.
			topAddress = address.subtract(address.remainder(addressSpan));

			// Adjust topAddress so that address appears in last full
			// line.
			topAddress = topAddress.subtract(addressSpan.multiply(BigInteger.valueOf(numCompleteLinesToShow-1)));
		}

		// Compute bounds of value display region.
		// NOTE: Only the value region is considered, not the
		//       character display region.
		Rectangle valueRegionClipRect = getValueRegionClipRect();
		int valueRegionClipRectRight = valueRegionClipRect.x + valueRegionClipRect.width;

		// Adjust panning if necessary.
		int addressOffset = address.remainder(addressSpan).intValue();
		int wordOffset = addressOffset / wordSize;
		int wordAddressOffset = addressOffset % wordSize;
		int elemOffset = wordAddressOffset / memElemSize;

		int left, right;
		if (leftToRight) {
			left = (numAddressChars+wordOffset*(numCharsPerWordCol+3)+elemOffset*(numCharsPerMemElem+1))*charWidth;
			right = left+(showEquivChars ? numCharsPerWordCol : numCharsPerMemElem)*charWidth;
		} else {
			// Right-to-left layout is measured from the wider of the panel and the render width,
			// the same reference paintHeader and paintValues use.
			right = (Math.max(renderDimensions.width, renderWidth)-
			         (numAddressChars+wordOffset*(numCharsPerWordCol+3)+elemOffset*(numCharsPerMemElem+1))*
			          charWidth);
			left = right-(showEquivChars ? numCharsPerWordCol : numCharsPerMemElem)*charWidth;
		}
		
		// Adjust panning so that the address's displayed value
		// lies within the value region.
		left += horzOffset;
		right += horzOffset;
		int diff = 0;
		if (left < valueRegionClipRect.x && right > valueRegionClipRectRight) {
			// Value is wider than the visible region, leave panning as is.
		} else if (left < valueRegionClipRect.x) {
			// Value starts left of the visible region.
			diff = valueRegionClipRect.x-left;
		} else if (right > valueRegionClipRectRight) {
			// Value ends right of the visible region.
			diff = valueRegionClipRectRight-right;
		}
		// Only topAddress and horzOffset are changed here. Nothing is repainted.
		horzOffset += diff;
	}
	
	/**
	 * Initiates memory element value editing at the element
	 * corresponding to the given point.
	 * 
	 * @param x X-coordinate of element to edit. X-coordinate 0
	 * corresponds to the top-left corner of the memory view.
	 * @param y Y-coordinate of element to edit. Y-coordinate 0
	 * is the line containing the memory word displacement column
	 * header.
	 * @return True if editing was successfully started and false
	 * otherwise.
	 */
	public boolean beginEdit(int x, int y) {
		int numAddressChars = 2*Globals.gProject.getArch().getMemoryAddressSize()+NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length()+3;
		
		// Check if point is in top line or address bar.
		if (y/charHeight < 1) return false;
		if (leftToRight) {
			if (x < numAddressChars*charWidth) return false;
		} else {
			// In right-to-left mode the address bar is on the right edge.
			if (x > renderDimensions.width-numAddressChars*charWidth) return false;
		}

		// Compute bounds of value display region.
		Rectangle valueRegionClipRect = getValueRegionClipRect();
		
		// Determine which region was clicked on: value or the character display.
		boolean inValueRegion = (x >= valueRegionClipRect.x &&
		                         x < (valueRegionClipRect.x+valueRegionClipRect.width));
		if (inValueRegion) {
			// Value region clicked on.
			return beginEditValueRegion(x, y, valueRegionClipRect);
		} else if (showEquivChars) {
			//  Character display region clicked on.
			Rectangle charDisplayClipRect = getCharDisplayClipRect(valueRegionClipRect);

			// Attempt to begin editing in the character display region.
			return beginEditCharDisplayRegion(x, y, valueRegionClipRect, charDisplayClipRect);
		} else {
			// Outside of value region and character display region is not shown.
			return false;
		}
	}

	protected boolean beginEditValueRegion(int x, int y, Rectangle valueRegionClipRect) {
		int wordSize = Globals.gProject.getArch().getMemoryWordSize();
		int numAddressChars = 2*Globals.gProject.getArch().getMemoryAddressSize()+NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length()+3;
		
		int valueY = y-charHeight;
		int lineNumber = valueY/charHeight;
		int valueX = x-horzOffset;
		if (!leftToRight) {
			// Mirrors x so the right-to-left layout can be decoded with left-to-right arithmetic.
			valueX = Math.max(renderDimensions.width, renderWidth)-valueX;
		}
		valueX -= numAddressChars*charWidth;
		int wordColWidth = (numCharsPerWordCol+WORD_COL_GAP)*charWidth;
		// With x mirrored for right-to-left and the address bar removed, this column arithmetic is
		// the same in both directions. For example, with an 11-char column and charWidth 7, the
		// column is 98 pixels. valueX 110 falls in word 1 at pixel offset 12, which is element 0
		// because 12 < 21-7.
		int wordOffsetOnLine = valueX/wordColWidth;
		int wordColPixelOffset = valueX%wordColWidth;
		
		// Check if X is past the last word on a line.
		if (wordOffsetOnLine >= getNumWordsPerLine()) return false;
		
		// Check if X is in the gap between words.
		if (wordColPixelOffset >= wordColWidth-WORD_COL_GAP*charWidth) return false;

		int elemColWidth = (numCharsPerMemElem+ELEM_COL_GAP)*charWidth;
		int elemOffsetInWord = wordColPixelOffset/elemColWidth;
		int elemColPixelOffset = wordColPixelOffset%elemColWidth;
		
		// Check if X is in gap between memory elements.
		if (elemColPixelOffset >= elemColWidth-ELEM_COL_GAP*charWidth) return false;

		// Begin editing in value region.
		BigInteger addressSpanPerLine = BigInteger.valueOf(
			getNumWordsPerLine()*wordSize
		);
		BigInteger address = topAddress.add(
			addressSpanPerLine.multiply(BigInteger.valueOf(lineNumber))
		);
		address = address.add(BigInteger.valueOf(
			(long)(wordOffsetOnLine*wordSize+
			       elemOffsetInWord*memElemSize)
		));
		
		// Elements past the architecture's top address cannot be edited.
		if (address.compareTo(Globals.gProject.getArch().getMaxMemoryAddress()) > 0) {
			return false;
		} else if (Globals.gProject.getCPU().isMappedToAddressableNonMemoryComponents(address.longValue()) &&
		           !Globals.gProject.getCPU().isMappedToAddressableNonMemoryComponents(address.longValue()+memElemSize-1L)) {
			// Cannot edit a value that spans between address
			// mapped to and address not mapped to a addressable
			// non-memory device.
			JOptionPane.showMessageDialog(
				this,
				"The value to be edited spans beyond the editable range.\n" +
				"Please switch to the correct memory element size by right \n" +
				"clicking on the memory window and selecting \"View as\"\n" +
				"to choose the memory element size that corresponds to\n" +
				"device to be edited.",
				"Cannot edit value",
				JOptionPane.INFORMATION_MESSAGE
			);
			// Only the first and last byte of the element are checked. An element is rejected when
			// it starts inside a non-memory component mapping and ends outside it.
			return false;
		}
		editingAddress = address;
		editingValue = true;
		
		int left, right;
		if (leftToRight) {
			left = (wordOffsetOnLine*wordColWidth+
			        elemOffsetInWord*elemColWidth+
			        numAddressChars*charWidth+
			        horzOffset);
			right = left+numCharsPerMemElem*charWidth;
		} else {
			right = (Math.max(renderDimensions.width, renderWidth)-
			         wordOffsetOnLine*wordColWidth-
			         elemOffsetInWord*elemColWidth-
			         numAddressChars*charWidth+
				     horzOffset);
			left = right-numCharsPerMemElem*charWidth;
		}

		int horzDiff = 0;
		// If the region is narrower than one element, panning cannot show it fully, so the offset
		// is left unchanged.
		if (valueRegionClipRect.width < numCharsPerMemElem*charWidth) {
			// Nothing will be completely visible in a single viewing screen.
			//
			// Leave at same horizontal position.
		} else if (left < valueRegionClipRect.x) {
			// Value starts left of the visible region.
			horzDiff = valueRegionClipRect.x-left;
		} else if (right > valueRegionClipRect.x+valueRegionClipRect.width) {
			// Value ends right of the visible region.
			horzDiff = -(right-(valueRegionClipRect.x+valueRegionClipRect.width));
		}
		horzOffset += horzDiff;
		left += horzDiff; right += horzDiff;
		
		int top = ((lineNumber+1)*charHeight);
		int bottom = top+charHeight;
		// The view scrolls down one line only when the region holds the header plus at least one
		// line. contentIter still reflects the old top address, so it is advanced below by the
		// original lineNumber.
		if (valueRegionClipRect.height-charHeight >= charHeight &&
		    bottom > valueRegionClipRect.y+valueRegionClipRect.height) {
			// Editing box is at very bottom, just beyond edge of
			// value display region.
			//
			// Adjust to make visible if possible.
			
			topAddress = topAddress.add(addressSpanPerLine);
			top -= charHeight; bottom -= charHeight;
		}
		
		// The field is padded by a pixel on each side so its line border surrounds the value
		// rather than covering its glyphs.
		editingTextField.setBounds(
			left-1, top-1, right-left+3, bottom-top+2
		);
		
		editingTextField.setNumberFormat(numberFormat.getRadix(), numberFormat.isSigned());
		
		// Retrieve value to edit.
		contentIter.reset();
		// This gives the element index from the top of the view: line × elements per line + word ×
		// elements per word + element. For example, 4 words of four 1-byte elements, at line 2,
		// word 1, element 3: 32+4+3 = 39.
		contentIter.advance(
			lineNumber*(getNumWordsPerLine()*(wordSize/memElemSize))+
			wordOffsetOnLine*(wordSize/memElemSize)+
			elemOffsetInWord
		);
		BigInteger value = contentIter.nextValue();
		
		// Negative values are not editable, except unmapped values
		// at addresses mapped to addressable non-memory devices.
		if (value.signum() < 0 &&
		    !(value.equals(Memory.UNMAPPED_VALUE) &&
			  (Globals.gProject.getCPU().isMappedToAddressableNonMemoryComponents(editingAddress.longValue())))) {
			// Negative values mark contents that cannot be shown. Only Memory.UNMAPPED_VALUE at an
			// address mapped to an addressable non-memory component may be edited.
			return false;
		}
		String valueStr = Util.convertToString(
			value, memElemSize, numberFormat, numberFormat.getRadix() != 10, false
		);
		editingTextField.setText(valueStr);
		editingTextField.setVisible(true);
		editingTextField.requestFocusInWindow();
		editingTextField.selectAll();

		return true;
	}

	protected boolean beginEditCharDisplayRegion(int x, int y, Rectangle valueRegionClipRect, Rectangle charDisplayClipRect) {
		int wordSize = Globals.gProject.getArch().getMemoryWordSize();
		
		int relX = x-charDisplayClipRect.x;
		int relY = y-charDisplayClipRect.y-charHeight;
		int lineNumber = relY/charHeight;
		int dispY = relY;
		int dispX;
		if (leftToRight) {
			dispX = relX;
		} else {
			dispX = charDisplayClipRect.width-relX;
		}
		// This skips the CHAR_DISP_COL_GAP lead in front of the first character column.
		dispX -= CHAR_DISP_COL_GAP*charWidth;
		
		// Compute index of first word in character display.
		int firstWordIndex = calculateCharacterDisplayFirstWordIndex(valueRegionClipRect.width);
		
		// Compute word number.
		int wordColWidth = (numCharsPerCharCol+WORD_COL_GAP)*charWidth;
		int wordOffsetOnLine = dispX/wordColWidth;
		int wordColPixelOffset = dispX%wordColWidth; 
		
		// Check if X is past the last word on a line.
		if (wordOffsetOnLine+firstWordIndex >= getNumWordsPerLine()) {
			return false;
		}
		
		// Check if X is in the gap between words.
		if (wordColPixelOffset >= wordColWidth-WORD_COL_GAP*charWidth) {
			return false;
		}

		// Each element shows one char per byte.
		int elemColWidth = (memElemSize+ELEM_COL_GAP)*charWidth;
		int elemOffsetInWord = wordColPixelOffset/elemColWidth;
		int elemColPixelOffset = wordColPixelOffset%elemColWidth;
		
		// Check if X is in gap between memory elements.
		if (elemColPixelOffset >= elemColWidth-ELEM_COL_GAP*charWidth) {
			return false;
		}

		// Begin editing in char display region.
		BigInteger addressSpanPerLine = BigInteger.valueOf(
			getNumWordsPerLine()*wordSize
		);
		BigInteger address = topAddress.add(
			addressSpanPerLine.multiply(BigInteger.valueOf(lineNumber))
		);
		address = address.add(BigInteger.valueOf(
			(long)((wordOffsetOnLine+firstWordIndex)*wordSize+
			                  elemOffsetInWord*memElemSize)
		));
		if (address.compareTo(Globals.gProject.getArch().getMaxMemoryAddress()) > 0) {
			return false;
		}
		editingAddress = address;
		editingValue = false;

		// Display character editing text field at the proper location.
		
		int left, right;
		if (leftToRight) {
			// The 3 chars are the lead gap before the first character column. Word and element
			// strides add WORD_COL_GAP and ELEM_COL_GAP.
			left = (charDisplayClipRect.x+3*charWidth+
			        (wordOffsetOnLine*(numCharsPerCharCol+3)+
			         elemOffsetInWord*(memElemSize+1))*
			        charWidth);
			right = left+memElemSize*charWidth;
		} else {
			right = (charDisplayClipRect.x+charDisplayClipRect.width-
			         3*charWidth-
			         (wordOffsetOnLine*(numCharsPerCharCol+CHAR_DISP_COL_GAP)+
			          elemOffsetInWord*(memElemSize+ELEM_COL_GAP))*
			         charWidth);
			left = right-memElemSize*charWidth;
		}
		
		int top = ((lineNumber+1)*charHeight);
		int bottom = top+charHeight;
		if (charDisplayClipRect.height-charHeight >= charHeight &&
			bottom > charDisplayClipRect.y+charDisplayClipRect.height) {
			// Editing box is at very bottom, just beyond edge of
			// value display region.
			//
			// Adjust to make visible if possible.
			
			topAddress = topAddress.add(addressSpanPerLine);
			top -= charHeight; bottom -= charHeight;
		}
		
		editingTextField.setBounds(
			left-1, top-1, right-left+3, bottom-top+2
		);

		editingTextField.setCharacterMode();
		
		// Retrieve value to edit.
		contentIter.reset();
		contentIter.advance(
			lineNumber*(getNumWordsPerLine()*(wordSize/memElemSize))+
			(wordOffsetOnLine+firstWordIndex)*(wordSize/memElemSize)+
			elemOffsetInWord
		);
		BigInteger value = contentIter.nextValue();
		// Unlike value editing, no negative value is editable here.
		if (value.signum() < 0) {
			return false;
		}
		String valueStr = convertToCharacters(value, memElemSize);
		editingTextField.setText(valueStr);
		editingTextField.setVisible(true);
		editingTextField.requestFocusInWindow();
		editingTextField.selectAll();
		
		return true;
	}
	
	protected void stopEditing() {
		// Clearing the address makes any later focusLost skip the commit, because focusLost
		// commits only while editingAddress is non-null.
		editingAddress = null;
		editingTextField.setVisible(false);
	}
	
	public class MemoryAddrInfo
	{
		BigInteger addr;
		Boolean isNonMemoryDevice;
		Boolean isValid;
		MemoryAddrInfo()
		{
			addr = BigInteger.valueOf(0);
			isNonMemoryDevice = false;
			isValid = false;
		}
		
		MemoryAddrInfo(BigInteger addr, Boolean isNonMem, Boolean isValid)
		{
			this.addr = addr;
			isNonMemoryDevice = isNonMem;
			this.isValid = isValid;
		}
	}

	/**
	 * @return Address information for the value element at the
	 * given point; invalid if the point is not on a value element.
	 */
	public MemoryAddrInfo getClickedMemoryAddrInfo(int x, int y)
	{
		// The shared result is reset first, so every early return reports address 0, not valid,
		// not a device.
		this.mostRecentlyQueriedMemoryAddr.addr = BigInteger.valueOf(0);
		this.mostRecentlyQueriedMemoryAddr.isValid = false;
		this.mostRecentlyQueriedMemoryAddr.isNonMemoryDevice = false;
		int numAddressChars = 2*Globals.gProject.getArch().getMemoryAddressSize()+NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length()+3;
		
		// Check if point is in top line or address bar.
		if (y/charHeight < 1) return this.mostRecentlyQueriedMemoryAddr;
		if (leftToRight) {
			if (x < numAddressChars*charWidth) return this.mostRecentlyQueriedMemoryAddr;
		} else {
			if (x > renderDimensions.width-numAddressChars*charWidth) return this.mostRecentlyQueriedMemoryAddr;
		}

		// Compute bounds of value display region.
		Rectangle valueRegionClipRect = getValueRegionClipRect();
		
		// Determine which region was clicked on: value or the character display.
		boolean inValueRegion = (x >= valueRegionClipRect.x &&
								 x < (valueRegionClipRect.x+valueRegionClipRect.width));
		if (inValueRegion) {
			return getClickedMemoryAddrInfoHelper(x, y, valueRegionClipRect);		
		} else {
			return this.mostRecentlyQueriedMemoryAddr;
		}
	}
	protected MemoryAddrInfo getClickedMemoryAddrInfoHelper(int x, int y, Rectangle valueRegionClipRect) {
		int wordSize = Globals.gProject.getArch().getMemoryWordSize();
		int numAddressChars = 2*Globals.gProject.getArch().getMemoryAddressSize()+NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length()+3;
		
		int valueY = y-charHeight;
		int lineNumber = valueY/charHeight;
		int valueX = x-horzOffset;
		if (!leftToRight) {
			valueX = Math.max(renderDimensions.width, renderWidth)-valueX;
		}
		valueX -= numAddressChars*charWidth;
		int wordColWidth = (numCharsPerWordCol+WORD_COL_GAP)*charWidth;
		int wordOffsetOnLine = valueX/wordColWidth;
		int wordColPixelOffset = valueX%wordColWidth;
		
		// Check if X is past the last word on a line.
		if (wordOffsetOnLine >= getNumWordsPerLine()) return this.mostRecentlyQueriedMemoryAddr;
		
		// Check if X is in the gap between words.
		if (wordColPixelOffset >= wordColWidth-WORD_COL_GAP*charWidth) return this.mostRecentlyQueriedMemoryAddr;

		int elemColWidth = (numCharsPerMemElem+ELEM_COL_GAP)*charWidth;
		int elemOffsetInWord = wordColPixelOffset/elemColWidth;
		int elemColPixelOffset = wordColPixelOffset%elemColWidth;
		
		// Check if X is in gap between memory elements.
		if (elemColPixelOffset >= elemColWidth-ELEM_COL_GAP*charWidth) return this.mostRecentlyQueriedMemoryAddr;

		// Compute address of the clicked element.
		BigInteger addressSpanPerLine = BigInteger.valueOf(
			getNumWordsPerLine()*wordSize
		);
		BigInteger address = topAddress.add(
			addressSpanPerLine.multiply(BigInteger.valueOf(lineNumber))
		);
		address = address.add(BigInteger.valueOf(
			(long)(wordOffsetOnLine*wordSize+
			       elemOffsetInWord*memElemSize)
		));
		
		// The address is recorded even when it is past the top address and left invalid.
		this.mostRecentlyQueriedMemoryAddr.addr = address;
		
		if (address.compareTo(Globals.gProject.getArch().getMaxMemoryAddress()) > 0) {
			return this.mostRecentlyQueriedMemoryAddr;
		} else if (Globals.gProject.getCPU().isMappedToAddressableNonMemoryComponents(address.longValue()) ||
				   Globals.gProject.getCPU().isMappedToAddressableMemoryComponents(address.longValue())){
			this.mostRecentlyQueriedMemoryAddr.isValid = true;
		}
		if(!Globals.gProject.getCPU().isMappedToAddressableNonMemoryComponents(address.longValue()))
		{
			//not addressable non memory device
			this.mostRecentlyQueriedMemoryAddr.isNonMemoryDevice = false;
		}
		else
		{
			this.mostRecentlyQueriedMemoryAddr.isNonMemoryDevice = true;
		}
		
		return this.mostRecentlyQueriedMemoryAddr;
	}

	/**
	 * Paints the address bar, header, values and, if enabled,
	 * the character display.
	 * <p>
	 * MUST BE CALLED FROM AWT EVENT DISPATCH THREAD!
	 * <p>
	 * Rendering parameters are set using setRenderParameters().
	 */
	public void paint(Graphics g) {
		g.setFont(getFont());
		// Clear the display region to prepare for repainting.
		Dimension size = getSize();
		g.setColor(getBackground());
       	g.fillRect(0, 0, size.width, size.height);
		g.setColor(getForeground());
		
		// Bail if we have nothing to render or if
		// the panel has been resized since the last
		// call to setRenderParameters().
		if (contentIter == null || diffIter == null ||
		    !size.equals(renderDimensions)) {
			// The background is already cleared, so the panel stays blank until
			// setRenderParameters() is called for the new size.
			return;
		}

		// Attempt to acquire the lock used for synchronizing
		// repainting (painting) and controller content updates.
		// If the lock cannot be obtained, we simply put up
		// an "updating..." message and skip painting. This is
		// to ensure that the application consistently responds
		// to user events and updates display contents without
		// significant delays.
		if (renderLock.tryLock()) {
			try {
				// Paint address bar column.
				paintAddressBar(g);
		
				// Paint header.
				Graphics gValues = g.create();
				Rectangle valueRegionClipRect = getValueRegionClipRect();
				gValues.setClip(valueRegionClipRect);
				// The clip is set before translating. getClipBounds() in paintHeader and
				// paintValues therefore returns the visible window in unpanned coordinates, which
				// is what their first/last word calculations expect.
				gValues.translate(horzOffset, 0);
				paintHeader(gValues);
			
				// Paint values.
				paintValues(gValues);
				gValues.dispose();
	
				// Paint character representation of values if enabled.
				if (showEquivChars) {
					int valueRegionWidth = valueRegionClipRect.width;
					
					// The character display is not translated. It pans by choosing its first word
					// index instead.
					Graphics gChars = g.create();
					Rectangle charDisplayClipRect = getCharDisplayClipRect(valueRegionClipRect);
					gChars.setClip(charDisplayClipRect);
					
					paintCharacterDisplay(gChars, valueRegionClipRect.width);
					gChars.dispose();
				}
		
				// Repaint editing text field if it's visible.
				//
				// This code is necessary because the editing text
				// field is in front of the other content we're drawing
				// here, so if the field is visible, we have to paint
				// on top of it.
				if (editingTextField.isVisible()) {
					editingTextField.repaint();
				}
			} finally {
				renderLock.unlock();
			}
		} else {
			// This centres the message using the monospaced character width.
			g.drawString(
				UPDATING_CONTENT,
				(size.width-UPDATING_CONTENT.length()*charWidth)/2,
				(size.height-charHeight)/2+charAscent
			);
		}
	}

	/**
	 * @return The clipping rectangle to be applied to values drawn
	 * by paint().
	 */
	protected Rectangle getValueRegionClipRect() {
		int numAddressChars = 2*Globals.gProject.getArch().getMemoryAddressSize()+NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length()+3;
		Dimension size = getSize();

		int leftClip, rightClip;
		if (leftToRight) {
			leftClip = numAddressChars*charWidth;
	
			if (showEquivChars) {
				rightClip = Math.min(
					size.width-(numVisibleCharWordsPerLine*(numCharsPerCharCol+CHAR_DISP_COL_GAP)-CHAR_DISP_COL_GAP+3)*charWidth,
					leftClip+(getNumWordsPerLine()*(numCharsPerWordCol+WORD_COL_GAP)-WORD_COL_GAP)*charWidth
				);
			} else {
				rightClip = size.width;
			}
		} else {
			rightClip = size.width-numAddressChars*charWidth;
			
			if (showEquivChars) {
				leftClip = Math.max(
					(numVisibleCharWordsPerLine*(numCharsPerCharCol+CHAR_DISP_COL_GAP)-CHAR_DISP_COL_GAP+3)*charWidth,
					rightClip-(getNumWordsPerLine()*(numCharsPerWordCol+WORD_COL_GAP)-WORD_COL_GAP)*charWidth
				);
			} else {
				leftClip = 0;
			}
		}
		return new Rectangle(
			leftClip, 0, rightClip-leftClip, renderDimensions.height
		);
	}

	/**
	 * @param valueRegionClipRect Clip region for value region,
	 * created using getValueRegionClipRect().
	 * @return The clipping rectangle to be applied to characters
	 * drawn by paint().
	 */
	protected Rectangle getCharDisplayClipRect(Rectangle valueRegionClipRect) {
		if (leftToRight) {
			int left = valueRegionClipRect.x+valueRegionClipRect.width;
			int right = renderDimensions.width;
			return new Rectangle(
				left, 0, right, renderDimensions.height
			);
		} else {
			int right = valueRegionClipRect.x;
			int left = 0;
			return new Rectangle(
				left, 0, right, renderDimensions.height
			);
		}
	}

	/**
	 * Worker method for paint() to paint column
	 * containing address of each line.
	 */
	protected void paintAddressBar(Graphics g) {
		int numAddressChars = 2*Globals.gProject.getArch().getMemoryAddressSize()+NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length()+3;
		Dimension size = getSize();
		
		g.setColor(ADDRESS_COLOR);
		BigInteger curAddress = topAddress;
		BigInteger maxAddress = Globals.gProject.getArch().getMaxMemoryAddress();
		BigInteger addressIncrement = BigInteger.valueOf(getNumWordsPerLine()*Globals.gProject.getArch().getMemoryWordSize());
		int leftX;
		if (leftToRight) {
			leftX = 0;
		} else {
			leftX = size.width-(numAddressChars-ADDRESS_COL_GAP)*charWidth;
		}
		int topY = charHeight;
		// Stops at the architecture's top address so no label is drawn past the end of memory.
		for (int i=0; i < numLinesToShow && curAddress.compareTo(maxAddress) <= 0; i++) {
			g.drawString(
				Globals.gProject.getArch().convertMemoryAddressValueToString(
					curAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true
				),
				leftX, topY+charAscent
			);
			topY += charHeight;
			curAddress = curAddress.add(addressIncrement);
		}

		// Draw column separator.
		g.setColor(ADDRESS_COL_LINE_COLOR);
		int colLineX;
		if (leftToRight) {
			// Draws the separator in the middle of the 3-char gap, n-1.5 chars from the edge. For
			// example, with 13 address chars it falls at 11.5 chars.
			colLineX = (numAddressChars*2-3)*charWidth/2;
		} else {
			colLineX = size.width-(numAddressChars*2-3)*charWidth/2;
		}			
		g.drawLine(colLineX, 0, colLineX, getSize().height);

		// Draw horizontal line underneath the address column header.
		g.setColor(HEADER_COLOR);
		int headerLineLeftX;
		if (leftToRight) {
			headerLineLeftX = 0;
		} else {
			headerLineLeftX = size.width-numAddressChars*charWidth;
		}
		g.drawLine(
			headerLineLeftX, charHeight-1,
			headerLineLeftX+(numAddressChars+ADDRESS_COL_GAP)*charWidth, charHeight-1
		);
	}

	/**
	 * Worker method for paint() to paint the header line
	 * with the word offsets.
	 */
	protected void paintHeader(Graphics g) {
		int wordSize = Globals.gProject.getArch().getMemoryWordSize();
		int numAddressChars = 2*Globals.gProject.getArch().getMemoryAddressSize()+NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length()+3;

		g.setColor(HEADER_COLOR);
		int currentNumWordsPerLine = getNumWordsPerLine();
		int leftX, refX, refDeltaX, offset = 0;
		if (leftToRight) {
			refX = numAddressChars*charWidth;
			refDeltaX = (numCharsPerWordCol+3)*charWidth;
		} else {
			refX = Math.max(getSize().width, renderWidth)-numAddressChars*charWidth;
			refDeltaX = -(numCharsPerWordCol+3)*charWidth;
		}
		int dividingLineX1 = refX;
		for (int i=0; i < currentNumWordsPerLine; i++) {
			// Labels each column with the byte offset of its word. For example, 4-byte words give
			// +0x0, +0x4, +0x8.
			String offsetStr = "+0x" + Util.intToHex(offset, 0);
			if (leftToRight) {
				leftX = refX;
			} else {
				leftX = refX - offsetStr.length()*charWidth;
			}
			g.drawString(
				offsetStr,
				leftX, charAscent
			);
			offset += wordSize;

			refX += refDeltaX;
		}

		// Draw horizontal line underneath header.
		int dividingLineX2 = refX+(refDeltaX > 0 ? -1 : 1)*CHAR_DISP_COL_GAP*charWidth;
		g.drawLine(
			dividingLineX1, charHeight-1,
			dividingLineX2, charHeight-1
		);
	}

	/**
	 * Worker method for paint() to paint values.
	 */
	protected void paintValues(Graphics g) {
		int wordSize = Globals.gProject.getArch().getMemoryWordSize();
		int numAddressChars = 2*Globals.gProject.getArch().getMemoryAddressSize()+NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length()+3;
		
		// Determine the range of visible memory words.
		Rectangle clip = g.getClipBounds();
		int currentNumWordsPerLine = getNumWordsPerLine();
		int refStartX, refWordDeltaX, elemDeltaX;
		int firstWordOnLine, lastWordOnLine;
		int numElemsPerWord = wordSize/memElemSize;

		// Reset iterators to start of display.
		contentIter.reset();
		diffIter.reset();

		// Compute leftmost and rightmost visible words, with
		// respect to display panning.
		if (leftToRight) {
			refStartX = numAddressChars*charWidth;
			refWordDeltaX = (numCharsPerWordCol+WORD_COL_GAP)*charWidth;
			elemDeltaX = (numCharsPerMemElem+ELEM_COL_GAP)*charWidth;
			// Finds the first word whose right edge lies past the clip's left edge. The clip
			// arrives already shifted by the translate() in paint(). For example, with refStartX
			// 91, an 11-char column, charWidth 7 and clip.x 200: ceil((200-91-77)/98) = ceil(0.33)
			// = 1.
			firstWordOnLine = (int)Math.ceil((double)(clip.x-refStartX-numCharsPerWordCol*charWidth)/((numCharsPerWordCol+WORD_COL_GAP)*charWidth));
			// Finds the last word whose left edge starts before the clip's right edge, capped at
			// the final word of the line.
			lastWordOnLine = Math.min(
				getNumWordsPerLine()-1,
				(clip.x+clip.width-refStartX)/((numCharsPerWordCol+WORD_COL_GAP)*charWidth)
			);
		} else {
			refStartX = Math.max(getSize().width, renderWidth)-numAddressChars*charWidth;
			refWordDeltaX = -(numCharsPerWordCol+WORD_COL_GAP)*charWidth;
			elemDeltaX = -(numCharsPerMemElem+ELEM_COL_GAP)*charWidth;
			firstWordOnLine = (int)Math.ceil((double)(clip.x+clip.width-refStartX+numCharsPerWordCol*charWidth)/-((numCharsPerWordCol+WORD_COL_GAP)*charWidth));
			lastWordOnLine = Math.min(
				getNumWordsPerLine()-1,
				(clip.x-refStartX)/-((numCharsPerWordCol+WORD_COL_GAP)*charWidth)
			);
		}

		// Advance the memory contents iterator to the first
		// visible memory location.
		contentIter.advance(firstWordOnLine*numElemsPerWord);
		// diffIter must advance in step with contentIter, one nextDiff() for each nextValue(), or
		// highlights shift to the wrong elements.
		diffIter.advance(firstWordOnLine*numElemsPerWord);

		// Render values.
		int topY = charHeight;

		// Draw background color highlight for the highlighted
		// addresses.
		BigInteger[] highlightedAddresses = memoryView.getHighlightedAddresses(memElemSize);
		if (highlightedAddresses != null) {
			for (BigInteger highlightedAddress : highlightedAddresses) {
				if (highlightedAddress != null &&
				    highlightedAddress.compareTo(topAddress) >= 0) {
					BigInteger addressSpan = BigInteger.valueOf(currentNumWordsPerLine*wordSize);
					int lineNum = highlightedAddress.subtract(topAddress).divide(addressSpan).intValue();
			
					if (lineNum < numLinesToShow) {
						g.setColor(VALUE_HIGHLIGHT_COLOR);
			
						int addressOffset = highlightedAddress.remainder(addressSpan).intValue();
						int wordOffset = addressOffset/wordSize;
			
						if (wordOffset >= firstWordOnLine && wordOffset <= lastWordOnLine) {
							int wordAddressOffset = addressOffset%wordSize;
							int elemOffset = wordAddressOffset/memElemSize;
		
							int x1 = refStartX+
							         wordOffset*refWordDeltaX+
							         elemOffset*elemDeltaX;
							// The highlight width excludes the gap after the element.
							int x2 = x1+elemDeltaX+(
								elemDeltaX < 0 ? 1 : -1
							)*ELEM_COL_GAP*charWidth;
			
							g.fillRect(
								Math.min(x1, x2), topY+lineNum*charHeight,
								Math.abs(x2-x1), charHeight
							);
						}
					}
				}
			}
		}
		
		// Rendering stops early when the iterator runs out before the last visible line.
		for (int line = 0; line < numLinesToShow && contentIter.hasNext(); line++) {
			int elem, word, refWordX, refElemX, leftX;
			refWordX = refStartX+firstWordOnLine*refWordDeltaX;
			for (word=firstWordOnLine; word<=lastWordOnLine; word++) {
				refElemX = refWordX;
			    for (elem=0; elem < numElemsPerWord; elem++) {
					BigInteger value = contentIter.nextValue();

					// Negative values are shown as "?".
					String valueStr = (value.signum() >= 0 ?
					                   Util.convertToString(
						                   value, memElemSize, numberFormat, numberFormat.getRadix() != 10, false
					                   ) :
					                   "?");
					if (leftToRight) {
						// Right-align the value within the width of the
						// longest value for the current display format.
						leftX = refElemX+(numCharsPerMemElem-valueStr.length())*charWidth;
					} else {
						leftX = refElemX-valueStr.length()*charWidth;
					}

					// Get type of memory element and use the
					// appropriate color when painting.
					int type = contentIter.typeOfNextMemoryLocation();
					boolean nextDiff = diffIter.nextDiff();
					if (type == 1) {
						// Non-memory device.
						g.setColor(nextDiff ?
						           DIFF_NON_MEMORY_DEVICE_VALUE_COLOR :
						           NON_MEMORY_DEVICE_VALUE_COLOR);
					} else if (type == 2) {
						// Memory device.
						g.setColor(nextDiff ?
						           DIFF_MEMORY_DEVICE_VALUE_COLOR :
						           MEMORY_DEVICE_VALUE_COLOR);
					} else if (type == 3) {
						g.setColor(OTHER_DEVICE_VALUE_COLOR);
					} else {
						g.setColor(OTHER_DEVICE_VALUE_COLOR);
					}
					
					// Render the value.
					g.drawString(valueStr, leftX, topY+charAscent);

					refElemX += elemDeltaX;
			    }
				refWordX += refWordDeltaX;
			}

			// Advance content and diff iterators past the elements of the
			// words not rendered on this line.
			int wordsNotRendered = currentNumWordsPerLine-(lastWordOnLine-firstWordOnLine+1);
			int elemsNotRendered = wordsNotRendered*numElemsPerWord;
			contentIter.advance(elemsNotRendered);
			diffIter.advance(elemsNotRendered);

			topY += charHeight;
		}
	}

	/**
	 * Given the width of the value region, this method calculates
	 * the index of the first word in the character display region
	 * for purposes of panning.
	 * 
	 * @param valueRegionWidth Width of value region, in pixels.
	 * @return Index of first word (0-based) of the first word in
	 * the character display region to be displayed.
	 */
	protected int calculateCharacterDisplayFirstWordIndex(int valueRegionWidth) {
		// horzOffset is the x-translation applied to the values, so panning toward later words
		// makes it negative. It is negated here to get the distance panned.
		int valueHorzOffset = -horzOffset;
		int wordIndex;
		int wordColWidth = (numCharsPerWordCol+WORD_COL_GAP)*charWidth;
		if (leftToRight) {
			// Index of the first word whose column starts at or after
			// the visible left edge of the value region (division
			// rounded up by adding wordColWidth-1 to the numerator).
			wordIndex = (valueHorzOffset+wordColWidth-1)/wordColWidth;
		} else {
			// See comments for counterpart in left-to-right case.
			int entireValueRegionWidth = getNumWordsPerLine()*wordColWidth-3*charWidth;
			wordIndex =
				(entireValueRegionWidth-(valueHorzOffset+valueRegionWidth)+wordColWidth-1)/wordColWidth;
		}

		return wordIndex;
	}

	/**
	 * Worker method for paint() to paint character
	 * display.
	 * 
	 * @param g Graphics context.
	 * @param valueRegionWidth Width of value region, in pixels.
	 */
	protected void paintCharacterDisplay(Graphics g, int valueRegionWidth) {
		int wordSize = Globals.gProject.getArch().getMemoryWordSize();
		
		// Determine the range of visible memory words.
		Rectangle clip = g.getClipBounds();
		int currentNumWordsPerLine = getNumWordsPerLine();
		int refStartX, refWordDeltaX, elemDeltaX;
		int firstWordOnLine, lastWordOnLine;
		int numElemsPerWord = wordSize/memElemSize;

		// Compute the index of the first word in the character display.
		int firstWordIndex = calculateCharacterDisplayFirstWordIndex(valueRegionWidth);
		
		Graphics gContent = g.create();
		
		// Simultaneously reset iterators to start of display.
		contentIter.reset();
		diffIter.reset();

		// Compute leftmost and rightmost visible words, with
		// respect to display panning.
		firstWordOnLine = firstWordIndex;
		lastWordOnLine = Math.min(
			currentNumWordsPerLine-1, firstWordOnLine+numVisibleCharWordsPerLine-1
		);
		if (leftToRight) {
			// Clipping gContent past the lead gap keeps characters off the dividing line.
			refStartX = clip.x+CHAR_DISP_COL_GAP*charWidth;
			refWordDeltaX = (numCharsPerCharCol+WORD_COL_GAP)*charWidth;
			elemDeltaX = (memElemSize+ELEM_COL_GAP)*charWidth;

			gContent.setClip(
				refStartX, clip.y,
				clip.x+clip.width-refStartX, clip.height
			);
		} else {
			refStartX = clip.x+clip.width-CHAR_DISP_COL_GAP*charWidth;
			refWordDeltaX = -(numCharsPerCharCol+WORD_COL_GAP)*charWidth;
			elemDeltaX = -(memElemSize+ELEM_COL_GAP)*charWidth;
			
			gContent.setClip(
				clip.x, clip.y,
				refStartX-clip.x, clip.height
			);
		}
		
		int topY = charHeight;

		// Draw background color highlight for the highlighted
		// address.
		BigInteger highlightedAddress = memoryView.getHighlightedAddress(memElemSize);
		if (highlightedAddress != null &&
		    highlightedAddress.compareTo(topAddress) >= 0) {
			BigInteger addressSpan = BigInteger.valueOf(currentNumWordsPerLine*wordSize);
			int lineNum = highlightedAddress.subtract(topAddress).divide(addressSpan).intValue();
	
			if (lineNum < numLinesToShow) {
				g.setColor(VALUE_HIGHLIGHT_COLOR);
	
				int addressOffset = highlightedAddress.remainder(addressSpan).intValue();
				int wordOffset = addressOffset/wordSize;
	
				if (wordOffset >= firstWordIndex &&
				    wordOffset < firstWordIndex+currentNumWordsPerLine) {
					int relWordOffset = wordOffset-firstWordIndex;

					int wordAddressOffset = addressOffset%wordSize;
					int elemOffset = wordAddressOffset/memElemSize;

					int x1 = refStartX+
					         relWordOffset*refWordDeltaX+
					         elemOffset*elemDeltaX;
					int x2 = x1+elemDeltaX+(
						elemDeltaX < 0 ? 1 : -1
					)*ELEM_COL_GAP*charWidth;
	
					g.fillRect(
						Math.min(x1, x2), topY+lineNum*charHeight,
						Math.abs(x2-x1), charHeight
					);
				}
			}
		}

		// Advance the memory contents iterator to the first
		// visible memory location.
		contentIter.advance(firstWordOnLine*numElemsPerWord);
		diffIter.advance(firstWordOnLine*numElemsPerWord);
		
		// Render values.
		for (int line = 0; line < numLinesToShow && contentIter.hasNext(); line++) {
			int elem, word, refWordX, refElemX, leftX;
			// The first shown word is drawn at column 0 whatever its index.
			refWordX = refStartX;
			for (word=firstWordOnLine; word<=lastWordOnLine; word++) {
				refElemX = refWordX;
			    for (elem=0; elem < numElemsPerWord; elem++) {
					BigInteger value = contentIter.nextValue();
					String charStr = convertToCharacters(value, memElemSize);
					if (leftToRight) {
						leftX = refElemX;
					} else {
						leftX = refElemX - charStr.length()*charWidth;
					}

					// Character cells always use the memory-device colors, differing only for
					// changed values.
					gContent.setColor(diffIter.nextDiff() ?
					                  DIFF_MEMORY_DEVICE_VALUE_COLOR :
					                  MEMORY_DEVICE_VALUE_COLOR);
				    gContent.drawString(charStr, leftX, topY+charAscent);

					refElemX += elemDeltaX;
			    }
				refWordX += refWordDeltaX;
			}

			// Advance content and diff iterators past the elements of the
			// words not rendered on this line.
			int wordsNotRendered = currentNumWordsPerLine-(lastWordOnLine-firstWordOnLine+1);
			int elemsNotRendered = wordsNotRendered*numElemsPerWord;
			contentIter.advance(elemsNotRendered);
			diffIter.advance(elemsNotRendered);
			topY += charHeight;
		}

		gContent.dispose();

		// Draw horizontal line underneath header.
		g.setColor(HEADER_COLOR);
		g.drawLine(
			clip.x, charHeight-1,
			clip.x+clip.width, charHeight-1
		);

		// Print offset in column header.
		String headerText = "+0x" + Util.intToHex(firstWordIndex*wordSize, 0);
		if (leftToRight) {
			g.drawString(headerText, clip.x+CHAR_DISP_COL_GAP*charWidth, charAscent);
		} else {
			g.drawString(
				headerText,
				clip.x+clip.width-(CHAR_DISP_COL_GAP+headerText.length())*charWidth,
				charAscent
			);
		}
		
		// Draw a vertical dividing line on the left border of the
		// character display area to differentiate the value and
		// character displays.
		int colLineX;
		if (leftToRight) {
			// The divider sits in the middle of the 3-char lead gap.
			colLineX = clip.x+CHAR_DISP_COL_GAP*charWidth/2;
		} else {
			colLineX = clip.x+clip.width-CHAR_DISP_COL_GAP*charWidth/2;
		}
		g.setColor(CHAR_DISP_LINE_COLOR);
		g.drawLine(colLineX, 0, colLineX, getSize().height);
	}
	
	/**
	 * @return Number of words per line that fit in the panel,
	 * ignoring any user-specified number of words per line.
	 */
	protected int calculateNumWordsPerLineToShow() {
		int numAddressChars = 2*Globals.gProject.getArch().getMemoryAddressSize()+NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length()+3;
		Dimension size = getSize();
		
		// Compute a value for numWordsPerLine using character
		// width.
		int numWords;
		int sizeForContent = size.width-numAddressChars*charWidth;
		if (!showEquivChars) {
			// NOTE: Translate the available width into a number of
			//       word columns; 3 is added since the last word
			//       column needs no trailing gap.
			numWords =
				(sizeForContent/charWidth+3)/(numCharsPerWordCol+WORD_COL_GAP);
		} else {
			// Convert the available width into a number of word
			// and character column pairs.
			numWords = ((sizeForContent/charWidth+6-CHAR_DISP_COL_GAP)/
			            (numCharsPerWordCol+numCharsPerCharCol+
			             WORD_COL_GAP+CHAR_DISP_COL_GAP));
		}
		// At least one word per line is kept even when the panel is narrower than a single column.
		return Math.max(1, numWords);
	}

	/**
	 * @return Number of words which can be shown in the
	 * character display region.
	 */
	protected int calculateNumCharWordsPerLineToShow() {
		int numAddressChars = 2*Globals.gProject.getArch().getMemoryAddressSize()+NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length()+3;
		Dimension size = getSize();
		
		int sizeForContent = size.width-numAddressChars*charWidth;
		// Room is reserved for a character display of numWordsPerLine words. The result counts the
		// value columns that fit in the remaining width, capped at the current words per line.
		int sizeForCharDisplay = (numWordsPerLine*(numCharsPerCharCol+
		                                           CHAR_DISP_COL_GAP)-
		                          CHAR_DISP_COL_GAP+3)*charWidth;
		int sizeForValues = sizeForContent-sizeForCharDisplay;
		
		return Math.min(getNumWordsPerLine(),
			(sizeForValues/charWidth+3)/(numCharsPerWordCol+WORD_COL_GAP)
		);
	}
	
	protected void calculateRenderingParameters() {
		int wordSize = Globals.gProject.getArch().getMemoryWordSize();
		int numAddressChars = 2*Globals.gProject.getArch().getMemoryAddressSize()+NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length()+3;
		
		// Calculate the largest number of digits that can be
		// displayed with the given radix. For signed values,
		// add 1 to the number of digits to allow for the
		// sign character.
		numCharsPerMemElem =
			(int)Math.ceil(Math.log(
				BigInteger.ONE.shiftLeft(memElemSize*8).subtract(BigInteger.ONE).doubleValue()
			)/Math.log(numberFormat.getRadix()));
		if (numberFormat.isSigned()) {
			numCharsPerMemElem++;
		}
		// Lays out element digits separated by ELEM_COL_GAP, with no trailing gap. For example, a
		// 4-byte word shown as 1-byte hex elements takes 4*(2+1)-1 = 11 chars. numCharsPerMemElem
		// must already be set here, and the word counts computed below read both column widths.
		numCharsPerWordCol = (wordSize/memElemSize)*(numCharsPerMemElem+ELEM_COL_GAP)-ELEM_COL_GAP;
		// The character column shows one char per byte of the word, plus a gap between elements.
		// For example, a 4-byte word of 1-byte elements takes 4 + 3*1 = 7 chars.
		numCharsPerCharCol = (wordSize/memElemSize-1)*ELEM_COL_GAP+wordSize;
		
		// Calculate the number of words per displayed line.
		numWordsPerLine = calculateNumWordsPerLineToShow();

		// Determine number of words to display in the character
		// display region.
		numVisibleCharWordsPerLine = calculateNumCharWordsPerLineToShow();
		
		// Compute the render width for the actual number of
		// words per line.
		int actualNumWordsPerLine = getNumWordsPerLine();
		int memWordSize = Globals.gProject.getArch().getMemoryWordSize();
		
		int charsPerWord = ((memWordSize / memElemSize) * numCharsPerMemElem);
		// This local shadows the field of the same name. It equals (w/e)*(digits+1)-1, which
		// matches the field's value while ELEM_COL_GAP is 1.
		int numCharsPerWordCol = memWordSize/memElemSize-1+charsPerWord;
		
		if (!showEquivChars) {
			// Address chars plus word columns, minus the trailing gap. For example, 13 + 4*(11+3)
			// - 3 = 66 chars.
			this.renderWidth =
				(numAddressChars+actualNumWordsPerLine*
				                 (numCharsPerWordCol+WORD_COL_GAP)-WORD_COL_GAP)*charWidth;
		} else {
			this.renderWidth =
				(numAddressChars+actualNumWordsPerLine*(numCharsPerWordCol+WORD_COL_GAP)+
				 numVisibleCharWordsPerLine*(numCharsPerCharCol+CHAR_DISP_COL_GAP)-WORD_COL_GAP-CHAR_DISP_COL_GAP+3)*charWidth;
		}
	}
	
	public static String convertToCharacters(BigInteger value, int numBytes) {
		byte[] valueBytes = value.toByteArray();
		byte signByte = (byte)(valueBytes.length > 0 && (valueBytes[0]&0x80) != 0 ?
		                       0xFF : 0x00);
		StringBuffer str = new StringBuffer(numBytes);
		
		byte byteValue;
		for (int b=0; b < numBytes; b++) {
			// Right-aligns the minimal two's-complement bytes from BigInteger.toByteArray() into
			// numBytes slots. Missing leading slots get the sign byte, and surplus leading bytes
			// are dropped. For example, 0x41 with numBytes 2 gives [0x00, 0x41]. 0x80 with
			// numBytes 1 arrives as [0x00, 0x80], and only 0x80 is kept.
			int valueBytesIndex = b-(numBytes-valueBytes.length);
			byteValue = (valueBytesIndex >= 0 ?
			             valueBytes[valueBytesIndex] : signByte);
			str.append((char)byteValue);
		}
		return str.toString();
	}

	public static BigInteger convertFromCharacters(String valueStr) {
		// BigInteger's constructor(byte[]) requires the first byte
		// to be sign bits. To ensure that any signage actually
		// is treated correctly, we add a single 0 byte at the
		// beginning of "bytes" so that the sign bits are not
		// set.
		byte[] valueBytes = new byte[valueStr.length()+1];
		valueBytes[0] = 0;
		for (int i=0; i < valueStr.length(); i++) {
			// Only the low 8 bits of each char are kept. For example, "AB" becomes [0x00, 0x41,
			// 0x42], which is 0x4142. An empty string yields zero.
			valueBytes[i+1] = (byte)valueStr.charAt(i);
		}
		return new BigInteger(valueBytes);
	}

	/**
	 * EditingTextField is the text field used for editing
	 * values.
	 */
	protected class EditingTextField
		extends NumericalTextField
		implements FocusListener, KeyListener
		{
		protected boolean discardNextFocusLost;
		
		public EditingTextField() {
			super(0, false);

			addFocusListener(this);
			addKeyListener(this);
		}

		public void setCharacterMode() {
			// Set a new plain document.
			setDocument(new PlainDocument());
		}

		// FocusListener methods
		public void focusGained(FocusEvent e) {
		}
		
		public void focusLost(FocusEvent e) {
			if (discardNextFocusLost) {
				discardNextFocusLost = false;
				return;
			}
			
			// When focus is lost, commit the edit.
			if (editingAddress != null) {
				commitEdit();
			}
		}
		
		// KeyListener methods
		public void keyPressed(KeyEvent e) {
			switch (e.getKeyCode()) {
			case KeyEvent.VK_ENTER:
				// If return was pressed, commit the edit and
				// discard the next focus lost event so we don't
				// commit the change again.
				discardNextFocusLost = true;
				commitEdit();
				e.consume();
				break;
				
			case KeyEvent.VK_ESCAPE:
				// If ESC was pressed, cancel the edit and
				// discard the next focus lost event so we don't
				// commit the change again.
				discardNextFocusLost = true;
				cancelEdit();
				e.consume();
				break;
			}
		}
		public void keyReleased(KeyEvent e) {
		}
		public void keyTyped(KeyEvent e) {
		}
		
		protected void commitEdit() {
			if (editNotify.editingComplete(editingAddress, getText(), editingValue)) {
				stopEditing();
			} else {
				// Refocusing is deferred until the current key or focus event has been processed,
				// so the rejected value stays selected for correction.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						requestFocusInWindow();
						selectAll();
					}
				});
			}
		}
		
		protected void cancelEdit() {
			if (editNotify.editingCancelled(editingAddress, editingValue)) {
				stopEditing();
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						requestFocusInWindow();
						selectAll();
					}
				});
			}
		}
	}

	//--------------------------------------------------------------------------

	protected Lock renderLock;

	protected final MemoryView memoryView;
	protected EditingNotification editNotify;

	/** Dimensions of component when render parameters were last
	    set; painting is skipped while the current size differs. */
	protected Dimension renderDimensions;
	
	/** Target rendering width, in pixels. It accounts for the
	    actual number of words per line. This value is used to
	    right-justify values when necessary. */
	protected int renderWidth;
	
	// Display values
	protected BigInteger topAddress;
	protected int memElemSize;
	protected int numCharsPerMemElem;
	protected int numCharsPerWordCol;
	protected int numCharsPerCharCol;
	protected int numWordsPerLine;
	protected int numVisibleCharWordsPerLine;
	protected int userNumWordsPerLine;
	protected int numLinesToShow, numCompleteLinesToShow;
	protected int horzOffset;

	protected boolean leftToRight;
	protected Memory.ContentIterator contentIter;
	protected Memory.DiffIterator diffIter;
	
	// Display format
	protected NumberFormat numberFormat;
	protected boolean showEquivChars;
	
	// Temporary editing objects and parameters.
	protected BigInteger editingAddress;
	protected boolean editingValue;
	protected EditingTextField editingTextField;

	// Font metrics
	protected final int charWidth, charHeight, charAscent;
	
	// Colors
	
	public static final Color ADDRESS_COLOR                          = new Color(  0,   0, 128);
	public static final Color ADDRESS_COL_LINE_COLOR                 = new Color(225, 225, 255);
	public static final Color CHAR_DISP_LINE_COLOR                   = Color.BLACK;
	public static final Color HEADER_COLOR                           = new Color(160, 160, 160);
	public static final Color VALUE_HIGHLIGHT_COLOR                  = new Color(255, 225, 255);
	public static final Color OTHER_DEVICE_VALUE_COLOR               = new Color(150, 150, 150);
	public static final Color DIFF_NON_MEMORY_DEVICE_VALUE_COLOR     = new Color(255,   0,   0);
	public static final Color NON_MEMORY_DEVICE_VALUE_COLOR          = new Color(  0,   0, 255);
	public static final Color DIFF_MEMORY_DEVICE_VALUE_COLOR         = Color.RED;
	public static final Color MEMORY_DEVICE_VALUE_COLOR              = Color.BLACK;
	
	// Constants
	protected static final String UPDATING_CONTENT = "Updating...";
	/**
	 * This sentinel makes getNumWordsPerLine() return the count fitted to the panel width.
	 */
	protected static final int AUTO_NUM_WORDS_PER_LINE = -1;
	public static final int ADDRESS_COL_GAP = 3;
	public static final int CHAR_DISP_COL_GAP = 3;
	public static final int WORD_COL_GAP = 3;
	public static final int ELEM_COL_GAP = 1;
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {

		// With no layout manager, the editing field keeps the bounds computed in beginEdit.
		setLayout(null);

		setBackground(new java.awt.Color(255, 255, 255));
		// All column positions use the width of a space, so the font must be monospaced.
		setFont(new java.awt.Font("Monospaced", 0, 12));
	}
	
}
