/*
 * Implicit list of distributor names, with commands to open, update, delete, export and import.
 * Edit and update first make the selected position the current distributor, then open the info
 * screen or launch the parameter update. Delete runs on its own thread through
 * DistributorDeleteTask. refreshCommands shows update only when ConfigStore.netTransfer is set and
 * the other three only when userMode is above 1, so it needs calling after either setting changes.
 */
package unnamed;

import abbn.j2me.trsms.MainMidlet;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public final class DistributorListForm extends ListScreen
        implements CommandListener, ItemCommandListener {

    private MainMidlet midlet;
    private Command editCommand;
    private Command deleteCommand;
    private Command backCommand;
    private Command exportCommand;
    private Command importCommand;
    private Command updateCommand;

    public DistributorListForm(MainMidlet midlet) {
        super("Distributeurs", Choice.IMPLICIT);
        this.midlet = midlet;
        // All six commands are added here, so until refreshCommands runs every command shows
        // regardless of the settings.
        addCommand(editCommand = new Command("Editer", Command.OK, 1));
        addCommand(backCommand = new Command("Retour", Command.BACK, 2));
        addCommand(updateCommand = new Command("MAJ Para.", Command.ITEM, 3));
        addCommand(deleteCommand = new Command("Effacer", Command.ITEM, 4));
        addCommand(exportCommand = new Command("Exporter", Command.ITEM, 5));
        addCommand(importCommand = new Command("Importer", Command.ITEM, 6));
        setCommandListener(this);
        // Pressing an entry of the implicit list fires edit.
        setSelectCommand(editCommand);
        // Filled right away so the list has entries before any reloadItems call.
        reloadList();
    }

    /**
     * Update depends on netTransfer; delete, export and import depend on userMode being
     * above 1. Each is removed before being re-added, so none appears twice.
     */
    public void refreshCommands() {
        try {
            try {
                removeCommand(updateCommand);
            } catch (Exception ignore) {
            }

            try {
                if (ConfigStore.netTransfer) {
                    addCommand(updateCommand);
                }
            } catch (Exception ignore) {
            }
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

    // ---------- List management ----------
    private void reloadList() {
        try {
            super.deleteAll();
            String[] names = DistributorRegistry.getNames();
            for (int i = 0; i < names.length; i++) {
                super.append(names[i], null);
            }

            // Reselect with upper bound check
            if (ConfigStore.currentDistributorIndex < names.length) {
                super.setSelectedIndex(ConfigStore.currentDistributorIndex, true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same as reloadList; public so the delete path can refresh the list after a slot is reset.
     */
    public void reloadItems() {
        try {
            super.deleteAll();
            String[] names = DistributorRegistry.getNames();
            for (int i = 0; i < names.length; i++) {
                super.append(names[i], null);
            }

            // Reselect with upper bound check
            if (ConfigStore.currentDistributorIndex < names.length) {
                super.setSelectedIndex(ConfigStore.currentDistributorIndex, true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Callers must pass an index inside the list, because List.setSelectedIndex throws
     * IndexOutOfBoundsException otherwise.
     */
    public void selectIndex(int index) {
        super.setSelectedIndex(index, true);
    }

    // ---------- CommandListener ----------
    public void commandAction(Command c, Displayable d) {
        // Commands from the list are routed to the Item-based handler with a blank item.
        commandAction(c, new StringItem("", ""));
    }

    public void commandAction(Command c, Item it) {

        try {
            if (c == null) {
                return;
            }
            if (c == backCommand) {
                midlet.reset();
            } else if (c == editCommand) {
                int index;
                DistributorRegistry.setCurrentIndex(index = super.getSelectedIndex());
                midlet.showDistributorInfo();
            } else if (c == updateCommand) {
                int index;
                // The selected distributor becomes current first, so the parameter update runs for
                // it.
                DistributorRegistry.setCurrentIndex(index = super.getSelectedIndex());
                ParamUpdate.launch();
            } else if (c == deleteCommand) {
                // Delete runs off the callback thread, so the callback returns before the
                // confirmation is asked.
                Thread thread = new Thread(new DistributorDeleteTask(this));
                thread.start();
            } else if (c == exportCommand) {
                if (super.size() > 0) {
                    // An empty path means the list was already saved; otherwise the path is shown
                    // to the user.
                    String path = DistributorRegistry.exportDistributorList();
                    if (path.length() > 0) {
                        Alerts.askOk("Info", "La liste de Distributeurs est enregistrer sous :" + path, 1);
                        return;
                    } else {
                        Alerts.askOk("Info", "La liste des Distributeurs est déjà enregistrée !", 1);
                    }
                } else {
                    midlet.reset();
                }
            } else if (c == importCommand) {
                // Opens the shared import list with 1 and Dist, where ClientListScreen uses 0 and
                // Client.
                midlet.getImportList().loadList(1, "Dist");
                midlet.showImportList(); //import
            }
        } catch (Exception e) {
        }
    }

    /**
     * After a yes, the selected slot is reinitialised in place rather than removed, distributors
     * are saved and the list is reloaded. A no changes nothing.
     */
    static void deleteDistributor(DistributorListForm distribForm) {
        //Get Item to delete
        int selectedIndex = distribForm.getSelectedIndex();
        Distributor m_distributor = new Distributor(selectedIndex);

        if (Alerts.askYesNo("Confirmation",
                "Vous voulez Effacer le Distributeur de votre liste ?", 60)) {
            m_distributor.distributorIndex = selectedIndex;
            DistributorRegistry.getDistributor(selectedIndex).initDistributor();
            DistributorRegistry.saveDistributors();
            distribForm.reloadItems();
        }
    }
}
