package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.ui.view.variable.VariableView;
import monitor.ui.windows.VariableWindow;

/**
 * Manages all the source level breakpoints.
 * This object is primarily used by the editor window in order
 * to support breakpoints.
 */
public class SourceLevelBreakpointManager {
	
	// Map of breakpoints referenced by the file to a set of its breakpoints line numbers.
	private final Map<String, Set<Integer>> breakpoints;

	/**
	 * Default constructor.
	 */
	public SourceLevelBreakpointManager() {
		breakpoints = new HashMap<>();
	}

	/**
	 * Adds breakpoints to a given line in a source file.
	 * 
	 * The file does not neccessarily have to exist, and the
	 * process may fail if this is the case.
	 * 
	 *	@param file		Source file to add breakpoint to.
	 *	@param line		Line number to add breakpoint to.
	 *	@return		True, if the breakpoint was succesfully added to this class's list.
	 *				False, if the line has no address in the loaded program
	 *				or the breakpoint was already set at the location.
	 */
	public boolean addBreakpoint(String file, int line) {
		boolean added = false;
		if (file != null) {
			// Every public entry normalises backslashes to forward slashes, so both spellings of a
			// path share one key.
			file = file.replace("\\", "/");
			// The debugger is tried first. The line is recorded only when it accepts, or when
			// there is no session.
			added = addDebuggerBreakpoint(file, line);
			if (added) {
				added = addSourceBreakpoint(file, line);
			}
		}
		return added;
	}
	
	
	private boolean addSourceBreakpoint(String file, int line) {
		boolean added = false;
		if (file != null) {
			Set<Integer> linebreaks = breakpoints.get(file);
			if (linebreaks == null) {
				linebreaks = new HashSet<>();
				breakpoints.put(file, linebreaks);
			}
			added = linebreaks.add(line);
		}
		return added;
	}
	
	private boolean addDebuggerBreakpoint(String file, int line) {
		boolean breakpointAdded = true;
		Debugger d = Globals.gDebuggingSessionManager.getDebugger();
		
		//When no debugger sessions have been started
		if (d == null || !d.isInSession()) {
			// Without a session the line is only remembered. onLoad plants it later.
			breakpointAdded = true;
		} else {
			Map<Integer, Long> map = d.getSourceCode().getSourceFileLineToAddressMap(file);
			if(map != null) {
				Integer i = line;
				Long address = map.get(i);
				
				Breakpoints breakpoints = d.getBreakpoints();
				if(address != null) {
					try {
						BigInteger bigAddress = BigInteger.valueOf(address);
						
						// Blocks the calling thread until the variable view has finished loading.
						waitForVariablesToLoadIntoView();
						
						// Remove instruction breakpoint if one exists at same address
						Breakpoint asmBP = breakpoints.getBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, bigAddress);
						// Only one breakpoint is kept at an address: a source breakpoint replaces
						// an instruction breakpoint there.
						if(asmBP != null) {
							breakpoints.removeBreakpoint(asmBP);
						}
						
						// Exceptions from remove or add make the result false,
						// so the line is not recorded.
						breakpoints.addBreakpoint(BreakpointTypes.TYPE_SOURCE_BREAKPOINT, bigAddress);
					} catch (DebuggerException | BreakpointAddressException e) {
						breakpointAdded = false;
					}
				} else {
					// A line with no address in the loaded program is rejected.
					breakpointAdded = false;
				}
			} else {
				// A file that is not part of the loaded program is rejected.
				breakpointAdded = false;
			}
		}
		
		return breakpointAdded;
	}
	
	/**
	 * Removes breakpoints to a given line in a source file.
	 * 
	 * File does not actually have to exist.
	 * 
	 *	@param file		Source file to remove breakpoint from.
	 *	@param line		Line number to remove breakpoint from.
	 */
	public boolean removeBreakpoint(String file, int line) {
		boolean removed = false;
		if (file != null) {
			file = file.replace("\\", "/");
			removed = removeDebuggerBreakpoint(file, line);
			if (removed) {
				// The recorded line is dropped only after the debugger side reports removal. If no
				// source breakpoint exists at the line's address, the line stays recorded.
				removeSourceBreakpoint(file, line);
			}
			
		}
		return removed;
	}
	
	/**
	 * Removes a source breakpoint based on the given hardware address
	 * @param address		Address of hardware break to remove.
	 * @return		True if succesfully removed
	 */
	public boolean removeBreakpoint(BigInteger address) {
		boolean removed = false;
		Debugger d = Globals.gDebuggingSessionManager.getDebugger();
		if (d != null && address != null) {
			SourceCode sc = d.getSourceCode();
			if (sc != null) {
				FileLineNumberPair pair = sc.getFileAndLineNumber(address);
				if (pair != null) {
					// Converts the hardware address back to a file and line, then goes through the
					// normal path.
					removed = removeBreakpoint(pair.file, pair.lineNumber);
				}
			}
		}
		
		return removed;
	}


	private boolean removeSourceBreakpoint(String file, int line) {
		Set<Integer> linebreaks = breakpoints.get(file);
		boolean ret = false;
		if (linebreaks != null) {
			ret = linebreaks.remove(line);
		}
		return ret;
	}
	private boolean removeDebuggerBreakpoint(String file, int line) {
		boolean breakpointRemoved = false;
		Debugger d = Globals.gDebuggingSessionManager.getDebugger();
		
		// When no debugger sessions have been started
		if (d == null || !d.isInSession()) {
			// With no session, the removal counts as done, so only the recorded line is cleared.
			return true;
		} else {
			Map<Integer, Long> map = d.getSourceCode().getSourceFileLineToAddressMap(file);
			if(map != null) {
				Integer i = line;
				Long address = map.get(i);
				
				if(address != null) {
					BigInteger bigAddress = BigInteger.valueOf(address);
					
					Breakpoint breakpoint = d.getBreakpoints().getBreakpoint(BreakpointTypes.TYPE_SOURCE_BREAKPOINT, bigAddress);
					if(breakpoint != null) {
						waitForVariablesToLoadIntoView();
						
						try {
							d.getBreakpoints().removeBreakpoint(breakpoint);
							// Counts as removed only when removeBreakpoint did not throw.
							breakpointRemoved = true;
						} catch (DebuggerException e) {
						}
					}
				}
			} else {
				// File is not part of the loaded program
				breakpointRemoved = true;
			}
		}
		return breakpointRemoved;
	}
	

	private void waitForVariablesToLoadIntoView() {
		VariableWindow vw = ((VariableWindow)Globals.gUIManager.getComponentFactory().getComponent("variables"));
		VariableView vv = vw.getVariableView();
		if(vv != null) {
			// Spins with no sleep or timeout until loading ends.
			while(vv.areVariablesLoading()) {
				//Just pause and wait
			}
		}
	}
	
	
	/**
	 * Remove the breakpoint at a given line in a source file if it exists.
	 * 
	 * Breakpoint is added if there is none is set. File does not actually
	 * have to exist.
	 * 
	 * @param file		Source file to toggle breakpoint in.
	 * @param line		Line number to toggle breakpoint at.
	 * 
	 * @return	True if a breakpoint is set at the line afterwards.
	 */
	public boolean toggleBreakpoint(String file, int line) {
		if (file != null) {
			file = file.replace("\\", "/");
		}
		
		//If breakpoint is set
		Set<Integer> linebreaks = breakpoints.get(file);
		// Decides from the recorded lines, not from the debugger. A null file finds no set, and
		// addBreakpoint then returns false.
		if (linebreaks != null && linebreaks.contains(line)) {
			//Attempt to remove
			return !removeBreakpoint(file, line);
		}
		else {
			return addBreakpoint(file, line);
		}
		
	}
	
	/**
	 * Called once a program has been loaded into the session.
	 * Drops the kept breakpoints whose lines have no address in the
	 * loaded program, then plants the remaining ones in the debugger.
	 */
	public void onLoad() {
		// Pruning runs first, so only lines that have an address are planted.
		removeInvalidSourceBreakpoints();
		addSourceBreakpointsToDebugger();
	}
	
	
	private void removeInvalidSourceBreakpoints() {
		Debugger d = Globals.gDebuggingSessionManager.getDebugger();
		// With no debugger nothing is pruned. Files absent from the loaded program keep all their
		// lines.
		if (d != null) {
			SourceCode sc = d.getSourceCode();
			Iterator<?> it = breakpoints.entrySet().iterator();
			while(it.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, Set<Integer>> entry = (Map.Entry<String, Set<Integer>>)it.next();
				Map<Integer, Long> filemap = sc.getSourceFileLineToAddressMap(entry.getKey());
				if (filemap != null) {
					Iterator<Integer> lineIt = entry.getValue().iterator();
					while(lineIt.hasNext()) {
						Integer lineEntry = lineIt.next();
						if (filemap.get(lineEntry) == null) {
							lineIt.remove();
						}
					}
				}
			}
		}
	}
	
	private void addSourceBreakpointsToDebugger() {
		for (Map.Entry<String, Set<Integer>> entry: breakpoints.entrySet()) {
			Set<Integer> breaklines = entry.getValue();
			String key = entry.getKey();
			for (Integer i: breaklines) {
				// Results are ignored, so a failed plant leaves the line recorded.
				addDebuggerBreakpoint(key, i);
			}
		}
	}
	
	
	/**
	 * Returns whether a breakpoint is set on a given line in a given source file.
	 * 
	 * @param file		The source file to check breakpoint on.
	 * @param line		The line number to check for breakpoint.
	 * @return		True if breakpoint is set, else false.
	 */
	public boolean isBreakSet(String file, int line) {
		boolean isSet = false;
		if (file != null) {
			file = file.replace("\\", "/");
			
			Set<Integer> linebreaks = breakpoints.get(file);
			isSet = linebreaks != null && linebreaks.contains(line);
		}
		
		return isSet;
	}
}
