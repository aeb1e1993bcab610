/*
 * Edits one stored client. showClient copies a Client into six text fields and makes that client
 * the current index; Select or Back then parse the fields back into the current client and save
 * the store. The constructor appends all six fields, and rebuildItems replaces that layout
 * according to ConfigStore.userMode. All three listener callbacks end in the Item-based
 * commandAction, where a null command means a field edit and does nothing. Select also sends the
 * saved client's number to the transfer form and, when a distributor prefix matches, switches to
 * that distributor.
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

/**
 * Edit screen for the current client; its layout depends on ConfigStore.userMode.
 */
public final class ClientEditForm extends FormScreen
        implements CommandListener, ItemCommandListener, ItemStateListener {

    /**
     * Owning MIDlet, used to switch screens and to reach the transfer form.
     */
    private MainMidlet midlet;

    // Fields
    private TextInputField nameField;
    private TextInputField numberField;
    private TextInputField dateField;
    private TextInputField debtField;
    private TextInputField purchaseField;
    private TextInputField purchaseCountField;

    // Commands
    private Command selectCommand;
    private Command backCommand;
    private Command cancelCommand;

    public ClientEditForm(MainMidlet midlet) {
        // The title shows the 1-based position, so current index 0 reads as Client 1.
        super("Client " + (ClientStore.getCurrentIndex() + 1));

        this.midlet = midlet;

        append(nameField = new TextInputField(this, "Nom : ", "Client", "Client", 16, 2, true));
        append(numberField = new TextInputField(this, "Numéro : ", "Client", "0", 10, 5, true));
        append(debtField = new TextInputField(this, "Dette : ", "Dette", "0", 10, 0, true));
        append(purchaseField = new TextInputField(this, "Achat : ", "Achat", "0", 10, 0, true));
        append(purchaseCountField = new TextInputField(this, "Nbr Ach : ", "Nombre d'achat", "0", 10, 0, true));
        // The date field is built with the constructor that has no default text.
        append(dateField = new TextInputField(this, "Date : ", "Date Dern. Opér.", 20, 2, false));


        addCommand(backCommand = new Command("Retour", Command.BACK, 1));
        addCommand(cancelCommand = new Command("Annuler", Command.EXIT, 2));
        addCommand(selectCommand = new Command("Selectionner", Command.OK, 3));

        setCommandListener(this);
        setItemStateListener(this);
    }

    // ================= Rebuild form based only on advanced flag =================

    public void rebuildItems() {
        try {
            int level = ConfigStore.userMode;
            // Advanced means userMode 2 or higher, which shows all six fields; at 1 or below only
            // name, number and debt are shown.
            boolean advanced = level > 1;

            // deleteAll only removes items from the form. The field objects stay in this class and
            // are appended again, so their text survives the rebuild.
            deleteAll();

            // First line: name and number
            append(nameField);
            append(numberField);

            // Second line: Debt
            append(debtField);

            if (advanced) {
                // Only show purchase / count / date in advanced mode
                append(purchaseField);
                append(purchaseCountField);
                append(dateField);
            }
        } catch (Exception e) {
        }
    }

    // ---------- Public API ----------
    public void showClient(Client client) {
        try {
            // Making the shown client current lets saveClient later write to the same client
            // through getCurrentClient.
            ClientStore.setCurrentIndex(client.index);
            setTitle("Client " + (client.index + 1));
            nameField.setText(client.getName());
            numberField.setText(client.getFormattedNumber());
            // Show formatted date
            dateField.setText(DateStrings.formatDisplay(client.getLastDate()));
            debtField.setText("" + client.getCredits());
            purchaseField.setText("" + client.getTotalAmount());
            purchaseCountField.setText("" + client.getOperationCount());
        } catch (Exception e) {
        }
    }

    /**
     * If any of the four numeric fields is not a plain integer, the parse throws, nothing is stored,
     * a warning shows and false is returned. The date field is never read; the last-operation time
     * becomes the save time.
     */
    private boolean saveClient() {
        String m_Name = nameField.getText();
        try {
            // For example, a debt typed as 12.5 makes parseInt throw, so the catch shows the alert
            // and nothing is written.
            int m_Num = Integer.parseInt(numberField.getText());
            int m_Debt = Integer.parseInt(debtField.getText());
            int m_IncomingTotal = Integer.parseInt(purchaseField.getText());
            int m_IncomingTransaction = Integer.parseInt(purchaseCountField.getText());
            Client m_client = ClientStore.getCurrentClient();
            m_client.setAll(m_Name, m_Num, m_Debt, m_IncomingTotal, m_IncomingTransaction, System.currentTimeMillis());
            // The store is saved only after all four parses succeed, so a partly valid edit is
            // never written.
            ClientStore.saveAll();
            return true;
        } catch (Exception e) {
            Alerts.askOk("Client", "Valeur invalide, V\u00e9rifier les champs du client.", 3);
            return false;
        }
    }

    // ---------- CommandListener ----------
    public void commandAction(Command c, Displayable d) {
        // Menu commands are forwarded with a blank StringItem, so the Item-based handler does all
        // the work.
        commandAction(c, new StringItem("", ""));
    }

    // ---------- ItemStateListener ----------
    public void itemStateChanged(Item item) {
        // A field edit is forwarded with a null command, which the handler ignores, so typing
        // never saves.
        commandAction(null, item);
    }

    // ---------- ItemCommandListener ----------
    public void commandAction(Command c, Item it) {
        if (c == null) {
            return;
        }
        try {
            if (c == selectCommand) {
                // Select saves the client, makes it current on the main form, then switches to a
                // matching distributor. A value that can't be saved keeps the form open.
                if (!saveClient()) {
                    return;
                }
                Client m_client = ClientStore.getCurrentClient();
                ClientStore.setCurrentIndex(m_client.index);
                midlet.getTransferForm().setNumber(m_client.getFormattedNumber());
                // lastClientNumber keeps the raw value from getNumber, while the transfer form
                // receives the formatted number.
                ConfigStore.lastClientNumber = m_client.getNumber();
                // -1 means no distributor prefix matched; in that case the current distributor and
                // the transfer details stay as they were.
                int distId = DistributorRegistry.findIndexByPrefix(m_client.getFormattedNumber());
                if (distId != -1) {
                    DistributorRegistry.setCurrentIndex(distId);
                    midlet.getTransferForm().showTransfer(DistributorRegistry.getCurrentDistributor());
                }
                // reset runs whether or not a distributor was switched.
                midlet.reset();
            } else if (c == backCommand) {
                // On a failed save the alert has already shown and the editor stays open.
                if (saveClient()) {
                    midlet.showClients();
                }
            } else if (c == cancelCommand) {
                // Cancel leaves without saving. The fields keep the edited text until showClient
                // fills them again.
                midlet.reset();
            }
        } catch (Exception e) {
        }
    }
}
