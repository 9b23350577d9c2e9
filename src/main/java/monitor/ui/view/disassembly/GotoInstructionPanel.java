/*
 * Lets the user type a symbol name or a hexadecimal address and asks an InstructionDisplay to show
 * the instruction there. The Go button and the Enter key in the text field both run the same
 * handler. That handler first tries a symbol lookup through the debugger, then falls back to
 * parsing hexadecimal. A parsed value is rejected if it is at or above the architecture's maximum
 * address or not aligned to the instruction size. Each rejection shows an error dialog and
 * reselects the field.
 */
package monitor.ui.view.disassembly;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigInteger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.misc.NumberFormat;
import monitor.ui.UserInterface;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class GotoInstructionPanel extends JPanel implements KeyListener {

  protected final InstructionDisplay instrDisplay;

  /** Creates new form GotoInstructionPanel */
  public GotoInstructionPanel(InstructionDisplay instrDisplay) {
    initComponents();
    this.instrDisplay = instrDisplay;
    // Enter in the text field runs the Go handler with a null event, which the handler never
    // reads.
    txtInstr.addKeyListener(this);
  }

  public void keyPressed(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
      btnGoActionPerformed(null);
    }
  }

  public void keyReleased(KeyEvent e) {
  }

  public void keyTyped(KeyEvent e) {
  }

  @Override
  public void setEnabled(boolean enabled) {
    Component[] comps = getComponents();
    for (int i = 0; i < comps.length; i++) {
      // Hide stays enabled even when the panel is disabled, so the panel can still be dismissed.
      comps[i].setEnabled(comps[i] == btnHide || enabled);
    }
    super.setEnabled(enabled);
  }

  public void activate() {
    setVisible(true);
    focusAndSelectInstrField();
  }

  protected void focusAndSelectInstrField() {
    // Deferred so the focus request runs after pending events, such as the panel becoming visible
    // or an error dialog closing.
    SwingUtilities.invokeLater(new Runnable() {

      public void run() {
        txtInstr.requestFocusInWindow();
        txtInstr.selectAll();

      }

    });
  }

  private void initComponents() {
    jLabel1 = new JLabel();
    jLabel2 = new JLabel();
    txtInstr = new JTextField();
    btnGo = new JButton();
    btnHide = new JButton();
    jSeparator1 = new JSeparator();
    setBorder(BorderFactory.createEtchedBorder());
    jLabel1.setFont(new Font("Tahoma", 1, 11));
    jLabel1.setText("Goto instruction");
    jLabel2.setText("Address (hex) or symbol name:");
    txtInstr.setFont(new Font("Monospaced", 0, 12));
    btnGo.setMnemonic('G');
    btnGo.setText("Go");
    btnGo.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent evt) {
        btnGoActionPerformed(evt);
      }
    });
    btnHide.setText("Hide");
    btnHide.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent evt) {
        btnHideActionPerformed(evt);
      }
    });
    jSeparator1.setOrientation(SwingConstants.VERTICAL);
    GroupLayout layout = new GroupLayout(this);
    setLayout(layout);
    layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup().addContainerGap().add(jLabel1).addPreferredGap(LayoutStyle.RELATED).add(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(jLabel2).addPreferredGap(LayoutStyle.RELATED).add(txtInstr, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(btnGo).addPreferredGap(LayoutStyle.RELATED, 103, Short.MAX_VALUE).add(btnHide).addContainerGap()));
    layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, jSeparator1, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE).add(layout.createParallelGroup(GroupLayout.BASELINE).add(jLabel1).add(btnHide).add(jLabel2).add(btnGo).add(txtInstr, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))).addContainerGap()));
  }

  private void btnGoActionPerformed(ActionEvent evt) {
    String value = txtInstr.getText();

    BigInteger address = null;

    // Try to look up address assuming named instruction
    address = Globals.gDebuggingSessionManager.getDebugger().getSymbols().lookupAddress(value);

    if (address == null) {
      try {
        address = Globals.gProject.getArch().convertStringToMemoryAddressValue(value, NumberFormat.UNSIGNED_HEXADECIMAL);
      } catch (NumberFormatException e) {
        JOptionPane.showMessageDialog(this, "Please enter a valid symbol name or a valid address value.", Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Disassembly", JOptionPane.ERROR_MESSAGE);
        focusAndSelectInstrField();
        return;
      }
      // Uses >= 0, so the maximum address value itself is rejected too.
      if (address.compareTo(Globals.gProject.getArch().getMaxMemoryAddress()) >= 0) {
        // The message echoes the text exactly as typed, with the hex prefix placed in front.
        JOptionPane.showMessageDialog(this, "The address value '" + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix() + value + "' exceeds the maximum address value (" + Globals.gProject.getArch().convertMemoryAddressValueToString(Globals.gProject.getArch().getMaxMemoryAddress(), NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ").", Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Disassembly", JOptionPane.ERROR_MESSAGE);
        focusAndSelectInstrField();
        return;
      }

      // Masks the low bits with instruction size minus 1. For example, size 4 gives mask 3, and
      // 0x1002 & 3 = 2, so that address is refused. This equals a multiple-of-size test when the
      // size is a power of two.
      if (!address.and(BigInteger.valueOf(Globals.gProject.getArch().getInstructionSize() - 1)).equals(BigInteger.ZERO)) {
        JOptionPane.showMessageDialog(this, "The address value '" + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix() + value + "' is not aligned on an instruction address boundary.", Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Disassembly", JOptionPane.ERROR_MESSAGE);
        focusAndSelectInstrField();
        return;
      }

    }

    // Reached with either a symbol address or a checked parsed address. The panel stays open after
    // a successful jump.
    instrDisplay.displayInstruction(address);
  }

  private void btnHideActionPerformed(ActionEvent evt) {
    setVisible(false);
  }
  // Variables declaration - do not modify
  JButton btnGo;
  JButton btnHide;
  JLabel jLabel1;
  JLabel jLabel2;
  JSeparator jSeparator1;
  JTextField txtInstr;
  // End of variables declaration
}
