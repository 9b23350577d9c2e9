package monitor.project.program;

import java.util.Arrays;

import monitor.misc.FileExtensionFilter;

public abstract class BinaryProgram extends ProgramWithSourceFiles {
    private static final String STR_ELF_SREC_PROGRAM_DESC = "Lets you specify a pre-compiled program. Use this option to debug a program if you do not have its source code.";
    public static final String STR_ELF_SREC_PROGRAM = "ELF or SREC File";

    public String toString() {
        // Print the supported file formats, using the name specified by the subclass
        // and transform that name into an English-formatted list
        String SourceCodeFormatText = Arrays.asList(getSourceCodeFormat()).toString().replaceAll("(^\\[|\\]$)", "");
        SourceCodeFormatText = SourceCodeFormatText.toUpperCase();

        // The text after the last comma keeps its leading space. "ELF, SREC" becomes "ELF or
        // SREC", and three formats give "A, B or C".
        if(getSourceCodeFormat().length > 1)  // replace last comma with "or"
            SourceCodeFormatText = SourceCodeFormatText.substring(0, SourceCodeFormatText.lastIndexOf(',')) + " or" + SourceCodeFormatText.substring(SourceCodeFormatText.lastIndexOf(',') + 1);

        return SourceCodeFormatText;
    }

    /**
     * Returns a new file extension filter for this type of source file
     */
    public FileExtensionFilter getSourceFileExtensionFilter() {
        // Print the supported file formats, using the name specified by the subclass
        // and transform that name into an English-formatted list
        String[] sourceCodeFormat = getSourceCodeFormat();
        String filterText = Arrays.asList(sourceCodeFormat).toString().replaceAll("(^\\[|\\]$)", "");
        filterText = filterText.toUpperCase();

        if(sourceCodeFormat.length > 1)  // replace last comma with "and"
            filterText = filterText.substring(0, filterText.lastIndexOf(',')) + " and" + filterText.substring(filterText.lastIndexOf(',') + 1);

        filterText += " files (";
        for(String extension : sourceCodeFormat)
            filterText += "*." + extension + ", ";
        // Drops the separator left after the last pattern.
        filterText = filterText.replaceAll("(, $)", "");
        filterText += ")";

        return new FileExtensionFilter(filterText, sourceCodeFormat);
    }

    /**
     * Returns the program type description
     *
     * @return the program type description
     */
    public String getProgramTypeDesc() {
        return STR_ELF_SREC_PROGRAM_DESC;
    }

    /**
     * Returns true if this program is compilable, i.e. if an ELF file is set.
     */
    public boolean isCompilable() {
        // The program is compilable if it has an ELF
        String elfFileName = getELFFileName();
        return (elfFileName != null && elfFileName.length() > 0);
    }

    public boolean isLoadable() {
        // The program is loadable if it has an SREC
        String srecFileName = getSRECFileName();
        return (srecFileName != null && srecFileName.length() > 0);
    }

    /**
     * Specifies that this type of program does not require memory settings.
     */
    public boolean areMemorySettingsRequired() {
        return false;
    }

    /**
     * Sets the ELF file name, and sets the "modified" flag if it is modified.
     *
     * @param elfFileName
     */
    @Override
    public void setELFFileName(String elfFileName) {
        // Check if modifying the file name invalidates this object
        String oldELFFileName = getELFFileName();
        // The flag is sticky: it is set on any change and on any call while the old name is null,
        // and never cleared here.
        isModified |= (oldELFFileName == null || !oldELFFileName.equals(elfFileName));
        super.setELFFileName(elfFileName);
    }

    /**
     * Sets the project SREC file name.
     *
     * @param srecFileName is the absolute path of the project SREC file.
     */
    @Override
    public void setSRECFileName(String srecFileName) {
        // Check if modifying the file name invalidates this object
        String oldELFFileName = getELFFileName();
        String oldSRECFileName = getSRECFileName();
        // A new SREC name counts as a modification only while the ELF name is null. An empty ELF
        // name is not null, so it also suppresses the flag.
        isModified |= (oldELFFileName == null && (oldSRECFileName == null || !oldSRECFileName.equals(srecFileName)));
        // TRICKY: Check getSRECFileName() prior to setting the SREC file name (in the super method)
        super.setSRECFileName(srecFileName);
    }

    /**
     * Compiles the program
     *
     * @param clean true, to force a rebuild of the program.
     * @return true, if successful.
     */
    public boolean compileProgram(boolean clean) {
        // With an ELF set, the SREC is regenerated from it. Otherwise compiling succeeds only if
        // an SREC name is already set.
        if(isCompilable())
            return generateSRECFile();
        return isLoadable();
    }

    /**
     * This returns the formats supported by this program type. Each element in the
     * array returned must be a file extension.
     */
    public abstract String[] getSourceCodeFormat();
}
