package monitor.host;

/**
 * Class to abstract out the work of how to retreive the list of cable
 * strings and caching the result.
 */
public class CachedCableStrings {
	/**
	 * null means not yet fetched. An empty array from a failed enumeration is cached like any
	 * other result.
	 */
	private String[] cables;
	
	/**
	 * Returns the list of hardware cable strings available in this machine.
	 * if the list of hardware cable strings has not yet been initialized this function
	 * retreives that list (the expensive part) and saves the result so subsequent calls will
	 * simply return the saved list.
	 * @return the list of cable strings
	 */
	public String[] getCableStrings() {
		if(cables == null)
			cables = new CableEnumerator().toArray();
		// Every caller gets the same array instance until clearCache is called.
		return cables;
	}
	
	/**
	 * Removes the previously retrieved list of hardware cables
	 * so calls to {@code getCableStrings} will force
	 * the list of hardware cables to be retrieved.
	 */
	public void clearCache() {
		cables = null;
	}
}
