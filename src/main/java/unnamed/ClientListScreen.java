/*
 * Implicit list of every client slot, with commands to edit, delete, export and import. Edit
 * stores the selected position as the current client and opens the editor. Delete runs on its own
 * thread through ClientDeleteTask, which asks for confirmation, resets the slot, saves and reloads
 * the list. refreshCommands shows or hides the advanced commands according to userMode.
 */
package unnamed;

import abbn.j2me.trsms.MainMidlet;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

public final class ClientListScreen extends ListScreen implements CommandListener {

    private MainMidlet midlet;
    private Command editCommand;
    private Command deleteCommand;
    private Command backCommand;
    private Command exportCommand;
    private Command importCommand;

    public ClientListScreen(MainMidlet midlet) {
        // With IMPLICIT, pressing an entry fires the select command, which is set to edit below,
        // so pressing a row opens the editor.
        super("Clients", Choice.IMPLICIT);
        this.midlet = midlet;
        addCommand(backCommand = new Command("Retour", Command.BACK, 1));
        addCommand(deleteCommand = new Command("Effacer", Command.ITEM, 2));
        addCommand(editCommand = new Command("Editer", Command.OK, 3));
        addCommand(exportCommand = new Command("Exporter", Command.ITEM, 4));
        addCommand(importCommand = new Command("Importer", Command.ITEM, 5));
        setCommandListener(this);
        setSelectCommand(editCommand);
        // Filled right away so the list has entries before any reloadItems call.
        reloadList();
    }

    /**
     * Delete, export and import appear only when userMode is above 1. They are removed first so
     * that adding them again never shows them twice. Each step has its own try, so one failure
     * does not stop the rest.
     */
    public void refreshCommands() {
        try {
            try {
                removeCommand(deleteCommand);
            } catch (Exception ignore) {
            }
            try {
                removeCommand(exportCommand);
            } catch (Exception ignore) {
            }
            try {
                removeCommand(importCommand);
            } catch (Exception ignore) {
            }
            try {
                if (ConfigStore.userMode > 1) {
                    addCommand(deleteCommand);
                    addCommand(exportCommand);
                    addCommand(importCommand);
                }
            } catch (Exception ignore) {
            }
        } catch (Exception e) {
        }
    }

    // ---------- Reload (formatted) ----------
    private void reloadList() {
        try {
            super.deleteAll();
            String[] names = ClientStore.getClientNames();
            String[] labels = ClientStore.getClientLabels();
            for (int i = 0; i < names.length; i++) {
                // Names and labels are paired by position, so both arrays must line up. For
                // example, label A with name Bob gives the entry A-Bob.
                String src = labels[i] + "-" + names[i];
                super.append(src, null);
            }

            // safe reselect
            int m_sel = ClientStore.getCurrentIndex();
            if (m_sel < names.length && m_sel >= 0) {
                super.setSelectedIndex(m_sel, true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Public twin of reloadList, called after a delete so the list shows the reset slot.
     */
    public void reloadItems() {
        try {
            super.deleteAll();
            String[] names = ClientStore.getClientNames();
            String[] labels = ClientStore.getClientLabels();
            for (int i = 0; i < names.length; i++) {
                String src = labels[i] + "-" + names[i];
                super.append(src, null);
            }

            // safe reselect
            int m_sel = ClientStore.getCurrentIndex();
            if (m_sel < names.length && m_sel >= 0) {
                super.setSelectedIndex(m_sel, true);
            }
        } catch (Exception e) {
        }
    }

    // ---------- CommandListener ----------
    public void commandAction(Command c, Displayable d) {
        StringItem m_item = new StringItem("", "");
        try {
            if (c == null) {
                return;
            }
            if (c == null) {
                midlet.reset();
            } else if (c == backCommand) {
                midlet.reset();
            } else if (c == editCommand) {
                int index;
                // The list position becomes the client index, so entries must stay in the order
                // ClientStore returns them.
                ClientStore.setCurrentIndex(index = super.getSelectedIndex());
                midlet.showClientEditor();
            } else if (c == deleteCommand) {
                // Delete runs off the callback thread, so the callback returns before the
                // confirmation is asked.
                Thread thread = new Thread(new ClientDeleteTask(this));
                thread.start();
            } else if (c == exportCommand) {
                if (super.size() > 0) {
                    // An empty path means the list was already saved; a non-empty path is the
                    // location shown to the user.
                    String path = ClientStore.exportClients();
                    if (path.length() > 0) {
                        Alerts.askOk("Info", "La liste de Clints est enregistrer sous :" + path, 1);
                        return;
                    } else {
                        Alerts.askOk("Info", "La liste des Clints est déjà enregistrée !", 1);
                    }
                } else {
                    // With nothing listed, export just returns to the main screen.
                    midlet.reset();
                }
            } else if (c == importCommand) {
                // Import reuses the shared import list. DistributorListForm calls the same
                // loadList with 1 and Dist.
                midlet.getImportList().loadList(0, "Client");
                midlet.showImportList();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the thread started by the delete command. The selected slot is not removed: after a
     * yes its identity and totals are reset, clients are saved and the list is reloaded, so the
     * row stays in place with the reset values. A no changes nothing.
     */
    static void deleteClient(ClientListScreen client) {
        //Get Item to delete
        int selectedIndex = client.getSelectedIndex();
        Client m_client = new Client(selectedIndex);

        if (Alerts.askYesNo("Confirmation", "Vous voulez Effacer le Clint de votre liste ?", 60)) {
            m_client.index = selectedIndex;
            ClientStore.getClient(selectedIndex).resetIdentity();
            ClientStore.getClient(selectedIndex).resetTotals();
            ClientStore.saveAll();

            client.reloadItems();
        }
    }
}
