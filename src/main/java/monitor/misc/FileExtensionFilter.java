/*
 * Filters files by extension for both Swing file choosers and java.io directory listings. Both
 * accept methods share one test: directories pass, and any other file passes when the text after
 * its last dot matches, ignoring case, one of the extensions given at construction.
 */
package monitor.misc;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

//-------------------------------------------------------------------------------------------------
public class FileExtensionFilter extends FileFilter implements FilenameFilter
{
	//---------------------------------------------------------------------------------------------
    public FileExtensionFilter(String desc, String... fileExts )
    {
    	this.fileExts = fileExts;
        this.desc = desc;
        
        for(int i = 0; i < fileExts.length; i++)
        {
        	// Lowercases the varargs array in place, so an array passed in directly is changed for
        	// the caller too, and getFileExtensions returns it lowercased; a null element throws
        	// here.
        	fileExts[i] = fileExts[i].toLowerCase();
        }
    }
    
	//---------------------------------------------------------------------------------------------
    @Override
    public boolean accept(File dir, String name)
    {
        // Joins dir and name into one File so that directory listings get the same rules,
        // including the pass for directories.
        return accept(new File(dir, name));
    }

	//---------------------------------------------------------------------------------------------
    @Override
    public boolean accept(File file)
    {
    	// Directories are accepted so that a file chooser can still show and open folders.
    	if(file.isDirectory())
    	{
    		return true;
    	}
    	
        String name = file.getName();
        int dotIndex = name.lastIndexOf('.');
        // For "Data.TXT" dotIndex is 4 and extToTest is "txt"; with no dot, dotIndex is -1 and the
        // whole name is taken, which the dotIndex check below rejects.
        String extToTest = name.substring(dotIndex + 1).toLowerCase();

        // A trailing dot, as in "notes.", yields an empty extension, which matches only if "" was
        // given.
        return((dotIndex != -1) && testExtension(extToTest));
    }
    
	//---------------------------------------------------------------------------------------------
    private boolean testExtension(String ext)
    {
    	for(int i = 0; i < fileExts.length; i++)
    	{
    		if(ext.equalsIgnoreCase(fileExts[i]))
			{
    			return true;
			}
    	}
    	
    	return false;
    }
    
	//---------------------------------------------------------------------------------------------
    @Override
    public String getDescription()
    {
        return desc;
    }
    
	//---------------------------------------------------------------------------------------------
    public String[] getFileExtensions()
    {
    	return fileExts;
    }

    //---------------------------------------------------------------------------------------------
    private final String[] fileExts;
    private final String desc;
}
