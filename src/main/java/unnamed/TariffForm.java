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
 * Tariff screen. Choice index 0 ("Pourcentage") corresponds to ConfigStore.useScaling set to true,
 * and index 1 to tiered values. Each text field maps to one ConfigStore field in loadFields and on
 * OK.
 */
public final class TariffForm
extends BaseForm
implements CommandListener,
ItemCommandListener,
ItemStateListener {
    private MainMidlet midlet;
    private SingleChoiceField periodChoice;
    private LabeledTextField percentPrice;
    private LabeledTextField minPrice;
    private LabeledTextField benefit1;
    private LabeledTextField price1;
    private LabeledTextField benefit2;
    private LabeledTextField price2;
    private LabeledTextField benefit3;
    private LabeledTextField price3;
    private LabeledTextField benefit4;
    private LabeledTextField maxPrice;
    private Command okCommand;
    private Command cancelCommand;

    public TariffForm(MainMidlet midlet) {
        super("Tarification");
        this.midlet = midlet;
        // Index 1 is only the default until loadFields applies the stored setting.
        this.append(this.periodChoice = new SingleChoiceField(this, new String[]{"Pourcentage", "Partiel"}, this));
        this.periodChoice.selectIndex(1);
        this.append(this.percentPrice = new LabeledTextField(this, "Prix Prc : ", "Pourcentage", "1.0", 10, 1, true));
        this.append(this.minPrice = new LabeledTextField(this, "Prix Min : ", "Prix Min", "50", 10, 0, true));
        this.append(this.benefit1 = new LabeledTextField(this, "B\u00e9n\u00e9f. 1 : ", "B\u00e9n\u00e9fice 1", "2", 10, 0, true));
        this.append(this.price1 = new LabeledTextField(this, "Prix Pr1 : ", "Prix 1", "300", 10, 0, true));
        this.append(this.benefit2 = new LabeledTextField(this, "B\u00e9n\u00e9f. 2 : ", "B\u00e9n\u00e9fice 2", "7", 10, 0, true));
        this.append(this.price2 = new LabeledTextField(this, "Prix Pr2 : ", "Prix 2", "500", 10, 0, true));
        this.append(this.benefit3 = new LabeledTextField(this, "B\u00e9n\u00e9f. 3 : ", "B\u00e9n\u00e9fice 3", "15", 10, 0, true));
        this.append(this.price3 = new LabeledTextField(this, "Prix Pr3 : ", "Prix 3", "1000", 10, 0, true));
        this.append(this.benefit4 = new LabeledTextField(this, "B\u00e9n\u00e9f. 4 : ", "B\u00e9n\u00e9fice 4", "40", 10, 0, true));
        this.append(this.maxPrice = new LabeledTextField(this, "Prix Max : ", "Prix Max", "1000", 10, 0, true));
        this.okCommand = new Command("OK", 4, 1);
        this.addCommand(this.okCommand);
        this.cancelCommand = new Command("Annuler", 7, 2);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
        this.setItemStateListener(this);
    }

    /**
     * Shows ConfigStore values as text: useScaling true selects index 0, otherwise index 1. It
     * then rebuilds which fields are visible.
     */
    public final void loadFields() {
        try {
            this.setTitle("Tarification");
            int pricingMode = 1;
            if (ConfigStore.useScaling) {
                pricingMode = 0;
            }
            this.periodChoice.selectIndex(pricingMode);
            this.percentPrice.setText(new StringBuffer().append(ConfigStore.scaleFactor).toString());
            this.minPrice.setText(new StringBuffer().append(ConfigStore.pollInterval).toString());
            this.benefit1.setText(new StringBuffer().append(ConfigStore.lowThreshold).toString());
            this.price1.setText(new StringBuffer().append(ConfigStore.midThreshold).toString());
            this.benefit2.setText(new StringBuffer().append(ConfigStore.midValue).toString());
            this.price2.setText(new StringBuffer().append(ConfigStore.highThreshold).toString());
            this.benefit3.setText(new StringBuffer().append(ConfigStore.highValue).toString());
            this.price3.setText(new StringBuffer().append(ConfigStore.maxThreshold).toString());
            this.benefit4.setText(new StringBuffer().append(ConfigStore.defaultLevel).toString());
            this.maxPrice.setText(new StringBuffer().append(ConfigStore.timeoutMs).toString());
            this.updateFieldsVisibility();
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * Minimum and maximum price are always shown. The choice and the other fields appear only when
     * monitorMode > 1. The percentage field and the four benefit/price tiers are never shown
     * together.
     */
    private void updateFieldsVisibility() {
        try {
            this.deleteAll();
            boolean partial = this.periodChoice.currentIndex() != 0;
            this.periodChoice.attach(ConfigStore.monitorMode > 1);
            this.percentPrice.setVisible(!partial & ConfigStore.monitorMode > 1);
            this.append(this.minPrice);
            this.benefit1.setVisible(partial & ConfigStore.monitorMode > 1);
            this.price1.setVisible(partial & ConfigStore.monitorMode > 1);
            this.benefit2.setVisible(partial & ConfigStore.monitorMode > 1);
            this.price2.setVisible(partial & ConfigStore.monitorMode > 1);
            this.benefit3.setVisible(partial & ConfigStore.monitorMode > 1);
            this.price3.setVisible(partial & ConfigStore.monitorMode > 1);
            this.benefit4.setVisible(partial & ConfigStore.monitorMode > 1);
            this.append(this.maxPrice);
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        this.commandAction(command, new StringItem("", ""));
    }

    @Override
    public void itemStateChanged(Item item) {
        this.commandAction(null, item);
    }

    @Override
    public void commandAction(Command command, Item item) {
        try {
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
                // Every field is written, hidden ones included. If a getter throws, the earlier
                // assignments stay in ConfigStore without saveOptionsRecord, and loadFields then
                // shows that mixture.
                TariffForm formRef = this;
                try {
                    int pricingMode = formRef.periodChoice.currentIndex();
                    ConfigStore.useScaling = pricingMode == 0;
                    ConfigStore.scaleFactor = formRef.percentPrice.getFloatValue();
                    ConfigStore.pollInterval = formRef.minPrice.getValue();
                    ConfigStore.lowThreshold = formRef.benefit1.getValue();
                    ConfigStore.midThreshold = formRef.price1.getValue();
                    ConfigStore.midValue = formRef.benefit2.getValue();
                    ConfigStore.highThreshold = formRef.price2.getValue();
                    ConfigStore.highValue = formRef.benefit3.getValue();
                    ConfigStore.maxThreshold = formRef.price3.getValue();
                    ConfigStore.defaultLevel = formRef.benefit4.getValue();
                    ConfigStore.timeoutMs = formRef.maxPrice.getValue();
                    ConfigStore.saveOptionsRecord();
                }
                catch (Exception e) {
                    // empty catch block
                }
                // Reloading shows the values as ConfigStore now holds them.
                this.loadFields();
                this.midlet.showMainScreen();
            } else if (command == this.cancelCommand) {
                // Cancel drops the edits by reloading from ConfigStore.
                this.loadFields();
                this.midlet.showMainScreen();
            }
        }
        catch (Exception e) {
            // empty catch block
        }
    }
}
