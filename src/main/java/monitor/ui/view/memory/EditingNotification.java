package monitor.ui.view.memory;

import java.math.BigInteger;

/**
 * Told by the content view when the user ends an in-place edit of a memory value or of its
 * equivalent characters.
 */
public interface EditingNotification {
	/**
	 * @param editedAddress The address of the edited value.
	 * @param editedValue The text entered.
	 * @param isValue true for the value itself, false for its equivalent characters.
	 * @return true to end the edit, false to keep the field open for correction.
	 */
	public boolean editingComplete(BigInteger editedAddress, String editedValue, boolean isValue);
	
	/**
	 * @param editedAddress The address of the edited value.
	 * @param isValue true for the value itself, false for its equivalent characters.
	 * @return true to end the edit, false to keep the field open.
	 */
	public boolean editingCancelled(BigInteger editedAddress, boolean isValue);
}
