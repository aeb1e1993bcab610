/*
 * Coordinates the stores behind usage records: init loads distributors, clients and the entry
 * index, and process routes each operation to the entry, operation, distributor and client stores,
 * with states 90 and 80 taking a shorter path. sortedStats builds the summaries from the index,
 * newest start first, and drops the oldest once the index outgrows ConfigStore.historyDays.
 * getEntries lists the operations in a store picked by key, newest first. selectStats stores the
 * chosen summary's first code in currentKey, which getCurrentEntries reads, so selectStats must
 * run first for that listing to match the selection.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class RecordManager {

    /**
     * Store key read by getCurrentEntries; within this class only selectStats changes it.
     */
    private static String currentKey = "";

    /**
     * Distributors and clients load before the index. lastSyncTime is set to the current time, and
     * dayCode takes its first date part.
     */
    public static void init() {
        DistributorRegistry.loadDistributors();
        ClientStore.loadClients();
        String[] ss;
        ConfigStore.dayCode = (ss = DateStrings.splitDateParts(ConfigStore.lastSyncTime =
                                   System.currentTimeMillis()))[0];
        EntryStore.loadIndex();
    }

    public static void process(Operation operation) {
        // States 90 and 80 leave lastClientNumber alone and skip the distributor and client
        // updates, saving the distributor variables instead.
        if (operation.state == 90) {
            processControl(operation);
            return;
        }
        if (operation.state == 80) {
            processControl(operation);
            return;
        }
        // Every other state sets the day code and last client number first, then writes the entry
        // and the operation before the distributor and client are updated.
        Operation op = operation;
        ConfigStore.dayCode = operation.getCode();
        ConfigStore.lastClientNumber = op.getTarget();
        EntryStore.saveEntry(op);
        OperationRepository.save(op);
        DistributorRegistry.updateDistributor(op);
        ClientStore.updateClient(op);
    }

    /**
     * Shorter path for states 90 and 80: the day code, entry and operation are still saved, but no
     * per-client update happens.
     */
    private static void processControl(Operation operation) {
        ConfigStore.dayCode = operation.getCode();
        EntryStore.saveEntry(operation);
        OperationRepository.save(operation);
        DistributorRegistry.saveVariables();
    }

    /**
     * Copies every index value into an array, then sorts it with a nested swap on start time,
     * larger first, so the newest summary sits at index 0. Starts 5, 9, 7 become 9, 5, 7 after the
     * first pass and 9, 7, 5 after the second.
     */
    public static UsageSummary[] sortedStats() {
        int count;
        Hashtable hashtable;
        UsageSummary[] ws = new UsageSummary[(hashtable = EntryStore.loadIndex()).size()];
        count = 0;
        Enumeration enumeration = hashtable.keys();
        while (enumeration.hasMoreElements()) {
            ws[count] = ((UsageSummary) hashtable.get((String)
                    enumeration.nextElement()));
            ++count;
        }
        for (count = 0; count < ws.length; ++count) {
            int start;
            for (int inner = start = count + 1; inner < ws.length; ++inner) {
                if (ws[count].getStartMillis() < ws[inner].getStartMillis()) {
                    UsageSummary tmp = ws[count];
                    ws[count] = ws[inner];
                    ws[inner] = tmp;
                }
            }
        }
        // The index is loaded a second time here, so the size checked below is that of this fresh
        // load.
        Hashtable hashtable1 = EntryStore.loadIndex();
        // When there are more summaries than historyDays, the last and oldest one is removed.
        // When exportBeforeDelete is set, its operations are exported first.
        if (ConfigStore.historyDays < hashtable1.size()) {
            if (ConfigStore.exportBeforeDelete) {
                String key;
                // The oldest summary's first code selects the operation store to export.
                OperationRepository.exportOperations(getEntries(key =
                                                          ws
                                                          [hashtable1.size() -
                        1].getFirstCode()));
            }
            String key;
            // The index entry is removed by the oldest summary's first date, not by its code.
            EntryStore.removeEntry(key = ws[hashtable1.size() -
                                     1].getFirstDate());
            UsageSummary[] trimmed = new UsageSummary[hashtable1.size()];
            for (count = 0; count < hashtable1.size(); ++count) {
                trimmed[count] = ws[count];
            }
            ws = trimmed;
        }
        return ws;
    }

    /**
     * Reads the store chosen by key and sorts its operations by timestamp, newest first, with the
     * same nested swap as sortedStats. The array size comes from OperationRepository.getCount()
     * read after selectStore, and only the first count slots, the ones filled from the table, are
     * sorted.
     */
    public static Operation[] getEntries(String key) {
        Hashtable hashtable = OperationRepository.selectStore(key);
        Operation[] ops = new Operation[OperationRepository.getCount()];
        int count = 0;
        Enumeration enumeration = hashtable.keys();
        while (enumeration.hasMoreElements()) {
            ops[count] = ((Operation) hashtable.get((String)
                    enumeration.nextElement()));
            ++count;
        }
        for (int outer = 0; outer < count; ++outer) {
            int start;
            for (int inner = start = outer + 1; inner < count; ++inner) {
                if (ops[outer].getTimestamp() < ops[inner].getTimestamp()) {
                    Operation tmp = ops[outer];
                    ops[outer] = ops[inner];
                    ops[inner] = tmp;
                }
            }
        }
        return ops;
    }

    /**
     * Same steps as getEntries, but the store is chosen by currentKey, as last set by selectStats.
     */
    public static Operation[] getCurrentEntries() {
        Hashtable hashtable = OperationRepository.selectStore(currentKey);
        Operation[] ops = new Operation[OperationRepository.getCount()];
        int count = 0;
        Enumeration enumeration = hashtable.keys();
        while (enumeration.hasMoreElements()) {
            ops[count] = ((Operation) hashtable.get((String)
                    enumeration.nextElement()));
            ++count;
        }
        for (int outer = 0; outer < count; ++outer) {
            int start;
            for (int inner = start = outer + 1; inner < count; ++inner) {
                if (ops[outer].getTimestamp() < ops[inner].getTimestamp()) {
                    Operation tmp = ops[outer];
                    ops[outer] = ops[inner];
                    ops[inner] = tmp;
                }
            }
        }
        return ops;
    }

    public static UsageSummary selectStats(String key) {
        UsageSummary summary;
        // A null from findEntry would throw here before currentKey changes.
        currentKey = (summary = EntryStore.findEntry(key)).getFirstCode();
        return summary;
    }

    /**
     * Hands the key straight to EntryStore.removeEntry, with no export step like the one in
     * sortedStats.
     */
    public static void deleteStats(String key) {
        EntryStore.removeEntry(key);
    }
}
