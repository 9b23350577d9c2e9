package monitor.host;

import java.io.IOException;

import monitor.Globals;

import org.junit.Test;

/**
 * Opens the tutorials as the Help menu does (gnome-open is on the program's PATH).
 */
public class HostMachineInfoTest
{
    private static final String TUTORIALS = Globals.gHost.getMonitorProgramRootDir() + "/tutorial/";

    @Test
    public void opensTheTutorial() throws IOException
    {
        HostMachineInfo.openPDFDocument(TUTORIALS + "Intel_FPGA_Monitor_Program_NiosII.pdf");
    }

    @Test(expected = IOException.class)
    public void missingDocumentIsNotOpened() throws IOException
    {
        HostMachineInfo.openPDFDocument(TUTORIALS + "missing.pdf");
    }
}
