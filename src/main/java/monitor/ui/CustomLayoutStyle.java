package monitor.ui;

import org.jdesktop.layout.LayoutStyle;

/**
 * Layout style shared by the program's group layouts (the gaps of swing-layout's base style).
 * swing-layout picks a style by the ID of the current look and feel, and the program's look and
 * feel is none it knows, so UIManager installs this one into the look and feel's defaults right
 * after setting the look and feel.
 */
public class CustomLayoutStyle extends LayoutStyle {
	
	public static void register() {
		LayoutStyle.setSharedInstance(new CustomLayoutStyle());
	}
}
