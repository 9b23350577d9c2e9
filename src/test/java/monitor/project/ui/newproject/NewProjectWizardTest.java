/*
 * Drives the New Project wizard on the Swing event thread as a user would: it fills the name and
 * directory card, picks architecture, system and program type, and ticks the sample program box.
 * It then edits the linker sections of the wizard's new project and checks that the stored
 * sample's section names are unchanged. Next it clicks Finish on a queued event, polls for the
 * error dialog, closes it, and checks that no global project was set and the wizard is still open.
 * Globals.gSamplesStore, gDefaults and gProject are shared with other tests, and the sample's
 * preset is changed and put back in finally.
 */
package monitor.project.ui.newproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.project.LinkerSection;
import monitor.project.SamplesStore;
import monitor.project.program.ProgramWithOptions;

import org.junit.Assume;
import org.junit.Test;

/**
 * The New Project wizard (J4) on the Nios II Computer sample, filled in as a user fills it in.
 * Needs a display (Xvfb in CI); runs in the program root, like the program.
 */
public class NewProjectWizardTest {

    /**
     * Editing the sections of a custom-preset sample leaves the stored sample as it was, and a
     * Finish that cannot create the project directory keeps the wizard open with no project set.
     */
    @Test
    public void editedSampleSectionsAndAFailedFinishLeaveNothingBehind() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // The sample store is global and may already be loaded by another test, so it is read from
        // disk only when the sample is missing.
        if (Globals.gSamplesStore.getSampleSystemByTitle("Nios_II_Computer") == null) {
            Globals.gSamplesStore.Init("../Computer_Systems");
        }
        Globals.gDefaults.init(new String[0]);
        // This takes the system's first sample program, and get(0) throws if the system has none.
        SamplesStore.SampleProgram sample = Globals.gSamplesStore.getSampleSystemByTitle("Nios_II_Computer").getSamplePrograms().get(0);
        // Names are copied as strings, so if the wizard shared LinkerSection objects with the
        // sample, the rename below would show as a mismatch.
        List<String> sampleSections = names(((ProgramWithOptions) sample.program).linkerSections);
        String preset = sample.linker_section_preset;
        // The saved preset is put back in finally, because the sample object outlives this test.
        sample.linker_section_preset = MemorySettingsCard.LINKER_SECTIONS_MODE_CUSTOM;
        // Cleared so that the assertNull after Finish proves the failed Finish set no project.
        Globals.gProject = null;
        // A one-element array lets the event-thread lambda hand the wizard out to this thread.
        final NewProjectWizard[] wizard = new NewProjectWizard[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                wizard[0] = new NewProjectWizard(new JFrame(), false, true);
                // The casts fix the card order as name/dir, system, program type; a different
                // order throws ClassCastException.
                NameDirCard nameDir = (NameDirCard) wizard[0].cards[0];
                // a directory that cannot be made
                nameDir.setTxtProjectDir("/proc/demo");
                nameDir.setTxtProjectName("demo");
                // select() matches display text, and a name that matches no item leaves the combo
                // box as it was without failing.
                select(nameDir.getCmbArchitecture(), "Nios II");
                select(((SystemCard) wizard[0].cards[1]).getCmbSelectSystem(), "Nios II Computer");
                select(((ProgTypeCard) wizard[0].cards[2]).getCmbProgramType(), "Assembly Program");
                ((ProgTypeCard) wizard[0].cards[2]).getChkSampleProgram().doClick();
            });
            // This runs off the event thread, after invokeAndWait has returned, so the clicks
            // above have been handled.
            List<LinkerSection> sections = ((ProgramWithOptions) wizard[0].getNewProject().getProgram()).linkerSections;
            sections.get(0).setName(".edited");
            sections.add(new LinkerSection());
            assertEquals(sampleSections, names(((ProgramWithOptions) sample.program).linkerSections));

            // A missing button makes find() return null, and the next line then throws
            // NullPointerException.
            final JButton finish = (JButton) find(wizard[0], "Finish");
            assertTrue(finish.isEnabled());
            // The click is queued rather than run with invokeAndWait, because a modal error dialog
            // would keep invokeAndWait from returning until it closed.
            SwingUtilities.invokeLater(finish::doClick);
            JDialog error = null;
            // Polls every 50 ms with no time limit, so a Finish that never shows such a dialog
            // hangs the test.
            while (error == null) {
                Thread.sleep(50);
                for (Window window : Window.getWindows()) {
                    // The error is recognised as a showing JDialog whose content pane starts with
                    // a JOptionPane.
                    if (window.isShowing() && window instanceof JDialog
                        && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
                        error = (JDialog) window;
                    }
                }
            }
            // Closing the dialog lets the queued Finish click finish its handling.
            SwingUtilities.invokeAndWait(error::dispose);
            // An empty task waits for every event queued before it, so the Finish handling is
            // complete before the assertions.
            SwingUtilities.invokeAndWait(() -> { });
            assertNull(Globals.gProject);
            // Still displayable means Finish did not dispose the wizard after the failure.
            assertTrue(wizard[0].isDisplayable());
        } finally {
            // Runs even when an assertion fails, so the shared sample and the wizard window do not
            // leak into other tests.
            sample.linker_section_preset = preset;
            if (wizard[0] != null) {
                SwingUtilities.invokeAndWait(wizard[0]::dispose);
            }
        }
    }

    /**
     * Compares each item's toString() with the text; when several items match, the last one stays
     * selected.
     */
    private static void select(JComboBox<?> combo, String item) {
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (combo.getItemAt(i).toString().equals(item)) {
                combo.setSelectedIndex(i);
            }
        }
    }

    /**
     * Depth-first search of the component tree that returns the first button with exactly this
     * text, or null if there is none.
     */
    private static Component find(Container container, String buttonText) {
        for (Component child : container.getComponents()) {
            if (child instanceof JButton && buttonText.equals(((JButton) child).getText())) {
                return child;
            }
            Component found = (child instanceof Container) ? find((Container) child, buttonText) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> names(List<LinkerSection> sections) {
        List<String> names = new ArrayList<String>();
        for (LinkerSection section : sections) {
            names.add(section.getName());
        }
        return names;
    }
}
