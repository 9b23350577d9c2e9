/*
 * Splits one line of ARM assembly into colored tokens, inheriting addToken, doKeyword, the
 * keywords field and the lastOffset/lastKeyword markers from Nios2AsmTokenMarker and supplying an
 * ARM keyword table. A lazily built, case-insensitive KeywordMap supplies the mnemonics and
 * register names, and every marker made with the no-argument constructor shares it. markTokensImpl
 * scans the line one character at a time as a small state machine held in token, cutting tokens
 * with addToken and checking finished words with doKeyword. The state it returns is fed back in
 * for the next line, so block comments span lines while strings and quote tokens are closed at
 * line end.
 */
package monitor.ui.view.editorview;

import javax.swing.text.Segment;

import org.syntax.jedit.KeywordMap;

public class ArmAsmTokenMarker extends Nios2AsmTokenMarker
{
	/**
	 * Stays null until the first getKeywords call, then holds the one table shared by all later
	 * callers.
	 */
	private static KeywordMap armKeywords;
	
	public ArmAsmTokenMarker()
	{
		// Uses the shared ARM table; the other constructor lets a caller supply a different map.
		this(ArmAsmTokenMarker.getKeywords());
	}

	public ArmAsmTokenMarker(KeywordMap keywords)
	{
		// Stores the map in the inherited keywords field; null is not checked here.
		this.keywords = keywords;
	}

	/**
	 * Fills the table on the first call only; later calls return the same instance, so a change
	 * made to it through one caller is seen by every marker using it.
	 */
	public static KeywordMap getKeywords()
	{
		if (armKeywords == null)
		{
			// true makes lookups ignore case, so add and ADD both match.
			armKeywords = new KeywordMap(true);
			// Instruction mnemonics, from ADC here to PUSH and POP below, are all tagged with id
			// 6.
			armKeywords.add("ADC", (byte) 6);
			armKeywords.add("ADD", (byte) 6);
			armKeywords.add("ADDS", (byte) 6);
			armKeywords.add("AND", (byte) 6);
			armKeywords.add("ANDS", (byte) 6);
			armKeywords.add("B", (byte) 6);
			armKeywords.add("BEQ", (byte) 6);
			armKeywords.add("BL", (byte) 6);
			armKeywords.add("BLT", (byte) 6);
			armKeywords.add("BIC", (byte) 6);
			armKeywords.add("BKPT", (byte) 6);
			armKeywords.add("BLX", (byte) 6);
			armKeywords.add("BNE", (byte) 6);
			armKeywords.add("BX", (byte) 6);
			armKeywords.add("CDP", (byte) 6);
			armKeywords.add("CLZ", (byte) 6);
			armKeywords.add("CMN", (byte) 6);
			armKeywords.add("CMP", (byte) 6);
			armKeywords.add("EOR", (byte) 6);
			armKeywords.add("EORS", (byte) 6);
			armKeywords.add("LDC", (byte) 6);
			armKeywords.add("LDM", (byte) 6);
			armKeywords.add("LDR", (byte) 6);
			armKeywords.add("LDRB", (byte) 6);
			armKeywords.add("LDRBT", (byte) 6);
			armKeywords.add("LDRH", (byte) 6);
			armKeywords.add("LDRSB", (byte) 6);
			armKeywords.add("LDRSH", (byte) 6);
			armKeywords.add("LDRT", (byte) 6);
			armKeywords.add("LSR", (byte) 6);
			armKeywords.add("MCR", (byte) 6);
			armKeywords.add("MLA", (byte) 6);
			armKeywords.add("MOV", (byte) 6);
			armKeywords.add("MOVS", (byte) 6);
			armKeywords.add("MOVW", (byte) 6);
			armKeywords.add("MOVT", (byte) 6);
			armKeywords.add("MRC", (byte) 6);
			armKeywords.add("MRS", (byte) 6);
			armKeywords.add("MSR", (byte) 6);
			armKeywords.add("MUL", (byte) 6);
			armKeywords.add("MVN", (byte) 6);
			armKeywords.add("ORR", (byte) 6);
			armKeywords.add("PLD", (byte) 6);
			armKeywords.add("ROR", (byte) 6);
			armKeywords.add("RORS", (byte) 6);
			armKeywords.add("RSB", (byte) 6);
			armKeywords.add("RSC", (byte) 6);
			armKeywords.add("SBC", (byte) 6);
			armKeywords.add("SMLAL", (byte) 6);
			armKeywords.add("SMULL", (byte) 6);
			armKeywords.add("STC", (byte) 6);
			armKeywords.add("STM", (byte) 6);
			armKeywords.add("STR", (byte) 6);
			armKeywords.add("STRB", (byte) 6);
			armKeywords.add("STRBT", (byte) 6);
			armKeywords.add("STRH", (byte) 6);
			armKeywords.add("STRT", (byte) 6);
			armKeywords.add("SUB", (byte) 6);
			armKeywords.add("SUBS", (byte) 6);
			armKeywords.add("SWI", (byte) 6);
			armKeywords.add("SWP", (byte) 6);
			armKeywords.add("SWPB", (byte) 6);
			armKeywords.add("TEQ", (byte) 6);
			armKeywords.add("TST", (byte) 6);
			armKeywords.add("UMLAL", (byte) 6);
			armKeywords.add("UMULL", (byte) 6);
			armKeywords.add("PUSH", (byte) 6);
			armKeywords.add("POP", (byte) 6);
			// Register names, from SP and PC through the system register names below, are tagged
			// with id 8 so they get a different style from mnemonics.
			armKeywords.add("SP", (byte) 8);
			armKeywords.add("PC", (byte) 8);
			armKeywords.add("MIDR", (byte) 8);
			armKeywords.add("CTR", (byte) 8);
			armKeywords.add("TCMTR", (byte) 8);
			armKeywords.add("TLBTR", (byte) 8);
			armKeywords.add("MPIDR", (byte) 8);
			armKeywords.add("ID_PFR0", (byte) 8);
			armKeywords.add("ID_PFR1", (byte) 8);
			armKeywords.add("ID_DFR0", (byte) 8);
			armKeywords.add("ID_MMFR0", (byte) 8);
			armKeywords.add("ID_MMFR1", (byte) 8);
			armKeywords.add("ID_MMFR2", (byte) 8);
			armKeywords.add("ID_MMFR3", (byte) 8);
			armKeywords.add("ID_ISAR0", (byte) 8);
			armKeywords.add("ID_ISAR1", (byte) 8);
			armKeywords.add("ID_ISAR2", (byte) 8);
			armKeywords.add("ID_ISAR3", (byte) 8);
			armKeywords.add("ID_ISAR4", (byte) 8);
			armKeywords.add("CCSIDR", (byte) 8);
			armKeywords.add("CLIDR", (byte) 8);
			armKeywords.add("AIDR", (byte) 8);
			armKeywords.add("CSSELR", (byte) 8);
			armKeywords.add("TTBR0", (byte) 8);
			armKeywords.add("TTBR1", (byte) 8);
			armKeywords.add("TTBR2", (byte) 8);
			armKeywords.add("DACR", (byte) 8);
			armKeywords.add("DFSR", (byte) 8);
			armKeywords.add("IFSR", (byte) 8);
			armKeywords.add("ADFSR", (byte) 8);
			armKeywords.add("AIFSR", (byte) 8);
			armKeywords.add("DFAAR", (byte) 8);
			armKeywords.add("IFAR", (byte) 8);
			armKeywords.add("ICIALLUIS", (byte) 8);
			armKeywords.add("BPIALLIS", (byte) 8);
			armKeywords.add("PAR", (byte) 8);
			armKeywords.add("ICIALLU", (byte) 8);
			armKeywords.add("ICIMVAU", (byte) 8);
			armKeywords.add("BPIALL", (byte) 8);
			armKeywords.add("DCIMVAC", (byte) 8);
			armKeywords.add("DCISW", (byte) 8);
			armKeywords.add("V2PCWPR", (byte) 8);
			armKeywords.add("DCCVAC", (byte) 8);
			armKeywords.add("DCCSW", (byte) 8);
			armKeywords.add("DCCVAU", (byte) 8);
			armKeywords.add("DCCIMVAC", (byte) 8);
			armKeywords.add("DCCISW", (byte) 8);
			armKeywords.add("TLBALLIS", (byte) 8);
			armKeywords.add("TLBIMVAIS", (byte) 8);
			armKeywords.add("TLBIASIDIS", (byte) 8);
			armKeywords.add("TLBIMVAAIS", (byte) 8);
			armKeywords.add("TLBIALL", (byte) 8);
			armKeywords.add("TLBIMVA", (byte) 8);
			armKeywords.add("TLBIASID", (byte) 8);
			armKeywords.add("TLBIMVAA", (byte) 8);
			armKeywords.add("PMCR", (byte) 8);
			armKeywords.add("PMCNTENSET", (byte) 8);
			armKeywords.add("PMCNTENCLR", (byte) 8);
			armKeywords.add("PMOVSR", (byte) 8);
			armKeywords.add("PMSWINC", (byte) 8);
			armKeywords.add("PMSELR", (byte) 8);
			armKeywords.add("PMCCNTR", (byte) 8);
			armKeywords.add("PMXEVTYPER", (byte) 8);
			armKeywords.add("PMXEVCNTR", (byte) 8);
			armKeywords.add("PMUSERENR", (byte) 8);
			armKeywords.add("PMINTENSET", (byte) 8);
			armKeywords.add("PMINTENCLR", (byte) 8);
			armKeywords.add("PRRR", (byte) 8);
			armKeywords.add("NRRR", (byte) 8);
			armKeywords.add("PLEIDR", (byte) 8);
			armKeywords.add("PLEASR", (byte) 8);
			armKeywords.add("PLEFSR", (byte) 8);
			armKeywords.add("PLEUAR", (byte) 8);
			armKeywords.add("PLEPCR", (byte) 8);
			armKeywords.add("VBAR", (byte) 8);
			armKeywords.add("MVBAR", (byte) 8);
			armKeywords.add("ISR", (byte) 8);
			armKeywords.add("FCSEIDR", (byte) 8);
			armKeywords.add("CONTEXTIDR", (byte) 8);
			armKeywords.add("TPIDRURW", (byte) 8);
			armKeywords.add("TPIDRURO", (byte) 8);
			armKeywords.add("TPIDRPRW", (byte) 8);
		}
		return armKeywords;
	}

	@Override
	protected byte markTokensImpl(byte token, Segment line, int lineIndex)
	{
		char[] array = line.array;
		int offset = line.offset;
		// lastOffset is where the next emitted token begins; lastKeyword still sitting at offset
		// is what the ':' label test relies on.
		lastOffset = offset;
		lastKeyword = offset;
		// length is an exclusive end index into array, not a count.
		int length = line.count + offset;
		// backslash flips on every '\\', so a doubled backslash cancels and only an odd run
		// escapes the next quote.
		boolean backslash = false;
		boolean dot = false;
		loop: for (int i = offset; i < length; i++)
		{
			// Index just past c, used as the exclusive end whenever a token includes the current
			// character.
			int i1 = (i + 1);
			char c = array[i];
			// A backslash is consumed without entering the state switch, so it never ends or
			// starts a token by itself.
			if (c == '\\')
			{
				backslash = !backslash;
			}
			else
			{
				switch (token)
				{
				case 0:
					switch (c)
					{
					// A '.' flushes pending text and opens a state-4 token that runs to the next
					// whitespace, e.g. '.word 4' emits '.word ' (space included) with id 4.
					case '.':
						doKeyword(line,i,c);
						if (dot)
						{
							dot = false;
						}
						else
						{
							addToken(i - lastOffset, token);
							token = 4;
							lastOffset = lastKeyword = i;
						}
						break;
					// An unescaped single quote also opens state 4, which ends either at the
					// closing quote, marked id 3, or at whitespace.
					case '\'':
						doKeyword(line, i, c);
						if (backslash)
						{
							backslash = false;
						}
						else
						{
							addToken(i - lastOffset, token);
							token = 4;
							lastOffset = lastKeyword = i;
						}
						break;
					// An unescaped double quote opens state 3, which only a closing unescaped
					// double quote ends.
					case '"':
						doKeyword(line, i, c);
						if (backslash)
						{
							backslash = false;
						}
						else
						{
							addToken(i - lastOffset, token);
							token = 3;
							lastOffset = lastKeyword = i;
						}
						break;
					case ':':
						// Treated as a label only while lastKeyword is still at the line start:
						// for 'loop: MOV' the text 'loop:', colon included, becomes one id-5
						// token, unless doKeyword returns true.
						if (lastKeyword == offset)
						{
							if (doKeyword(line, i, c))
							{
								break;
							}
							backslash = false;
							addToken(i1 - lastOffset, (byte) 5);
							// Moving lastKeyword past the colon keeps a later colon on the same
							// line from being taken as a label.
							lastOffset = lastKeyword = i1;
						}
						else if (doKeyword(line, i, c))
						{
						}
						break;
					case '/':
						backslash = false;
						doKeyword(line, i, c);
						// Needs a following character; a lone '/' at line end stays plain text.
						if (length - i > 1)
						{
							switch (array[i1])
							{
							case '*':
								addToken(i - lastOffset, token);
								lastOffset = lastKeyword = i;
								if (length - i > 2 && array[i + 2] == '*')
								{
									token = 2;
								}
								else
								{
									token = 1;
								}
								break;
							case '/':
								addToken(i - lastOffset, token);
								// '//' marks everything from here to the end of the line as id 1
								// and stops scanning; setting lastOffset to length leaves the
								// final flush empty.
								addToken(length - i, (byte) 1);
								lastOffset = lastKeyword = length;
								break loop;
							}
						}
						break;
					default:
						backslash = false;
						// Any character other than a letter, digit or underscore ends the current
						// word, so doKeyword gets to check it.
						if (!Character.isLetterOrDigit(c) && c != '_')
						{
							doKeyword(line, i, c);
						}
						break;
					}
					break;
				case 1:
				case 2:
					backslash = false;
					if (c == '*' && length - i > 1)
					{
						if (array[i1] == '/')
						{
							i++;
							addToken((i + 1) - lastOffset, token);
							token = 0;
							lastOffset = lastKeyword = i + 1;
						}
					}
					break;
				// Serves both '.' tokens and single-quote tokens: a closing quote emits through
				// the quote as id 3, while whitespace or the line's last character emits through
				// that character as id 4.
				case 4: // ' '
					if (backslash)
					{
						backslash = false;
					}
					else if (c == '\'')
					{
						addToken(i1 - lastOffset, (byte) 3);
						token = 0;
						lastOffset = lastKeyword = i1;
					}
					if (dot)
					{
						dot = false;
					}
					else if (c == ' ' || c == '\t' || c =='\n' || i == (length -1))
					{
						addToken(i1 - lastOffset, token);
						token = 0;
						lastOffset = lastKeyword = i1;
					}
					break;
				// A double-quoted string closes only on an unescaped '"'; whitespace does not end
				// it.
				case 3: // " "
					if (backslash)
					{
						backslash = false;
					}
					else if (c == '"')
					{
						addToken(i1 - lastOffset, (byte) 3);
						token = 0;
						lastOffset = lastKeyword = i1;
					}
					break;
				default:
					// Any incoming state not listed above, such as 5, is rejected.
					throw new InternalError("Invalid state: " + token);
				}
			}
		}

		// A word running to the end of the line had no delimiter after it, so it gets its keyword
		// check here.
		if(token == 0)
			doKeyword(line,length,(char)0);

		switch(token)
		{
		// An open string or quote/dot token at line end, e.g. a line ending in '"abc' or in a bare
		// '.', is marked id 10 and the state resets so it does not spill into the next line.
		case 4: // ' '
		case 3: // " "
			addToken(length - lastOffset,(byte) 10);
			token = 0;
			break;
		case 7:
			addToken(length - lastOffset,token);
			if(!backslash)
				token = 0;
		// Plain text and open block comments are flushed with the current state; returning a
		// comment state makes the next line continue the comment.
		default: // plain text and comments
			addToken(length - lastOffset,token);
			break;
		}

		return token;
	}

}
