package monitor.project.ui.newproject;

import javax.swing.JPanel;

/**
 * Base class for cards of the New Project Wizard. It keeps the card ID and a
 * value indicating if the card is filled correctly.
 *
 */
public abstract class NewProjectWizardCard extends JPanel {

    public NewProjectWizard newProjectWizard;

    /**
     * Initializes the card.
     *
     * @param newProjectWizard The new project wizard that creates this card
     * @param cardID Card ID
     */
    public void initCard(NewProjectWizard newProjectWizard, int cardID) {
        // Both the wizard and cardID are set before the subclass initCard runs, because subclasses
        // use them there.
        this.newProjectWizard = newProjectWizard;
        this.cardID = cardID;
        initCard();
    }

    /**
     * Worker method that initializes the card. All the initialization done
     * here.
     */
    public abstract void initCard();

    /**
     * Performs the validation of the card.
     *
     * @param newProjectWizard The new project wizard that creates this card
     */
    public void validateCard(NewProjectWizard newProjectWizard) {
        // This sets the wizard too, so a card can be validated even if it was not initialized
        // first.
        this.newProjectWizard = newProjectWizard;
        validateCard();
    }

    /**
     * Method to obtain the validation status of the card.
     *
     * @return True if the card is valid, and false if not
     */
    public boolean isCardValid() {
        return cardIsValid;
    }

    /**
     * Worker method to verify the card and update its validation status.
     */
    public abstract void validateCard();

    /**
     * Performs a final check for the fields, before allowing the user to leave
     * the card, thereby accepting the changes to the fields.
     *
     * @return True if the card is valid, else false
     */
    public boolean finalCheck() {
        return true;
    }

    /**
     * This starts false, so a card counts as invalid until its validateCard runs.
     */
    public boolean cardIsValid = false; // is this card in a valid state
    public int cardID; // id of this card
}
