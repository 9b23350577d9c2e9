/*
 * Lists what each program type reports: its title, its description, and whether it needs memory
 * settings.
 */
package monitor.project.program;

public interface ProgramType 
{
    public String getProgramTypeTitle();
    
    public String getProgramTypeDesc();
    
    public boolean areMemorySettingsRequired();
}
