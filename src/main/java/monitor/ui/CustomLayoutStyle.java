package monitor.ui;

import org.jdesktop.layout.LayoutStyle;

/**
 * Layout style shared by the program's group layouts. swing-layout chooses its style from the
 * look and feel it recognises; the program's look and feel is none of those, so UIManager
 * installs this one once the look and feel is set.
 */
public class CustomLayoutStyle extends LayoutStyle {
	
	public static void register() {
		LayoutStyle.setSharedInstance(new CustomLayoutStyle());
	}
}
