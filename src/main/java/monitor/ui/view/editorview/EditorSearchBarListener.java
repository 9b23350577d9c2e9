/*
 * Callbacks the search bar raises, carrying the current find and replace text and the Wrap and
 * Match Case choices.
 */
package monitor.ui.view.editorview;

public interface EditorSearchBarListener
{
	public void findNext(String toFind, boolean matchCase, boolean wrapDocument);
	public void findPrev(String toFind, boolean matchCase, boolean wrapDocument);
	public void replace(String fromString, String toString, boolean all, boolean matchCase, boolean wrapDocument);
	public void closeSearchBar();
}
