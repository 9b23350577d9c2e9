/*
 * Splits each line of Nios II assembly into coloured tokens for the jEdit syntax text area.
 * markTokensImpl walks the line as a state machine over Token.NULL, two comment states and two
 * literal states, and calls doKeyword at each non-word character to look up the word that just
 * ended. Both methods share the two offset fields, which are reset at the start of every line. The
 * state returned for one line is what lets a block comment span lines.
 */
package monitor.ui.view.editorview;

import javax.swing.text.Segment;

import org.syntax.jedit.KeywordMap;
import org.syntax.jedit.tokenmarker.Token;
import org.syntax.jedit.tokenmarker.TokenMarker;

public class Nios2AsmTokenMarker extends TokenMarker {
	/**
	 * Map from word to token id; the no-argument constructor uses the shared map from getKeywords.
	 */
	protected KeywordMap keywords;
	/**
	 * Start of the text not yet passed to addToken; every token length is measured from here.
	 */
	protected int lastOffset;
	/**
	 * Start of the word being read, set just past the last delimiter by doKeyword; a lookup spans
	 * from here to the next delimiter.
	 */
	protected int lastKeyword;
	private static KeywordMap niosKeywords;

	/**
	 * Creates a new <code>Nios2AsmTokenMarker</code>.
	 */
	public Nios2AsmTokenMarker() {
		this(getKeywords());
	}

	/**
	 * Creates a new <code>Nios2AsmTokenMarker</code> that uses the
	 * specified keyword map. This is used to add additional keywords.
	 * 
	 * @param keywords
	 *            The keyword map to use
	 */
	public Nios2AsmTokenMarker(KeywordMap keywords) {
		this.keywords = keywords;
	}

	/**
	 * Returns Token.NULL, or COMMENT1 or COMMENT2 while a slash-star comment is still open. length
	 * is an absolute end index into array, not a count.
	 */
	protected byte markTokensImpl(byte token, Segment line, int lineIndex) {
		char[] array = line.array;
		int offset = line.offset;
		lastOffset = offset;
		lastKeyword = offset;
		int length = line.count + offset;
		boolean backslash = false;
		boolean dot = false;

		loop: for (int i = offset; i < length; i++) {
			int i1 = (i + 1);

			char c = array[i];
			// Each backslash flips the flag, so a pair cancels and only an odd run escapes the
			// next quote.
			if (c == '\\') {
				backslash = !backslash;
			} else {
				switch (token) {
				case Token.NULL:
					switch (c) {
					case ':':
						// A colon ends a label only while lastKeyword still equals offset, that
						// is, before any delimiter on the line. For "loop: add" at offset 0, at
						// i=4 "loop" is not a keyword and the LABEL token covers 5 characters,
						// "loop:". With leading spaces the first space moves lastKeyword, so no
						// label is marked.
						if (lastKeyword == offset) {
							if (doKeyword(line, i, c))
								break;
							backslash = false;
							addToken(i1 - lastOffset, Token.LABEL);
							lastOffset = lastKeyword = i1;
						} else if (doKeyword(line, i, c))
							break;
						break;
					// The hash and the rest of the line become one comment token and the scan
					// stops; the state stays NULL for the next line.
					case '#':
						addToken(i - lastOffset, token);
						addToken(length - i, Token.COMMENT1);
						lastOffset = lastKeyword = length;
						break loop;
					// An unescaped double quote flushes the pending text and opens a string whose
					// first character is the quote.
					case '"':
						doKeyword(line, i, c);
						if (backslash)
							backslash = false;
						else {
							addToken(i - lastOffset, token);
							token = Token.LITERAL1;
							lastOffset = lastKeyword = i;
						}
						break;
					case '\'':
						doKeyword(line, i, c);
						if (backslash)
							backslash = false;
						else {
							addToken(i - lastOffset, token);
							token = Token.LITERAL2;
							lastOffset = lastKeyword = i;
						}
						break;
					// A dot starts a directive coloured as LITERAL2, which ends at the next space,
					// tab or newline, or at the end of the line. For ".word 5" the first token is
					// ".word " (6 characters), and "5" is then read in the NULL state.
					case '.':
						doKeyword(line, i, c);
						if (dot)
							dot = false;
						else {
							addToken(i - lastOffset, token);
							token = Token.LITERAL2;
							lastOffset = lastKeyword = i;
						}
						break;

					// Slash-star opens a block comment that may continue past this line, as
					// COMMENT2 when a third star follows and COMMENT1 otherwise; double slash
					// makes the rest of the line COMMENT1 and stops the scan.
					case '/':
						backslash = false;
						doKeyword(line, i, c);
						if (length - i > 1) {
							switch (array[i1]) {
							case '*':
								addToken(i - lastOffset, token);
								lastOffset = lastKeyword = i;
								if (length - i > 2 && array[i + 2] == '*')
									token = Token.COMMENT2;
								else
									token = Token.COMMENT1;
								break;
							case '/':
								addToken(i - lastOffset, token);
								addToken(length - i, Token.COMMENT1);
								lastOffset = lastKeyword = length;
								break loop;
							}
						}
						break;
					// Letters, digits and underscores extend the current word; any other character
					// ends it and triggers the lookup.
					default:
						backslash = false;
						if (!Character.isLetterOrDigit(c) && c != '_') {
							doKeyword(line, i, c);
						}

						break;
					}
					break;
				// Only star-slash matters here; i steps over the slash so the closing pair belongs
				// to the comment token and scanning resumes after it.
				case Token.COMMENT1:
				case Token.COMMENT2:
					backslash = false;
					if (c == '*' && length - i > 1) {
						if (array[i1] == '/') {
							i++;
							addToken((i + 1) - lastOffset, token);
							token = Token.NULL;
							lastOffset = lastKeyword = i + 1;
						}
					}
					break;
				case Token.LITERAL1:
					if (backslash)
						backslash = false;
					else if (c == '"') {
						addToken(i1 - lastOffset, token);
						token = Token.NULL;
						lastOffset = lastKeyword = i1;
					}
					break;
				// LITERAL2 serves both quoted characters and dot directives. A closing single
				// quote is added as LITERAL1, so quoted characters get string colouring.
				case Token.LITERAL2:
					if (backslash)
						backslash = false;
					else if (c == '\'') {
						addToken(i1 - lastOffset, Token.LITERAL1);
						token = Token.NULL;
						lastOffset = lastKeyword = i1;
					}
					// Otherwise a dot run ends at whitespace, which is included in the token, or
					// at the last character of the line.
					if (dot)
						dot = false;
					else if ((c == ' ' || c == '\t' || c == '\n'
							|| i == (length - 1))
							&& (token != Token.LITERAL2 || array[lastOffset] != '\'')) {
						// The array[lastOffset] test exempts a run opened by a single quote, so
						// quoted text may hold spaces; only a dot run ends at whitespace.
						addToken(i1 - lastOffset, token);
						token = Token.NULL;
						lastOffset = lastKeyword = i1;
					}
					break;
				default:
					throw new InternalError("Invalid state: " + token);
				}
			}

		}
		// Looks up the word still open at the end of the line, with length as the delimiter
		// position.
		if (token == Token.NULL)
			doKeyword(line, length, '\0');
		// An unclosed string or quoted character is marked INVALID and not carried into the next
		// line; otherwise the rest of the line is added with the current state as its id.
		switch (token) {
		case Token.LITERAL1:
		case Token.LITERAL2:
			addToken(length - lastOffset, Token.INVALID);
			token = Token.NULL;
			break;
		case Token.KEYWORD2:
			addToken(length - lastOffset, token);
			if (!backslash)
				token = Token.NULL;

		default:
			addToken(length - lastOffset, token);
			break;
		}
		return token;
	}

	/**
	 * Returns the keywords for NIOS modes
	 */
	public static KeywordMap getKeywords() {
		// The first call fills the map and later calls return that same instance, so every default
		// marker shares it.
		if (niosKeywords == null) {
			niosKeywords = new KeywordMap(false);

			// add Nios2 opcodes as KEYWORD1
			niosKeywords.add("add", Token.KEYWORD1);
			niosKeywords.add("addi", Token.KEYWORD1);
			niosKeywords.add("andhi", Token.KEYWORD1);
			niosKeywords.add("andi", Token.KEYWORD1);
			niosKeywords.add("beq", Token.KEYWORD1);
			niosKeywords.add("bge", Token.KEYWORD1);
			niosKeywords.add("bgeu", Token.KEYWORD1);
			niosKeywords.add("bgt", Token.KEYWORD1);
			niosKeywords.add("bgtu", Token.KEYWORD1);
			niosKeywords.add("ble", Token.KEYWORD1);
			niosKeywords.add("bleu", Token.KEYWORD1);
			niosKeywords.add("blt", Token.KEYWORD1);
			niosKeywords.add("bltu", Token.KEYWORD1);
			niosKeywords.add("bne", Token.KEYWORD1);
			niosKeywords.add("br", Token.KEYWORD1);
			niosKeywords.add("break", Token.KEYWORD1);
			niosKeywords.add("bret", Token.KEYWORD1);
			niosKeywords.add("call", Token.KEYWORD1);
			niosKeywords.add("callr", Token.KEYWORD1);

			niosKeywords.add("cmpeq", Token.KEYWORD1);
			niosKeywords.add("cmpeqi", Token.KEYWORD1);
			niosKeywords.add("cmpge", Token.KEYWORD1);
			niosKeywords.add("cmpgei", Token.KEYWORD1);
			niosKeywords.add("cmpeqi", Token.KEYWORD1);
			niosKeywords.add("cmpgeu", Token.KEYWORD1);
			niosKeywords.add("cmpgeui", Token.KEYWORD1);
			niosKeywords.add("cmpgt", Token.KEYWORD1);
			niosKeywords.add("cmpgti", Token.KEYWORD1);
			niosKeywords.add("cmpgtu", Token.KEYWORD1);
			niosKeywords.add("cmpgtui", Token.KEYWORD1);
			niosKeywords.add("cmple", Token.KEYWORD1);
			niosKeywords.add("cmplei", Token.KEYWORD1);
			niosKeywords.add("cmpleu", Token.KEYWORD1);
			niosKeywords.add("cmpleui", Token.KEYWORD1);
			niosKeywords.add("cmplt", Token.KEYWORD1);
			niosKeywords.add("cmplti", Token.KEYWORD1);
			niosKeywords.add("cmpltu", Token.KEYWORD1);
			niosKeywords.add("cmpltui", Token.KEYWORD1);
			niosKeywords.add("cmpne", Token.KEYWORD1);
			niosKeywords.add("cmpnei", Token.KEYWORD1);
			niosKeywords.add("custom", Token.KEYWORD1);
			niosKeywords.add("div", Token.KEYWORD1);
			niosKeywords.add("divu", Token.KEYWORD1);
			niosKeywords.add("eret", Token.KEYWORD1);
			niosKeywords.add("flushd", Token.KEYWORD1);
			niosKeywords.add("flushda", Token.KEYWORD1);
			niosKeywords.add("flushi", Token.KEYWORD1);
			niosKeywords.add("flushp", Token.KEYWORD1);
			niosKeywords.add("initd", Token.KEYWORD1);
			niosKeywords.add("initda", Token.KEYWORD1);
			niosKeywords.add("initi", Token.KEYWORD1);
			niosKeywords.add("jmp", Token.KEYWORD1);
			niosKeywords.add("jmpi", Token.KEYWORD1);
			niosKeywords.add("ldb", Token.KEYWORD1);
			niosKeywords.add("ldbio", Token.KEYWORD1);
			niosKeywords.add("ldbu", Token.KEYWORD1);
			niosKeywords.add("ldbuio", Token.KEYWORD1);
			niosKeywords.add("ldh", Token.KEYWORD1);
			niosKeywords.add("ldhio", Token.KEYWORD1);
			niosKeywords.add("ldhu", Token.KEYWORD1);
			niosKeywords.add("ldhuio", Token.KEYWORD1);
			niosKeywords.add("ldw", Token.KEYWORD1);
			niosKeywords.add("ldwio", Token.KEYWORD1);
			niosKeywords.add("mov", Token.KEYWORD1);
			niosKeywords.add("movhi", Token.KEYWORD1);
			niosKeywords.add("movi", Token.KEYWORD1);
			niosKeywords.add("movia", Token.KEYWORD1);
			niosKeywords.add("movui", Token.KEYWORD1);
			niosKeywords.add("mul", Token.KEYWORD1);
			niosKeywords.add("muli", Token.KEYWORD1);
			niosKeywords.add("mulxss", Token.KEYWORD1);
			niosKeywords.add("mulxsu", Token.KEYWORD1);
			niosKeywords.add("mulxuu", Token.KEYWORD1);
			niosKeywords.add("nextpc", Token.KEYWORD1);
			niosKeywords.add("nop", Token.KEYWORD1);
			niosKeywords.add("nor", Token.KEYWORD1);
			niosKeywords.add("or", Token.KEYWORD1);
			niosKeywords.add("orhi", Token.KEYWORD1);
			niosKeywords.add("ori", Token.KEYWORD1);
			niosKeywords.add("rdctl", Token.KEYWORD1);
			niosKeywords.add("rdprs", Token.KEYWORD1);
			niosKeywords.add("ret", Token.KEYWORD1);
			niosKeywords.add("rol", Token.KEYWORD1);
			niosKeywords.add("roli", Token.KEYWORD1);
			niosKeywords.add("ror", Token.KEYWORD1);
			niosKeywords.add("sll", Token.KEYWORD1);
			niosKeywords.add("slli", Token.KEYWORD1);
			niosKeywords.add("sra", Token.KEYWORD1);
			niosKeywords.add("srai", Token.KEYWORD1);
			niosKeywords.add("srl", Token.KEYWORD1);
			niosKeywords.add("srli", Token.KEYWORD1);
			niosKeywords.add("stb", Token.KEYWORD1);
			niosKeywords.add("stbio", Token.KEYWORD1);
			niosKeywords.add("sth", Token.KEYWORD1);
			niosKeywords.add("sthio", Token.KEYWORD1);
			niosKeywords.add("stw", Token.KEYWORD1);
			niosKeywords.add("stwio", Token.KEYWORD1);
			niosKeywords.add("sub", Token.KEYWORD1);
			niosKeywords.add("subi", Token.KEYWORD1);
			niosKeywords.add("sync", Token.KEYWORD1);
			niosKeywords.add("trap", Token.KEYWORD1);
			niosKeywords.add("wrctl", Token.KEYWORD1);
			niosKeywords.add("wrprs", Token.KEYWORD1);
			niosKeywords.add("xor", Token.KEYWORD1);
			niosKeywords.add("xorhi", Token.KEYWORD1);
			niosKeywords.add("xori", Token.KEYWORD1);

			// add Nios2 register aliases as KEYWORD3
			// NIOS2 temporary registers
			niosKeywords.add("et", Token.KEYWORD3);
			niosKeywords.add("bt", Token.KEYWORD3);
			// NIOS2 global pointer
			niosKeywords.add("gp", Token.KEYWORD3);
			// NIOS2 stack pointer
			niosKeywords.add("sp", Token.KEYWORD3);
			// NIOS2 frame pointer
			niosKeywords.add("fp", Token.KEYWORD3);
			// NIOS2 exception address
			niosKeywords.add("ea", Token.KEYWORD3);
			// NIOS2 shadow register set status
			niosKeywords.add("sstatus", Token.KEYWORD3);
			// NIOS2 return address register
			niosKeywords.add("ra", Token.KEYWORD3);

			// add Nios2 control registers
			niosKeywords.add("status", Token.KEYWORD2);
			niosKeywords.add("estatus", Token.KEYWORD2);
			niosKeywords.add("bstatus", Token.KEYWORD2);
			niosKeywords.add("ienable", Token.KEYWORD2);
			niosKeywords.add("ipending", Token.KEYWORD2);
			niosKeywords.add("cpuid", Token.KEYWORD2);
			niosKeywords.add("exception", Token.KEYWORD2);
			niosKeywords.add("pteaddr", Token.KEYWORD2);
			niosKeywords.add("tlbacc", Token.KEYWORD2);
			niosKeywords.add("tlbmisc", Token.KEYWORD2);
			niosKeywords.add("eccinj", Token.KEYWORD2);
			niosKeywords.add("badaddr", Token.KEYWORD2);
			niosKeywords.add("config", Token.KEYWORD2);
			niosKeywords.add("mpubase", Token.KEYWORD2);
			niosKeywords.add("mpuacc", Token.KEYWORD2);
		}
		return niosKeywords;
	}

	/**
	 * Handle a keyword.
	 * 
	 * @return always false
	 */
	protected boolean doKeyword(Segment line, int i, char c) {
		// On a hit, pending text before the word is flushed as NULL and the word gets its id;
		// lastKeyword always moves past the delimiter. For "  add r1", at the space at i=5 the
		// word is "add" (start 2, length 3), so tokens of 2 NULL and 3 KEYWORD1 are added and
		// lastOffset becomes 5, leaving the space pending.
		int i1 = i + 1;
		int len = i - lastKeyword;
		byte id = keywords.lookup(line, lastKeyword, len);
		if (id != Token.NULL) {
			if (lastKeyword != lastOffset)
				addToken(lastKeyword - lastOffset, Token.NULL);
			addToken(len, id);
			lastOffset = i;
		}
		lastKeyword = i1;
		return false;
	}
}
