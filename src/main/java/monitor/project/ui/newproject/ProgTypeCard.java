/*
 * Builds and drives the wizard step where the user picks a program type for the new project and,
 * if they want, a sample program. The project calls this card through its two listener methods. An
 * architecture change refills the type combo box with a leading placeholder plus the
 * architecture's types. A sample system change resets the combo to that placeholder. Combo
 * selection events flow into cmbProgramTypeItemStateChanged, which writes the choice into the
 * project, updates the description, rebuilds the sample list and revalidates. initCard creates the
 * list model that this refresh uses, so it must run before any type selection is handled.
 */
package monitor.project.ui.newproject;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import monitor.Globals;
import monitor.architecture.Architecture;
import monitor.project.Project;
import monitor.project.SamplesStore;
import monitor.project.changelisteners.ArchitectureChangeListener;
import monitor.project.changelisteners.SampleSystemChangeListener;
import monitor.project.program.Program;
import monitor.project.program.ProgramType;

public class ProgTypeCard
   extends NewProjectWizardCard
   implements ArchitectureChangeListener,
              SampleSystemChangeListener
{
   /**
    * Backing model for lstSampleProgram, created in initCard. It is cleared and refilled on every
    * program type change and holds only samples whose program class matches the selected type.
    */
   private DefaultListModel sampleProgramListModel;
   /**
    * Placeholder that always sits at index 0 of the combo box; validateCard treats its text as
    * "nothing chosen", so real program types are offset by one.
    */
   private static final String STR_SELECT_PROGRAM_TYPE = "Select a program type...";
   private static final String STR_SELECT_PROGRAM_TYPE_DESC = "Select a program type from the drop-down menu above.";
   /**
    * Last item accepted by the combo handler: either the placeholder string or a Program. Repeated
    * SELECTED events for the same item are ignored against it. It starts null, so the first
    * selection is always processed.
    */
   private Object selectedProgramType;
   private JCheckBox chkSampleProgram;
   private JComboBox cmbProgramType;
   private JLabel lblProgType;
   private JLabel lblProgTypeTitle;
   private JList lstSampleProgram;
   private JPanel pnlSampleProgram;
   private JScrollPane scrollProgTypeDesc;
   private JScrollPane scrollSampleProgram;
   private JScrollPane scrollSampleProgramDesc;
   private JScrollPane scrollSampleProgramDetails;
   private JTextPane txtProgTypeDesc;
   private JTextArea txtSampleProgramDesc;
   private JTextArea txtSampleProgramDetails;

   public ProgTypeCard()
   {
      // Only builds the widgets; project listeners and the list model are attached later in
      // initCard, once newProjectWizard can be used.
      initComponents();
   }

   @Override
   public void initCard()
   {
      // Listen for architecture and sample system changes in the new project
      newProjectWizard.getNewProject().addArchitectureChangeListener(this);
      newProjectWizard.getNewProject().addSampleSystemChangeListener(this);

      // Initialise the sample program list
      sampleProgramListModel = new DefaultListModel<>();
      // The model is installed here rather than in initComponents, so until initCard runs
      // sampleProgramListModel is null.
      lstSampleProgram.setModel(sampleProgramListModel);

      // Initialise the program type combo box
      cmbProgramType.setRenderer(new NewProjectWizard.ComboBoxListRenderer());
      // This revalidates on every combo change, including programmatic ones from
      // onArchitectureChange and onSampleSystemChange. The item listener wired in initComponents
      // also revalidates, but only for a real selection change.
      cmbProgramType.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            validateCard();
         }
      });
   }

   @Override
    public void onArchitectureChange(Project proj)
    {
       // Get a list of program types for the selected architecture
       cmbProgramType.removeAllItems();

       // Add default option with custom text
       cmbProgramType.addItem(STR_SELECT_PROGRAM_TYPE);

       // Clearing and re-adding the placeholder happens before these null checks. A missing
       // project or architecture therefore still leaves the combo holding just the placeholder,
       // which validateCard reports as an error.
       if (proj == null) return;

       Architecture selectedArch = proj.getArch();
       if (selectedArch == null) return;

       ArrayList<ProgramType> programTypes = selectedArch.getProgramTypes();

       // Populate
       String default_prog = Globals.gDefaults.getProgramTypeString();
       // i counts program types only, so the combo index is i+1 to skip the placeholder at index
       // 0. For example, if the default name matches the second type (i = 1), index 2 is selected.
       // If several types match, the last match stays selected.
       int i = 0;
       for (ProgramType progType : programTypes)
       {
          cmbProgramType.addItem(progType);
                  
          // Automatically select default program, if it exist
          if (progType.toString().equals(default_prog))
             cmbProgramType.setSelectedIndex(i+1);
          i++;
       }
    }

   /**
    * If this changes the selection, the item listener clears the project's program, empties the
    * sample list and disables the checkbox.
    */
   @Override
    public void onSampleSystemChange(Project proj)
    {
       // Sample system has been changed, so reset program type to default (0)
       cmbProgramType.setSelectedIndex(0);
    }

    /**
     * Rebuilds the sample list for the current combo selection. It first clears the list and
     * unticks and disables the checkbox, so a placeholder selection, a missing project or a
     * non-sample project leaves the sample option off. Unticking also fires
     * chkSampleProgramItemStateChanged, which hides the sample panel.
     */
    private void populateSampleProgramsList()
    {
      sampleProgramListModel.removeAllElements();

      // Leave checkbox off by default
      chkSampleProgram.setSelected(false);
      chkSampleProgram.setEnabled(false);

      // The placeholder is a String, so this return leaves the list empty and the checkbox
      // disabled.
      if (!(cmbProgramType.getSelectedItem() instanceof Program)) return; 
      Program selectedProgramType = (Program)cmbProgramType.getSelectedItem();

      // Note: selected item can be a string (when selecting the default item) 
      if (selectedProgramType == null) return;

      // If a sample system is selected
      if (newProjectWizard.getNewProject() != null)
         if (newProjectWizard.getNewProject().isSampleSystem())
         {
            SamplesStore.SampleSystem selSystem = newProjectWizard.getNewProject().getSampleSystem();

            // The instanceof test also rejects a null sample system; in that case the list stays
            // empty and the checkbox stays disabled.
            if (selSystem instanceof SamplesStore.SampleSystem)
            {
               // Get the sample programs of the selected sample system
               List<SamplesStore.SampleProgram> samplePrograms;
               samplePrograms = selSystem.getSamplePrograms();

               for (SamplesStore.SampleProgram sampleProg : samplePrograms)
               {
                  // Get the program details
                  Program sampleProgDetails = sampleProg.program;

                  // Only add categories matching the system program type
                  boolean programTypeCompatible;
                  // Samples are kept only when their program's runtime class equals the selected
                  // Program's class exactly. A subclass counts as a different category, and field
                  // values play no part in the match.
                  programTypeCompatible = false;

                  // Check program category (class)
                  if (sampleProgDetails.getClass().equals(selectedProgramType.getClass()))
                      programTypeCompatible = true;

                  // Only add categories matching the system program type
                  if (programTypeCompatible)
                     sampleProgramListModel.addElement(sampleProg);
               }
            }

            // Enable the "include sample program" check box if there are any
            // available program configurations
            if (!sampleProgramListModel.isEmpty())
               chkSampleProgram.setEnabled(true);

            // Enabling does not tick the box. The user must tick it, which fires
            // chkSampleProgramItemStateChanged and preselects the first sample.
            return;
         }
    }

   /**
    * Recomputes cardIsValid from the combo selection alone. Only the placeholder is an error; a
    * null selection, as with an empty combo, passes. The wizard message is keyed on
    * cmbProgramType, so a later valid selection removes the earlier error.
    */
   @Override
   public void validateCard()
   {
      // Assume the card is valid, unless we find a problem
      cardIsValid = true;

        // Note: this is called before initCard() so need to check for nulls
      Object selProgTypeObj = cmbProgramType.getSelectedItem();

      // Program type must be selected
      if ((selProgTypeObj != null) &&
           selProgTypeObj.toString().equals(STR_SELECT_PROGRAM_TYPE))
      {
         newProjectWizard.addMessage("You must select a program type to proceed.",
                                      NewProjectWizard.MessageType.ERROR,
                                      cmbProgramType,
                                      cardID);

         // Disabling the sample list stops the user from picking a sample while no type is chosen;
         // the else branch re-enables it.
         lstSampleProgram.setEnabled(false);

         cardIsValid = false;
      }
      else
      {
         // Program type required
         lstSampleProgram.setEnabled(true);

         // Validation done, clear message list
         newProjectWizard.removeMessage(cmbProgramType);
      }

      // Update UI (repaint messages)
      newProjectWizard.updateUI();
   }

   /**
    * Creates and lays out every widget and wires the item and list-selection listeners to the
    * handler methods below. It reads no project state, so it can run in the constructor before
    * newProjectWizard is used.
    */
   private void initComponents()//GEN-BEGIN:initComponents
   {
      lblProgType = new JLabel();
      lblProgTypeTitle = new JLabel();
      cmbProgramType = new JComboBox<>();
      pnlSampleProgram = new JPanel();
      scrollSampleProgram = new JScrollPane();
      lstSampleProgram = new JList<>();
      scrollSampleProgramDetails = new JScrollPane();
      txtSampleProgramDetails = new JTextArea();
      scrollSampleProgramDesc = new JScrollPane();
      txtSampleProgramDesc = new JTextArea();
      scrollProgTypeDesc = new JScrollPane();
      txtProgTypeDesc = new JTextPane();
      chkSampleProgram = new JCheckBox();

      lblProgType.setText("Program Type:");

      lblProgTypeTitle.setBackground(new Color(255, 255, 255));
      // Font style 1 is Font.BOLD.
      lblProgTypeTitle.setFont(new Font("Tahoma", 1, 18));
      lblProgTypeTitle.setText(" Specify a program type");
      lblProgTypeTitle.setBorder(BorderFactory.createEtchedBorder());
      // setOpaque(true) is required for the white background to be painted, because a JLabel is
      // transparent by default.
      lblProgTypeTitle.setOpaque(true);

      // The item listener does the real work on selection; the action listener added in initCard
      // only revalidates.
      cmbProgramType.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent evt) {
            cmbProgramTypeItemStateChanged(evt);
         }
      });

      pnlSampleProgram.setBorder(BorderFactory.createTitledBorder("Select a sample program"));

      lstSampleProgram.addListSelectionListener(new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent evt) {
            lstSampleProgramValueChanged(evt);
         }
      });
      scrollSampleProgram.setViewportView(lstSampleProgram);

      txtSampleProgramDetails.setColumns(20);
      txtSampleProgramDetails.setEditable(false);
      txtSampleProgramDetails.setLineWrap(true);
      txtSampleProgramDetails.setRows(5);
      txtSampleProgramDetails.setWrapStyleWord(true);
      scrollSampleProgramDetails.setViewportView(txtSampleProgramDetails);

      txtSampleProgramDesc.setColumns(20);
      txtSampleProgramDesc.setEditable(false);
      txtSampleProgramDesc.setLineWrap(true);
      txtSampleProgramDesc.setRows(5);
      txtSampleProgramDesc.setWrapStyleWord(true);
      scrollSampleProgramDesc.setViewportView(txtSampleProgramDesc);

      GroupLayout pnlSampleProgramLayout = new GroupLayout(pnlSampleProgram);
      pnlSampleProgram.setLayout(pnlSampleProgramLayout);
      pnlSampleProgramLayout.setHorizontalGroup(
         pnlSampleProgramLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(pnlSampleProgramLayout.createSequentialGroup()
            .addContainerGap()
            .addComponent(scrollSampleProgram, GroupLayout.PREFERRED_SIZE, 168, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(pnlSampleProgramLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
               .addComponent(scrollSampleProgramDetails, GroupLayout.DEFAULT_SIZE, 393, Short.MAX_VALUE)
               .addComponent(scrollSampleProgramDesc, GroupLayout.DEFAULT_SIZE, 393, Short.MAX_VALUE))
            .addContainerGap())
      );
      pnlSampleProgramLayout.setVerticalGroup(
         pnlSampleProgramLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(GroupLayout.Alignment.TRAILING, pnlSampleProgramLayout.createSequentialGroup()
            .addGroup(pnlSampleProgramLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
               .addGroup(GroupLayout.Alignment.LEADING, pnlSampleProgramLayout.createSequentialGroup()
                  .addComponent(scrollSampleProgramDesc, GroupLayout.PREFERRED_SIZE, 62, GroupLayout.PREFERRED_SIZE)
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(scrollSampleProgramDetails, GroupLayout.DEFAULT_SIZE, 212, Short.MAX_VALUE))
               .addComponent(scrollSampleProgram, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE))
            .addContainerGap())
      );

      scrollProgTypeDesc.setOpaque(false);

      // The description pane takes the panel background and is non-opaque, so it reads as static
      // text rather than an input field.
      txtProgTypeDesc.setBackground(UIManager.getDefaults().getColor("Panel.background"));
      txtProgTypeDesc.setEditable(false);
      txtProgTypeDesc.setOpaque(false);
      scrollProgTypeDesc.setViewportView(txtProgTypeDesc);

      // Starts ticked, but populateSampleProgramsList unticks and disables it on every program
      // type change, so the sample panel is hidden from the first type change.
      chkSampleProgram.setSelected(true);
      chkSampleProgram.setText("Include a sample program with the project");
      chkSampleProgram.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent evt) {
            chkSampleProgramItemStateChanged(evt);
         }
      });

      GroupLayout layout = new GroupLayout(this);
      this.setLayout(layout);
      layout.setHorizontalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addComponent(lblProgTypeTitle, GroupLayout.DEFAULT_SIZE, 619, Short.MAX_VALUE)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
               .addGroup(layout.createSequentialGroup()
                  .addComponent(lblProgType)
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(cmbProgramType, 0, 524, Short.MAX_VALUE))
               .addComponent(chkSampleProgram)
               .addComponent(pnlSampleProgram, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
               .addComponent(scrollProgTypeDesc, GroupLayout.DEFAULT_SIZE, 599, Short.MAX_VALUE))
            .addContainerGap())
      );
      layout.setVerticalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addComponent(lblProgTypeTitle, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
               .addComponent(lblProgType)
               .addComponent(cmbProgramType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(scrollProgTypeDesc, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(chkSampleProgram)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(pnlSampleProgram, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
      );
   }//GEN-END:initComponents

   /**
    * Reacts only to SELECTED events with a non-null item. It then skips an item equal to the
    * cached selectedProgramType, so re-selecting the same choice does not rewrite the project.
    */
   private void cmbProgramTypeItemStateChanged(ItemEvent evt)//GEN-FIRST:event_cmbProgramTypeItemStateChanged
   {//GEN-HEADEREND:event_cmbProgramTypeItemStateChanged
      // The card should be populated by now and we don't want to change the
      // contents of the new project object if the value was un-changed.
      // This can happen if the UI is being populated at startup
      if ((evt.getStateChange() == ItemEvent.SELECTED) &&
           (cmbProgramType.getSelectedItem() != null))
      {
         Object newProgTypeSelection = cmbProgramType.getSelectedItem();

         // If the selected item has not changed, do nothing
         if (newProgTypeSelection.equals(selectedProgramType))
            return;

         // Store the newly selected item
         selectedProgramType = newProgTypeSelection;

         // The placeholder sets the project's program to null so later checks see no choice, and a
         // Program is stored in the project. Any other object only updates the cache and falls
         // through to the sample list refresh.
         if ((selectedProgramType instanceof String) &&
              selectedProgramType.equals(STR_SELECT_PROGRAM_TYPE))
         {
            // If the select program item is selected, show custom description
            // and set the program type in
            // the new project to null for validation
            txtProgTypeDesc.setText(STR_SELECT_PROGRAM_TYPE_DESC);
            newProjectWizard.getNewProject().setProgram(null);
         }
         else if (selectedProgramType instanceof Program)
         {
            // Get the selected program type description
            txtProgTypeDesc.setText(((Program)selectedProgramType).getProgramTypeDesc());

            // Store the selected value
            newProjectWizard.getNewProject().setProgram((Program)selectedProgramType);
         }
         
         // The sample list is rebuilt after the project is updated, because it depends on the new
         // selection. Validation runs last so its messages reflect the final state.
         populateSampleProgramsList();
         
         // Validation on screen update
         validateCard();
      }
   }//GEN-LAST:event_cmbProgramTypeItemStateChanged

   private void lstSampleProgramValueChanged(ListSelectionEvent evt)//GEN-FIRST:event_lstSampleProgramValueChanged
   {//GEN-HEADEREND:event_lstSampleProgramValueChanged
      Object selSampleProgram = lstSampleProgram.getSelectedValue();
      // Clearing the selection yields null, which is also passed to the project, so unticking the
      // checkbox removes the sample program from the project. The description fields keep their
      // previous text in that case.
      newProjectWizard.getNewProject().setSampleProgram((SamplesStore.SampleProgram)selSampleProgram);

      if (selSampleProgram == null) return;
      if (!(selSampleProgram instanceof SamplesStore.SampleProgram)) return;
      SamplesStore.SampleProgram sampleProg = (SamplesStore.SampleProgram)selSampleProgram;
      txtSampleProgramDesc.setText(sampleProg.description);
      txtSampleProgramDetails.setText(sampleProg.details);
   }//GEN-LAST:event_lstSampleProgramValueChanged

   private void chkSampleProgramItemStateChanged(ItemEvent evt)//GEN-FIRST:event_chkSampleProgramItemStateChanged
   {//GEN-HEADEREND:event_chkSampleProgramItemStateChanged
      // Ticking shows the panel and selects index 0, which fires lstSampleProgramValueChanged and
      // stores that sample in the project. Unticking hides the panel and clears the selection,
      // which stores null.
      if (chkSampleProgram.isSelected())
      {
         pnlSampleProgram.setVisible(true);
         lstSampleProgram.setSelectedIndex(0);
      }
      else
      {
         pnlSampleProgram.setVisible(false);
         lstSampleProgram.clearSelection();
      }
      validateCard();//GEN-LAST:event_chkSampleProgramItemStateChanged
   }

   /**
    * @return the cmbProgramType
    */
   public JComboBox getCmbProgramType()
   {
      // Both getters return the live components, so a caller that selects an item or ticks the box
      // fires the same handlers as a user would.
      return cmbProgramType;
   }

   /**
    * @return the chkSampleProgram
    */
   public JCheckBox getChkSampleProgram()
   {
      return chkSampleProgram;
   }

}
