/*
 * Keeps the static list of distributors and persists it in the "ts5distribs" record store as three
 * records: record 1 holds a two-byte header, the count as a short and each distributor's save
 * data, record 2 their counters and record 3 their commands. loadDistributors reads the store once
 * per run. When the store is empty or unreadable, or its header or count is out of range, it falls
 * back to fresh default distributors and rewrites the store. The name, number, prefix and
 * current-value lookups call it first, while saveDistributors, saveVariables and
 * setDistributorCount rebuild the byte streams from the array in index order. The current
 * selection lives in ConfigStore.currentDistributorIndex, and the list can be exported to or
 * imported from a tab-separated text file.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;

import abbn.j2me.trsms.MainMidlet;

public final class DistributorRegistry {

   /**
    * Default number of slots, used when the store is empty or holds an out-of-range count; kept
    * equal to distributors.length and ConfigStore.distributorCount.
    */
   private static int distributorCount = 3;
   /**
    * Holds a value other than "ts5distribs" until the first load or save, which is how
    * loadDistributors tells that the array has not been read yet.
    */
   private static String storeName = "...";
   private static Distributor[] distributors = new Distributor[distributorCount];

   public static Distributor[] loadDistributors() {
      // Once storeName is set, the cached array is returned without touching the store, so changes
      // persist only through the save methods.
      if (storeName.equals("ts5distribs")) {
         return distributors;
      } else {
         RecordStore rs = null;
         // Set before opening, so a failed load is not retried on later calls; each fallback path
         // leaves default distributors in the array instead.
         storeName = "ts5distribs";

         try {
            rs = RecordStore.openRecordStore(storeName, true);
            // Empty store: it is closed first because saveDistributors opens the store itself,
            // then the defaults are written as records 1 to 3.
            if (rs.getNumRecords() == 0) {
               Distributor.closeStore(rs);
               initDistributors();
               saveDistributors();
               ConfigStore.distributorCount = distributorCount;
               return distributors;
            } else {
               try {
                  byte[] nameData = Distributor.readRecord(rs, 1);
                  byte[] counterData = Distributor.readRecord(rs, 2);
                  byte[] commandData = Distributor.readRecord(rs, 3);
                  ByteArrayInputStream nameBytes = new ByteArrayInputStream(nameData);
                  DataInputStream nameIn = new DataInputStream(nameBytes);
                  ByteArrayInputStream counterBytes = new ByteArrayInputStream(counterData);
                  DataInputStream counterIn = new DataInputStream(counterBytes);
                  ByteArrayInputStream commandBytes = new ByteArrayInputStream(commandData);
                  DataInputStream commandIn = new DataInputStream(commandBytes);
                  // The first header byte must be 51 and the second is skipped; saveDistributors
                  // writes both as 51.
                  byte marker = nameIn.readByte();
                  nameIn.readByte();
                  if (marker != 51) {
                     Distributor.closeStore(rs);
                     initDistributors();
                     saveDistributors();
                  } else {
                     short count;
                     // Only counts from 1 to 9 are accepted, the same range setDistributorCount
                     // enforces; a stored 5 gives five slots, while a stored 0 or 12 falls back to
                     // 3 defaults.
                     if ((count = nameIn.readShort()) > 0 & count <= 9) {
                        distributorCount = count;
                        distributors = new Distributor[count];
                        // Gives every slot an object before the loop fills it from the streams.
                        initDistributors();

                        // The three streams are read in lockstep, one distributor at a time, so
                        // load, loadCounters and loadCommands must consume exactly what save,
                        // saveCounters and saveCommands wrote in the same index order.
                        for(int i = 0; i < distributors.length; ++i) {
                           Distributor distributor = distributors[i];
                           distributor.load(nameIn);
                           distributor.loadCounters(counterIn);
                           distributor.loadCommands(commandIn);
                        }

                        ConfigStore.distributorCount = distributorCount;
                        return distributors;
                     } else {
                        distributorCount = 3;
                        distributors = new Distributor[3];
                        Distributor.closeStore(rs);
                        initDistributors();
                        saveDistributors();
                     }
                  }
               } catch (Exception e) {
                  // Any read failure, such as a missing or short record, replaces the list with
                  // defaults and overwrites the store.
                  Distributor.closeStore(rs);
                  initDistributors();
                  saveDistributors();
                  ConfigStore.distributorCount = distributorCount;
                  return distributors;
               }
            }
         } catch (Exception e) {
            initDistributors();
            saveDistributors();
            ConfigStore.distributorCount = distributorCount;
            return distributors;
         } finally {
            Distributor.closeStore(rs);
         }

         return distributors;
      }
   }

   private static boolean isValidIndex(int index) {
      // Bounded by the array length rather than distributorCount; the two match after a load or a
      // setDistributorCount.
      return index >= 0 & index < distributors.length;
   }

   /**
    * One formatted number per slot, in index order, so positions line up with getNames.
    */
   public static String[] getNumbers() {
      loadDistributors();
      String[] numbers = new String[distributors.length];

      for(int i = 0; i < distributors.length; ++i) {
         numbers[i] = distributors[i].getFormattedMsisdn();
      }

      return numbers;
   }

   public static String[] getNames() {
      loadDistributors();
      String[] names = new String[distributors.length];

      for(int i = 0; i < distributors.length; ++i) {
         names[i] = distributors[i].getName();
      }

      return names;
   }

   public static void updateDistributor(Operation record) {
      int rank;
      // Only completed operations whose rank is a valid slot change a distributor; all others are
      // ignored.
      if (record.completed && isValidIndex(rank = record.getRank())) {
         distributors[rank].applyTransfer(record);
      }

   }

   public static Distributor getDistributor(int index) {
      // An out-of-range index yields a new Distributor that is not stored in the array, so changes
      // made to it are not kept.
      return isValidIndex(index) ? distributors[index] : new Distributor(index);
   }

   public static Distributor getCurrentDistributor() {
      // No bounds check here; ConfigStore.currentDistributorIndex must already be a valid index.
      return distributors[ConfigStore.currentDistributorIndex];
   }

   public static int getCurrentIndex() {
      return ConfigStore.currentDistributorIndex;
   }

   /**
    * Does nothing for an invalid or unchanged index, so the state record is rewritten only on a
    * real change.
    */
   public static void setCurrentIndex(int index) {
      if (isValidIndex(index) && ConfigStore.currentDistributorIndex != index) {
         ConfigStore.currentDistributorIndex = index;
         // The short index follows the newly selected distributor; it is persisted before the UI
         // is updated.
         ConfigStore.distributorShortIndex = distributors[ConfigStore.currentDistributorIndex].getShortIndex();
         ConfigStore.saveStateRecord();
         MainMidlet.getInstance().setState(ConfigStore.distributorShortIndex);
      }
   }

   /**
    * Returns the first slot in index order whose operator prefix starts the number, so with
    * overlapping prefixes the lower index wins; null, empty or unmatched numbers give -1.
    */
   public static int findIndexByPrefix(String number) {
      loadDistributors();
      if (number != null && !"".equals(number)) {
         for(int i = 0; i < distributors.length; ++i) {
            Distributor distributor;
            if (number.startsWith((distributor = distributors[i]).getOperatorPrefix())) {
               return i;
            }
         }

      }
      return -1;
   }

   /**
    * This and the next three getters return 0 when the current index is out of range instead of
    * failing.
    */
   protected static int getCurrentAchat() {
      loadDistributors();
      return isValidIndex(ConfigStore.currentDistributorIndex) ? distributors[ConfigStore.currentDistributorIndex].getMsisdn() : 0;
   }

   protected static int getCurrentSolde() {
      loadDistributors();
      return isValidIndex(ConfigStore.currentDistributorIndex) ? distributors[ConfigStore.currentDistributorIndex].getBalance() : 0;
   }

   protected static float getCurrentRate() {
      loadDistributors();
      if (isValidIndex(ConfigStore.currentDistributorIndex)) {
         Distributor current = distributors[ConfigStore.currentDistributorIndex];
         return current.getEffectiveRate();
      } else {
         return 0.0F;
      }
   }

   /**
    * Passes the amount to the current distributor's computeFee.
    */
   protected static int getCurrentValueAt(int amount) {
      loadDistributors();
      return isValidIndex(ConfigStore.currentDistributorIndex) ? distributors[ConfigStore.currentDistributorIndex].computeFee(amount) : 0;
   }

   /**
    * Replaces every slot with a new Distributor built from its index, discarding whatever was
    * there.
    */
   private static void initDistributors() {
      for(int i = 0; i < distributors.length; ++i) {
         distributors[i] = new Distributor(i);
      }

   }

   /**
    * Rewrites only record 2, the counters, and leaves names and commands untouched; an empty store
    * gets the full three-record save instead.
    */
   public static void saveVariables() {
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore(storeName, true);
         ByteArrayOutputStream counterBytes = new ByteArrayOutputStream();
         DataOutputStream counterOut = new DataOutputStream(counterBytes);

         for(int i = 0; i < distributors.length; ++i) {
            Distributor distributor = distributors[i];
            distributor.saveCounters(counterOut);
         }

         counterOut.flush();
         byte[] counterData = counterBytes.toByteArray();
         if (rs.getNumRecords() == 0) {
            saveDistributors();
            return;
         }

         // If the counter write fails, the store is deleted and rebuilt from the array.
         if (!Distributor.writeRecord(rs, 2, counterData)) {
            Alerts.askOk("Erreur", "Erreur in save Dist var1 !", 5);
            Distributor.closeStore(rs);
            Distributor.deleteStore(storeName);
            saveDistributors();
         }
      } catch (Exception e) {
         // Exceptions are swallowed, so the caller gets no signal that the save failed.
         return;
      } finally {
         Distributor.closeStore(rs);
      }

   }

   /**
    * Writes the whole array, updating records 1 to 3 in place when they exist and adding them
    * otherwise.
    */
   public static void saveDistributors() {
      RecordStore rs = null;

      try {
         if (!storeName.equals("ts5distribs")) {
            storeName = "ts5distribs";
         }

         rs = RecordStore.openRecordStore(storeName, true);
         ByteArrayOutputStream nameBytes = new ByteArrayOutputStream();
         DataOutputStream nameOut = new DataOutputStream(nameBytes);
         ByteArrayOutputStream counterBytes = new ByteArrayOutputStream();
         DataOutputStream counterOut = new DataOutputStream(counterBytes);
         ByteArrayOutputStream commandBytes = new ByteArrayOutputStream();
         DataOutputStream commandOut = new DataOutputStream(commandBytes);
         // Header that loadDistributors checks: marker byte, second byte, then the count as a
         // short.
         nameOut.writeByte(51);
         nameOut.writeByte(51);
         nameOut.writeShort((short)distributorCount);

         for(int i = 0; i < distributors.length; ++i) {
            Distributor distributor = distributors[i];
            distributor.save(nameOut);
            distributor.saveCounters(counterOut);
            distributor.saveCommands(commandOut);
         }

         nameOut.flush();
         counterOut.flush();
         commandOut.flush();
         byte[] nameData = nameBytes.toByteArray();
         byte[] counterData = counterBytes.toByteArray();
         byte[] commandData = commandBytes.toByteArray();
         if (rs.getNumRecords() != 0) {
            // Uses | rather than || so all three records are written even when an earlier write
            // fails; any failure deletes the store and re-adds all three records through
            // writeInitialRecords.
            if (((Distributor.writeRecord(rs, 1, nameData) ? 0 : 1) | (Distributor.writeRecord(rs, 2, counterData) ? 0 : 1) | (Distributor.writeRecord(rs, 3, commandData) ? 0 : 1)) != 0) {
               Alerts.askOk("Erreur", "Erreur in Dist file", 5);
               Distributor.closeStore(rs);
               Distributor.deleteStore(storeName);
               writeInitialRecords();
            }
         } else {
            // On a fresh store the three adds must come out as ids 1, 2 and 3, because loading
            // reads by those ids; a different id only raises an alert.
            if (Distributor.addRecord(rs, nameData) != 1) {
               Alerts.askOk("Erreur", "Erreur in Dist Name! ", 5);
            }

            if (Distributor.addRecord(rs, counterData) != 2) {
               Alerts.askOk("Erreur", "Erreur in Dist Vars ", 5);
            }

            if (Distributor.addRecord(rs, commandData) != 3) {
               Alerts.askOk("Erreur", "Erreur in Dist Vars ", 5);
            }
         }
      } catch (Exception e) {
         // On any exception the store is deleted and rebuilt from the array.
         Distributor.closeStore(rs);
         Distributor.deleteStore(storeName);
         writeInitialRecords();
         return;
      } finally {
         Distributor.closeStore(rs);
      }

   }

   /**
    * Counts outside 1 to 9 and an unchanged count return at once without touching the store.
    */
   public static void setDistributorCount(int count) {
      RecordStore rs = null;
      if (count <= 0 | count > 9) {
         return;
      }

      if (distributorCount == count) {
         return;
      }

      Distributor[] resized = new Distributor[count];

      try {
         rs = RecordStore.openRecordStore(storeName, true);
         ByteArrayOutputStream nameBytes = new ByteArrayOutputStream();
         DataOutputStream nameOut = new DataOutputStream(nameBytes);
         ByteArrayOutputStream counterBytes = new ByteArrayOutputStream();
         DataOutputStream counterOut = new DataOutputStream(counterBytes);
         ByteArrayOutputStream commandBytes = new ByteArrayOutputStream();
         DataOutputStream commandOut = new DataOutputStream(commandBytes);
         nameOut.writeByte(51);
         nameOut.writeByte(51);
         nameOut.writeShort((short)count);
         int i;
         Distributor distributor;
         // Shrinking from 5 to 3 keeps slots 0 to 2 and drops the rest; growing from 3 to 5 keeps
         // slots 0 to 2 and the next loop adds slots 3 and 4.
         if (distributorCount >= count) {
            for(i = 0; i < count; ++i) {
               distributor = distributors[i];
               distributor.save(nameOut);
               distributor.saveCounters(counterOut);
               distributor.saveCommands(commandOut);
               resized[i] = distributors[i];
            }
         } else {
            for(i = 0; i < distributorCount; ++i) {
               distributor = distributors[i];
               distributor.save(nameOut);
               distributor.saveCounters(counterOut);
               distributor.saveCommands(commandOut);
               resized[i] = distributors[i];
            }

            // New slots get fresh distributors built from their index and are saved along with the
            // kept ones.
            for(i = distributorCount; i < count; ++i) {
               Distributor added = new Distributor(i);
               added.save(nameOut);
               added.saveCounters(counterOut);
               added.saveCommands(commandOut);
               resized[i] = added;
            }
         }

         nameOut.flush();
         counterOut.flush();
         commandOut.flush();
         byte[] nameData = nameBytes.toByteArray();
         byte[] counterData = counterBytes.toByteArray();
         byte[] commandData = commandBytes.toByteArray();
         if (rs.getNumRecords() != 0) {
            if (((Distributor.writeRecord(rs, 1, nameData) ? 0 : 1) | (Distributor.writeRecord(rs, 2, counterData) ? 0 : 1) | (Distributor.writeRecord(rs, 3, commandData) ? 0 : 1)) != 0) {
               Alerts.askOk("Erreur", "Erreur in Dist file", 5);
            }
         } else {
            if (Distributor.addRecord(rs, nameData) != 1) {
               Alerts.askOk("Erreur", "Erreur in Dist Name! ", 5);
            }

            if (Distributor.addRecord(rs, counterData) != 2) {
               Alerts.askOk("Erreur", "Erreur in Dist Vars 1", 5);
            }

            if (Distributor.addRecord(rs, commandData) != 3) {
               Alerts.askOk("Erreur", "Erreur in Dist Vars 2", 5);
            }
         }
      } catch (Exception e) {
      } finally {
         Distributor.closeStore(rs);
      }

      // Runs after the finally block whether or not the write succeeded, so the in-memory list
      // always takes the new size.
      distributorCount = count;
      distributors = resized;
      ConfigStore.distributorCount = count;
   }

   /**
    * Writes only when the store is empty, as it is right after deleteStore; the records are added
    * in order so their ids come out as 1, 2 and 3.
    */
   private static void writeInitialRecords() {
      RecordStore rs = null;
      try {
         if ((rs = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
            ByteArrayOutputStream nameBytes = new ByteArrayOutputStream();
            DataOutputStream nameOut = new DataOutputStream(nameBytes);
            ByteArrayOutputStream counterBytes = new ByteArrayOutputStream();
            DataOutputStream counterOut = new DataOutputStream(counterBytes);
            ByteArrayOutputStream commandBytes = new ByteArrayOutputStream();
            DataOutputStream commandOut = new DataOutputStream(commandBytes);
            nameOut.writeByte(51);
            nameOut.writeByte(51);
            nameOut.writeShort((short)distributorCount);

            for(int i = 0; i < distributors.length; ++i) {
               Distributor distributor = distributors[i];
               distributor.save(nameOut);
               distributor.saveCounters(counterOut);
               distributor.saveCommands(commandOut);
            }

            nameOut.flush();
            counterOut.flush();
            commandOut.flush();
            byte[] nameData = nameBytes.toByteArray();
            byte[] counterData = counterBytes.toByteArray();
            byte[] commandData = commandBytes.toByteArray();
            if (Distributor.addRecord(rs, nameData) != 1) {
               Alerts.askOk("Erreur", "Erreur in Dist Name ! ", 5);
            }

            if (Distributor.addRecord(rs, counterData) != 2) {
               Alerts.askOk("Erreur", "Erreur in Dist Vars1! ", 5);
            }

            if (Distributor.addRecord(rs, commandData) != 3) {
               Alerts.askOk("Erreur", "Erreur in Dist Vars2! ", 5);
            }
         }
      } catch (Exception e) {
         // Reports the exception's message in an alert.
         Alerts.askOk("Erreur", e.getMessage(), 5);
      } finally {
         Distributor.closeStore(rs);
      }

   }

   /**
    * Writes a tab-separated file named "Dist", the stamp and ".txt" into ConfigStore.exportFolder,
    * and returns its full path, or "" on failure or when there are no slots.
    */
   public static String exportDistributorList() {
      if (distributors.length <= 0) {
         return "";
      } else {
         String stamp = DateStrings.formatStamp(System.currentTimeMillis());
         String fileName = "" + "Dist" + stamp + "." + "txt";
         OutputStream out = null;

         try {
            out = FileStorage.openForWrite(ConfigStore.exportFolder + fileName);
            DataOutputStream dataOut = new DataOutputStream(out);
            StringBuffer text;
            (text = new StringBuffer()).append("Liste de Distributeurs (");
            text.append(stamp);
            text.append(") :\r\n");
            text.append("Ind :\tNom :\tNum :\tID3G :\tPort :\tSolde :\tAchat :\tNAch :\n");

            for(int i = 0; i < distributors.length; ++i) {
               Distributor distributor;
               // Slots whose number is 0 are skipped, but ranks still come from the slot index: if
               // slot 1 is empty the file has ranks 1 and 3.
               if ((distributor = distributors[i]).getMsisdn() != 0) {
                  String tab = "\t";
                  int rank = i + 1;
                  text.append(rank);
                  text.append(tab + distributor.getName());
                  text.append(tab + distributor.getFormattedMsisdn());
                  text.append(tab + distributor.getSerialNumber());
                  text.append(tab + distributor.getPort());
                  text.append(tab + distributor.getBalance());
                  text.append(tab + distributor.getTotalSent());
                  text.append(tab + distributor.getTransferCount());
                  text.append("\n");
               }
            }

            String content = text.toString();
            // Encoded as UTF-8, the encoding importDistributors reads with.
            dataOut.write(content.getBytes("UTF-8"));
            dataOut.close();
            out.close();
            FileStorage.closeConnection();
         } catch (Exception e) {
            try {
               out.close();
            } catch (Exception nil) {
            }
            FileStorage.closeConnection();
            return "";
         }

         return ConfigStore.exportFolder + fileName;
      }
   }

   /**
    * Reads the whole file as UTF-8 and returns how many lines it applied, or 0 if reading failed
    * first.
    */
   public static int importDistributors(String path) {
      if (distributors.length <= 0) {
         return 0;
      } else {
         int imported = 0;
         InputStream in = null;

         try {
            in = FileStorage.openForRead(path);
            StringBuffer buffer = new StringBuffer();
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int ch;
            while ((ch = reader.read()) >= 0) {
               buffer.append((char) ch);
            }

            String content = buffer.toString();
            if (in != null) {
               in.close();
            }

            reader.close();
            FileStorage.closeConnection();
            FileStorage.closeConnection();
            int length;
            if ((length = content.length()) > 0) {
               // Splits on "\n", which ends each exported line; the header line is rejected by the
               // field checks.
               String[] lines = Distributor.split(content, "\n");

               for(int i = 0; i < lines.length; ++i) {
                  String line;
                  String[] fields;
                  int index;
                  // columns: rank, name, number, serial, port
                  if ((fields = Distributor.split(line = lines[i], "\t")).length > 4 && fields[0].length() == 1 && fields[2].length() == 10 && fields[3].length() == 12 && Distributor.isValidPhone(fields[2]) && Distributor.toLong(fields[3]) != 0L && (index = Distributor.digitValue(fields[0].charAt(0)) - 1) >= 0 && index < ConfigStore.distributorCount) {
                     Distributor distributor;
                     (distributor = getDistributor(index)).setName(fields[1]);
                     distributor.setMsisdn(fields[2]);
                     distributor.setSerialNumber(fields[3]);
                     distributor.setPort(fields[4]);
                     ++imported;
                  }
               }

               // The store is rewritten only if at least one line was applied.
               if (imported > 0) {
                  saveDistributors();
               }
            }
         } catch (Exception e) {
            try {
               in.close();
            } catch (Exception nil) {
            }
            FileStorage.closeConnection();
         }

         return imported;
      }
   }
}
