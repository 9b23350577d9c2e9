/*
 * Runs an objdump tool on an ELF file and builds lookup tables from its output: source file and
 * line to address, address to file and line, and function name to start and size. Subclasses
 * supply the command line and the parser. DumpAndParse runs the process on a background thread
 * that holds bigLock through the whole dump and parse, so code that takes bigLock waits until the
 * tables are filled. Parsers record entries through AddBothMappings, which resolves file paths and
 * keeps only files that exist, and through AddFunctionNameMapping. Lookups by program counter can
 * be exact or walk back to the nearest address that has a source line.
 */
package monitor.architecture.generic.debugger.objdump;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import monitor.Globals;
import monitor.architecture.Architecture;
import monitor.architecture.generic.debugger.breakpoint.FileLineNumberPair;
import monitor.host.NiosIIShell;

public abstract class Objdump {

	protected static final String WHITE_SPACE_REGEX = "\\s+";
	protected static final String C_FILE_EXTENSION = ".c";
	protected static final String H_FILE_EXTENSION = ".h";
	protected static final String ASM_FILE_EXTENSION = ".s";
	protected static final String NIOS2_OBJDUMP_COMMAND = "nios2-elf-objdump";
	protected static final String ARM_OBJDUMP_COMMAND = "arm-altera-eabi-objdump";
	/**
	 * Evaluated once when the class loads; checkFilepath uses it as the last fallback root for
	 * paths it cannot find.
	 */
	protected static final String GNU_BASE = Globals.gHost.getNiosRootDir() + "/bin/gnu";

	Architecture arch;
	String elfFileName;
	/**
	 * The inner map goes from line number to address; a later address for the same line overwrites
	 * the earlier one.
	 */
	public final Map<String, Map<Integer, Long>> fileToMapOfLineToAddress;
	public final Map<BigInteger, FileLineNumberPair> addressToFileAndLineNumber;
	/**
	 * Entries made by AddFunctionNameMapping hold two values, start then size.
	 */
	public final Map<String, List<BigInteger>> functionNameToStartAndSize;
	public Lock bigLock = new ReentrantLock();

	public Objdump(Architecture _arch, String _elfFileName) {
		arch = _arch;
		elfFileName = _elfFileName;
		fileToMapOfLineToAddress = new HashMap<String, Map<Integer, Long>>();
		addressToFileAndLineNumber = new HashMap<BigInteger, FileLineNumberPair>();
		functionNameToStartAndSize = new HashMap<String, List<BigInteger>>();
	}
	
	public Map<String, Map<Integer, Long>> getMap() {
		return fileToMapOfLineToAddress;
	}
	
	public Map<BigInteger, FileLineNumberPair> getReverseMap() {
		return addressToFileAndLineNumber;
	}
	
	public Map<String, List<BigInteger>> getFunctionMap() {
		return functionNameToStartAndSize;
	}
	
	/**
	 * Returns once the new thread holds the lock, while the work runs there. The lock is released both when output
	 * was read and when there was none.
	 */
	public void DumpAndParse() {
		// The latch keeps the caller waiting until the worker holds bigLock, so a caller that
		// locks bigLock right after this returns cannot get in before parsing. An interrupted
		// caller returns early with its interrupt flag set again.
		final CountDownLatch locked = new CountDownLatch(1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				bigLock.lock();
				locked.countDown();
				BufferedReader br = Dump();
				if(br != null) {
					Parse(br);
					try {
						// The finally block releases the lock even when closing the reader throws.
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						bigLock.unlock();
					}
				} else {
					bigLock.unlock();
				}
			}
		}).start();
		try {
			locked.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	protected abstract void Parse(BufferedReader br);
	
	protected abstract String[] ConstructObjdumpCommand();

	protected BufferedReader Dump() {
		try {
			// Each early null makes the worker release the lock without parsing: an empty file
			// name, no architecture, an unsupported architecture, an empty command, or a failure
			// to start the process.
			if ((elfFileName == null) || elfFileName.isEmpty()) {
				return null;
			}

			File elfFile = new File(elfFileName);

			if (arch == null) {
				return null;
			}

			if ((!arch.toString().equals("Nios II") && !arch.toString().equals("ARM Cortex-A9"))) {
				return null;
			}

			String commands[] = ConstructObjdumpCommand();

			if (commands.length <= 0) {
				return null;
			}

			ProcessBuilder objdumpProcBuilder =  NiosIIShell.executeCommand(commands);
			// The process runs in the ELF file's directory, so relative paths in the command
			// resolve against it.
			objdumpProcBuilder.directory( elfFile.getParentFile( ) );

			Process objdump_process = objdumpProcBuilder.start();
			// Only the process's standard output is handed to the parser.
			BufferedReader objdump_pipe = new BufferedReader(new InputStreamReader(objdump_process.getInputStream()));
			return objdump_pipe;
		} catch (IOException ioe) {
			System.out.println("EXCEPTION ON Process.start()");
			ioe.printStackTrace();
		}

		return null;
	}
	
	protected void AddBothMappings( String filepath, int lineNumber, long address ) {
		// After resolution, entries whose file still does not exist are left out of both maps.
		filepath = checkFilepath( filepath );
		File file = new File( filepath );

		if ( file.exists() && file.isFile() ) {
			filepath = filepath.replace( "\\", "/" );
			AddMapping( filepath, lineNumber, address );
			AddReverseMapping( address, filepath, lineNumber );
		}
	}
	
	protected void AddMapping( String filepath, int lineNumber, long address ) {
		Map<Integer, Long> sourceFileMapping = fileToMapOfLineToAddress.get( filepath );
		if ( sourceFileMapping == null ) {
			sourceFileMapping = new HashMap<Integer, Long>();
			fileToMapOfLineToAddress.put( filepath, sourceFileMapping );
		}
		sourceFileMapping.put( lineNumber, address );
	}
	
	protected void AddReverseMapping( long address, String filepath, int lineNumber ) {
		addressToFileAndLineNumber.put( BigInteger.valueOf( address ), new FileLineNumberPair( filepath, lineNumber ) );
	}
	
	protected void AddFunctionNameMapping( String funcName, BigInteger start, BigInteger size ) {
		// The first mapping for a name wins; later calls with the same name change nothing.
		List<BigInteger> startAndSize = functionNameToStartAndSize.get( funcName );
		if ( startAndSize == null ) {
			startAndSize = new ArrayList<BigInteger>();
			startAndSize.add( start );
			startAndSize.add( size );
			functionNameToStartAndSize.put( funcName, startAndSize );
		}
	}
	
	protected boolean isStringCorASMSourceFile( String str ) {
		return ( str != null && ( str.endsWith( C_FILE_EXTENSION ) || str.endsWith( ASM_FILE_EXTENSION ) ) );
	}
	
	protected String tryReadLine(BufferedReader in) {
		try {
			return in.readLine();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	protected String checkFilepath( String filepath ) {
		File f = new File( filepath );
		
		// In CObjdump, a bare file name that does not exist is resolved by that subclass.
		if( this instanceof CObjdump && f.getName( ).equals( filepath )  && !f.exists( ) ) //File doesnt exist and no absolute path given
			return ( ( CObjdump )this ).filePathFromFileName( filepath );
		
		// For a missing file, the project's BSP subdirectory is tried first, then the project
		// directory. Otherwise the path is rebuilt under GNU_BASE without "." or ".." segments, so
		// "../include/x.h" becomes GNU_BASE + "/include/x.h"; that result is not checked here.
		if( !f.exists( ) ) { //Special case if file does not exist
			if( Globals.gProject != null ) {
				String base = Globals.gProject.getProjectDirectoryString( );
				File relToBase = new File( base + "/" + filepath );
				File relToBSP = new File( base + "/" + "BSP" + "/" + filepath );
				if( relToBSP.exists( ) && relToBSP.isFile( ) )
					return relToBSP.getAbsolutePath( );
				else if( relToBase.exists( ) && relToBase.isFile( ) )
					return relToBase.getAbsolutePath( );
			}
			
			String ret = GNU_BASE;
			String[] contents = filepath.split( "/" );
			for( String i : contents ) {
				if( i.equals( "." ) || i.equals( ".." ) ) //Skip relative path components
					continue;
				ret += "/" + i;
			}
			return ret;
		}
		
		return f.getAbsolutePath( );
	}

	/**
	 * With exact false, the pair for the nearest lower address that has a source line is returned.
	 */
	public FileLineNumberPair getFileLineNumberPairFromCurrentPC( BigInteger pc, boolean exact ) {
		if( exact ) {
			return addressToFileAndLineNumber.get( pc );
		}
		else if( arch != null && !addressToFileAndLineNumber.isEmpty( ) ) {
			BigInteger closestAddress = getClosestMappingAddressWithSourceLine( pc );
			return addressToFileAndLineNumber.get( closestAddress );
		}
		
		return null;
	}
	
	
	/**
	 * Steps back one instruction at a time until an address has a line. With 4-byte instructions
	 * and an entry at 0x100, a lookup of 0x108 checks 0x108, 0x104 and 0x100 and returns 0x100. If
	 * none is found, the loop stops below zero and that value maps to nothing.
	 */
	public BigInteger getClosestMappingAddressWithSourceLine( BigInteger address ) {
		if( arch != null && !addressToFileAndLineNumber.isEmpty( ) ) {
			BigInteger tmpPC = address;
			
			FileLineNumberPair pair;
			do {
				pair = addressToFileAndLineNumber.get( tmpPC );
				if( pair == null )
					tmpPC = tmpPC.subtract( BigInteger.valueOf( arch.getInstructionSize( ) ) );
			} while( pair == null && tmpPC.compareTo( BigInteger.ZERO ) >= 0 );
			
			return tmpPC;
		}
		
		return address;
	}
}
