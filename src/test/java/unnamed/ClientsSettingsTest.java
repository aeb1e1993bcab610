/*
 * Drives one running app through the clients, distributors, settings, tariff, display and lock
 * screens. Each test builds on the state the earlier ones left, so the name order fixed by the
 * annotation is part of the setup. The helpers type and press through Phone, then read the stores
 * back with loadFromStore, loadClients or loadDistributors, which proves what was saved and not
 * only what memory holds. Files for import are written straight into the emulated card folder.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Phone;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Clients, distributors, settings, tariff, display, modes and lock; the tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientsSettingsTest {

    /**
     * This is the emulated card folder; imports find files written here while the export folder is
     * e/.
     */
    static File card;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(Phone.tempHome());
        card = new File(Phone.home, ".microemulator/filesystem/e");
    }

    /** Reads a static store again from its record store, as the next start would. */
    static void reload(Class store) throws Exception {
        // Only the given class's private storeName is replaced, through reflection. Clients and
        // distributors are then both loaded again, whichever class is passed.
        Field f = store.getDeclaredField("storeName");
        f.setAccessible(true);
        f.set(null, "...");
        ClientStore.loadClients();
        DistributorRegistry.loadDistributors();
    }

    /** The free text field that follows the client choice on the main screen. */
    static TextField clientName() {
        Form main = (Form) Phone.current();
        Item choice = Phone.item(main, "Client ");
        // Returns the item after the first item labelled Client, or null if there is none. The
        // cast fails if that next item is not a text field.
        for (int i = 0; i < main.size(); i++) {
            if (main.get(i) == choice) {
                return (TextField) main.get(i + 1);
            }
        }
        return null;
    }

    static void saveClient(String number, String name) throws Exception {
        Phone.toMain();
        Phone.type("Numéro de Client", number);
        // The name is set without firing the form listener, unlike Phone.type.
        clientName().setString(name);
        Phone.press("Save Client");
        Phone.answer("Save client", "Vous voulez enregistrer ? Nom : " + name, "Oui");
    }

    static void writeCard(String name, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(card, name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void a_theCodeAsAmountCyclesTheModeAndTheModeIsKept() throws Exception {
        // Number 0 with amount 0000 switches the mode instead of sending. The first time it
        // enables Normal and adds Paramètres; the second time it enables Expert and adds
        // Affichage.
        assertFalse(Phone.hasCommand(Phone.current(), "Paramètres"));
        Phone.transfer("0", "0000");
        Phone.answer("Mode", "Le Mode Normal est Activé", "OK");
        assertTrue(Phone.hasCommand(Phone.waitFor("TransNET"), "Paramètres"));
        assertFalse(Phone.hasCommand(Phone.current(), "Affichage"));
        Phone.transfer("0", "0000");
        Phone.answer("Mode", "Le Mode Expert est Activé", "OK");
        assertTrue(Phone.hasCommand(Phone.waitFor("TransNET"), "Affichage"));
        // The field is cleared first, so the assertion proves that the value 2 came from the
        // options record.
        ConfigStore.userMode = 0;
        ConfigStore.loadFromStore();
        assertEquals(2, ConfigStore.userMode);
    }

    @Test
    public void b_saveClientKeepsAValidNumberAndRefusesAnInvalidOne() throws Exception {
        // The flag is set straight in memory, without a save, before the client is stored.
        ConfigStore.showClientList = true;
        saveClient("0771112233", "Karim");
        reload(ClientStore.class);
        assertEquals("Karim", ClientStore.getClient(0).getName());
        assertEquals("0771112233", ClientStore.getClient(0).getFormattedNumber());

        Phone.toMain();
        Phone.type("Numéro de Client", "12345");
        Phone.press("Save Client");
        // The five-digit number is refused with a dialog, and no client is saved.
        Phone.answer("Save client", "Est invalide !", "OK");
    }

    @Test
    public void c_searchByNameFillsTheNumberOrOpensTheSearchScreen() throws Exception {
        saveClient("0552223344", "Karima");
        Phone.toMain();
        Phone.type("Numéro de Client", "0771112233");
        // Lowercase karima matches one saved client exactly, so its number is filled in and the
        // current distributor becomes Ooredoo.
        clientName().setString("karima");
        Phone.press("Cher. Client");
        Phone.waitFor("TransNET");
        assertEquals("0552223344", Phone.text("Numéro de Client"));
        assertEquals("Ooredoo", DistributorRegistry.getCurrentDistributor().getName());

        // kari matches both saved clients, so the search screen opens. After Recherche, its title
        // shows the count (2) and item 1 holds the first result.
        clientName().setString("kari");
        Phone.press("Cher. Client");
        Form search = (Form) Phone.waitFor("Recherche Clients");
        Phone.press("Recherche");
        Phone.waitFor("Recherche Clients (2)");
        Item first = search.get(1);
        assertEquals("0771112233", ((javax.microedition.lcdui.StringItem) first).getText());
        Phone.pressItem(first, "Selectionner");
        Phone.waitFor("TransNET Djezzy");
        assertEquals("0771112233", Phone.text("Numéro de Client"));
    }

    @Test
    public void d_clientListEditsDeletesExportsAndImports() throws Exception {
        Phone.toMain();
        Phone.press("Aff Clients");
        Phone.waitFor("Clients");
        Phone.pick(0, "Editer");
        Phone.waitFor("Client 1");
        Phone.type("Nom", "Karim B");
        // An empty debt is refused on Retour, and the form stays open until 0 is typed.
        Phone.type("Dette", "");
        Phone.press("Retour");
        Phone.answer("Client", "Valeur invalide", "OK");
        Phone.waitFor("Client 1");
        Phone.type("Dette", "0");
        Phone.press("Retour");
        List list = (List) Phone.waitFor("Clients");
        assertEquals("001-Karim B", list.getString(0));

        // Deleting row 1 resets that slot: after a reload it shows the name Client 2, while row 0
        // keeps the edit.
        Phone.pick(1, "Effacer");
        Phone.answer("Confirmation", "Effacer le Clint", "Oui");
        reload(ClientStore.class);
        assertEquals("Karim B", ClientStore.getClient(0).getName());
        assertEquals("Client 2", ClientStore.getClient(1).getName());

        // This is a round trip through export, delete and import. The file holds one client, which
        // comes back at row 0.
        Phone.press("Exporter");
        Phone.answer("Info", "Clients_", "OK");
        Phone.pick(0, "Effacer");
        Phone.answer("Confirmation", "Effacer le Clint", "Oui");
        Phone.press("Importer");
        Phone.pick("Clients_", "Selectionner");
        Phone.answer("Info", "1 Clients sont importés", "OK");
        Phone.waitFor("Clients");
        reload(ClientStore.class);
        assertEquals("Karim B", ClientStore.getClient(0).getName());

        // An unpaid completed operation adds its fee to the client's credits. Updating a copy
        // marked paid brings the credits back to 0.
        Operation unpaid = new Operation(100, 771112233);
        unpaid.completed = true;
        RecordManager.process(unpaid);
        reload(ClientStore.class);
        assertEquals(unpaid.getFee(), ClientStore.getClient(0).getCredits());
        Operation paid = new Operation(unpaid.toBytes());
        paid.paid = true;
        OperationRepository.update(paid);
        assertEquals(0, ClientStore.getClient(0).getCredits());
        // the payment's save closed the store: it can be deleted, then is written again
        RecordStore.deleteRecordStore("ts5clients");
        ClientStore.saveAll();
    }

    @Test
    public void e_distributorsAreEditedDeletedExportedAndImported() throws Exception {
        Phone.toMain();
        Phone.press("Distributeurs");
        Phone.waitFor("Distributeurs");
        // Row 2 is the third distributor, titled Distributeur 3. Its name, number and ID are
        // edited, then its tariff minimum.
        Phone.pick(2, "Editer");
        Phone.waitFor("Distributeur 3");
        Phone.type("Nom", "Ooredoo X");
        Phone.type("Numéro", "0551234567");
        Phone.type("ID 3G", "000000012345");
        Phone.press("Retour");
        List list = (List) Phone.waitFor("Distributeurs");
        assertEquals("Ooredoo X", list.getString(2));
        Phone.pick(2, "Editer");
        Phone.waitFor("Distributeur 3");
        Phone.press("Tarif. Dis");
        Phone.waitForItem("Prix Min");
        Phone.type("Prix Min", "150");
        Phone.press("Retour");
        Phone.waitForItem("ID 3G");
        Phone.press("Retour");
        Phone.waitFor("Distributeurs");
        // The reload proves that the minimum, the ID and the number were all written to the store.
        reload(DistributorRegistry.class);
        assertEquals(150, DistributorRegistry.getDistributor(2).getMinimumAmount());
        assertEquals("000000012345", DistributorRegistry.getDistributor(2).getSerialNumber());
        assertEquals("0551234567", DistributorRegistry.getNumbers()[2]);

        Phone.press("Exporter");
        Phone.answer("Info", "Dist", "OK");
        // Deleting restores the name Ooredoo at row 2, and importing the exported file brings
        // Ooredoo X back.
        Phone.pick(2, "Effacer");
        Phone.answer("Confirmation", "Effacer le Distributeur", "Oui");
        reload(DistributorRegistry.class);
        assertEquals("Ooredoo", DistributorRegistry.getDistributor(2).getName());
        Phone.press("Importer");
        Phone.pick("Dist", "Selectionner");
        Phone.answer("Info", "1 Distributeurs sont importés", "OK");
        Phone.waitFor("Distributeurs");
        assertEquals("Ooredoo X", DistributorRegistry.getDistributor(2).getName());
    }

    @Test
    public void f_settingsAreKeptAndExportedAndImported() throws Exception {
        Phone.toMain();
        Phone.press("Paramètres");
        Phone.waitFor("Paramètres");
        // Index 0 of Transfert Net gives NET transfers, and index 1 of IP FIX gives connection
        // mode 1, as asserted after the load.
        Phone.choose("Transfert Net", 0, true);
        Phone.choose("IP FIX", 1, true);
        Phone.type("Mon Numéro", "0661234567");
        Phone.type("Net IP", "127.0.0.1");
        Phone.type("Net Srv", "127.0.0.1:8080");
        Phone.choose("Connexion WAP", 0, true);
        Phone.press("OK");
        Phone.waitFor("TransNET");
        // Clearing two fields before loadFromStore proves the values were read from the records.
        ConfigStore.ownNumber = 0;
        ConfigStore.networkServer = "";
        ConfigStore.loadFromStore();
        assertEquals(661234567, ConfigStore.ownNumber);
        assertEquals("127.0.0.1", ConfigStore.serverHost);
        assertEquals("127.0.0.1:8080", ConfigStore.networkServer);
        assertEquals(1, ConfigStore.connectionMode);
        assertTrue(ConfigStore.wapConnection);
        assertTrue(ConfigStore.netTransfer);

        Phone.press("Paramètres");
        Phone.waitFor("Paramètres");
        Phone.press("Exporter");
        // The export writes all 13 keys, so after Net Srv is changed, importing the file restores
        // it and reports 13.
        Phone.answer("Info", "Cfg", "OK");
        Phone.type("Net Srv", "changed");
        Phone.press("OK");
        Phone.waitFor("TransNET");
        Phone.press("Paramètres");
        Phone.waitFor("Paramètres");
        Phone.press("Importer");
        Phone.pick("Cfg2", "Selectionner");
        Phone.answer("Info", "13 paramètres sont importés", "OK");
        Phone.waitFor("Paramètres");
        assertEquals("127.0.0.1:8080", Phone.text("Net Srv"));
        // Index 1 puts transfers back on SMS for the tests that follow.
        Phone.choose("Transfert Net", 1, true);
        Phone.press("OK");
    }

    @Test
    public void g_anImportedLockCodeLocksAndUnlocksTransfers() throws Exception {
        // Keys keep their file names: pinCode sets lockCode to 4321 and autoReconnect sets
        // lockEnabled. The header line matches no key, so the count is 2.
        writeCard("Cfg_lock.txt", "Verrou :\npinCode\t4321\nautoReconnect\t1\n");
        Phone.toMain();
        Phone.press("Paramètres");
        Phone.waitFor("Paramètres");
        Phone.press("Importer");
        Phone.pick("Cfg_lock", "Selectionner");
        Phone.answer("Info", "2 paramètres sont importés", "OK");
        Phone.waitFor("Paramètres");
        Phone.press("Annuler");
        // With a lock code set, number 0 with the code as the amount turns transfers off. A real
        // transfer is then refused, and the same entry turns transfers on again.
        Phone.transfer("0", "4321");
        Phone.answer("Verrouillage", "Transfert désactivé", "OK");
        Phone.transfer("0771112233", "100");
        Phone.answer("Verrouillage", "Transfert désactivé !", "OK");
        Phone.transfer("0", "4321");
        Phone.answer("Verrouillage", "Transfert Activé", "OK");
    }

    @Test
    public void h_theTariffSetsTheMinimumAndTheBenefit() throws Exception {
        Phone.toMain();
        Phone.press("Tarification");
        Phone.waitFor("Tarification");
        Phone.type("Prix Min", "60");
        Phone.type("Bénéf. 1", "5");
        Phone.press("OK");
        DistributorRegistry.getDistributor(0).update(5000, 0, System.currentTimeMillis());
        ConfigStore.confirmPayment = true;
        // 55 is under the minimum of 60 just typed and is refused. 100 passes, and the cash dialog
        // shows 105: the amount plus the Bénéf. 1 value of 5, because 100 is under the first price
        // tier.
        Phone.transfer("0661112233", "55");
        Phone.answer("Prix Min", "55 < 60", "OK");
        System.setProperty("sms.outbox", new File(Phone.home, "outbox.txt").getPath());
        Phone.transfer("0661112233", "100");
        Phone.answer("Confirmation", "Vous voulez Transférer 100", "Oui");
        Phone.answer("Caisse", "Pour la somme : 105 DA", "Oui");
    }

    @Test
    public void i_displaySettingsShowFieldsResizeListsAndAreKept() throws Exception {
        Phone.toMain();
        assertNull(Phone.item((Form) Phone.current(), "Crédits Tr"));
        Phone.press("Affichage");
        Phone.waitFor("Affichage");
        Phone.choose("Aff Crédits Transféré", 0, true);
        // Both limit changes ask for confirmation, in the order answered below. The 1000 days
        // typed are kept as 400 once saved.
        Phone.type("Max Client", "25");
        Phone.type("Max Histor", "1000");
        Phone.type("Répertoire", "c/");
        Phone.press("Sauvegarder");
        Phone.answer("Confirmation", "Nombre de Clients", "Oui");
        Phone.answer("Confirmation", "Nombre de jours", "Oui");
        assertNotNull(Phone.item((Form) Phone.waitFor("TransNET"), "Crédits Tr"));
        // The client list now has 25 slots.
        assertEquals(25, ClientStore.getClientNames().length);
        ConfigStore.loadFromStore();
        assertEquals(400, ConfigStore.historyDays);
        assertEquals("c/", ConfigStore.exportFolder);
        assertTrue(ConfigStore.showCredits);
    }

    @Test
    public void j_theNameFilterMatchesNamesAndNumbers() {
        // Starting from an empty cache, lowercase karim and the prefix 0771 each match once and
        // KARIM matches nothing. An empty query returns all 25 slots, including after a filtered
        // query.
        ClientFilter.clearCache();
        Vector byName = ClientFilter.filterClients("karim");
        assertEquals(1, byName.size());
        assertEquals(1, ClientFilter.filterClients("0771").size());
        assertEquals(0, ClientFilter.filterClients("KARIM").size());
        assertEquals(25, ClientFilter.filterClients("").size());
        ClientFilter.filterClients("karim");
        assertEquals(25, ClientFilter.filterClients("").size());
        assertEquals(25, ClientFilter.filterClients("").size());
    }

    @Test
    public void k_anImportIntoAFullListCountsOnlyTheClientsItAdds() throws Exception {
        // Three slots with Karim B in one leave room for two of the three clients in the file. The
        // folder goes back to e/ from the c/ set earlier, so the import lists the card files.
        ClientStore.resizeClients(3);
        ConfigStore.exportFolder = "e/";
        writeCard("Clients_new.txt", "1\t0661000001\tA\n2\t0661000002\tB\n3\t0661000003\tC\n");
        Phone.toMain();
        Phone.press("Aff Clients");
        Phone.waitFor("Clients");
        Phone.press("Importer");
        Phone.pick("Clients_new", "Selectionner");
        Phone.answer("Info", "2 Clients sont importés", "OK");
    }
}
