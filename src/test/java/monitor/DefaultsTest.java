/*
 * Checks how Defaults.init merges command-line flags with the config file named by --config-file.
 * The first test writes a file and passes flags that partly conflict with it. It checks that flags
 * win, that file entries fill the rest, and that unknown or missing entries fall back. The second
 * test points at a file that does not exist and checks that the flags still apply and built-in
 * values fill the rest.
 */
package monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line flags and the amp.config file that fill the New Project wizard and the program
 * defaults (job J3).
 */
public class DefaultsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void commandLineFlagsOverrideConfigFile() throws Exception {
        File config = tmp.newFile("amp.config");
        // The path is written with backslashes and is expected back with forward slashes. The
        // reload answer " Yes " has spaces around it and must still be read as yes.
        Files.write(config.toPath(), ("project_name=fromFile\n"
                + "project_path=C:\\work\\proj\n"
                + "architecture=NIOS2\n"
                + "c_compiler_flags=-O1\n"
                + "use_small_c_lib=yes\n"
                + "include_system_info_file=0\n"
                + "answer_for_reload_file= Yes \n").getBytes());

        Defaults defaults = new Defaults();
        // The flags mix case, as in --PROJ-NAME, and include -debug among them. The project name
        // must come from the flag, not from the file.
        defaults.init(new String[] { "-debug", "--PROJ-NAME=fromArgs", "--arch=sparc",
                                     "--config-file=" + config.getPath() });

        assertEquals("fromArgs", defaults.getProjectName());
        assertEquals("C:/work/proj", defaults.getDirectoryPath());
        // An unknown --arch counts as absent, so the file's alias is used.
        assertEquals("Nios II", defaults.getArchitectureStr());
        assertEquals("-O1", defaults.getCFlags());
        assertEquals("", defaults.getCLinkFlags());
        // "yes" and "0" in the file turn the small C library on and the system info file off.
        assertTrue(defaults.useSmallLib());
        assertFalse(defaults.includeSystemFile());
        // A key missing from the file keeps instruction emulation on.
        assertTrue(defaults.emulateInstr());
        assertEquals(JFileChooser.APPROVE_OPTION, defaults.bypassReloadFileDialogWithAnswer());
    }

    @Test
    public void missingConfigFileLeavesFlagsAndBuiltInDefaults() {
        Defaults defaults = new Defaults();
        defaults.init(new String[] { "--dirpath=/p", "--arch=arm",
                                     "--config-file=" + new File(tmp.getRoot(), "none").getPath() });

        assertEquals("/p", defaults.getDirectoryPath());
        assertEquals("ARM Cortex-A9", defaults.getArchitectureStr());
        // With neither a flag nor a file entry, the project name is empty and the small C library
        // is off.
        assertEquals("", defaults.getProjectName());
        assertFalse(defaults.useSmallLib());
        assertEquals(2, defaults.bypassReloadFileDialogWithAnswer());
    }
}
