/*
 * Answers address-to-source questions for the debugger. It holds an address-to-lines map and an
 * Objdump built from the project's ELF file. The Objdump is created only when source-level
 * debugging is enabled and the program has source files. The file/line, line-to-address and
 * function lookups all read that Objdump's tables. Most of them return null or false when no
 * Objdump exists.
 */
package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import monitor.Globals;
import monitor.architecture.generic.debugger.breakpoint.FileLineNumberPair;
import monitor.architecture.generic.debugger.objdump.AsmObjdump;
import monitor.architecture.generic.debugger.objdump.CObjdump;
import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.project.program.AsmProgram;
import monitor.project.program.BSPProgram;
import monitor.project.program.CProgram;
import monitor.project.program.Program;
import monitor.project.program.ProgramWithSourceFiles;

public abstract class SourceCode {

    protected Debugger debugger;
    /**
     * getSourceCodeLines returns null for any address without an entry.
     */
    protected Map<BigInteger, String[]> sourceCodeMap;
    protected Objdump objectDump;

    public SourceCode(Debugger debugger) {
        this.debugger = debugger;
        sourceCodeMap = new HashMap<BigInteger, String[]>();
    }

    public Debugger getDebugger() {
        return debugger;
    }

    public abstract boolean importSourceCode();

    /**
     * Returns false at the first unmet precondition: the setting is disabled, there is no project,
     * the program has no source files, or the ELF name is null or empty. C and BSP programs get a
     * CObjdump and assembly programs an AsmObjdump. Any other program type keeps the existing
     * objectDump, and the method still returns true.
     */
    public boolean loadSourceLeveDebuggingInfo() {
        if (!Globals.gPersistentData.getBoolean("enable-source-level-debugging")) {
            return false;
        }
        if (Globals.gProject == null) {
            return false;
        }
        Program program = Globals.gProject.getProgram();

        if (program == null || !(program instanceof ProgramWithSourceFiles)) {
            return false;
        }
        String elfFileName = ((ProgramWithSourceFiles) program).getELFFileName();
        if ((elfFileName == null) ||(elfFileName.equals("")) ) {
            return false;
        }
        
        if (program instanceof CProgram || program instanceof BSPProgram) {
            objectDump = new CObjdump(Globals.gProject.getArch(), elfFileName);
        } else if (program instanceof AsmProgram) {
            objectDump = new AsmObjdump(Globals.gProject.getArch(), elfFileName);
        }
        if (objectDump != null) {
            objectDump.DumpAndParse();
        }
        return true;
    }

    public String[] getSourceCodeLines(BigInteger address) {
        return sourceCodeMap.get(address);
    }

    public Map<Integer, Long> getSourceFileLineToAddressMap(String absSourceFilepath) {
        Objdump od = this.getObjectDump();
        if (od != null && od.fileToMapOfLineToAddress != null
                && absSourceFilepath != null) {
            // Backslashes become forward slashes before lookup, so "C:\src\main.c" matches the key
            // "C:/src/main.c". The method returns null if there is no Objdump or map, or the path
            // is unknown.
            return od.fileToMapOfLineToAddress.get(absSourceFilepath.replace("\\", "/"));
        }
        return null;
    }

    public FileLineNumberPair getFileAndLineNumber(BigInteger address, boolean exact) {
        Objdump od = this.getObjectDump();
        if (od != null) {
            return od.getFileLineNumberPairFromCurrentPC(address, exact);
        }
        return null;
    }

    /**
     * Defaults to an exact address match.
     */
    public FileLineNumberPair getFileAndLineNumber(BigInteger address) {
        return this.getFileAndLineNumber(address, true);
    }

    public String getFunctionNameFromAddress(BigInteger address) {

        Objdump od = this.getObjectDump();
        // Returns null when there is no Objdump or no functions are known. It returns "" when
        // functions exist but none contains the address, so callers can tell the two apart.
        if (od != null && !od.functionNameToStartAndSize.isEmpty()) {
            for (Map.Entry<String, List<BigInteger>> entry : od.functionNameToStartAndSize.entrySet()) {
                List<BigInteger> list = entry.getValue();
                // A function spans start <= address < start + size. Example: start 0x1000 and size
                // 0x20 match 0x101F but not 0x1020. If ranges overlap, whichever entry the map
                // iterates first wins.
                if (list.get(0) != null && list.get(1) != null
                        && (address.compareTo(list.get(0)) >= 0)
                        && (address.compareTo(list.get(0).add(list.get(1))) < 0)) {
                    return entry.getKey();
                }
            }
            return "";
        } else {
            return null;
        }
    }

    public Objdump getObjectDump() {
        if (objectDump == null) {
            return null;
        }
        // The lock is released before the caller uses the returned object, so this only waits for
        // any current holder of bigLock.
        objectDump.bigLock.lock();
        try {
            return objectDump;
        } finally {
            objectDump.bigLock.unlock();
        }
    }

    public boolean debugLineInformationExists() {
        Objdump od = this.getObjectDump();
        if (od != null) {
            // Both the address-to-line and file-to-line tables must be non-empty.
            return (!od.addressToFileAndLineNumber.isEmpty()
                    && !od.fileToMapOfLineToAddress.isEmpty());
        }
        return false;
    }

    public BigInteger getStartAddressOfFunction(String funcName) {
        Objdump od = this.getObjectDump();
        // Element 0 of the list is the start address. This method needs an existing Objdump, since
        // od is dereferenced without a null check. An unknown name gives null.
        List<BigInteger> list = od.functionNameToStartAndSize.get(funcName);
        return (list != null) ? list.get(0) : null;
    }

    public BigInteger getSizeOfFunction(String funcName) {
        Objdump od = this.getObjectDump();
        // Element 1 of the list is the size. As with the start lookup, the Objdump must exist.
        List<BigInteger> list = od.functionNameToStartAndSize.get(funcName);
        return (list != null) ? list.get(1) : null;
    }
}
