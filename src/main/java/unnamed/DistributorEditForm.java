/*
 * Edits the fee settings of the current distributor. showDistributor copies a Distributor into the
 * fields and then calls rebuildItems. rebuildItems picks the visible fields from
 * ConfigStore.userMode and the mode choice, and offers the update command only when
 * ConfigStore.netTransfer is set. Changing the mode choice runs rebuildItems again through the
 * item-state callback. Back reads every field, hidden ones included, passes them to
 * configureRates, saves the distributors, refreshes the transfer form's distributor list and
 * returns to the info screen.
 */
package unnamed;

import abbn.j2me.trsms.MainMidlet;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

public final class DistributorEditForm extends FormScreen
        implements CommandListener, ItemCommandListener, ItemStateListener {

    /**
     * Owning MIDlet, used for navigation and to reach the transfer form.
     */
    private MainMidlet midlet;
    // Fields
    private TextInputField chargeSmsField;
    private TextInputField chargeNetField;
    private SingleChoiceField percentageChoice;
    private TextInputField percentPriceField;
    private TextInputField minPriceField;
    private TextInputField benefit1Field;
    private TextInputField price1Field;
    private TextInputField benefit2Field;
    private TextInputField price2Field;
    private TextInputField benefit3Field;
    private TextInputField maxPriceField;
    // Commands
    private Command backCommand;
    private Command cancelCommand;
    private Command updateCommand;

    public DistributorEditForm(MainMidlet midlet) {
        super("Distributeur " + (DistributorRegistry.getCurrentIndex() + 1));
        this.midlet = midlet;
        // These defaults are what the fields hold before showDistributor fills them.
        chargeSmsField = new TextInputField(this, "Charge SMS : ", "Tarif SMS", "2.5", 10, 1, true);
        chargeNetField = new TextInputField(this, "Charge NET : ", "Tarif NET", "0.25", 10, 1, true);

        percentageChoice = new SingleChoiceField(this,
                new String[]{"Pourcentage", "Partiel"}, this);
        // Index 1, Partiel, is the starting mode; in advanced mode it lays out the benefit and
        // price tiers.
        percentageChoice.selectIndex(1);

        percentPriceField = new TextInputField(this, "Prix Prc : ", "Pourcentage", "1.0", 10, 1, true);
        minPriceField = new TextInputField(this, "Prix Min : ", "Prix Min", "50", 10, 0, true);
        benefit1Field = new TextInputField(this, "Bénéf. 1 : ", "Bénéfice 1", "2", 10, 0, true);
        price1Field = new TextInputField(this, "Prix Pr1 : ", "Prix 1", "300", 10, 0, true);
        benefit2Field = new TextInputField(this, "Bénéf. 2 : ", "Bénéfice 2", "7", 10, 0, true);
        price2Field = new TextInputField(this, "Prix Pr2 : ", "Prix 2", "500", 10, 0, true);
        benefit3Field = new TextInputField(this, "Bénéf. 3 : ", "Bénéfice 3", "15", 10, 0, true);
        maxPriceField = new TextInputField(this, "Prix Max : ", "Prix Max", "1000", 10, 0, true);

        addCommand(backCommand = new Command("Retour", Command.BACK, 1));
        addCommand(cancelCommand = new Command("Annuler", Command.EXIT, 2));
        addCommand(updateCommand = new Command("MAJ Para.", Command.ITEM, 3));

        setCommandListener(this);
        setItemStateListener(this);
    }

    public void showDistributor(Distributor distributor) {
        try {
            DistributorRegistry.setCurrentIndex(distributor.distributorIndex);
            setTitle("Distributeur " + (distributor.distributorIndex + 1));
            chargeSmsField.setText("" + distributor.getRate());
            chargeNetField.setText("" + distributor.getDiscountRate());
            // getFeeMode is used directly as the choice index, so it is expected to be 0 or 1.
            percentageChoice.selectIndex(distributor.getFeeMode());
            percentPriceField.setText("" + distributor.getBonus());
            minPriceField.setText("" + distributor.getMinimumAmount());
            benefit1Field.setText("" + distributor.getFeeLow());
            price1Field.setText("" + distributor.getLowThreshold());
            benefit2Field.setText("" + distributor.getFeeMid());
            price2Field.setText("" + distributor.getMidThreshold());
            benefit3Field.setText("" + distributor.getFeeHigh());
            maxPriceField.setText("" + distributor.getMaxTransfer());
            // The layout is rebuilt last so it follows the mode just loaded from the distributor.
            rebuildItems();
        } catch (Exception e) {
        }
    }

    // ---------- Rebuild ----------
    private void rebuildItems() {
        try {
            // deleteAll clears the form, but the field objects keep their text for the next layout
            // and for saving.
            deleteAll();

            boolean m_Advanced = ConfigStore.userMode > 1;
            int m_mode = percentageChoice.currentIndex();
            // Here index 1 sets m_Percentage. percentPriceField gets attach(true) only in advanced
            // mode with index 0. The five tier fields are appended only in advanced mode with
            // index 1. Minimum and maximum get attach(true) in every case.
            boolean m_Percentage = (m_mode == 1);

            // Basic
            if (m_Advanced) {
                append(chargeSmsField);
                append(chargeNetField);
                append(percentageChoice);
            }
            percentPriceField.attach(!m_Percentage & m_Advanced);
            minPriceField.attach(true);

            // Advanced
            if (m_Percentage & m_Advanced) {
                append(benefit1Field);
                append(price1Field);
                append(benefit2Field);
                append(price2Field);
                append(benefit3Field);

            }

            maxPriceField.attach(true);

            // Commands
            try {
                // Removed first and re-added only when netTransfer, so it never appears twice
                // and is hidden when monitoring is off.
                removeCommand(updateCommand);
            } catch (Exception ignore) {
            }

            try {
                if (ConfigStore.netTransfer) {
                    addCommand(updateCommand);
                }
            } catch (Exception ignore) {
            }
        } catch (Exception e) {
        }
    }

    // ---------- CommandListener ----------
    public void commandAction(Command c, Displayable d) {
        commandAction(c, new StringItem("", ""));
    }

    // ---------- ItemStateListener ----------
    public void itemStateChanged(Item item) {
        commandAction(null, item);
    }

    // ---------- ItemCommandListener (combined) ----------
    public void commandAction(Command c, Item it) {
        try {
            // Choice changes are checked before the null-command test because itemStateChanged
            // passes a null command. A ChoiceGroup that is not the mode choice returns with no
            // action.
            if (it instanceof ChoiceGroup) {
                if (percentageChoice.matches(it)) {
                    rebuildItems();
                }
                return;
            }
            // Any other field edit arrives with a null command and does nothing.
            if (c == null) {
                return;
            }

            if (c == backCommand) {

                // Saving configuration
                try {
                    // Fields hidden in the current mode still hold their last text and are saved
                    // too. Empty or non-numeric text reads as 0, so every value is stored.
                    Distributor m_Distributor = DistributorRegistry.getCurrentDistributor();
                    float m_Rate = chargeSmsField.getFloatValue();
                    float m_Bonc = chargeNetField.getFloatValue();
                    int m_mode = percentageChoice.currentIndex();
                    // The flag passed on is true for index 0, while rebuildItems uses index 1 to
                    // show the tiers. For example, choosing Partiel (index 1) shows the benefit
                    // and price tiers and saves false.
                    boolean m_Percentage = (m_mode == 0);
                    float m_FixedMargin = percentPriceField.getFloatValue();

                    int m_MinPrice = minPriceField.getIntValue();
                    int m_Benefit1 = benefit1Field.getIntValue();
                    int m_Price1 = price1Field.getIntValue();
                    int m_Benefit2 = benefit2Field.getIntValue();
                    int m_Price2 = price2Field.getIntValue();
                    int m_Benefit3 = benefit3Field.getIntValue();
                    int m_Configuration = maxPriceField.getIntValue();
                    m_Distributor.configureRates(m_Rate, m_Bonc, m_Percentage, m_FixedMargin, m_MinPrice, m_Benefit1, m_Price1, m_Benefit2, m_Price2, m_Benefit3, m_Configuration);

                    DistributorRegistry.saveDistributors();
                    // Refreshes the transfer form's distributor entries so they list the
                    // registry's current numbers.
                    midlet.getTransferForm().setDistributorItems(DistributorRegistry.getNumbers());
                } catch (Exception e) {
                }
                // This runs after the inner catch, so the info screen opens even when an exception
                // skipped the save.
                midlet.showDistributorInfo();
            } else if (c == updateCommand) {
                // Launches the parameter update without first saving the edits on this form.
                ParamUpdate.launch();
            } else if (c == cancelCommand) {
                // Cancel returns to the main screen without writing the fields to the distributor.
                midlet.reset();
            }
        } catch (Exception e) {
        }
    }
}
