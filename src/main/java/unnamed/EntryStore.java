/*
 * Caches per-date usage summaries and a running total in memory, mirrored in the "ts5ijours"
 * record store. loadIndex reads the store once per run and rebuilds the totals by merging every
 * date entry. saveEntry and updateEntry reopen the store, reload record 1 into the totals, change
 * the entry for the operation's date together with the totals, and write both back, so the stored
 * totals match the sum of the entries. removeEntry subtracts an entry from the totals and deletes
 * its data.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Day index in the "ts5ijours" record store. Record 1 holds the running totals, and each later
 * record holds one UsageSummary per date. The cache is keyed by first date, with recordId holding
 * that record's id.
 */
public final class EntryStore {

   /**
    * Holds another value until loadIndex first sets it, which is how loadIndex tells the cache has
    * not been filled yet.
    */
   private static String storeName = "...";
   public static UsageSummary totals = new UsageSummary();
   private static Hashtable entries = new Hashtable();

   private static void clearCache() {
      totals.reset();
      entries.clear();
   }

   /**
    * Opens the store without creating it, so a missing store throws, the exception is swallowed
    * and the cache stays empty.
    */
   protected static Hashtable loadIndex() {
      if (!storeName.equals("ts5ijours")) {
         storeName = "ts5ijours";
         RecordStore rs = null;
         clearCache();

         try {
            rs = RecordStore.openRecordStore(storeName, false);
            if (rs.getNumRecords() == 0) {
               Distributor.closeStore(rs);
            } else {
               new UsageSummary(Distributor.readRecord(rs, 1));
               RecordEnumeration records = rs.enumerateRecords(null, null, false);

               while(records.hasNextElement()) {
                  int rec = records.nextRecordId();
                  if (rec != 1) { // Index Record
                     UsageSummary entry = new UsageSummary(Distributor.readRecord(rs, rec));
                     entry.recordId = rec;
                     entries.put(entry.getFirstDate(), entry);
                     // Totals are rebuilt by merging each entry into the reset cache rather than
                     // taken from record 1.
                     totals.merge(entry);
                  }
               }
            }
         } catch (Exception e) {

         } finally {
            Distributor.closeStore(rs);
         }

         return entries;
      } else {
         return entries;
      }
   }

   protected static void saveEntry(Operation record) {
      RecordStore rs = null;

      try {
         // On a new store the totals start at the operation's timestamp and must be added as
         // record 1.
         if ((rs = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
            clearCache();
            totals.setStartMillis(record.getTimestamp());
            if (Distributor.addRecord(rs, totals.toBytes()) != 1) {
               Alerts.askOk("Erreur", "RS INDXJR INDX_ID != 1", 5);
            }
         } else {
            // The persisted totals replace the in-memory ones before this operation is added, so
            // record 1 stays the reference.
            totals.fromBytes(Distributor.readRecord(rs, 1));
         }

         String date = record.getDate();
         UsageSummary entry;
         // The first operation for a date creates its entry and adds a new record; later
         // operations update that record in place.
         if ((entry = (UsageSummary)entries.get(date)) == null) {
            entry = new UsageSummary(record);
            entry.accumulate(record);
            entries.put(entry.getFirstDate(), entry);
            entry.recordId = Distributor.addRecord(rs, entry.toBytes());
            // Ids below 2 would clash with the totals record; this is only reported.
            if (entry.recordId < 2) {
               Alerts.askOk("Erreur", "RS INDXJR DATA_ID < 2", 5);
            }
         } else {
            entry.accumulate(record);
            if (entry.recordId < 2) {
               Alerts.askOk("Erreur", "RS INDXJR DATA_ID < 2", 5);
            }

            Distributor.writeRecord(rs, entry.recordId, entry.toBytes());
         }

         // Totals are updated after the entry and written back as record 1.
         totals.accumulate(record);
         Distributor.writeRecord(rs, 1, totals.toBytes());
      } catch (Exception e) {
         Alerts.askOk("Erreur", e.getMessage(), 5);
      } finally {
         Distributor.closeStore(rs);
      }
   }

   protected static void updateEntry(Operation record) {
      RecordStore rs = null;

      try {
         if ((rs = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
            clearCache();
            totals.setStartMillis(record.getTimestamp());
            if (Distributor.addRecord(rs, totals.toBytes()) != 1) {
               Alerts.askOk("Erreur", "RS INDXJR INDX_ID != 1", 5);
            }
         } else {
            totals.fromBytes(Distributor.readRecord(rs, 1));
         }

         String date;
         UsageSummary entry;
         // Changes anything only when the date already has a cached entry; otherwise only the
         // totals are reloaded, or created on an empty store.
         if ((entry = (UsageSummary)entries.get(date = record.getDate())) != null) {
            if (entry.recordId < 2) {
               Alerts.askOk("Erreur", "RS INDXJR DATA_ID < 2", 5);
            }

            // moveFee is applied to both the entry and the totals so the totals keep matching the
            // entries.
            entry.moveFee(record);
            totals.moveFee(record);
            Distributor.writeRecord(rs, 1, totals.toBytes());
            Distributor.writeRecord(rs, entry.recordId, entry.toBytes());
         }
      } catch (Exception e) {
         Alerts.askOk("Erreur", e.getMessage(), 5);
      } finally {
         Distributor.closeStore(rs);
      }

   }

   /**
    * Reads only the cache, so it returns null until loadIndex or saveEntry has added that date.
    */
   protected static UsageSummary findEntry(String date) {
      UsageSummary entry;
      return (entry = (UsageSummary)entries.get(date)) == null ? null : entry;
   }

   protected static void removeEntry(String date) {
      UsageSummary entry;
      if ((entry = (UsageSummary)entries.get(date)) != null) {
         totals.subtract(entry);
         // Deletes the per-day store named "ts5" plus the entry's first time, then the entry's
         // index record, and rewrites the totals in record 1. Failures are ignored, so the cached
         // entry is removed regardless.
         Distributor.deleteStore("ts5" + entry.getFirstCode());
         // drop the entry's record from the index store
         int recordId = entry.recordId;
         String indexStoreName = "ts5ijours";
         if (indexStoreName != null) {
            try {
               RecordStore rs = RecordStore.openRecordStore(indexStoreName, false);
               rs.deleteRecord(recordId);
               Distributor.writeRecord(rs, 1, totals.toBytes());
               Distributor.closeStore(rs);
            } catch (Exception e) {
            }
         }
         // The cached entry is dropped even when the store deletions failed.
         entries.remove(entry.getFirstDate());
      }
   }
}
