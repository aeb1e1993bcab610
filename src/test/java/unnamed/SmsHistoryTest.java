/*
 * Exercises the SMS transfer flow and the operation history in one app instance in user mode 1,
 * pressing and answering screens through Phone and checking the outbox file, the distributor
 * balance and the stored totals. The tests build on each other: a records today's 100 DA transfer,
 * c marks it paid, d and g add operations back-dated with daysAgo, and f deletes a day. The day
 * counts in the screen titles (1 Jr, 2 Jr, 3 Jr) follow that sequence. The last three tests call
 * ConfigStore, Distributor, UsageSummary and OperationRepository directly rather than through
 * screens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Phone;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** SMS transfer, history and totals, through the app's screens; the tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsHistoryTest {

    /**
     * Milliseconds in a day; the 24L keeps this product, and days * DAY in daysAgo, in long
     * arithmetic.
     */
    static final long DAY = 24L * 3600 * 1000;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(Phone.tempHome());
        ConfigStore.userMode = 1;
    }

    /**
     * Reads the file that the sms connection appends each sent message to, one
     * destination-TAB-text line per message; it gives empty text when nothing has been sent yet,
     * so a before/after comparison still works.
     */
    static String outbox() throws Exception {
        File f = new File(Phone.home, "outbox.txt");
        return f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /** A copy of the operation stamped the given number of days earlier. */
    static Operation daysAgo(Operation op, int days) {
        // The serialized operation begins with its timestamp as a big-endian long, which the loop
        // overwrites: b[0] takes bits 63-56 and b[7] bits 7-0. One day back subtracts 86,400,000
        // ms, so the rebuilt operation carries the earlier day's date and code.
        byte[] b = op.toBytes();
        long time = op.getTimestamp() - days * DAY;
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (time >>> (56 - 8 * i));
        }
        return new Operation(b);
    }

    static Operation completed(int amount, boolean paid) {
        // A new operation counts as not completed (see the failed one in i); only the flags set
        // here make it a success, paid or unpaid.
        Operation op = new Operation(amount, 770123456);
        op.completed = true;
        op.paid = paid;
        return op;
    }

    @Test
    public void a_smsTransferSendsTheMessageAndRecordsTheOperation() throws Exception {
        ConfigStore.confirmPayment = true;
        ConfigStore.confirmTransfer = true;
        Phone.type("Numéro de Client", "0770123456");
        Distributor djezzy = DistributorRegistry.getCurrentDistributor();
        // Gives the current distributor a balance of 5000, so the 100 DA transfer passes and
        // leaves 4900.
        djezzy.update(5000, 0, System.currentTimeMillis());
        Phone.transfer("0770123456", "100");
        Phone.answer("Confirmation", "Vous voulez Transférer 100 DA vers 0770123456", "Oui");
        Phone.answer("Confirmation", "Opération Réussite ?", "Oui");
        // Answering Non leaves the operation unpaid, so the 102 DA due (100 credit plus 2) goes to
        // debt and not to cash.
        Phone.answer("Caisse", "Pour la somme : 102 DA", "Non");
        Phone.waitFor("TransNET");
        Thread.sleep(500);

        assertEquals("0700000000\t0770123456*100*0000\n", outbox());
        assertEquals(4900, djezzy.getBalance());
        UsageSummary day = OperationRepository.loadTotals();
        assertEquals(1, day.successCount);
        assertEquals(100, day.credits);
        assertEquals(102, day.totalDebt);
        assertEquals(0, day.totalCash);
    }

    @Test
    public void b_invalidNumberOrAmountUnderPrixMinSendsNothing() throws Exception {
        String before = outbox();
        // Distributor 0 is reset to 5000, so neither refusal below can come from the balance.
        DistributorRegistry.getDistributor(0).update(5000, 0, System.currentTimeMillis());
        Phone.transfer("12", "100");
        Phone.answer("Client", "Numéro invalide", "OK");
        Phone.transfer("0660123456", "45");
        Phone.answer("Prix Min", "45 < 50", "OK");
        // An unchanged outbox shows that both refusals happen before any message is sent.
        assertEquals(before, outbox());
    }

    @Test
    public void c_historyShowsTheDayAndAnOperationCanBePaidAndCopied() throws Exception {
        Phone.waitFor("TransNET");
        Phone.press("Historique");
        List history = (List) Phone.waitFor("Historiques (1 Jr)");
        assertTrue(history.getString(0).indexOf("Nb.Opr : 1/1/0") > 0);
        Phone.pick(0, "Afficher");
        List ops = (List) Phone.waitFor("Opérations " + ConfigStore.dayCode);
        assertEquals(1, ops.size());
        Phone.pick(0, "Afficher");
        Phone.waitFor("Opération  1");
        assertEquals("100", Phone.text("Crédit Tr."));
        // Marking the operation paid moves its 102 from debt to cash, which the day total below
        // shows.
        Phone.choose("Opér Payée", 0, true);
        Phone.press("Retour");
        Phone.waitFor("Opérations ");
        Phone.pick(0, "Total");
        Phone.waitFor("Total " + ConfigStore.dayCode);
        assertEquals("102", Phone.text("Tot Caiss"));
        assertEquals("0", Phone.text("Tot Dette"));
        Phone.press("Retour");
        Phone.waitFor("Opérations ");
        Phone.pick(0, "Afficher");
        Phone.waitFor("Opération  1");
        // Copier puts the operation's client number and amount back into the main screen's fields.
        Phone.press("Copier");
        Phone.waitFor("TransNET");
        assertEquals("0770123456", Phone.text("Numéro de Client"));
        assertEquals("100", Phone.text("Crédit à Transferer"));
    }

    @Test
    public void d_eachDayShowsItsOwnOperations() throws Exception {
        Operation yesterday = daysAgo(completed(200, true), 1);
        RecordManager.process(yesterday);
        history();
        Phone.waitFor("Historiques (2 Jr)");
        // Index 1 is yesterday: the newer day is listed first.
        Phone.pick(1, "Afficher");
        List ops = (List) Phone.waitFor("Opérations " + yesterday.getCode());
        assertTrue(ops.getString(0).endsWith("=> 200"));
        Phone.press("Retour");
        Phone.waitFor("Historiques");
        Phone.pick(0, "Afficher");
        ops = (List) Phone.waitFor("Opérations ");
        assertFalse(ops.getTitle().endsWith(yesterday.getCode()));
        assertTrue(ops.getString(0).endsWith("=> 100"));
    }

    /** Back to the main screen, then "Historique". */
    static void history() throws Exception {
        Phone.toMain();
        Phone.press("Historique");
    }

    @Test
    public void e_totalOfAllDays() throws Exception {
        history();
        Phone.waitFor("Historiques (2 Jr)");
        Phone.pick(0, "Total");
        Phone.waitFor("Total 2 Jr");
        // 300 is today's 100 plus yesterday's 200; cash 304 is today's 102, paid in c, plus 202
        // for yesterday's paid 200.
        assertEquals("300", Phone.text("Crédits Tr"));
        assertEquals("2", Phone.text("Tot Opérat"));
        assertEquals("304", Phone.text("Tot Caiss"));
    }

    @Test
    public void f_exportThenDeleteADay() throws Exception {
        File folder = new File(Phone.home, ".microemulator/filesystem/e");
        history();
        Phone.waitFor("Historiques (2 Jr)");
        Phone.pick(0, "Afficher");
        Phone.waitFor("Opérations ");
        Phone.press("Exporter");
        String today = DateStrings.splitDateParts(System.currentTimeMillis())[0];
        Phone.answer("Info", "Oprs_1_" + today, "OK");
        assertTrue(new File(folder, "Oprs_1_" + today + ".txt").exists());

        // Only the code of a day-old operation is needed here, to name the file the deletion
        // exports; the amount 1 plays no part.
        String old = daysAgo(completed(1, true), 1).getCode();
        // Stays on for g as well, where dropping the oldest day also exports it.
        ConfigStore.exportBeforeDelete = true;
        history();
        Phone.waitFor("Historiques (2 Jr)");
        Phone.pick(1, "Effacer");
        Phone.answer("Confirmation", "Voulez vous supprimer", "Oui");
        Phone.answer("Info", "supprimé", "OK");
        Phone.waitFor("Historiques (1 Jr)");
        assertTrue(new File(folder, "Oprs_1_" + old + ".txt").exists());
        // Deleting yesterday takes its 200 out of the running totals and leaves today's 100; a
        // later operation is still added on top.
        assertEquals(100, EntryStore.totals.credits);

        RecordManager.process(completed(50, true));
        assertEquals(150, EntryStore.totals.credits);
    }

    @Test
    public void g_theOldestDayBeyondMaxHistoryIsDropped() throws Exception {
        // Adds 10, 20 and 30 at one, two and three days back; with today that makes four days, one
        // more than the three the list shows.
        for (int d = 1; d <= 3; d++) {
            RecordManager.process(daysAgo(completed(10 * d, true), d));
        }
        Operation oldest = daysAgo(completed(1, true), 3);
        history();
        List history = (List) Phone.waitFor("Historiques (3 Jr)");
        for (int i = 0; i < history.size(); i++) {
            assertEquals(-1, history.getString(i).indexOf(oldest.getDate()));
        }
        // exportBeforeDelete, still on from f, wrote the dropped day's file.
        assertTrue(new File(Phone.home, ".microemulator/filesystem/e/Oprs_1_" + oldest.getCode() + ".txt").exists());
    }

    @Test
    public void h_benefitAndFeeFollowTheTiersOrThePercentage() {
        // Each pair straddles a tier edge, at 300 and at 1000; in percent mode 2.5 percent of 199
        // is 4.975, which comes out as 5.
        assertEquals(2, ConfigStore.computeBenefit(299));
        assertEquals(7, ConfigStore.computeBenefit(300));
        assertEquals(15, ConfigStore.computeBenefit(999));
        assertEquals(40, ConfigStore.computeBenefit(1000));
        ConfigStore.percentPricing = true;
        ConfigStore.pricePercent = 2.5F;
        assertEquals(5, ConfigStore.computeBenefit(199));
        ConfigStore.percentPricing = false;

        Distributor d = new Distributor(5);
        // In percent mode the fee is 3 percent of 199, which is 5.97 and gives 6; with percent
        // mode off, 200 and 500 are where the fee steps from 5 to 10 and from 10 to 20.
        d.configureFees(100, 200, 500, 3000, 5, 10, 20, true, 3.0F);
        assertEquals(6, d.computeFee(199));
        d.configureFees(100, 200, 500, 3000, 5, 10, 20, false, 3.0F);
        assertEquals(5, d.computeFee(199));
        assertEquals(10, d.computeFee(200));
        assertEquals(20, d.computeFee(500));
        // Selecting the index equal to the number of command names makes the fee 0.
        d.selectCommand(d.getCommandNames().length);
        assertEquals(0, d.computeFee(500));
    }

    @Test
    public void i_summariesAccumulateMergeAndSubtract() {
        Operation paid = completed(100, true);
        Operation unpaid = completed(200, false);
        Operation failed = new Operation(300, 770123456);
        // A summary built from paid starts with zero counts and sums: the three accumulate calls
        // alone give operationCount 3.
        UsageSummary day = new UsageSummary(paid);
        day.accumulate(paid);
        day.accumulate(unpaid);
        day.accumulate(failed);
        assertEquals(3, day.operationCount);
        assertEquals(2, day.successCount);
        // The failed 300 counts as an operation but adds no credits, so the total is 100 + 200.
        assertEquals(300, day.credits);
        assertEquals(paid.getFee(), day.totalCash);
        assertEquals(unpaid.getFee(), day.totalDebt);

        UsageSummary all = new UsageSummary();
        all.merge(day);
        // Merging the same day twice doubles the sums but keeps the first date.
        all.merge(day);
        assertEquals(600, all.credits);
        assertEquals(day.getFirstDate(), all.getFirstDate());
        // Subtracting one copy brings the sums back to a single day's.
        all.subtract(day);
        assertEquals(300, all.credits);
        assertEquals(3, all.operationCount);
        assertEquals(day.getFirstDate(), all.getFirstDate());
        // The byte form keeps the last date through a round trip.
        assertEquals(day.getLastDate(), new UsageSummary(day.toBytes()).getLastDate());
    }

    @Test
    public void j_aDayStoreReadsBackWhatWasSaved() {
        String today = DateStrings.splitDateParts(System.currentTimeMillis())[0];
        Operation[] before = RecordManager.getEntries(today);
        UsageSummary totals = new UsageSummary(OperationRepository.getTotals().toBytes());
        // After selecting store "000000" the count reads 0, yet today's entries and totals read
        // back as before.
        OperationRepository.selectStore("000000");
        assertEquals(0, OperationRepository.getCount());
        Operation[] after = RecordManager.getEntries(today);
        assertEquals(before.length, after.length);
        assertEquals(before[0].getAmount(), after[0].getAmount());
        assertEquals(before[0].paid, after[0].paid);
        assertEquals(totals.credits, OperationRepository.getTotals().credits);
        assertEquals(totals.totalCash, OperationRepository.getTotals().totalCash);

        // A default operation with completed set keeps that flag through toBytes and back.
        Operation blank = new Operation();
        blank.completed = true;
        assertTrue(new Operation(blank.toBytes()).completed);
    }
}
