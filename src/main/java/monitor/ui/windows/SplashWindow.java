/*
 * Borderless window showing one centred text label, padded by half the label's size on each side
 * and placed in the middle of the screen.
 */
package monitor.ui.windows;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

import org.jdesktop.layout.GroupLayout;

//VCE-ignore
@SuppressWarnings("serial")
public class SplashWindow extends JWindow {

	public SplashWindow(String id, String text) {
		JLabel lbl = new JLabel(text, SwingConstants.CENTER);
		Dimension lblSize = lbl.getPreferredSize();
		GroupLayout layout = new GroupLayout(getContentPane());
		// JWindow forwards setLayout to its content pane, the same pane the GroupLayout was built
		// for.
		this.setLayout(layout);
		
		// Example: a 200x16 label gives width 400 and height 32, so fixed 100-pixel gaps flank it
		// horizontally and 8-pixel gaps vertically, besides the container gaps.
		int width = 2 * lblSize.width;
		int height = 2 * lblSize.height;

		layout.setHorizontalGroup(
			layout.createSequentialGroup()
				.addContainerGap()
				.add(width / 4, width / 4, width / 4)
				.add(lbl, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(width / 4, width / 4, width / 4)
				.addContainerGap());
		layout.setVerticalGroup(
			layout.createSequentialGroup()
				.addContainerGap()
				.add(height / 4, height / 4, height / 4)
				.add(lbl, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(height / 4, height / 4, height / 4)
				.addContainerGap()
		);
		
		pack();
		
        Dimension size = this.getPreferredSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        
        // Applies the packed preferred size, then centres: on a 1920x1080 screen a 440x60 window
        // lands at (740, 510).
        this.setSize( size.width, size.height );
        this.setLocation( (screenSize.width - size.width)/2, (screenSize.height - size.height)/2);
        
        
	}
}
