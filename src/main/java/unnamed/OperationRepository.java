/*
 * Keeps one store of operations per key taken from the operation code, each store named "ts5" plus
 * that key, and mirrors the selected store in memory as a map from time string to Operation plus a
 * UsageSummary of totals. Record 1 of each store holds the serialized totals and every other
 * record holds one operation. The in-memory state follows one store at a time: selectStore and
 * loadTotals reload it whenever the key changes, and save and update select the operation's store
 * before writing. exportOperations writes a text report of the given operations along with the
 * current totals.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class OperationRepository {

    /**
     * Key of the store currently mirrored in memory; it starts empty, so the first different key
     * triggers a load.
     */
    private static String storeKey = "";

    private static UsageSummary totals = new UsageSummary();

    /**
     * Keyed by Operation.getTime(), so two operations with the same time string share one entry
     * and the later put replaces the earlier.
     */
    private static Hashtable operationsByTime = new Hashtable();

    private static void reset() {
        totals.reset();
        operationsByTime.clear();
    }

    /**
     * Returns the shared map itself, which is cleared and refilled in place when the key changes.
     */
    protected static Hashtable selectStore(String storeKey) {
        if (!OperationRepository.storeKey.equals(storeKey)) {
            OperationRepository.storeKey = storeKey;
            loadRecords();
        }
        return operationsByTime;
    }

    /**
     * Switches to the store named by ConfigStore.dayCode before returning its totals.
     */
    public static UsageSummary loadTotals() {
        if (!storeKey.equals(ConfigStore.dayCode)) {
            storeKey = ConfigStore.dayCode;
            loadRecords();
        }
        return totals;
    }

    public static UsageSummary getTotals() {
        return totals;
    }

    protected static int getCount() {
        return operationsByTime.size();
    }

    protected static void save(Operation operation) {
        RecordStore store = null;
        int recordId = 0;
        try {
            // Switches the in-memory state to the operation's store, loading it from records if
            // the key differs.
            selectStore(operation.getCode());
            store = RecordStore.openRecordStore("ts5" + storeKey, true);
            // A new or emptied store gets its totals written first, starting from this operation's
            // timestamp.
            if (store.getNumRecords() == 0) {
                reset();
                totals.setStartMillis(operation.getTimestamp());
                // the totals must always occupy record 1
                if ((recordId = Distributor.addRecord(store, totals.toBytes())) != 1) {
                    Alerts.askOk("Erreur", "RS INDXJR INDX_ID != 1", 5);
                }
            } else {
                // Otherwise totals are refreshed from record 1, so the stored copy replaces the
                // in-memory one.
                totals.fromBytes(Distributor.readRecord(store, 1));
            }
            // The operation goes in as a new record, and its id is kept for later rewrites by
            // update.
            recordId = Distributor.addRecord(store, operation.toBytes());
            operation.recordId = recordId;
            operationsByTime.put(operation.getTime(), operation);
            totals.accumulate(operation);
            // Totals are rewritten after each save, so record 1 includes the operation just added.
            Distributor.writeRecord(store, 1, totals.toBytes());
        } catch (Exception exception) {
            // Errors are shown to the user rather than thrown to the caller.
            Alerts.askOk("Erreur", exception.getMessage(), 5);
        } finally {
            Distributor.closeStore(store);
        }
    }

    public static void update(Operation operation) {
        RecordStore store = null;
        int recordId = 0;
        try {
            selectStore(operation.getCode());
            store = RecordStore.openRecordStore("ts5" + storeKey, true);
            if (store.getNumRecords() == 0) {
                reset();
                totals.setStartMillis(operation.getTimestamp());
                if ((recordId = Distributor.addRecord(store, totals.toBytes())) != 1) {
                    Alerts.askOk("Erreur", "RS INDXJR INDX_ID != 1", 5);
                }
            } else {
                totals.fromBytes(Distributor.readRecord(store, 1));
            }
            // Only an operation already in the map, found by its time string, can be updated;
            // others are ignored.
            Operation existing = (Operation) operationsByTime.get(operation.getTime());
            if (existing != null) {
                // only a completed operation whose paid flag changed is rewritten
                if (operation.completed & operation.completed == existing.completed && operation.paid != existing.paid) {
                    // Totals move first, then the entry and client stores, then the totals record,
                    // and last the operation record at the existing id.
                    totals.moveFee(operation);
                    EntryStore.updateEntry(operation);
                    ClientStore.saveClient(operation);
                    Distributor.writeRecord(store, 1, totals.toBytes());
                    operation.recordId = existing.recordId;
                    Distributor.writeRecord(store, operation.recordId, operation.toBytes());
                    // The existing object is changed in place, so the map keeps the same instance.
                    existing.copyFrom(operation);
                }
            }
        } catch (Exception exception) {
            Alerts.askOk("Erreur", exception.getMessage(), 5);
        } finally {
            Distributor.closeStore(store);
        }
    }

    /**
     * Starts from empty totals and map; if the store does not exist, the open throws and both stay
     * empty.
     */
    private static void loadRecords() {
        RecordStore store = null;
        int currentId;
        reset();
        try {
            store = RecordStore.openRecordStore("ts5" + storeKey, false);
            // A store that exists but holds no records is closed and deleted.
            if (store.getNumRecords() == 0) {
                Distributor.closeStore(store);
                operationsByTime.clear();
                Distributor.deleteStore("ts5" + storeKey);
            } else {
                // record 1 holds the totals, every other record is an operation
                totals.fromBytes(Distributor.readRecord(store, 1));
                RecordEnumeration recordEnumeration = store.enumerateRecords(null, null, false);
                while (recordEnumeration.hasNextElement()) {
                    currentId = recordEnumeration.nextRecordId();
                    // Record 1 is the totals, so it is skipped.
                    if (currentId != 1) {
                        Operation operation = new Operation(Distributor.readRecord(store, currentId));
                        operation.recordId = currentId;
                        operationsByTime.put(operation.getTime(), operation);
                    }
                }
            }
        } catch (Exception er) {
        } finally {
            Distributor.closeStore(store);
        }
    }

    /**
     * Returns the written file path, or an empty string for an empty array or any failure.
     */
    public static String exportOperations(Operation[] operations) {
        if (operations.length <= 0) {
            return "";
        }
        // The file name, like the date in the heading, comes from the first operation only.
        String fileName = "Oprs_" + operations.length + "_" + operations[0].getCode() + ".txt";
        OutputStream outputStream = null;
        try {
            outputStream = FileStorage.openForWrite(ConfigStore.exportFolder + fileName);
            DataOutputStream output = new DataOutputStream(outputStream);
            StringBuffer data = new StringBuffer();
            data.append("Liste des Opérationts (").append(operations.length).append(") de ").append(operations[0].getDate()).append(" :").append("\r\n");
            // These totals are those of the store currently in memory, not computed from the given
            // array.
            UsageSummary totals = OperationRepository.totals;
            data.append("Nombre d'opérations : ").append(totals.successCount).append("/").append(totals.operationCount).append("\r\n");
            data.append("Tot Crédits Transférer : ").append(totals.credits).append("\r\n");
            data.append("Tot Solde Transférer : ").append(totals.transferBalance).append("\r\n");
            data.append("Tot Caisse : ").append(totals.totalCash).append("\r\n");
            data.append("Tot Dettes : ").append(totals.totalDebt).append("\r\n");
            data.append("Charge Opr : ").append(totals.charge).append("\r\n");
            // Profit is (cash + debt) - (balance + charge). For example, 500 + 200 - (600 + 50) = 50.
            data.append("Bénéfice : ").append((totals.totalCash + totals.totalDebt) - (totals.transferBalance + totals.charge)).append("\r\n");
            data.append("De : ").append(totals.getFirstClock()).append(" A : ").append(totals.getLastClock()).append("\r\n\r\n");
            data.append("Ind\tHeures :\tInd\tClient : \tCrd\tCas\tInd\tDistribut\tSold\tCnf\tPay\tSMS\tNET\tMSG\r\n");
            // Each row starts with its one-based position in the array.
            for (int i = 0; i < operations.length; i++) {
                Operation operation = operations[i];
                data.append(i + 1);
                operation.appendRow(data);
                data.append("\r\n");
            }
            // Written as raw UTF-8 bytes rather than with writeUTF, so the file has no length
            // prefix.
            output.write(data.toString().getBytes("UTF-8"));
            output.flush();
            try {
                output.close();
            } catch (Exception er) {
            }
            try {
                outputStream.close();
            } catch (Exception e) {
            }
            FileStorage.closeConnection();
        } catch (Exception ex) {
            try {
                outputStream.close();
            } catch (Exception e) {
            }
            // On failure the stream and file connection are still closed before the empty path is
            // returned.
            FileStorage.closeConnection();
            return "";
        }
        return ConfigStore.exportFolder + fileName;
    }
}
