package monitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import monitor.architecture.nios2.ConfigurationSerializeException;
import monitor.misc.FileExtensionFilter;
import monitor.misc.NumberFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The Util class contains miscellaneous static utility methods.
 */
public class Util {
	/**
	 * Reverses the byte order of the specified value, padding with its sign byte where needed.
	 * @param value A BigInteger value.
	 * @param numBytes The number of bytes in the binary representation of the value to flip the bytes of.
	 * @return The BigInteger value of the result.
	 */
	public static BigInteger flipBytes(BigInteger value, int numBytes) {
		// From big-endian to little-endian.
		byte[] valueBytes = value.toByteArray();
		
		// Determine padding needed.
		byte signByte = (byte)((valueBytes.length > 0) && ((valueBytes[0] & 0x80) != 0) ? 0xFF : 0x00);
		
		// Flip.
		byte[] flippedBytes = new byte[numBytes + 1];
		// Copies the low numBytes bytes of the value in reverse order into slots 1..numBytes, and
		// fills with the sign byte once the source bytes run out. For 0x1234 with numBytes 2,
		// toByteArray gives {0x12, 0x34}, which becomes {0, 0x34, 0x12}, that is 0x3412. Source
		// bytes above numBytes are dropped.
		for (int f = 1, i = valueBytes.length - 1; f <= numBytes; f++, i--) {
			flippedBytes[f] = (i >= 0) ? valueBytes[i] : signByte;
		}
		// A zero first byte makes the BigInteger constructor read the result as non-negative. For
		// -1 with numBytes 2 this gives {0, 0xFF, 0xFF}, which is 65535 rather than -1.
		flippedBytes[0] = 0;
		
		// Back to big-endian.
		return new BigInteger(flippedBytes);
	}
	
	/**
	 * Generates a string representation of a value using the specified number format and byte size.
	 * @param value A BigInteger value.
	 * @param numBytes The number of bytes in the binary representation of the value.
	 * @param numberFormat The number format to use.
	 * @param pad Whether or not leading zeroes will be applied to the string representation so that it has
	 *        the same length as the maximum possible value of <code>numBytes</code> bytes in the format's
	 *        radix.
	 * @param prefix Whether or not the number format's radix prefix will be applied.
	 * @return The string representation.
	 */
	public static String convertToString(BigInteger value, int numBytes, NumberFormat numberFormat, boolean pad, boolean prefix) {
		// When prefix is false, null is passed, so no prefix is added.
		return convertToString(value, numBytes, numberFormat.getRadix(), numberFormat.isSigned(), pad, (prefix ? numberFormat.getPrefix() : null));
	}
	
	/**
	 * Generates a string representation of a value using the specified radix and byte size.
	 * @param value A BigInteger value.
	 * @param numBytes The number of bytes in the binary representation of the value.
	 * @param radix The radix (base) to use for string representation.
	 * @param signed Whether or not the value is signed.
	 * @param pad Whether or not leading zeroes will be applied to the string representation so that it has
	 *        the same length as the maximum possible value of <code>numBytes</code> bytes in the specified
	 *        <code>radix</code>.
	 * @param prefix An optional radix prefix to put before the string representation of the number.
	 * @return The string representation.
	 */
	public static String convertToString(BigInteger value, int numBytes, int radix, boolean signed, boolean pad, String prefix) {
		// Convert to signed value if needed.
		if (!signed) {
			// For unsigned output, a negative value wraps modulo 2^(8*numBytes). With numBytes 1,
			// -1 becomes 256 - 1 = 255.
			if (value.signum() < 0) {
				value = BigInteger.ONE.shiftLeft(numBytes * 8).add(value);
			}
		} else if (value.compareTo(BigInteger.ONE.shiftLeft((numBytes * 8) - 1)) >= 0) {
			// For signed output, values at or above 2^(8*numBytes-1) are taken as two's
			// complement. With numBytes 1, 200 becomes 200 - 256 = -56.
			value = value.subtract(BigInteger.ONE.shiftLeft(numBytes * 8));
		}
		
		// Get string value of the absolute value of value.
		boolean negative = (value.signum() < 0);
		value = value.abs();
		// Digits are built from the absolute value so that padding and prefix go between the sign
		// and the digits.
		StringBuilder str = new StringBuilder(value.toString(radix).toUpperCase());
		
		// Pad.
		if (pad) {
			// :TRICKY:
			// Ok this is a little tricky, but basically we want to determine how many digits need to be in
			// each string value and pad it no matter what. Based on the number of bytes and the radix, we
			// take the log of the maximum possible value and then divide by the log of the base to determine
			// the number of digits required, rounding up.
			int requiredLength = (int)Math.ceil(Math.log(Math.pow(2, numBytes * 8) - 1) / Math.log(radix));
			// requiredLength is the digit count of 2^(8*numBytes)-1 in this radix. With one byte,
			// log(255)/log(16) is about 1.99, giving 2 hex digits, and log(255)/log(10) is about
			// 2.41, giving 3 decimal digits. A string already at least this long is left as is.
			while (str.length() < requiredLength) {
				str.insert(0, '0');
			}
		}
		
		// Add prefix, if any.
		if (prefix != null) {
			str.insert(0, prefix);
		}
		
		// Add sign, if any.
		if (negative) {
			// The sign goes in last so that it comes before the prefix, as in "-0x38".
			str.insert(0, '-');
		}
		
		// Create and return string.
		return str.toString();
	}
	
	/**
	 * Parses the specified string using the specified format and generates a value.
	 * @param str The string to parse.
	 * @param numberFormat The number format of the string value.
	 * @return A BigInteger representation of the string value.
	 */
	public static BigInteger convertFromString(String str, int numBytes, NumberFormat numberFormat) {
		return convertFromString(str, numBytes, numberFormat.getRadix(), numberFormat.isSigned());
	}
	
	/**
	 * Parses the specified string using the specified radix and generates a value.
	 * @param str The string to parse.
	 * @param radix The radix (base) of the string value.
	 * @return A BigInteger representation of the string value.
	 */
	public static BigInteger convertFromString(String str, int numBytes, int radix, boolean signed) {
		// Throws NumberFormatException on an empty string or on digits outside the radix. A
		// leading '-' or '+' is accepted.
		BigInteger value = new BigInteger(str, radix);
		
		// Convert from signed value if needed.
		if (!signed) {
			// Uses the same mapping as convertToString, so the two round-trip. "FF" read as signed
			// with numBytes 1 gives 255, which becomes -1.
			if (value.signum() < 0) {
				value = BigInteger.ONE.shiftLeft(numBytes * 8).add(value);
			}
		} else if (value.compareTo(BigInteger.ONE.shiftLeft((numBytes * 8) - 1)) >= 0) {
			value = value.subtract(BigInteger.ONE.shiftLeft(numBytes * 8));
		}
		
		return value;
	}
	
	/**
	 * Generates a hex string representation of the given integer and pads it with 0s if necessary to reach
	 * the given minimum width.
	 * @param i The integer to generate a hex string for.
	 * @param minWidth The minimum width of the string.
	 * @return The hex string.
	 */
	public static String intToHex(int i, int minWidth) {
		// A negative int gives all 8 two's-complement digits in lower case. minWidth only pads and
		// never truncates.
		String hex = Integer.toHexString(i);
		while (hex.length() < minWidth) {
			hex = "0" + hex;
		}
		return hex;
	}
	
	/**
	 * Parses a hex string as an integer.
	 * @param hex The hex string.
	 * @return The integer value.
	 */
	public static int hexToInt(String hex) {
		// "80000000" and above are out of int range and throw NumberFormatException. Such values
		// need a leading '-'.
		return Integer.valueOf(hex, 16);
	}
	
	/**
	 * Generates a hex string representation of the given long and pads it with 0s if necessary to reach
	 * the given minimum width.
	 * @param l The long to generate a hex string for.
	 * @param minWidth The minimum width of the string.
	 * @return The hex string.
	 */
	public static String longToHex(long l, int minWidth) {
		String hex = Long.toHexString(l);
		while (hex.length() < minWidth) {
			hex = "0" + hex;
		}
		return hex;
	}
	
	/**
	 * Generates an octal string representation of the given long and pads it with 0s if necessary to reach
	 * the given minimum width.
	 * @param l The long to generate an octal string for.
	 * @param minWidth The minimum width of the string.
	 * @return The octal string.
	 */
	public static String longToOctal(long l, int minWidth) {
		String oct = Long.toOctalString(l);
		while (oct.length() < minWidth) {
			oct = "0" + oct;
		}
		return oct;
	}
	
	/**
	 * Generates a binary string representation of the given long and pads it with 0s if necessary to reach
	 * the given minimum width.
	 * @param l The long to generate a binary string for.
	 * @param minWidth The minimum width of the string.
	 * @return The binary string.
	 */
	public static String longToBinary(long l, int minWidth) {
		String bin = Long.toBinaryString(l);
		while (bin.length() < minWidth) {
			bin = "0" + bin;
		}
		return bin;
	}
	
	/**
	 * Parses a hex string as a long.
	 * @param hex The hex string.
	 * @return The long value.
	 */
	public static long hexToLong(String hex) {
		// Like hexToInt, a value over Long.MAX_VALUE throws, so the output of longToHex for a
		// negative long cannot be parsed back here.
		return Long.valueOf(hex, 16);
	}
	
	/**
	 * Parses an octal string as a long.
	 * @param oct The octal string.
	 * @return The long value.
	 */
	public static long octToLong(String oct) {
		return Long.valueOf(oct, 8);
	}
	
	/**
	 * Parses a binary string as a long.
	 * @param bin The binary string.
	 * @return The long value.
	 */
	public static long binaryToLong(String bin) {
		return Long.valueOf(bin, 2);
	}
	
	/**
	 * Changes the endianness of a 32-bit value from little endian to big endian, or vice versa.
	 * @param value The value to swap endianness on.
	 * @return The value with its endianness swapped.
	 */
	public static long swapEndianness32(long value) {
		long swappedValue = 0;
		for (int i = 0; i < 4; i++) {
			swappedValue <<= 8;
			// Only the low 4 bytes are read and bits above 32 are ignored, so the result is always
			// in 0..2^32-1. 0x11223344 becomes 0x44332211.
			swappedValue |= value & 0xFF;
			value >>= 8;
		}
		return swappedValue;
	}
	
	/**
	 * Changes the endianness of a 32-bit value from little endian to big endian, or vice versa.
	 * @param value The value to swap endianness on.
	 * @return The value with its endianness swapped.
	 */
	public static int swapEndianness32(int value) {
		int swappedValue = 0;
		for (int i = 0; i < 4; i++) {
			swappedValue <<= 8;
			// Unlike the long version, the result can be negative. 0x000000FF becomes 0xFF000000.
			swappedValue |= value & 0xFF;
			value >>= 8;
		}
		return swappedValue;
	}
	
	/**
	 * Changes the endianness of a 16-bit value from little endian to big endian, or vice versa.
	 * @param value The value to swap endianness on.
	 * @return The value with its endianness swapped.
	 */
	public static int swapEndianness16(int value) {
		int swappedValue = 0;
		for (int i = 0; i < 2; i++) {
			swappedValue <<= 8;
			// Only the low 2 bytes are kept. 0x1234 becomes 0x3412 and higher bits are discarded.
			swappedValue |= value & 0xFF;
			value >>= 8;
		}
		return swappedValue;
	}

	/** Checks whether or not the value is a power of 2.  0 counts as being a power of 2. */
	public static boolean isPowerOf2(int value) {
		if (value == 0) return true;
		while (true) {
			// Shifts past trailing zeros to the lowest set bit. The value is a power of 2 only if
			// no bits remain above it. For 12, 1100 shifts to 11, then to 1, which is nonzero, so
			// the result is false. A negative value keeps sign bits under the arithmetic shift, so
			// it always yields false. The loop ends for every nonzero input.
			if ((value & 1) == 1) {
				value = value >> 1;
				return (value == 0);
			} else {
				value = value >> 1;
			}
		}
	}
	
	/** Checks whether or not the value is a power of 2.  0 counts as being a power of 2. */
	public static boolean isPowerOf2(long value) {
		if (value == 0) return true;
		while (true) {
			if ((value & 1) == 1) {
				value = value >> 1;
				return (value == 0);
			} else {
				value = value >> 1;
			}
		}
	}
	
	/**
	 * Copy the file with the name <code>src</code> to a file with the name <code>dest</code>.  Any existing file
	 * with the name <code>dest</code> will be overwritten.
	 * @param src The path of the source file.
	 * @param dest The path where the target file will be created.
	 */
	public static void copyFile(String src, String dest) throws IOException {
		File srcFile = new File(src);
		File destFile = new File(dest);
		
		FileChannel in = null;
		FileChannel out = null;
		
		try {
			in = new FileInputStream(srcFile).getChannel();
			// in is assigned first, so if opening the destination fails, the finally block still
			// closes the source.
			out = new FileOutputStream(destFile).getChannel();
			in.transferTo(0, in.size(), out);
		} finally {
			if (in != null) in.close();
			if (out != null) out.close();
		}
	}
	
	/**
	 * Determines which file was selected by processing the specified filename.  If the filename refers to
	 * an existing file, then it is returned.  Otherwise, the file chooser's file filter is consulted.  If the
	 * filter is an instance of FileExtensionFilter, then it is used to construct a new filename using the
	 * filter's file extensions.  The files with the new names are tested in succession to determine which
	 * one exists and whether or not it is actually a file.  If such a file is found, then it is selected in
	 * the file chooser and returned.  Otherwise, the original filename is returned.
	 * @param filename The filename of the file to process.
	 * @param fileChooser The JFileChooser instance that the selection is being made for.
	 * @return The processed filename, with forward slashes as separators.
	 */
	public static String processFileChooserFilename(String filename, JFileChooser fileChooser) {
		String result = filename;
		if (!isFile(filename)) {
			// Check filter to determine if an extension should be added.
			FileFilter fileFilter = fileChooser.getFileFilter();
			if (fileFilter instanceof FileExtensionFilter) {
				String[] fileExts = ((FileExtensionFilter)fileFilter).getFileExtensions();
				for (int i = 0; i < fileExts.length; i++) {
					// Candidates are tried in the order the filter lists its extensions, and the
					// first existing regular file wins.
					String newFilePath = filename + '.' + fileExts[i];
					File newFile = new File(newFilePath);
					if (newFile.exists() && newFile.isFile()) {
						// Found a filename.
						result = newFilePath;
						fileChooser.setSelectedFile(newFile);
						break;
					}
				}
			}
		}
		
		// Replace backslashes with forward slashes.
		if (result != null) {
			// This only has an effect where the platform separator is not '/'.
			result = result.replace(File.separatorChar, '/');
		}
		
		return result;
	}
	
	/** Tests whether or not the specified file is, a) a normal file, and b) exists. */
	public static boolean isFile(File file) {
		return file.exists() && file.isFile();
	}
	
	/** Tests whether or not the specified file is, a) a normal file, and b) exists. */
	public static boolean isFile(String filename) {
		return isFile(new File(filename));
	}
	
	/** Tests whether or not the specified path is, a) a directory, and b) exists. */
	public static boolean isDirectory(File directory) {
		return directory.exists() && directory.isDirectory();
	}
	
	/** Tests whether or not the specified path is, a) a directory, and b) exists. */
	public static boolean isDirectory(String pathname) {
		return isDirectory(new File(pathname));
	}
	
	/**
	 * Helper function to get elements of a given name from an XML tag.  If the number of elements was not
	 * expected, then a ConfigurationSerializeException is thrown.
	 * @param parent The parent XML tag to get elements from.
	 * @param elementName The name of the elements to retrieve.
	 * @param numElements The number of elements to expect, or -1 for no expected number.
	 * @return The NodeList with elements of the specified name.
	 * @throws ConfigurationSerializeException If the wrong number of elements was found.
	 */
	public static NodeList XMLGetElementsByTagName(Element parent, String elementName, int numElements) throws ConfigurationSerializeException {
		// Matches all descendants with this name, not only direct children, so nested elements
		// count toward numElements.
		NodeList nodeList = parent.getElementsByTagName(elementName);
		// -1 turns off the count check.
		if (numElements != -1 && nodeList.getLength() != numElements) {
			throw new ConfigurationSerializeException("\nInvalid program configuration.\nExpected " + numElements + " '" + elementName + "' element(s).");
		}
		return nodeList;
	}
	
	/** Gets the text that is the value of an XML element. */
	public static String XMLGetElementText(Element element) throws ConfigurationSerializeException {
		Node curChildNode = element.getFirstChild();
		while (curChildNode != null) {
			// Returns the first Text child even if it holds only whitespace. CDATA sections are
			// Text nodes and qualify too. An element with no Text child throws.
			if (curChildNode instanceof Text) {
				return curChildNode.getNodeValue();
			}
			curChildNode = curChildNode.getNextSibling();
		}
		throw new ConfigurationSerializeException("Could not find text value in element '" + element.getNodeName() + "'.");
	}
	
	/**
	 * Converts file paths relative to the specified reference directory to absolute paths in the given XML
	 * document, or makes the reverse conversion if <code>makeRelative</code> is true.
	 * @param doc The XML document to convert.
	 * @param refDir The path of the reference directory to use as the root for relative paths.
	 * @param makeRelative If true, convert absolute paths into paths relative to the reference
	 *        directory.  If false, convert paths relative to the reference directory into absolute paths.
	 */
	public static void processXMLDocFilePaths(Document doc, String refDir, boolean makeRelative) {
		// Tokenize reference directory path.
		StringTokenizer refDirTokens = new StringTokenizer(refDir, "/");
		// StringTokenizer drops empty tokens, so leading, doubled and trailing '/' do not matter:
		// "/a/b/" gives {a, b}. Only '/' separates, so refDir must already use forward slashes.
		String[] refDirParts = new String[refDirTokens.countTokens()];
		for (int i = 0; i < refDirParts.length; i++) {
			refDirParts[i] = refDirTokens.nextToken();
		}
		
		// Recursively process this element.
		processXMLDocFilePathsElement(doc.getDocumentElement(), refDir, refDirParts, makeRelative);
	}
	
	/**
	 * Converts file paths relative to the specified reference directory to absolute paths in the given XML
	 * element and its children elements, or makes the reverse conversion if <code>makeRelative</code> is true.
	 * @param element The XML element to convert along with its children nodes.
	 * @param refDir The path of the reference directory to use as the root for relative paths.
	 * @param refDirParts A tokenization of the reference directory path.
	 * @param makeRelative If true, convert absolute paths into paths relative to the reference
	 *        directory.  If false, convert paths relative to the reference directory into absolute paths.
	 */
	private static void processXMLDocFilePathsElement(Element element, String refDir, String[] refDirParts, boolean makeRelative) {
		// Check for "filepath" attribute.
		String filepathAttr = element.getAttribute("filepath");
		// The attribute applies only to this element's own Text children. Nested elements are
		// judged by their own attribute.
		boolean processTextNodes = (filepathAttr.equals("true"));
		
		// Process children.
		Node curChildNode = element.getFirstChild();
		while (curChildNode != null) {
			if (curChildNode instanceof Element) {
				processXMLDocFilePathsElement((Element)curChildNode, refDir, refDirParts, makeRelative);
			} else if (processTextNodes && curChildNode instanceof Text) {
				String path = curChildNode.getNodeValue();
				// Separators are normalized before tokenizing, since makeRelativePath splits on
				// '/' only.
				path = path.replace(File.separatorChar, '/');
					
				if (makeRelative) {
					curChildNode.setNodeValue(makeRelativePath(refDirParts, path));
				} else {
					curChildNode.setNodeValue(makeAbsolutePath(refDir, path));
				}
			}
			curChildNode = curChildNode.getNextSibling();
		}
	}
	
	/**
	 * Converts an absolute path into a path relative to the given reference directory.
	 * @param refDirParts A tokenization of the reference directory path.
	 * @param absPath The text content of the node representing the absolute path.
	 * @return The path relative to the reference directory.
	 */
	private static String makeRelativePath(String[] refDirParts, String absPath) {
		// Tokenize path.
		StringTokenizer absPathTokens = new StringTokenizer(absPath, "/");
		String[] absPathParts = new String[absPathTokens.countTokens()];
		for (int i = 0; i < absPathParts.length; i++) {
			absPathParts[i] = absPathTokens.nextToken();
		}
		
		// If the beginning does not match the reference directory, then the path shouldn't be changed.
		int index = 0;
		while ((index < refDirParts.length && index < absPathParts.length)
				&& refDirParts[index].equals(absPathParts[index])) {
			index++;
		}
		// With no leading component in common, the path is returned unchanged. Comparison is
		// case-sensitive.
		if (index == 0) {
			// The path wasn't relative at all.
			return absPath;
		}
		
		// Construct relative path with the appropriate number of "../"s to
		// account for the difference in the reference and absolute paths.
		StringBuffer relPath = new StringBuffer();
		// Each reference component past the common prefix adds one "../". With refDir /home/u/proj
		// and path /home/u/lib/x.c, two components match and the result is "../lib/x.c". If the
		// path equals refDir, the result is the empty string.
		for (int i = index; i < refDirParts.length; i++) {
			relPath.append("..");
			relPath.append('/');
		}
		for (int i = index; i < absPathParts.length; i++) {
			relPath.append(absPathParts[i]);
			// No '/' at the end.
			if (i < absPathParts.length - 1) {
				relPath.append('/');
			}
		}
		
		return relPath.toString();
	}
	
	/**
	 * Converts a path that is relative to the given directory into an absolute path.
	 * @param refDir The path of the reference directory used as the root for relative paths.
	 * @param relPath The text content of the node representing the path relative to the reference
	 *        directory.
	 * @return The absolute path.
	 */
	private static String makeAbsolutePath(String refDir, String relPath) {
		// Check to see if the path is actually absolute.
		if (new File(relPath).isAbsolute()) {
			return relPath;
		}
		
		// Make absolute.
		File absFile = new File(refDir + '/' + relPath);
		String absPath;
		try {
			// The canonical path resolves ".." and links. The fallback absolute path keeps them as
			// written.
			absPath = absFile.getCanonicalPath();
		} catch (IOException e) {
			// Try getting the absolute path instead.
			absPath = absFile.getAbsolutePath();
		}
		
		// Replace system separators again, since the resolved path uses them.
		absPath = absPath.replace(File.separatorChar, '/');
		
		return absPath;
	}
	
	/**
	 * Finds and returns the first object in the list equaling the specified object as tested using the
	 * object's <code>equals()</code> method.  Null objects in the list are skipped.
	 * @param list The list of objects to test against.
	 * @param object The object to find in the list.
	 * @return The matching object in the list, or null if no object was found.
	 */
	public static <T> T findObjectInList(List<T> list, T object) {
		if (list == null) {
			return null;
		}

		Iterator<T> iter = list.iterator();
		while (iter.hasNext()) {
			T listObj = iter.next();
			// equals is called on the list element, so a null object never matches. The list's own
			// instance is returned, not the argument.
			if (listObj != null && listObj.equals(object)) {
				return listObj;
			}
		}

		return null;
	}
	
	
	public static void deleteDirectory(String dir) {
		deleteDirectory(new File(dir));
	}
	
	/** Deletes the specified directory and its subdirectories and files. */
	public static void deleteDirectory(File dir) {
		// A path that is not a directory skips the listing but still reaches the delete below, so
		// a plain file is removed as well.
		if (isDirectory(dir)) {
			File[] listing = dir.listFiles();
			for (int i = 0; i < listing.length; i++) {
				if (isDirectory(listing[i])) {
					deleteDirectory(listing[i]);
				} else {
					listing[i].delete();
				}
			}
		}
		
		// Runs after the contents are removed, because File.delete only removes an empty
		// directory. Failed deletes are ignored.
		dir.delete();
	}
	
	
	/**
	 * Generates a MD5 hash for a file.  The hash is returned as a string of digits in base 16.
	 * @param filename The name of the file to generate a MD5 hash for.
	 * @return The file's MD5 hash, or null on error.
	 */
	public static String computeFileMD5(String filename) {
		// Obtain an MD5 digester.
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		
		// File in to compute MD5 hash for.
		File file = new File(filename);
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return null;
		}
		
		// Compute MD5 hash.
		byte[] buffer = new byte[10240];
		int numRead = 0;
		try {
			// read returns -1 at end of file, which ends the loop.
			while ((numRead = in.read(buffer)) > 0){
				digest.update(buffer, 0, numRead);
			}
			
			// Produce hex string.
			byte[] md5hash = digest.digest();
			// Signum 1 makes the 16 hash bytes read as a positive number, so no '-' appears in the
			// output.
			BigInteger bigInt = new BigInteger(1, md5hash);
			return bigInt.toString(16);
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (in != null)	in.close();
			} catch (IOException e) {
				// A failed close returns null even after the hash was computed, because a return
				// in finally overrides the one in try.
				return null;
			}
		}
	}
	
	private Util() {}
}
