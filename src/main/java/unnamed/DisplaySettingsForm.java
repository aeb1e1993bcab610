/*
 * Builds a settings screen whose sound choice, checkboxes and limit fields mirror static values in
 * ConfigStore. Call loadSettings before showing the form so the fields show the current
 * ConfigStore values. The save command starts a ConnectTask thread on this form and returns at
 * once. The static applySettings copies the fields back into ConfigStore, asks before changing the
 * client, distributor or history limits, writes the device record and calls app.reset. The cancel
 * command calls app.reset without writing anything.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

import abbn.j2me.trsms.MainMidlet;

/**
 * Screen for configuring display settings including UI visibility
 * and notification preferences.
 */
public final class DisplaySettingsForm 
        extends FormScreen 
        implements CommandListener, ItemCommandListener {

    // =========================================================================
    // Instance Fields
    // =========================================================================
    
    /** Reference to main application. */
    private MainMidlet app;

    // =========================================================================
    // Commands
    // =========================================================================
    
    /** Save settings command. */
    private Command saveCommand;
    
    /** Cancel command. */
    private Command cancelCommand;

    // =========================================================================
    // Display Options
    // =========================================================================
    
    /** Sound/vibration setting. */
    private ChoiceField soundChoice;
    
    /** Show client list toggle. */
    private CheckBoxField clientListToggle;
    
    /** Show NET vs SMS toggle. */
    private CheckBoxField networkSmsToggle;

    // =========================================================================
    // Confirmation Options
    // =========================================================================
    
    /** Show command choice toggle. */
    private CheckBoxField commandsToggle;
    
    /** Confirm payment toggle. */
    private CheckBoxField paymentConfirmToggle;
    
    /** Confirm transfer toggle. */
    private CheckBoxField transferConfirmToggle;

    // =========================================================================
    // Display Controls
    // =========================================================================
    
    /** Show distributor number toggle. */
    private CheckBoxField distributorNumberToggle;
    
    /** Show charge toggle. */
    private CheckBoxField chargeToggle;
    
    /** Show credits transferred toggle. */
    private CheckBoxField creditsToggle;
    
    /** Show transferred balance toggle. */
    private CheckBoxField transferBalanceToggle;
    
    /** Show total cash toggle. */
    private CheckBoxField totalCashToggle;
    
    /** Show total debt toggle. */
    private CheckBoxField totalDebtToggle;
    
    /** Show operation count toggle. */
    private CheckBoxField operationCountToggle;

    // =========================================================================
    // Export Settings
    // =========================================================================
    
    /** Export before delete toggle. */
    private CheckBoxField exportToggle;
    
    /** Export directory field. */
    private TextInputField exportDirField;

    // =========================================================================
    // Limit Settings
    // =========================================================================
    
    /** Maximum clients input. */
    private TextInputField maxClientsField;
    
    /** Maximum distributors input. */
    private TextInputField maxDistributorsField;
    
    /** Maximum history input. */
    private TextInputField maxHistoryField;

    // =========================================================================
    // Constructor
    // =========================================================================
    
    /**
     * Creates a new DisplaySettingsForm.
     * 
     * @param owner The parent MainMidlet application
     */
    public DisplaySettingsForm(MainMidlet owner) {
        super("Affichage");
        // Kept for applySettings, which uses it to reach the transfer form's pickers and to call
        // reset, and for the cancel command.
        app = owner;

        // Every append below both stores an item in its field and adds it to the form, so the
        // append order is the on-screen order, which differs from the grouping of the field
        // declarations.
        DisplaySettingsForm form = this;
        
        // Sound signal selection
        form.append(soundChoice = new ChoiceField(form, "Signal. Sonores", 
                new String[]{"Désact", "Son", "Ar-F"}, ConfigStore.soundMode, null));

        // Display toggles
        form.append(clientListToggle = new CheckBoxField(form, "Aff Liste Clients"));
        form.append(distributorNumberToggle = new CheckBoxField(form, "Aff Dist. Numéro"));
        form.append(networkSmsToggle = new CheckBoxField(form, "Aff NET ou SMS"));
        form.append(commandsToggle = new CheckBoxField(form, "Aff CMD F1,F2,.."));

        // Confirmation toggles
        form.append(transferConfirmToggle = new CheckBoxField(form, "Confirmer le Transfert"));
        form.append(paymentConfirmToggle = new CheckBoxField(form, "Confirmer le paiement"));

        // Credits and balance displays
        form.append(creditsToggle = new CheckBoxField(form, "Aff Crédits Transféré"));
        form.append(transferBalanceToggle = new CheckBoxField(form, "Aff Soldes Transféré"));
        form.append(operationCountToggle = new CheckBoxField(form, "Aff Nombre Opérations"));
        form.append(totalCashToggle = new CheckBoxField(form, "Aff Total Caisse"));
        form.append(totalDebtToggle = new CheckBoxField(form, "Aff Total Dette"));
        form.append(chargeToggle = new CheckBoxField(form, "Aff Charge Opr"));

        // Limits
        form.append(maxClientsField = new TextInputField(form, "Max Client : ", "Max Clients", "9", 6, 0, true));
        // Like the client limit above, the distributor and history limits start with fixed text
        // defaults that loadSettings replaces through setIntValue.
        form.append(maxDistributorsField = new TextInputField(form, "Max Distrb : ", "Max Distrbs", "3", 6, 0, true));
        form.append(maxHistoryField = new TextInputField(form, "Max Histor : ", "Max Histor", "3", 6, 0, true));

        // Export settings
        form.append(exportToggle = new CheckBoxField(form, "Exporter avant de sup."));
        // The Java literal "E:\\" holds a single backslash; loadSettings replaces this default
        // with ConfigStore.exportFolder.
        form.append(exportDirField = new TextInputField(form, "Répertoire : ", 
                "d'exportation", "E:\\", 16, 2, true));

        // Commands
        form.addCommand(saveCommand = new Command("Sauvegarder", Command.OK, 1));
        // Save uses the OK type with priority 1 and cancel uses the EXIT type with priority 2, so
        // save ranks first where the device orders commands by priority.
        form.addCommand(cancelCommand = new Command("Annuler", Command.EXIT, 2));
        // The form is its own listener, so both commands arrive at commandAction(Command,
        // Displayable), which forwards them to the item handler.
        form.setCommandListener(form);
    }

    // =========================================================================
    // Public Methods
    // =========================================================================
    
    /**
     * Loads current settings into form fields.
     */
    public final void loadSettings() {
        // All the copies share one try block, so if one setter throws, every field after it keeps
        // its previous contents and no error is shown.
        try {
            // soundMode indexes the three labels given in the constructor, so only values 0 to 2
            // match a label.
            soundChoice.selectIndex(ConfigStore.soundMode);
            clientListToggle.setChecked(ConfigStore.showClientList);
            networkSmsToggle.setChecked(ConfigStore.showNetChoice);            
            commandsToggle.setChecked(ConfigStore.showCommands);
            transferConfirmToggle.setChecked(ConfigStore.confirmTransfer);
            paymentConfirmToggle.setChecked(ConfigStore.confirmPayment);
            distributorNumberToggle.setChecked(ConfigStore.showDistributorNumber);
            creditsToggle.setChecked(ConfigStore.showCredits);
            transferBalanceToggle.setChecked(ConfigStore.showTransferBalance);  
            operationCountToggle.setChecked(ConfigStore.showOperationCount); 
            exportToggle.setChecked(ConfigStore.exportBeforeDelete);
            totalCashToggle.setChecked(ConfigStore.showTotalCash);
            totalDebtToggle.setChecked(ConfigStore.showTotalDebt);
            chargeToggle.setChecked(ConfigStore.showCharge);
            exportDirField.setText(ConfigStore.exportFolder);
            // The three limits go through setIntValue, so the stored int replaces the
            // constructor's default text.
            maxClientsField.setIntValue(ConfigStore.clientCount);
            maxDistributorsField.setIntValue(ConfigStore.distributorCount);
            maxHistoryField.setIntValue(ConfigStore.historyDays);
        } catch (Exception err) {}
    }

    // =========================================================================
    // Event Handling
    // =========================================================================
    
    /** Handles Displayable-level commands. */
    public final void commandAction(Command cmd, Displayable d) {
        // A blank StringItem stands in for the item, so one handler serves both listener
        // interfaces; the item argument is not read there.
        commandAction(cmd, new StringItem("", ""));
    }

    /** Handles Item-level commands. */
    public final void commandAction(Command cmd, Item item) {
        // A null command returns before any work, so only real menu commands reach the checks
        // below.
        if (cmd == null) {
            return;
        }
        try {
            // The save work runs on a new thread with a ConnectTask built on this form, so the
            // event callback returns right away.
            if (cmd == saveCommand) {
                Thread th = new Thread(new ConnectTask(this));
                th.start();
            }
            if (cmd == cancelCommand) {
                // Cancel writes nothing from the fields, so ConfigStore keeps its values and the
                // edits are dropped when the app resets.
                app.reset();
            }
        } catch (Exception err) {}
    }

    // =========================================================================
    // Settings Application
    // =========================================================================
    
    /**
     * Applies the settings entered in a form and returns to the main screen.
     * 
     * @param form The settings form to apply
     */
    static void applySettings(DisplaySettingsForm form) {
        // It reads the form's private fields directly, which the language allows because the
        // method is declared in the same class.
        DisplaySettingsForm f = form;
        
        // The selected index is cast to byte and kept within 0 to 5: a value above 5 becomes 1 and
        // a negative value becomes 0, while index 2 stays 2.
        ConfigStore.soundMode = (byte) f.soundChoice.selectedIndexOrZero();
        if (ConfigStore.soundMode > 5)      
            ConfigStore.soundMode = 1;
        else if (ConfigStore.soundMode < 0)  
            ConfigStore.soundMode = 0;
        
        // The toggles are copied without any check, so any boolean combination is stored.
        ConfigStore.showClientList = f.clientListToggle.isChecked();
        ConfigStore.showNetChoice = f.networkSmsToggle.isChecked();
        ConfigStore.showCommands = f.commandsToggle.isChecked();
        ConfigStore.showCommands = f.commandsToggle.isChecked();     
        ConfigStore.confirmTransfer = f.transferConfirmToggle.isChecked();
        ConfigStore.confirmPayment = f.paymentConfirmToggle.isChecked();  
        ConfigStore.showDistributorNumber = f.distributorNumberToggle.isChecked();
        ConfigStore.showCharge = f.chargeToggle.isChecked();
        ConfigStore.showCredits = f.creditsToggle.isChecked();
        ConfigStore.showTransferBalance = f.transferBalanceToggle.isChecked();
        ConfigStore.showTotalCash = f.totalCashToggle.isChecked();
        ConfigStore.showTotalDebt = f.totalDebtToggle.isChecked();
        ConfigStore.showOperationCount = f.operationCountToggle.isChecked();
        ConfigStore.exportBeforeDelete = f.exportToggle.isChecked();       
        // The export folder is stored as typed, including an empty string.
        ConfigStore.exportFolder = f.exportDirField.getText();        

        // Apply client count change
        int newClientCount = f.maxClientsField.getIntValue();
        // A change is applied only when the number differs from the stored count and the user
        // answers yes. For example, with clientCount 9, typing 12 opens the dialog, and a yes
        // calls resizeClients(12). A no leaves the client store untouched, and this method never
        // assigns ConfigStore.clientCount itself.
        if (ConfigStore.clientCount != newClientCount 
                && Alerts.askYesNo("Confirmation", "Vous voulez Modifier le Nombre de Clients ?", 
                        60)) {
            ClientStore.resizeClients(newClientCount);
            // Shrinking can leave the current index outside the new range. For example, going from
            // 9 clients to 5 with index 7 selected resets the index to 0.
            if (ClientStore.getCurrentIndex() >= newClientCount) {
                ClientStore.setCurrentIndex(0);
            }
            // Refilling the transfer screen's client picker keeps its entries in step with the
            // resized store.
            f.app.getTransferForm().setClientItems(ClientStore.getClientLabels());
        }

        // Apply distributor count change
        int newDistCount = f.maxDistributorsField.getIntValue();
        // Distributors follow the same rule as clients: the count changes only if it differs and
        // the user confirms.
        if (ConfigStore.distributorCount != newDistCount 
                && Alerts.askYesNo("Confirmation", "Vous voulez Modifier le Nombre de Distributeurs ?", 
                        60)) {
            DistributorRegistry.setDistributorCount(newDistCount);
            // As with clients, a current distributor beyond the new count falls back to index 0.
            if (DistributorRegistry.getCurrentIndex() >= newDistCount) {
                DistributorRegistry.setCurrentIndex(0);
            }
            // The distributor picker on the transfer form is refilled from the registry's new
            // number list.
            f.app.getTransferForm().setDistributorItems(DistributorRegistry.getNumbers());
        }

        // Apply history days change
        int newHistoryDays = f.maxHistoryField.getIntValue();
        // The history value is clamped to 3 to 400 before the comparison. For example, 0 becomes 3
        // and 1000 becomes 400, so typing 2 when 3 is already stored asks nothing.
        if (newHistoryDays > 400) newHistoryDays = 400;
        if (newHistoryDays < 3) newHistoryDays = 3;
        if (ConfigStore.historyDays != newHistoryDays 
                && Alerts.askYesNo("Confirmation", "Vous voulez Modifier le Nombre de jours d'historique ?", 
                        60)) {
            // Of the three limits, only historyDays is written to ConfigStore in this method.
            ConfigStore.historyDays = newHistoryDays;
        }

        // The device record is written after every field, so a declined limit change is saved with
        // its old value.
        ConfigStore.saveDeviceRecord();
        // Resetting the app returns to the main screen once all prompts have been answered.
        f.app.reset();
    }
}
