/*
 * Declares a public class with no members of its own.
 */
package monitor.project.program;

public class ProgramUtils
{
}
