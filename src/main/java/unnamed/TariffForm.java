/*
 * Edits the pricing settings in ConfigStore: either a percentage or four benefit/price tiers, plus
 * a minimum and a maximum price. loadFields copies ConfigStore into the text fields and rebuilds
 * the visible set through updateFieldsVisibility, which also runs again whenever the pricing
 * choice changes. OK writes every field back and saves the options record; Cancel reloads and
 * drops the edits. Both then call midlet.reset().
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

/**
 * Tariff screen. Choice index 0 ("Pourcentage") corresponds to ConfigStore.percentPricing set to true,
 * and index 1 to tiered values. Each text field maps to one ConfigStore field in loadFields and on
 * OK.
 */
public final class TariffForm
extends FormScreen
implements CommandListener,
ItemCommandListener,
ItemStateListener {
    private MainMidlet midlet;
    private SingleChoiceField periodChoice;
    private TextInputField percentPrice;
    private TextInputField minPrice;
    private TextInputField benefit1;
    private TextInputField price1;
    private TextInputField benefit2;
    private TextInputField price2;
    private TextInputField benefit3;
    private TextInputField price3;
    private TextInputField benefit4;
    private TextInputField maxPrice;
    private Command okCommand;
    private Command cancelCommand;

    public TariffForm(MainMidlet midlet) {
        super("Tarification");
        this.midlet = midlet;
        // Until loadFields runs, every field is appended in this order; updateFieldsVisibility
        // later replaces this set.
        this.append(this.periodChoice = new SingleChoiceField(this, new String[]{"Pourcentage", "Partiel"}, this));
        // The default is index 1, tiered; loadFields overrides it from ConfigStore.percentPricing.
        this.periodChoice.selectIndex(1);
        this.append(this.percentPrice = new TextInputField(this, "Prix Prc : ", "Pourcentage", "1.0", 10, 1, true));
        this.append(this.minPrice = new TextInputField(this, "Prix Min : ", "Prix Min", "50", 10, 0, true));
        this.append(this.benefit1 = new TextInputField(this, "B\u00e9n\u00e9f. 1 : ", "B\u00e9n\u00e9fice 1", "2", 10, 0, true));
        this.append(this.price1 = new TextInputField(this, "Prix Pr1 : ", "Prix 1", "300", 10, 0, true));
        this.append(this.benefit2 = new TextInputField(this, "B\u00e9n\u00e9f. 2 : ", "B\u00e9n\u00e9fice 2", "7", 10, 0, true));
        this.append(this.price2 = new TextInputField(this, "Prix Pr2 : ", "Prix 2", "500", 10, 0, true));
        this.append(this.benefit3 = new TextInputField(this, "B\u00e9n\u00e9f. 3 : ", "B\u00e9n\u00e9fice 3", "15", 10, 0, true));
        this.append(this.price3 = new TextInputField(this, "Prix Pr3 : ", "Prix 3", "1000", 10, 0, true));
        this.append(this.benefit4 = new TextInputField(this, "B\u00e9n\u00e9f. 4 : ", "B\u00e9n\u00e9fice 4", "40", 10, 0, true));
        this.append(this.maxPrice = new TextInputField(this, "Prix Max : ", "Prix Max", "1000", 10, 0, true));
        this.okCommand = new Command("OK", 4, 1);
        this.addCommand(this.okCommand);
        this.cancelCommand = new Command("Annuler", 7, 2);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
        this.setItemStateListener(this);
    }

    /**
     * Shows ConfigStore values as text: percentPricing true selects index 0, otherwise index 1. It
     * then rebuilds which fields are visible.
     */
    public final void loadFields() {
        try {
            this.setTitle("Tarification");
            int pricingMode = 1;
            if (ConfigStore.percentPricing) {
                pricingMode = 0;
            }
            this.periodChoice.selectIndex(pricingMode);
            // StringBuffer.append turns each number into text; for example, a pricePercent of 1.0f
            // shows as "1.0".
            this.percentPrice.setText(new StringBuffer().append(ConfigStore.pricePercent).toString());
            this.minPrice.setText(new StringBuffer().append(ConfigStore.minPrice).toString());
            this.benefit1.setText(new StringBuffer().append(ConfigStore.benefit1).toString());
            this.price1.setText(new StringBuffer().append(ConfigStore.price1).toString());
            this.benefit2.setText(new StringBuffer().append(ConfigStore.benefit2).toString());
            this.price2.setText(new StringBuffer().append(ConfigStore.price2).toString());
            this.benefit3.setText(new StringBuffer().append(ConfigStore.benefit3).toString());
            this.price3.setText(new StringBuffer().append(ConfigStore.price3).toString());
            this.benefit4.setText(new StringBuffer().append(ConfigStore.benefit4).toString());
            this.maxPrice.setText(new StringBuffer().append(ConfigStore.maxPrice).toString());
            this.updateFieldsVisibility();
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * Minimum and maximum price are always shown. The choice and the other fields appear only when
     * userMode > 1. The percentage field and the four benefit/price tiers are never shown
     * together.
     */
    private void updateFieldsVisibility() {
        try {
            this.deleteAll();
            // Any index other than 0 counts as tiered.
            boolean partial = this.periodChoice.currentIndex() != 0;
            // userMode is read from ConfigStore at call time, so a mode change elsewhere shows
            // here only after loadFields or a change of the pricing choice. Example: at userMode 2
            // with Partiel the flags select the choice, Prix Min, Bénéf. 1 to 4 with Prix Pr1 to
            // Pr3 between them, and Prix Max. With Pourcentage they select the choice, Prix Prc,
            // Prix Min and Prix Max. At userMode 0 or 1 only Prix Min and Prix Max remain.
            this.periodChoice.attach(ConfigStore.userMode > 1);
            this.percentPrice.attach(!partial & ConfigStore.userMode > 1);
            this.append(this.minPrice);
            this.benefit1.attach(partial & ConfigStore.userMode > 1);
            this.price1.attach(partial & ConfigStore.userMode > 1);
            this.benefit2.attach(partial & ConfigStore.userMode > 1);
            this.price2.attach(partial & ConfigStore.userMode > 1);
            this.benefit3.attach(partial & ConfigStore.userMode > 1);
            this.price3.attach(partial & ConfigStore.userMode > 1);
            this.benefit4.attach(partial & ConfigStore.userMode > 1);
            this.append(this.maxPrice);
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        // Menu commands come in with a blank StringItem, which is not a ChoiceGroup, so they reach
        // the command checks.
        this.commandAction(command, new StringItem("", ""));
    }

    @Override
    public void itemStateChanged(Item item) {
        this.commandAction(null, item);
    }

    @Override
    public void commandAction(Command command, Item item) {
        try {
            // Only the pricing choice rebuilds the layout. Text edits arrive with a null command
            // and stop at the check below.
            if (item instanceof ChoiceGroup) {
                if (this.periodChoice.matches(item)) {
                    this.updateFieldsVisibility();
                }
                return;
            }
            if (command == null) {
                return;
            }
            if (command == this.okCommand) {
                TariffForm formRef = this;
                // If any read throws, the later fields and saveOptionsRecord are skipped, but the
                // values already assigned stay in ConfigStore. loadFields below then shows those
                // in-memory values.
                try {
                    int pricingMode = formRef.periodChoice.currentIndex();
                    // The percentage and all the tiers are written whatever the choice, hidden
                    // fields included, so the values of the unused mode are kept.
                    ConfigStore.percentPricing = pricingMode == 0;
                    ConfigStore.pricePercent = formRef.percentPrice.getFloatValue();
                    ConfigStore.minPrice = formRef.minPrice.getIntValue();
                    ConfigStore.benefit1 = formRef.benefit1.getIntValue();
                    ConfigStore.price1 = formRef.price1.getIntValue();
                    ConfigStore.benefit2 = formRef.benefit2.getIntValue();
                    ConfigStore.price2 = formRef.price2.getIntValue();
                    ConfigStore.benefit3 = formRef.benefit3.getIntValue();
                    ConfigStore.price3 = formRef.price3.getIntValue();
                    ConfigStore.benefit4 = formRef.benefit4.getIntValue();
                    ConfigStore.maxPrice = formRef.maxPrice.getIntValue();
                    ConfigStore.saveOptionsRecord();
                }
                catch (Exception e) {
                    // empty catch block
                }
                // Reloading shows what ConfigStore now holds, whether or not the save completed.
                this.loadFields();
                this.midlet.reset();
            } else if (command == this.cancelCommand) {
                // Cancel drops the edits by reloading the fields from ConfigStore.
                this.loadFields();
                this.midlet.reset();
            }
        }
        catch (Exception e) {
            // empty catch block
        }
    }
}
