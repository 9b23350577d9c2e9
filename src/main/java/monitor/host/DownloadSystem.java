/*
 * Drives the Quartus command-line tools, started through NiosIIShell.executeCommand, to locate the
 * FPGA on the JTAG chain, program it, run the HPS preloader and halt processors. downloadSOF first
 * checks the cable through the host, then asks detectFPGADeviceIndex for the chain position and
 * passes it to the programmer. It decides success by scanning the tool's output text.
 * runHPSPreloader does nothing unless the project contains an ArmA9 processor, and haltProcessors
 * halts NiosII cores in parallel. All methods are static and read the cable name, tool directories
 * and system info from Globals.
 */
package monitor.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.gdb.Connection;
import monitor.architecture.generic.event.DebuggingSessionManager;
import monitor.architecture.nios2.NiosII;
import monitor.architecture.nios2.debugger.gdb.NGDBDebuggerOld;
import monitor.project.ui.DisconnectDeviceDlg;
import monitor.systeminfo.NiosIIProcessorComponent;
import monitor.systeminfo.ProcessorComponent;

/**
 * Downloads Quartus programming objects onto the attached FPGA.
 *
 */
public class DownloadSystem {

	/**
	 * Runs quartus_pgm --auto on the project's cable and scans its output for a device line
	 * matching JTAGID with C or D captured. It returns that line's position counted from the line
	 * naming the cable; every other outcome returns -1.
	 */
	public static int detectFPGADeviceIndex() {
		// Matches optional leading whitespace, five hex digits and the literal 0D, then captures
		// one hex digit, which decides whether the device counts as found.
		Pattern JTAGID = Pattern.compile("\\s*[a-fA-F0-9]{5}0D([a-fA-F0-9]{1}).*");

        int index = -1;
        String s = null;
        String[] param;
        
        try {
             // set parameters
        	String quartusProgExec = Globals.gHost.getQuartusRootDir() + "/" +
        							 "bin64" + "/" +
        							 "quartus_pgm";
            // the cable name is enclosed in quotation marks
            s = quartusProgExec + " -c \"" + Globals.gProject.getCableName() + "\" --auto";
            // The command is logged as one string, then s is cleared so it can be reused as the
            // output line buffer.
            Logger.info(s);
            s = null;
            // In the argument array the cable name is wrapped in literal quote characters,
            // matching the logged form.
            param = new String[]{quartusProgExec, "-c", '"' + Globals.gProject.getCableName() + '"', "--auto"};
            
            ProcessBuilder pb = NiosIIShell.executeCommand(param);
            
            // exec and redirect stderr
            Process p = pb.start();
        
            //Get STDOUT Stream of excuted process
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            //Get STDERR Stream of excuted process
            BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        
            // scan the device chain for the FPGA device
        
            while ((s = stdInput.readLine()) != null) {
            	Logger.info(s);
                if (s.contains("Programmer cable"))
                    Logger.error("Make sure the hardware cable is properly connected " +
                    			 "to your device from the host computer.");
                
                if (index >= 0)
                	++index;
                
                if(s.contains("1) " + Globals.gProject.getCableName()))
                	index = 0;
                
                Matcher matcher = JTAGID.matcher(s);
                // A matching ID line seen before any cable line returns the initial -1.
                if(matcher.lookingAt() &&
                   (matcher.group(1).equals("C") ||
                   matcher.group(1).equals("D"))) 
                	return index;
            }
        
            // check buffered reader for errors
        
            while ((s = stdError.readLine()) != null)
                    Logger.error(s);
        
        } catch (IOException e) {
        	Logger.error("Error detecting devices on cable: (" + e + ')');
        	index = 0;
        }
		return -1;
    }
	
	/**
	 * Downloads a binary file containing Quartus II programming data to the FPGA
	 * @param file Path to Quartus II programming object to download to the FPGA
	 * @param mode JTAG download utility download mode.
	 * @return If the download succeeded
	 */
    public static boolean downloadSOF(String file, String mode) {
        String s = null;
        char[] buf = new char[7];
        boolean result = false;
        boolean errorDetected = false;
        
        /* Pre-error check */
        if (!Globals.gHost.checkCable())
        {
            /**
             * Error Detected - Abort
             */
            errorDetected = true;
            return false;
        }

        // Anything below 1, including -1 when no device matched, aborts before the programmer
        // runs.
        int index = detectFPGADeviceIndex();
        if (index < 1) {
            /**
             * Error Detected - Abort
             */
            Logger.error("FPGA device not found on chain");
            errorDetected = true;
            return false;
        }
        
        boolean isTimeLimited = false;
        
        try {
             // set parameters
        	String quartusProgExec = Globals.gHost.getQuartusRootDir() + "/" + "bin64" + "/" + "quartus_pgm";
            // For a file a.sof on device 1, the -o argument reads P\;a.sof@1. The index from
            // detectFPGADeviceIndex selects the device on the chain.
            ProcessBuilder pb;
              
            // file names containing spaces take an unescaped separator
            if(file.contains(" "))
            	pb = NiosIIShell.executeCommand(new String[]{quartusProgExec, "-c", Globals.gProject.getCableName(), "-m", mode, "-o", "P;" + file + '@' + index});
            else
            	pb = NiosIIShell.executeCommand(new String[]{quartusProgExec, "-c", Globals.gProject.getCableName(), "-m", mode, "-o", "P\\;" + file + '@' + index});

                // exec and redirect stderr
            Process p = pb.start();
        
            //Get STDOUT Stream of excuted process
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            //Get STDERR Stream of excuted process
            BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));

                // check buffered reader for errors
        
            while ((s = stdInput.readLine()) != null) {
                Logger.info(s);
                
                if (s.contains("Programmer cable"))
                    Logger.error("Make sure the hardware cable is properly connected to your device from the host computer.");
                // Success is inferred from text: any line containing "successful" but not
                // "unsuccessful" sets result, and nothing later clears it except an IOException.
                if (s.contains("successful") && !s.contains("unsuccessful"))
                    result = true;
                if (s.contains("Ended Programmer operation")) {
                	//If a message starting with "Please" follows here, the board is running in limited
                	//time mode.
                    stdInput.mark(8);
                    // Seven characters are peeked within the mark limit of 8. When they do not
                    // contain "Please", the stream is reset and normal line reading resumes where
                    // it was.
                    stdInput.read(buf, 0, 7);
                    s = new String(buf);
                    
                    if(s.contains("Please")) {
                    	result = true;
                    	isTimeLimited = true;
                    	// Breaking here leaves the rest of stdout unread while the programmer
                    	// process keeps running.
                    	break;
                    }
                    
                    stdInput.reset();
                }
            }
            
            // check buffered reader for errors
        
            while ((s = stdError.readLine()) != null) {
            	 Logger.error(s);
            	 // Any stderr output marks an error, which suppresses the time-limited dialog but
            	 // does not change result.
            	 errorDetected = true;
            }
            
            //If time limited open dialog
            if(!errorDetected && isTimeLimited) {
            	// The dialog receives the still-running programmer process.
            	new DisconnectDeviceDlg(Globals.gUIManager.getUserInterface().getMainFrame(), false, p);
            	result = true;
            }
            
        } catch (IOException e) {
        	Logger.error("Error loading programming file: (" + e + ')');
        	result = false;
            errorDetected = true;
        }

        return result;
    }
	
    /**
     * Runs any preloader code the precedes execution of code into memory.
     * @return If the preloader was run successfully.
     */
    public static boolean runHPSPreloader() {
    	// Returns true without running anything when no processor is an ArmA9.
    	boolean success = true;
    	
		boolean containsARM = false;
		for(ProcessorComponent pc : Globals.gProject.getSystemInfo().getAllProcessorComponents()) {
			if(pc.getArctitecture() instanceof ArmA9) {
				containsARM = true;
				break;
			}
		}
		
		if(!containsARM)
			return true;
		
        // The detected value is used as an offset from 2399, so the GDB server port is 2399 plus
        // that offset.
        int gdbPortOffset = Connection.detectAvailablePort(2399, 3399);
        // Exactly ten arguments fill the array, so adding one requires enlarging it.
        String args[] = new String[10];
        int index = 0;
        args[index++] = "up_hps";
        args[index++] = "--cable=" + Globals.gProject.getCableName();
        args[index++] = "-o";
        args[index++] = "GDBSERVER";
        args[index++] = "-gdbport0";
        args[index++] = String.valueOf(2399 + gdbPortOffset);
        args[index++] = "--preloader";
        args[index++] = Globals.gHost.getMonitorProgramRootDir() + "/" + "arm_tools" + "/" + "u-boot-spl.srec";
        args[index++] = "--preloaderaddr";
        args[index++] = "0xffff13a0";
        
        ProcessBuilder quartusHPSProcBuilder = NiosIIShell.executeCommand(args);
        try {
        	Process quartusHPSProc = quartusHPSProcBuilder.start();
            BufferedReader termIn = new BufferedReader(
            		new InputStreamReader(quartusHPSProc.getInputStream()));
            OutputStream termOut = quartusHPSProc.getOutputStream();
            String s;

            // Polls the output with ready() until the server starts, an error line appears, output
            // ends or the deadline passes. Each line read moves the 30-second deadline 1 second
            // later, so a tool that keeps printing can run past 30 seconds.
            long tStart = System.currentTimeMillis();
            while(true) {
				if(System.currentTimeMillis() > tStart + 30000L) {
					Logger.warning("Timed out while waiting for preloader to finish");
					success = false;
					break;
				}
				
            	if(termIn.ready()) {
            		if((s = termIn.readLine()) == null)
            			break;
					Logger.info(s);
					tStart += 1000L;
					
					// Reaching "Starting GDB Server" ends the wait with success still true; any
					// line containing ERROR or Error fails it.
					if(s.contains("Starting GDB Server"))
						break;
					else if(s.contains("ERROR") || s.contains("Error")) {
						success = false;
						break;
					}
            	}
            }
            
            // When the preloader reported success, a GDB connection to the same port is opened and
            // then closed straight away.
            Connection gdbConnn = new Connection();
            if(success && gdbConnn.connect(null, 2399 + gdbPortOffset))
            	gdbConnn.disconnect();

            termOut.close();
            termIn.close();
            // A failed run is destroyed before waitFor, so the wait does not block on a process
            // left running; on success waitFor waits for the tool to exit on its own.
            if(!success)
            	quartusHPSProc.destroy();
            quartusHPSProc.waitFor();

            if(success) {
            	Logger.info("Successfully executed the HPS preloader.");
	            return success;
            } else {
            	Logger.warning("Preloader failed to run. HPS components may not have been configured.\n" +
    						   "Possible causes for the failure:\n" +
    						   "1. Linux SD card is inserted and Linux is running.\n" +
    						   "2. FPGA-side components are accessing HPS memory.");
        		return false;
            }
        } catch (IOException ex) {
			java.util.logging.Logger.getLogger(DebuggingSessionManager.class.getName()).log(Level.SEVERE, null, ex);
			success = false;
		} catch (InterruptedException ex) {
            java.util.logging.Logger.getLogger(Debugger.class.getName()).log(Level.SEVERE, null, ex);
		}
        
        // Reached only after an IO or interrupt exception; an IO exception clears success, an
        // interrupt leaves it at whatever value it had when thrown.
        return success;
    }
    
    /**
     * Asks all NiosII processor cores to halt.  Blocks until all of them have
     * finished halting.
     * @return always true
     */
    public static boolean haltProcessors() {
    	// Stays true on every path; the outcome of each individual halt is not examined.
    	boolean retval = true;
    	
    	//Nothing to halt here if there's only one processor.
    	if(Globals.gProject.getSystemInfo().getAllProcessorComponents().size() <= 1)
    		return retval;
    	
    	List<FutureTask<String>> tasks = new ArrayList<FutureTask<String>>();
    	ExecutorService executor = Executors.newCachedThreadPool();
    	for(final ProcessorComponent pc : Globals.gProject.getSystemInfo().getAllProcessorComponents()) {
    		// Each NiosII core gets its own FutureTask on a cached thread pool, so the halts run
    		// concurrently. ArmA9 cores are skipped with a log line, and other architectures are
    		// ignored.
    		if(pc.getArctitecture() instanceof NiosII) {
        		FutureTask<String> ft = new FutureTask<String>(new Callable<String>() {
	    			@Override public String call() {
		    			// The "success" or "fail" string returned here is never read by the
		    			// caller.
		    			if(NGDBDebuggerOld.haltProcessor(((NiosIIProcessorComponent)pc))) {
		    				return "success";
		    			}
		    			return "fail";
	    			}
				});
        		executor.submit(ft);
        		tasks.add(ft);
    		 } else if (pc.getArctitecture() instanceof ArmA9) {
                        Logger.info(pc + " will be halted upon running the preloader. Skip halting.");
    		 }
    	}
    	
    	// get blocks until each task finishes, so the method returns only after every submitted
    	// halt completes or throws. Exceptions are logged and the loop carries on.
    	for(FutureTask<String> ft : tasks) {
			try {
				ft.get();
			} catch (InterruptedException ex) {
				java.util.logging.Logger.getLogger(DownloadSystem.class.getName()).log(Level.SEVERE, null, ex);
			} catch (ExecutionException ex) {
				java.util.logging.Logger.getLogger(DownloadSystem.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
    	
    	// The pool is shut down only after all results have been awaited.
    	executor.shutdown();
    	return retval;
    }
}
