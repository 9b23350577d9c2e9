/*
 * Each test builds the global project from the sample system's .sopcinfo with no program and the
 * temporary directory, points it at the .sof of the same name, and ends it through
 * StandInBoard.end. One test downloads the .sof, queries the board for JTAG information and
 * expects the CPU's hub instance ID to be 0. The other sets a cable name the board does not list
 * and expects FPGA device detection to give -1.
 */
package monitor.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import monitor.Globals;
import monitor.architecture.generic.debugger.gdb.StandInBoard;
import monitor.architecture.nios2.NiosII;
import monitor.project.program.NoProgram;
import monitor.systeminfo.JTAGComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Downloads the Nios II sample system as Download System does, through the stand-ins of the
 * hardware tools (jtagconfig lists the cable "DE-SoC [1-1]" unless STUB_JTAG_CABLES says
 * otherwise).
 */
public class DownloadSystemTest
{
    private static final String SYSTEM = "../Computer_Systems/Nios_II_Board/Nios_II_Computer/Nios_II_Computer";

    @Before
    public void setUp() throws Exception
    {
        // Runs before each test, so every test starts from a new Globals.gProject.
        StandInBoard.project(new NiosII(), SYSTEM + ".sopcinfo", new NoProgram(), System.getProperty("java.io.tmpdir"), 0);
        Globals.gProject.setSOFFilename(SYSTEM + ".sof");
    }

    @After
    public void end()
    {
        StandInBoard.end();
    }

    @Test
    public void downloadsTheSofAndGivesEachJtagComponentItsInstanceId()
    {
        // The log text is the assertion message, so a failure reports what StandInBoard.log
        // gathered.
        assertTrue(StandInBoard.log.toString(), DownloadSystem.downloadSOF(SYSTEM + ".sof", "jtag"));
        assertTrue(StandInBoard.log.toString(), Globals.gProject.getSystemInfo().queryBoardForJTAGInfo());
        assertEquals(0, ((JTAGComponent) Globals.gProject.getCPU()).getJTAGHubInstanceID());
    }

    @Test
    public void otherCableHasNoFpgaDevice()
    {
        Globals.gProject.setCableName("USB-Blaster [9-9]");
        assertEquals(-1, DownloadSystem.detectFPGADeviceIndex());
    }
}
