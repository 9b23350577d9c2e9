package monitor.host;

import java.io.File;
import java.io.IOException;

import monitor.Globals;
import monitor.Logger;
import monitor.ui.dialogs.CableNotFoundDlg;

/**
 * Abstract base class that contains OS-dependent APIs for getting information
 * about the current host machine.
 */
public abstract class HostMachineInfo
{
	/**
	 * Private constructor for common initialization.
	 */
	private HostMachineInfo()
	{
		// osName is a static final set when the class loads, so it is ready before this
		// constructor runs. It is lowercased, so the checks below use "windows" and "linux".
		Logger.debug("OS Name: " + osName);
		
		userName = System.getProperty("user.name");
		Logger.debug("Username: " + userName);
		
		// The working directory is the program root. Platform separators become '/' so that later
		// joins with '/' give one consistent style.
		monitorProgramRootDir = stripTrailingSeparator(System.getProperty("user.dir")).replace(File.separatorChar, '/');
		Logger.debug("Monitor Program RootDir: " + monitorProgramRootDir);
		
		// Two levels up from the program root, e.g.
		// "/opt/altera/University_Program/Monitor_Program" gives "/opt/altera" and a Quartus dir
		// of "/opt/altera/quartus". getParent returns platform separators, so the next line
		// converts them again.
		String alteraRootDir = new File(new File(monitorProgramRootDir).getParent()).getParent();
		alteraRootDir = alteraRootDir.replace(File.separatorChar, '/');
		
		quartusRootDir = alteraRootDir + '/' + "quartus";
		Logger.debug("Quartus II RootDir: " + quartusRootDir);
		
		niosIIRootDir = alteraRootDir + '/' + "nios2eds";
		Logger.debug("Nios II RootDir: " + niosIIRootDir);
		
		// The fields are static, so each construction overwrites shared state. getInstance keeps
		// that to one construction.
		cableStrings = new CachedCableStrings();
	}
	
	public CachedCableStrings getCableStrings() {
		return cableStrings;
	}
	
	/**
	 * Check that the cable in the cable combo box matches the one in the list.
	 * Lets the user pick a new cable if it doesn't.
	 */
	public boolean checkCable() {
		// First check the cable in the dropdown. Make sure it is still available in the cached strings.
		String cableName = Globals.gProject.getCableName();
		
		// The check uses equals on the cached name, so a null cable name never matches here.
		String [] cachedCables = cableStrings.getCableStrings();
		for (int i = 0; i < cachedCables.length; ++i) {
			if (cachedCables[i].equals(cableName)) {
				return true;
			}
		}
		
		// The specified cable is not in the cached list. Display a dialog to give the user a new selection.
		new CableNotFoundDlg(Globals.gUIManager.getMainWindow().getFrame(), true);
		
		// After the dialog, the name is read again and checked against a fresh copy of the cached
		// list.
		cableName = Globals.gProject.getCableName();
		if (cableName == null) {
			Logger.error("Error: Programming hardware cable not detected. Make sure the hardware cable is properly connected to your device from the host computer.");
			return false;
		}
		
		cachedCables = cableStrings.getCableStrings();
		for (int i = 0; i < cachedCables.length; ++i) {
			if (cachedCables[i].equals(cableName)) {
				Logger.info("Info: Hardware cable detected. Proceeding with operation.");
				return true;
			}
		}
		
		// The user's choice is still not among the detected cables.
		return false;
	}
	
	public String getMonitorProgramRootDir()
	{
		return monitorProgramRootDir;
	}
	
	public String getQuartusRootDir()
	{
		return quartusRootDir;
	}
	
	public String getNiosRootDir()
	{
		return niosIIRootDir;
	}
	
	public String getSettingsDir()
	{
		return settingsDir;
	}
	
	public String getUsername()
	{
		return userName;
	}
	
	public String getRecentConfigListingFileName()
	{
		return settingsDir + "/" + "recentFiles.dat";
	}
	
	public String getRecentUPHPSPidFileName()
	{
		return settingsDir + "/" + "recentUPHPS.pid";
	}
	
	/**
	 * Returns -1 if the variable is unset (parseInt(null) throws NumberFormatException), is not a
	 * number, or lies outside 0..65535.
	 */
	public int getBaseDebuggerPortNumber()
	{
		try
		{
			// Get the environment variable
			int portNum = Integer.parseInt(System.getenv("ALTERA_MONITOR_DEBUGGER_BASE_PORT"));
			if (portNum < 0 || portNum > 65535)
			{
				return -1;
			}
			return portNum;
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	
	public int getMaxPortsPerCable()
	{
		try
		{
			// Get the environment variable
			int maxPorts =
					Integer.parseInt(System.getenv("ALTERA_MONITOR_DEBUGGER_MAX_PORTS_PER_CABLE"));
			// Unlike the base port, zero is rejected. The value must be between 1 and 65535,
			// otherwise -1 is returned.
			if (maxPorts < 1 || maxPorts > 65535)
			{
				return -1;
			}
			return maxPorts;
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	
	public static void openPDFDocument(String pdfFileName) throws IOException
	{
		File pdfFile = new File(pdfFileName);
		// A missing path or a directory fails before any process is started.
		if (!pdfFile.exists() || !pdfFile.isFile())
		{
			throw new IOException();
		}
		
		if (osName.contains("windows"))
		{
			Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", pdfFile.getAbsolutePath()});
		}
		else if (osName.contains("linux"))
		{
			try
			{
				// Try GNOME. If that fails, try KDE.
				Runtime.getRuntime().exec(new String[] {"gnome-open", pdfFileName});
			}
			catch (IOException e)
			{
				// The fallback runs only when gnome-open cannot be started at all, not when it
				// exits with an error. An IOException from kfmclient reaches the caller.
				Runtime.getRuntime().exec(new String[] {"kfmclient", "exec", pdfFileName});
			}
		}
		else
		{
			throw new IOException();
		}
	}
	
	public static String stripTrailingSeparator(String path)
	{
		if (path != null && path.charAt(path.length() - 1) == '/')
		{
			return path.substring(0, path.length() - 1);
		}
		return path;
	}
	
	/**
	 * Method to get the global instance of the OS-specific subclass implementation of
	 * HostMachineInfo.
	 * 
	 * @return the host machine info generic handler
	 */
	public static synchronized HostMachineInfo getInstance()
	{
		// synchronized, so concurrent first calls create a single instance. On an OS other than
		// Windows or Linux nothing is created and null is returned.
		if (instance != null)
		{
			return instance;
		}
		
		if (osName.contains("windows"))
		{
			instance = new WindowsHostMachineInfo();
		}
		else if (osName.contains("linux"))
		{
			instance = new LinuxHostMachineInfo();
		}
		
		return instance;
	}
	
	private static class WindowsHostMachineInfo extends HostMachineInfo
	{
		private WindowsHostMachineInfo()
		{
			super();
			
			settingsDir = stripTrailingSeparator(System.getenv("APPDATA").replace(File.separatorChar, '/') + '/' + "Altera" + '/' + "Altera_Monitor_Program");
			Logger.debug("Monitor Program's Setting Dir: " + settingsDir);
		}
	}
	
	private static class LinuxHostMachineInfo extends HostMachineInfo
	{
		private LinuxHostMachineInfo()
		{
			super();
			settingsDir = stripTrailingSeparator(System.getenv("HOME") + "/.altera.monitor_program");
			Logger.debug("Monitor Program's Setting Dir: " + settingsDir);
		}
	}
	
	private static CachedCableStrings cableStrings;
	private static String monitorProgramRootDir;
	private static String quartusRootDir;
	private static String niosIIRootDir;
	private static String settingsDir;
	public static final String osName = System.getProperty("os.name").toLowerCase();
	private static String userName;
	
	/**
	 * Static reference to the only instance of HostMachineInfo.
	 */
	private static HostMachineInfo instance = null;
}
