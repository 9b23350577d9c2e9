package monitor.project;

/**
 * Project implements this interface, which declares no members.
 */
public interface ProjectEvent
{

} // end of ProjectEvent interface
