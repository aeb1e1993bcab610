/*
 * Drives the app's NET paths end to end through the Phone helper against a local
 * DistributorDevice: its device port takes raw socket and HTTP requests, and its relay port takes
 * relay form posts. All tests share one app, one device and the ConfigStore statics, so each
 * depends on what the earlier ones leave behind. The device balance falls from 5000 to 4900, 4800
 * and 4700 across the transfers. Flags such as wapConnection or connectionMode are switched on for
 * one test and back off at its end. Assertions read the device's own fields as well as the app's
 * screens and stores, which shows whether a request actually reached the device.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Phone;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.DistributorDevice;

/**
 * The NET jobs against the stand-in distributor device and relay, started here on free loopback
 * ports; the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetJobsTest {

    /**
     * Shared by all tests; its balance, sequence and relayCalls carry over from one test to the
     * next.
     */
    static DistributorDevice device;
    static Distributor mobilis;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(Phone.tempHome());
        // Port 0 for both sockets lets the system pick free ports, which are read back below
        // through getLocalPort; mode 1 is what the relay's f=8 answer reports.
        device = new DistributorDevice(0, 0, 5000, 1);
        ConfigStore.userMode = 2;
        ConfigStore.netTransfer = true;
        ConfigStore.serverHost = "127.0.0.1";
        ConfigStore.networkServer = "127.0.0.1:" + device.relay.getLocalPort();
        mobilis = DistributorRegistry.getDistributor(0);
        // Points distributor 0 at the device port, so direct NET requests for it reach the device
        // socket.
        mobilis.setPort("" + device.device.getLocalPort());
        mobilis.setSerialNumber("000000012345");
    }

    static int operationsToday() {
        // Counts the stored operations under today's date code, the first part of splitDateParts.
        return RecordManager.getEntries(DateStrings.splitDateParts(System.currentTimeMillis())[0]).length;
    }

    @Test
    public void a_balanceCheckShowsTheDeviceBalance() throws Exception {
        ConfigStore.pinCode = "12";
        Phone.toMain();
        Phone.press("Vér. Solde");
        Phone.answer("Distributeur", "Code PIN invalide", "OK");
        // Still 1: the wrong PIN stops the check before any type 10 request, and such a request
        // would have raised the device's sequence.
        assertEquals(1, device.sequence);

        ConfigStore.pinCode = "0000";
        Phone.toMain();
        Phone.press("Vér. Solde");
        Phone.answer("Solde Ok", "Votre solde : 5000", "OK");
        Phone.waitFor("TransNET");
        assertEquals("5000", Phone.text("Solde dist"));
        // The device answers a balance request with frame("12" + sequence + "*" + balance), here
        // "10122*5000", and the app keeps that sequence.
        assertEquals(2, mobilis.getSequence());
    }

    @Test
    public void b_netTransferOverASocket() throws Exception {
        int before = operationsToday();
        Phone.transfer("0661234567", "100");
        Phone.answer("Confirmation", "Vous voulez Transférer 100 DA vers le N° 0661234567", "Oui");
        Phone.answer("Transfert OK", "100->0661234567, Net : Réussite : SOLDE 4900", "OK");
        assertEquals(4900, device.balance);
        assertEquals(before + 1, operationsToday());
        assertEquals(100, OperationRepository.loadTotals().credits);
        // the transfer's counter save closed the store: it can be deleted, then is written again
        RecordStore.deleteRecordStore("ts5distribs");
        DistributorRegistry.saveDistributors();
    }

    @Test
    public void c_anAmountOverTheReportedBalanceIsRefusedBeforeAnyTraffic() throws Exception {
        Phone.transfer("0661234567", "4950");
        Phone.answer("Solde insuffisant", "Votre solde : 4900", "OK");
        assertEquals(4900, device.balance);
    }

    @Test
    public void d_netTransferOverHttp() throws Exception {
        // Sends the transfer as an HTTP POST to the device port; it is reset afterwards so later
        // tests use the raw socket again.
        ConfigStore.wapConnection = true;
        Phone.transfer("0661234567", "100");
        Phone.answer("Confirmation", "Vous voulez Transférer 100", "Oui");
        Phone.answer("Transfert OK", "Réussite : SOLDE 4800", "OK");
        ConfigStore.wapConnection = false;
        assertEquals(4800, device.balance);
    }

    @Test
    public void e_netTransferThroughTheRelay() throws Exception {
        ConfigStore.connectionMode = 2;
        Phone.transfer("0661234567", "100");
        Phone.answer("Confirmation", "Vous voulez Transférer 100", "Oui");
        Phone.answer("Transfert OK", "Réussite : SOLDE 4700", "OK");
        ConfigStore.connectionMode = 0;
        assertEquals(4700, device.balance);
        // f=6 posts the request, f=5 collects the pending reply and f=7 closes; nothing reached
        // the relay before this test, so the whole string is this one exchange.
        assertEquals("657", device.relayCalls.toString());
    }

    @Test
    public void f_parameterUpdateTakesTheDeviceValues() throws Exception {
        Phone.toMain();
        Phone.press("Distributeurs");
        Phone.waitFor("Distributeurs");
        Phone.pick(0, "MAJ Para.");
        Phone.answer("MAJ Paramètres", "sont à jour", "OK");
        assertEquals(100, mobilis.getMinimumAmount());
        assertEquals(5000, mobilis.getMaxTransfer());
        assertEquals(10, mobilis.getFeeMid());
        assertEquals("Flexy", mobilis.getCommandNames()[1]);
        // The device's serial replaces the one set in start.
        assertEquals("000000054321", mobilis.getSerialNumber());
    }

    @Test
    public void g_ipUpdateTakesTheRelayAnswer() throws Exception {
        // Cleared so the check below counts only this test's relay calls.
        device.relayCalls.setLength(0);
        ConfigStore.setTimestamp(1262304000000L);
        Phone.toMain();
        Phone.press("Paramètres");
        Phone.waitFor("Paramètres");
        Phone.type("Net IP", "localhost");
        Phone.choose("IP FIX", 1, true);
        Phone.press("MAJ IP");
        // The relay's f=8 reply is the device's host address, an equals sign and the mode 1 given
        // in start.
        Phone.answer("MAJ IP", "Ajour IP : 127.0.0.1, Mode : IP Dynamique", "OK");
        assertEquals("127.0.0.1", Phone.text("Net IP"));
        ConfigStore.serverHost = "";
        // Reloading after blanking serverHost shows that the update was saved to the store and not
        // only shown on screen.
        ConfigStore.loadFromStore();
        assertEquals("127.0.0.1", ConfigStore.serverHost);
        assertEquals(1, ConfigStore.connectionMode);

        ConfigStore.autoIpUpdate = true;
        ConfigStore.setTimestamp(1262304000000L);
        Phone.toMain();
        Phone.press("Vér. Solde");
        Phone.answer("Solde Ok", "Votre solde : 4700", "OK");
        // One f=8 comes from MAJ IP and one from the automatic update run with the balance check.
        assertEquals("88", device.relayCalls.toString());
        ConfigStore.autoIpUpdate = false;
    }

    @Test
    public void h_aStoppedDeviceEndsInAConnectionFailureThatIsRecorded() throws Exception {
        // g left connectionMode at 1 from the relay answer; 0 sends over the direct socket, whose
        // port is now closed.
        ConfigStore.connectionMode = 0;
        device.close();
        int before = operationsToday();
        Phone.transfer("0661234567", "100");
        Phone.answer("Confirmation", "Vous voulez Transférer 100", "Oui");
        Phone.answer("Transfert", "Echec 0 de Connexion au Distributeur : 1", "OK");
        Operation[] ops = RecordManager.getEntries(DateStrings.splitDateParts(System.currentTimeMillis())[0]);
        assertEquals(before + 1, ops.length);
        assertFalse(ops[0].completed);
        assertTrue(ops[0].byNet);
    }

    @Test
    public void i_aReplyOfAnUnknownTypeIsRefusedAfterAValidOne() {
        // Has the shape of the device's balance reply: the prefix 10 equals its ten characters.
        assertTrue(DistributorMessage.parseReply("10123*4700"));
        assertFalse(DistributorMessage.parseReply("0699"));
    }
}
