/*
 * Two tests open a PDF through HostMachineInfo.openPDFDocument: the tutorial under the program
 * root must open, and a file that does not exist must raise IOException. The third drives
 * checkCable with a cable name the board does not list. A background thread waits for
 * CableNotFoundDlg to show and presses Cancel, then OK. checkCable must return false the first
 * time, and true the second time with the project's cable switched to the listed one. That test
 * needs a display and swaps UIManager's private main window field through reflection.
 */
package monitor.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.project.Project;
import monitor.ui.UIManager;
import monitor.ui.dialogs.CableNotFoundDlg;
import monitor.ui.windows.MainWindow;

import org.junit.Assume;
import org.junit.Test;

/**
 * Opens the tutorials as the Help menu does (gnome-open is on the program's PATH), and checks the
 * project's cable as Download System does (the jtagconfig stand-in lists "DE-SoC [1-1]").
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

    @Test
    public void undetectedCableIsRefusedUnlessADetectedOneIsChosen() throws Exception
    {
        // The dialog is a real Swing window, so on a headless machine the test is skipped rather
        // than failed.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Field mainWindow = UIManager.class.getDeclaredField("mainWndI");
        mainWindow.setAccessible(true);
        Object oldMainWindow = mainWindow.get(Globals.gUIManager);
        // Proxy only accepts interfaces, so MainWindow must be one; every method of this proxy
        // returns null.
        if (oldMainWindow == null) {
            // The dialog's owner frame: none, as before the main window is built.
            mainWindow.set(Globals.gUIManager, Proxy.newProxyInstance(MainWindow.class.getClassLoader(),
                    new Class<?>[] {MainWindow.class}, (proxy, method, args) -> null));
        }
        try {
            Globals.gProject = new Project();
            Globals.gProject.setCableName("USB-Blaster [9-9]");
            // The answering thread starts before checkCable, so it is already polling when the
            // dialog appears.
            answerCableDialog("Cancel");
            assertFalse(Globals.gHost.checkCable());
            answerCableDialog("OK");
            assertTrue(Globals.gHost.checkCable());
            assertEquals("DE-SoC [1-1]", Globals.gProject.getCableName());
        } finally {
            // Runs even when an assertion fails, so later tests find the UIManager as this test
            // found it.
            mainWindow.set(Globals.gUIManager, oldMainWindow);
        }
    }

    /** Presses the button once CableNotFoundDlg shows, as the user would. */
    private static void answerCableDialog(final String button)
    {
        // Checks every open window each 50 ms until a showing CableNotFoundDlg turns up. It
        // presses once, then ends; it also ends if it is interrupted.
        new Thread(() -> {
            while (true) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof CableNotFoundDlg && window.isShowing()) {
                        // The click is handed to the event dispatch thread, because Swing
                        // components are meant to be touched only there.
                        SwingUtilities.invokeLater(() -> press(window, button));
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
    }

    /**
     * Searches the component tree depth first and clicks every AbstractButton whose text equals
     * the label. The first branch catches buttons, so their own children are never searched.
     */
    private static void press(Container container, String button)
    {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && button.equals(((AbstractButton) component).getText())) {
                ((AbstractButton) component).doClick();
            } else if (component instanceof Container) {
                press((Container) component, button);
            }
        }
    }
}
