/*
 * Shows and edits the identity and counters of the current distributor: name, number, 3G ID, port,
 * balance, purchase totals and last-update date. showDistributor fills the fields and lays them
 * out by ConfigStore.userMode. The name and purchase figures appear only in advanced mode, and the
 * date field gets attach with the same flag. Back writes the fields through configure, saves the
 * registry, refreshes the transfer form and opens the distributor list. Tariff opens the fee
 * editor and Cancel returns to the main screen.
 */
package unnamed;

import abbn.j2me.trsms.MainMidlet;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

public final class DistributorInfoForm extends FormScreen
        implements CommandListener, ItemCommandListener, ItemStateListener {

    private MainMidlet midlet;
    // Fields
    private TextInputField nameField;
    private TextInputField numberField;
    private TextInputField id3gField;
    private TextInputField balanceField;
    private TextInputField dateField;
    private TextInputField netPortField;
    private TextInputField purchaseField;
    private TextInputField purchaseCountField;
    // Commands
    private Command backCommand;
    private Command cancelCommand;
    private Command tariffCommand;

    public DistributorInfoForm(MainMidlet midlet) {
        // The title is 1-based, so registry index 2 shows as Distributeur 3.
        super("Distributeur " + (DistributorRegistry.getCurrentIndex() + 1));
        this.midlet = midlet;
        nameField = new TextInputField(this, "Nom : ", "Distributeur", "Distrib", 16, 2, true);
        numberField = new TextInputField(this, "Numéro : ", "Distributeur", "0", 10, 5, true);
        id3gField = new TextInputField(this, "ID 3G : ", "Distributeur", "0", 12, 0, true);
        netPortField = new TextInputField(this, "Net Port : ", "Net Port", "60301", 10, 0, true);
        balanceField = new TextInputField(this, "Solde : ", "disponible", "0", 18, 0, true);
        // The date field has no default text and is never read back on save.
        dateField = new TextInputField(this, "Date : ", "Date Dern. Opér.", 20, 2, false);
        purchaseField = new TextInputField(this, "Achat     : ", "Achat", "0", 18, 0, true);
        purchaseCountField = new TextInputField(this, "Nb Ach.  : ", "Nombre d'achat", "0", 18, 0, true);

        addCommand(backCommand = new Command("Retour", Command.BACK, 1));
        addCommand(cancelCommand = new Command("Annuler", Command.EXIT, 2));
        addCommand(tariffCommand = new Command("Tarif. Dis", Command.ITEM, 3));

        setCommandListener(this);
        setItemStateListener(this);
    }

    // ---------- Public API ----------
    public void showDistributor(Distributor distributor) {
        try {
            // Setting the current index first makes Back save to this same distributor through
            // getCurrentDistributor.
            DistributorRegistry.setCurrentIndex(distributor.distributorIndex);
            setTitle("Distributeur " + (distributor.distributorIndex + 1));
            nameField.setText(distributor.getName());
            numberField.setText(distributor.getFormattedMsisdn());
            id3gField.setText(distributor.getSerialNumber());
            netPortField.setText("" + distributor.getPort());
            balanceField.setText("" + distributor.getBalance());
            try {
                // getLastUpdate may throw; handle safely and return human date
                dateField.setText(DateStrings.formatDisplay(distributor.getLastUpdate()));
            } catch (Exception ignored) {
            }
            purchaseField.setText("" + distributor.getTotalSent());
            purchaseCountField.setText("" + distributor.getTransferCount());
            try {
                // The layout is rebuilt on every show so it follows the userMode in force at that
                // moment. A layout error is caught here without losing the text already filled.
                deleteAll();
                final boolean m_Advanced = ConfigStore.userMode > 1;
                // Basic
                if (m_Advanced) {
                    append(nameField);
                }
                // Number, 3G ID, port and balance are shown in every mode.
                append(numberField);
                append(id3gField);
                append(netPortField);
                append(balanceField);
                dateField.attach(m_Advanced);
                // Advanced
                if (m_Advanced) {
                    append(purchaseField);
                    append(purchaseCountField);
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

    // ---------- ItemCommandListener ----------
    public void commandAction(Command c, Item it) {
        if (c == null) {
            return;
        }
        try {
            if (c == backCommand) {
                try {
                    Distributor distributor = DistributorRegistry.getCurrentDistributor();
                    String name = nameField.getText();
                    String serialNumber = id3gField.getText();
                    // Any ID that is not exactly 12 characters long is saved as twelve zeros; for
                    // example, entering 12345 stores 000000000000.
                    if (serialNumber.length() != 12) {
                        serialNumber = "000000000000";
                    }
                    // The number is parsed as an int, so non-digits or values above 2147483647
                    // throw. Any failure skips the save and keeps the form open with a warning.
                    int msisdn = Integer.parseInt(numberField.getText());
                    int balance = balanceField.getIntValue();
                    int totalSent = purchaseField.getIntValue();
                    int transferCount = purchaseCountField.getIntValue();
                    int port = netPortField.getIntValue();
                    // The last-update time becomes the save time, so the next display shows when
                    // Back was pressed.
                    distributor.configure((byte) 0, name, msisdn, serialNumber, balance, totalSent, transferCount, System.currentTimeMillis(), port);
                    DistributorRegistry.saveDistributors();
                    midlet.getTransferForm().setDistributorItems(DistributorRegistry.getNumbers());
                } catch (Exception e) {
                    Alerts.askOk("Distributeur", "Num\u00e9ro invalide, V\u00e9rifier les param\u00e8tres distributeur.", 3);
                    // Returning here keeps the info form open so the user can correct the number.
                    return;
                }
                // Reached only after a successful save.
                midlet.showDistributors();
            } else if (c == tariffCommand) {
                // Opens the fee editor without saving the edits made on this form.
                midlet.showDistributorEditor();
            } else if (c == cancelCommand) {
                midlet.reset();
            }
        } catch (Exception e) {
        }
    }
}
