/*
 * Keeps an array of Client slots in memory and stores it in a RecordStore with two records. Record
 * 1 holds a header and then each client's identity: the header is two marker bytes of 50 and a
 * short slot count. Record 2 holds each client's totals in the same slot order. loadClients reads
 * the store once, on its first call, and rebuilds default clients when the store is empty, the
 * header is wrong or reading fails. Several lookups call it first. Updates change the array and
 * then rewrite the records, and a failed write deletes the store and rebuilds it from the array;
 * tab-separated export and import go through FileStorage.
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

public final class ClientStore {

	/**
	 * Slot count written into the header, kept equal to clients.length; resizeClients and the save
	 * paths rely on the two matching.
	 */
	private static int clientCount = 19;
	/**
	 * Starts different from "ts5clients", so the first loadClients call reads the store and every
	 * later call returns the cached array without touching storage.
	 */
	private static String storeName = "...";

	private static Client[] clients = new Client[19];

	/**
	 * Returns the shared array itself, so changes made to its clients are what the save methods
	 * later write.
	 */
	public static Client[] loadClients()
	{
		if (!(storeName.equals("ts5clients"))) {
			storeName = "ts5clients";
			RecordStore clientStore = null;
			
			try {

				// Passing true creates the store when it does not exist, which then shows up as
				// zero records.
				clientStore = RecordStore.openRecordStore(storeName, true);

				// si aucun enregistrement ,
				// creer des enregistrements
				if (clientStore.getNumRecords() == 0) 
				{
					// The store is closed first because saveAll opens it again on its own.
					Distributor.closeStore(clientStore);
					initClients();
					saveAll();
				}

				else // load the record
				{
					try {
						int StoreType = 0;
						byte hold;
						// le premier enregistrement est le nom des clients
						byte[] nameBytes = Distributor.readRecord(clientStore, 1);

						// le second enregistrement est les variables associés aux clients
						byte[] varBytes = Distributor.readRecord(clientStore, 2);

						ByteArrayInputStream vstream = new ByteArrayInputStream(nameBytes);
						DataInputStream nameStream = new DataInputStream(vstream);

						vstream = new ByteArrayInputStream(varBytes);
						DataInputStream varStream = new DataInputStream(vstream);

						// Only the first marker byte is checked; the second is read just to move
						// past it to the count.
						hold = nameStream.readByte();
						nameStream.readByte();

						if (hold != 50) 
						{
							Distributor.closeStore(clientStore);
							initClients();
							saveAll();
							return clients;
						}
						StoreType = nameStream.readShort();

						// A stored count from 1 to 999 is accepted, so 25 gives 25 slots filled
						// from both records in slot order; 0 or 1000 goes to the else branch and
						// resets to 19 default slots.
						if (StoreType > 0 & StoreType <= 999) {
							clientCount = StoreType;
							clients = new Client[StoreType];
							// Each Client must exist before its fields are read, and identity and
							// totals are read in the same order saveAll writes them.
							initClients();

							for (int i = 0; i < clients.length; i++) {
								clients[i].readIdentity(nameStream);
								clients[i].readTotals(varStream);
							}
						} else {
							clientCount = 19;
							clients = new Client[clientCount];
							Distributor.closeStore(clientStore);
							initClients();
							saveAll();
							return clients;
						}
					} catch (Exception eii) {
						// Any read failure discards partly read data: every slot is recreated and
						// the defaults are written back.
						Distributor.closeStore(clientStore);
						initClients();
						saveAll();
					}
				}
			} catch (Exception ei) {
				// store unavailable: keep the current clients
			} finally {
				Distributor.closeStore(clientStore);
			}
			// ConfigStore.clientCount always follows the number of clients.
			ConfigStore.clientCount = clientCount;
		}
		return clients;
	}

	/**
	 * Bounds come from the array, so they change when loadClients or resizeClients replace it.
	 */
	private static boolean isValidIndex(int i) {
		return (i >= 0 & i < clients.length);
	}

	public static void updateClient(Operation opr) {
		int sequence = 0;

		// Only completed operations are applied; the operation's sequence serves as the client
		// slot index, and out-of-range ones are ignored.
		if (opr.completed) {
			sequence = opr.getSequence();
			if (isValidIndex(sequence)) {
				clients[sequence].addOperation(opr);
				// saveAll rewrites both records even though only one client changed.
				saveAll();
			}
		}
	}

	/**
	 * Takes the operation out of its client and rewrites record 2 only, since identities in record
	 * 1 are unchanged.
	 */
	public static void saveClient(Operation opr) {
		int sequence = 0;
		sequence = opr.getSequence();

		if (isValidIndex(sequence)) {
			clients[sequence].removeOperation(opr);
			RecordStore clientStore = null;
			try {
				clientStore = RecordStore.openRecordStore(storeName,
						true);

				// Add records to the client store
				ByteArrayOutputStream vbaos = new ByteArrayOutputStream();
				DataOutputStream varStream = new DataOutputStream(vbaos);

				byte[] varBytes;

				for (int i = 0; i < clients.length; i++) {
					clients[i].writeTotals(varStream);
				}

				varStream.flush();
				varBytes = vbaos
						.toByteArray();

				// An empty store has no record 2 to overwrite, so saveAll creates both records
				// instead.
				if (clientStore.getNumRecords() == 0) {
					saveAll();
					return;
				} 
				else if (!Distributor.writeRecord(
						clientStore, 2, varBytes)) {
					Alerts.askOk("Erreur",
							"Erreur in save Client var !", 5);
					// If overwriting fails, the store is deleted and saveAll rebuilds it from the
					// in-memory array.
					Distributor.closeStore(clientStore);
					Distributor.deleteStore(storeName);
					saveAll();
				}
			} catch (Exception e) {
				Alerts.askOk("Erreur", e.getMessage(), 5);
			} finally {
				Distributor.closeStore(clientStore);
			}
		}
	}

	/**
	 * An out-of-range index gets a new Client that is not in the array, so changes to it are never
	 * saved.
	 */
	public static Client getClient(int sequence) {
		if (isValidIndex(sequence))
			return clients[sequence];
		else
			return new Client(sequence);
	}

	public static Client getCurrentClient() {
		return clients[ConfigStore.currentClientIndex];
	}

	public static int getCurrentIndex() {
		return ConfigStore.currentClientIndex;
	}

	/**
	 * Out-of-range indexes are ignored and the current index stays as it was.
	 */
	public static void setCurrentIndex(int currentClient) {
		if (isValidIndex(currentClient)) {
			ConfigStore.currentClientIndex = currentClient;
		}
	}

	public static int indexOfNumber(int clientPhone) {
		loadClients();

		// Numbers of 100 or less never match and give -1, as does a number that no slot holds.
		if (clientPhone > 100) {
			for (int n = 0; n < clients.length; n++) {
				if (clientPhone == clients[n].number) {
					return n;
				}
			}
		}
		return -1;
	}

	public static int findFreeIndex() {
		loadClients();
		int f = -1;

		for (int i = 0; i < clients.length; i++) {
			// A slot whose number is below 10 counts as free. The method returns -1 when no
			// slot is free.
			if (clients[i].getNumber() < 10) {
				f = i;
				break;
			}
		}

		return f;
	}

	/**
	 * Replaces every slot with a new Client numbered by its slot, discarding existing ones; the
	 * array must already have its final length.
	 */
	private static void initClients() {
		for (int i = 0; i < clients.length; i++) {
			clients[i] = new Client(i);
		}
	}

	public static String[] getClientNames()
	{
		loadClients();
		
		// Names come back in slot order, one per slot.
		String[] ClientList = new String[clients.length];
		
		for(int i = 0; i < clients.length; i++)
		{
			ClientList[i] = clients[i].getName();
		}
		return ClientList;
	}
	
	public static String[] getClientLabels()
	{
		loadClients();

		String[] clientList = new String[clients.length];
		Client current = null;

		for (int i = 0; i < clients.length; i++) {
			current = clients[i];
			// Labels are the 1-based slot number padded to three digits: index 8 gives "009",
			// index 9 gives "010" and index 99 gives "100".
			String clientNumber = Integer.toString(current.index + 1);
			String clientName;
			if (current.index < 9)
				clientName = new StringBuffer("00").append(clientNumber)
						.toString();
			else if (current.index < 99)
				clientName = new StringBuffer("0").append(clientNumber)
						.toString();
			else
				clientName = new StringBuffer().append(clientNumber).toString();
			clientList[i] = clientName;
		}
		return clientList;
	}

	/**
	 * Serialises every slot into the two records; the header count comes from clientCount while
	 * the loop runs over clients.length.
	 */
	public static void saveAll() {
		RecordStore clientStore = null;

		try {
			if (!(storeName.equals("ts5clients"))) {
				storeName = "ts5clients";
			}

			clientStore = RecordStore.openRecordStore(storeName, true);

			// Add records to the client store
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream nameStream = new DataOutputStream(baos);

			ByteArrayOutputStream vbaos = new ByteArrayOutputStream();
			DataOutputStream varStream = new DataOutputStream(vbaos);

			byte[] nameBytes;
			byte[] varBytes;

			nameStream.writeByte(50);
			nameStream.writeByte(50);
			nameStream.writeShort( (short) clientCount);
			for (int i = 0; i < clients.length; i++) {
				clients[i].writeIdentity(nameStream);
				clients[i].writeTotals(varStream);
			}

			nameStream.flush();
			varStream.flush();
			nameBytes = baos.toByteArray();
			varBytes = vbaos.toByteArray();

			// On a new store the records must come out as ids 1 and 2, which is where loadClients
			// and saveClient look for them.
			if (clientStore.getNumRecords() == 0) { // nouvel store!
				int i;
				i = Distributor.addRecord(clientStore, nameBytes);
				if (i != 1) {
					Alerts.askOk("Erreur", "Erreur in Client Name! ",
							5);
				}
				i = Distributor.addRecord(clientStore, varBytes);
				if (i != 2) {
					Alerts.askOk("Erreur", "Erreur in Client Vars ",
							5);
				}

			} else if (!Distributor.writeRecord(
					clientStore, 1, nameBytes)
					| !Distributor.writeRecord(clientStore,
							2, varBytes)) {
				// The non-short-circuit | still tries record 2 when record 1 failed; on any
				// failure the store is deleted and saveIfEmpty writes it again from scratch.
				Alerts.askOk("Erreur",
						"Erreur in Client file", 5);

				Distributor.closeStore(clientStore);
				Distributor.deleteStore(storeName);
				saveIfEmpty();
			}
		} catch (Exception ex) {
			// An exception takes the same path: the store is deleted and rebuilt empty from the
			// array.
			Distributor.closeStore(clientStore);
			Distributor.deleteStore(storeName);
			saveIfEmpty();
			return;
		} finally {
			Distributor.closeStore(clientStore);
		}
	}

	/**
	 * Accepts 3 to 999 slots and keeps existing clients up to the smaller count. Going from 19 to
	 * 25 keeps slots 0 to 18 and adds fresh clients in slots 19 to 24; going from 19 to 10 drops
	 * slots 10 to 18.
	 */
	public static void resizeClients(int newSize) {
		RecordStore clientStore = null;

		if ((newSize < 3) | (newSize > 999))
			return;

		else if (clientCount == newSize)
			return;

		else {
			Client[] resizedClients = new Client[newSize];

			try {
				clientStore = RecordStore.openRecordStore(storeName, true);

				// Add records to the client store
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream nameStream = new DataOutputStream(baos);

				ByteArrayOutputStream vbaos = new ByteArrayOutputStream();
				DataOutputStream varStream = new DataOutputStream(vbaos);

				byte[] nameBytes;
				byte[] varBytes;

				nameStream.writeByte(50);
				nameStream.writeByte(50);
				// The header carries the new size, since the store is rewritten in the new layout
				// before the array is swapped.
				nameStream.writeShort( (short) newSize);

				if (clientCount >= newSize) {
					for (int i = 0; i < newSize; i++) {
						clients[i].writeIdentity(nameStream);
						clients[i].writeTotals(varStream);
						resizedClients[i] = clients[i];
					}
				} else {
					for (int i = 0; i < clientCount; i++) {
						clients[i].writeIdentity(nameStream);
						clients[i].writeTotals(varStream);
						resizedClients[i] = clients[i];
					}

					for (int i = clientCount; i < newSize; i++) {
						resizedClients[i] = new Client(i);
						resizedClients[i].writeIdentity(nameStream);
						resizedClients[i].writeTotals(varStream);
					}
				}

				nameStream.flush();
				varStream.flush();
				nameBytes = baos.toByteArray();
				varBytes = vbaos.toByteArray();

				if (clientStore.getNumRecords() == 0) { // nouvel store!
					int i;
					i = Distributor.addRecord(clientStore, nameBytes);
					if (i != 1) {
						Alerts.askOk("Erreur", "Erreur in Client Name! ",
								5);
					}
					i = Distributor.addRecord(clientStore, varBytes);
					if (i != 2) {
						Alerts.askOk("Erreur", "Erreur in Client Vars ",
								5);
					}
				} else if (!Distributor.writeRecord(
						clientStore, 1, nameBytes)
						| !Distributor.writeRecord(clientStore,
								2, varBytes)) {
					Alerts.askOk("Erreur",
							"Erreur in Client file", 5);

				}
			} catch (Exception ex) {
				Alerts.askOk("Erreur", ex.getMessage(), 5);
			}
			finally {
				Distributor.closeStore(clientStore);
			}

			// The array and ConfigStore switch to the new size even when writing the store failed,
			// after the alert.
			clientCount = newSize;
			clients = resizedClients;
			ConfigStore.clientCount = newSize;
		}

	}

	/**
	 * Writes both records only when the store has no records, as after deleteStore; otherwise the
	 * store is left as it is.
	 */
	private static void saveIfEmpty() {
		RecordStore clientStore = null;

		try {

			clientStore = RecordStore.openRecordStore(storeName, true);

			if (clientStore.getNumRecords() == 0) {
				// Add records to the client store
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream nameStream = new DataOutputStream(baos);

				ByteArrayOutputStream vbaos = new ByteArrayOutputStream();
				DataOutputStream varStream = new DataOutputStream(vbaos);

				byte[] nameBytes;
				byte[] varBytes;

				nameStream.writeByte(50);
				nameStream.writeByte(50);
				nameStream.writeShort( (short) clientCount);

				for (int i = 0; i < clients.length; i++) {
					clients[i].writeIdentity(nameStream);
					clients[i].writeTotals(varStream);
				}

				nameStream.flush();
				varStream.flush();
				nameBytes = baos.toByteArray();
				varBytes = vbaos.toByteArray();

				int i;
				i = Distributor.addRecord(clientStore, nameBytes);
				if (i != 1) {
					Alerts.askOk("Erreur", "Erreur in Client Name ! ", 5);
				}

				i = Distributor.addRecord(clientStore, varBytes);
				if (i != 2) {
					Alerts.askOk("Erreur", "Erreur in Client Vars! ",
							5);
				}
			}
		} catch (Exception ex) {
			Alerts.askOk("Erreur", ex.getMessage(), 5);
		} finally {
			Distributor.closeStore(clientStore);
		}
	}

	/**
	 * Writes the current array to a timestamped tab-separated UTF-8 file in the export folder
	 * without calling loadClients. Returns the full path, or an empty string for an empty array or
	 * any failure.
	 */
	public static String exportClients() {
		if (clients.length <= 0)
			return "";

		String filename = "Clients_";

		String timestamp = DateStrings.formatStamp(System.currentTimeMillis());

		filename += timestamp;
		filename += ".txt";

		DataOutputStream out;
		OutputStream outputStream = null;

		Client fc;
		Client ToExport;

		try {
			outputStream = FileStorage.openForWrite(
					ConfigStore.exportFolder + filename);

			out = new DataOutputStream(outputStream);
			StringBuffer dataFile = new StringBuffer();

			dataFile.append("Liste des Clients (").append(timestamp).append(
					") :\n");
			dataFile.append("Ind :\tNum :\tNom :\tDet :\tAch :\tNAch :\n");

			for (int i = 0; i < clients.length; i++) {

				fc = clients[i];

				// Clients with number 0 are left out. The first column is the 1-based slot
				// number.
				if (fc.getNumber() != 0) {
					ToExport = fc;
					dataFile.append(i + 1);
					dataFile.append("\t").append(
							ToExport.getFormattedNumber()
							);

					dataFile.append("\t").append(
							ToExport.getName()
							);

					// The remaining columns are the client's credits, total amount and operation
					// count, in header order.
					dataFile.append("\t").append(ToExport.getCredits());
					dataFile.append("\t").append(ToExport.getTotalAmount());
					dataFile.append("\t").append(
							ToExport.getOperationCount()
							);

					dataFile.append("\n");
				}
			}

			out.write(dataFile.toString().getBytes("UTF-8"));
			out.close();
			outputStream.close();
			FileStorage.closeConnection();

		} catch (Exception e)
		{
			try {
				outputStream.close();
			} catch (Exception nil) {
			}
			FileStorage.closeConnection();
			return "";
		}

		return ConfigStore.exportFolder + filename;
	}

	/**
	 * Reads the whole file as UTF-8 text. For each line it takes the first tab field that
	 * isValidPhone accepts as the number and the field after it as the name, and fills a free slot
	 * with them. It returns how many clients were added.
	 */
	public static int importClients(String filename)
	{
		if (clients.length <= 0) return 0;

		String FieldsRead = "";

		int newClients = 0;
		int length = FieldsRead.length();

		String numero;

		InputStream is = null;
		StringBuffer buffer = null;

		try {
			is = FileStorage.openForRead(filename);
			buffer = new StringBuffer();

			InputStreamReader Iinp = new InputStreamReader(is,"UTF-8");
			int ch;

			while ( (ch = Iinp.read()) >= 0) {
				buffer.append( (char) ch);
			}

			FieldsRead = buffer.toString();
			if (is != null) {
				is.close();
			}

			Iinp.close();
			FileStorage.closeConnection();
			length = FieldsRead.length();

			if (length > 0)
			{
				String TAB = "\t";
				String SLASHn = "\n";
				String[] Lines = Distributor.split(FieldsRead, SLASHn);
				String[] Parts;
				String Current;
				int numeroIndex;
				int f;
				int free;

				for (int li = 0; li < Lines.length; li++)
				{
					Current = Lines[li];
					Parts = Distributor.split(Current, TAB);
					f = -1;
					// The last field is never tested, so a matched number always has a following
					// field to use as the name.
					for (int k = 0; k < Parts.length - 1; k++)
					{
						if (Distributor.isValidPhone(Parts[k]))
						{
							f = k;
							break;
						}
					}

					if (f >= 0 & f < length - 1)
					{
						numero = Parts[f];

						numeroIndex = Distributor.toInt(numero);

						// Numbers already present are skipped, so importing the same file again
						// adds nothing. Once no slot is free, the remaining lines are skipped too.
						if (indexOfNumber(numeroIndex) == -1 & (free = findFreeIndex()) != -1)
						{
							// free is a valid index, so getClient returns the slot in the array
							// and the setters change data that saveAll writes.
							Client c = getClient(free);

							c.setNumber(numero);
							// the name is the field following the phone number
							c.setName(Parts[f + 1]);

							newClients++;
						}
					}

				}

				// The store is written once, and only when at least one client was added.
				if (newClients > 0)
				{
					saveAll();
				}
			}

		} catch (Exception ex) {
			// On an exception the count reached so far is returned and saveAll is not called.
			try {
				is.close();
			} catch (Exception nil) {
			}
			FileStorage.closeConnection();
		}

		return newClients;
	}
}
