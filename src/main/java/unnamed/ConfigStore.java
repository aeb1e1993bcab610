/*
 * Holds the application's settings as public static fields and moves them between memory, the
 * record store and a text file. loadFromStore fills the fields from three records, and when the
 * store is empty or a record fails to read it writes the current values back through saveAll. Each
 * save method serializes one group of fields and hands the bytes to saveRecord. exportConfigFile
 * and importConfigFile carry thirteen of the fields as key and value lines, and configValues and
 * applyConfigValue share one key index. The records carry no field names, so the read order and
 * the write order of every record must stay identical.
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

/**
 * The application's settings and state, kept in the "ts5config" record store as three records.
 * Record 1 holds the state (last entry, current client and distributor, connection), record 2 the
 * options (user mode and tariff) and record 3 the device settings (display, export, profile). Each
 * record starts with the marker byte 52.
 */
public final class ConfigStore {

	/**
	 * Every open in loading and saving uses this name, and a failed load deletes the store by this
	 * name before writing it again.
	 */
	private static final String storeName = "ts5config";

	/**
	 * These three are written with writeByte, so a value outside -128 to 127 wraps when saved.
	 */
	public static byte userMode = 0;
	public static byte soundMode = 0;
	public static byte connectionMode = 0;
	public static byte distributorShortIndex = 0;

	public static int lastAmount = 0;
	public static int lastClientNumber = 0;
	public static int currentClientIndex = 0;
	public static int currentDistributorIndex = 0;
	public static int ownNumber = 0;

	/**
	 * The values here are what a new store is first written with. Together with the benefits they
	 * form the three price tiers read by computeBenefit, which checks price1, then price2, then
	 * price3 in turn.
	 */
	public static int minPrice = 50;
	public static int maxPrice = 1000;
	public static boolean percentPricing = false;
	/**
	 * This is a percentage, not a fraction: 1.0 means one percent of the amount in computeBenefit.
	 */
	public static float pricePercent = 1.0F;
	public static int benefit1 = 2;
	public static int price1 = 300;
	public static int benefit2 = 7;
	public static int price2 = 500;
	public static int benefit3 = 15;
	public static int price3 = 1000;
	public static int benefit4 = 40;

	/**
	 * pinCode is kept in the device record, while lockCode and lockEnabled are kept in the state
	 * record.
	 */
	public static String pinCode = "0000";
	public static String lockCode = "";
	public static boolean lockEnabled = false;
	public static boolean locked = false;
	public static String distributorKey = "";
	public static String serverHost = "";
	public static String networkServer = "";
	public static String networkPassword = "";
	public static boolean wapConnection = false;
	public static boolean autoIpUpdate = false;
	/**
	 * It is saved in the state record, and setConnection clears it.
	 */
	public static boolean dirty = false;
	public static boolean netTransfer = false;

	public static boolean showClientList = false;
	public static boolean confirmPayment = false;
	public static boolean confirmTransfer = false;
	public static boolean showDistributorNumber = false;
	public static boolean showCredits = false;
	public static boolean showTransferBalance = false;
	public static boolean showTotalCash = false;
	public static boolean showOperationCount = false;
	public static boolean showCharge = false;
	public static boolean showTotalDebt = false;
	public static boolean showCommands = false;
	public static boolean exportBeforeDelete = false;
	public static boolean showNetChoice = false;
	public static String exportFolder = "e/";
	public static int historyDays = 3;

	// run-time only
	public static int clientCount = 19;
	/**
	 * Like clientCount, these fields are in no record, so each start begins from the values set
	 * here or by other code.
	 */
	public static int distributorCount = 3;
	public static String dayCode = "";
	public static long lastSyncTime;
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * It is saved in the state record. The value here stands until loadFromStore reads one or
	 * setTimestamp or setConnection replaces it.
	 */
	private static long timestamp = 1262304000000L;

	/**
	 * The keys of the Cfg file, in the order of configValues. They are the names the fields had when
	 * the format was made and stay so, because files already written use them.
	 */
	private static final String[] configKeys = { "monitorNumber", "monitorPassword", "pinCode",
			"autoReconnect", "displayKey", "serverHost", "networkServer", "networkPassword",
			"logEnabled", "alertEnabled", "monitorEnabled", "connectionMode", "monitorMode" };

	/**
	 * Reads the three records. An empty or unreadable store is rewritten with the current values,
	 * which are the defaults at start-up.
	 */
	public static void loadFromStore() {
		// It is declared outside the try so that the finally block can close the store on every
		// path.
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			// A new store has no records. It is closed first, and then saveAll opens it again once
			// per record.
			if (rs.getNumRecords() == 0) {
				Distributor.closeStore(rs);
				saveAll();
				return;
			}
			// The reads below must match saveStateRecord field by field; openRecord has already
			// consumed the marker byte.
			DataInputStream state = openRecord(rs, 1);
			lastAmount = state.readInt();
			currentClientIndex = state.readInt();
			currentDistributorIndex = state.readInt();
			lastClientNumber = state.readInt();
			distributorShortIndex = state.readByte();
			netTransfer = state.readBoolean();
			locked = state.readBoolean();
			connectionMode = state.readByte();
			serverHost = state.readUTF();
			timestamp = state.readLong();
			dirty = state.readBoolean();
			lockCode = state.readUTF();
			lockEnabled = state.readBoolean();

			// The read order matches saveOptionsRecord.
			DataInputStream options = openRecord(rs, 2);
			userMode = options.readByte();
			percentPricing = options.readBoolean();
			pricePercent = options.readFloat();
			minPrice = options.readInt();
			maxPrice = options.readInt();
			benefit1 = options.readInt();
			price1 = options.readInt();
			benefit2 = options.readInt();
			price2 = options.readInt();
			benefit3 = options.readInt();
			price3 = options.readInt();
			benefit4 = options.readInt();

			// The read order matches saveDeviceRecord. A record that is too short, such as one
			// written before a field was added, ends here in an EOFException.
			DataInputStream device = openRecord(rs, 3);
			soundMode = device.readByte();
			showClientList = device.readBoolean();
			confirmPayment = device.readBoolean();
			confirmTransfer = device.readBoolean();
			showDistributorNumber = device.readBoolean();
			showCredits = device.readBoolean();
			showTransferBalance = device.readBoolean();
			showTotalCash = device.readBoolean();
			showOperationCount = device.readBoolean();
			showCharge = device.readBoolean();
			showTotalDebt = device.readBoolean();
			showCommands = device.readBoolean();
			exportBeforeDelete = device.readBoolean();
			showNetChoice = device.readBoolean();
			exportFolder = device.readUTF();
			historyDays = device.readInt();
			ownNumber = device.readInt();
			pinCode = device.readUTF();
			distributorKey = device.readUTF();
			networkServer = device.readUTF();
			networkPassword = device.readUTF();
			wapConnection = device.readBoolean();
			autoIpUpdate = device.readBoolean();
		} catch (Exception e) {
			Distributor.closeStore(rs);
			Distributor.deleteStore(storeName);
			saveAll();
		} finally {
			Distributor.closeStore(rs);
		}
	}

	/** Opens a record and checks its marker byte; a wrong marker throws. */
	private static DataInputStream openRecord(RecordStore rs, int id) throws Exception {
		// Each record is parsed from its own in-memory stream. A first byte other than 52 is
		// treated like a read failure and sends loadFromStore into its rebuild path.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Distributor.readRecord(rs, id)));
		if (in.readByte() != 52) {
			throw new Exception("ts5config");
		}
		return in;
	}

	/**
	 * The order matters on an empty store: saving records 1, 2 and 3 in turn lets saveRecord
	 * create each record with its own bytes.
	 */
	private static void saveAll() {
		saveStateRecord();
		saveOptionsRecord();
		saveDeviceRecord();
	}

	/**
	 * Writes one record. On an empty store the three records are added in order, so they get the
	 * ids 1, 2 and 3 whichever save comes first.
	 */
	private static void saveRecord(int id, ByteArrayOutputStream data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			byte[] bytes = data.toByteArray();
			// This pads the store with copies of these bytes until record id exists; for example,
			// id 2 on an empty store adds two copies. The write below then replaces record id.
			while (rs.getNumRecords() < id) {
				Distributor.addRecord(rs, bytes);
			}
			// A false return or an exception shows a dialog instead of throwing, and saveRecord
			// returns nothing in either case.
			if (!Distributor.writeRecord(rs, id, bytes)) {
				Alerts.askOk("Erreur", "Erreur in Config file", 5);
			}
		} catch (Exception e) {
			Alerts.askOk("Erreur", e.getMessage(), 5);
		} finally {
			Distributor.closeStore(rs);
		}
	}

	public static void saveStateRecord() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The marker byte comes first, then the fields in exactly the order loadFromStore
			// reads them.
			out.writeByte(52);
			out.writeInt(lastAmount);
			out.writeInt(currentClientIndex);
			out.writeInt(currentDistributorIndex);
			out.writeInt(lastClientNumber);
			out.writeByte(distributorShortIndex);
			out.writeBoolean(netTransfer);
			out.writeBoolean(locked);
			out.writeByte(connectionMode);
			out.writeUTF(serverHost);
			out.writeLong(timestamp);
			out.writeBoolean(dirty);
			out.writeUTF(lockCode);
			out.writeBoolean(lockEnabled);
			// The flush comes before saveRecord calls toByteArray, so every written byte is in the
			// buffer.
			out.flush();
			saveRecord(1, bytes);
		} catch (Exception e) {
		}
	}

	public static void saveOptionsRecord() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The same layout rule holds: marker first, then the fields in loadFromStore's read
			// order.
			out.writeByte(52);
			out.writeByte(userMode);
			out.writeBoolean(percentPricing);
			out.writeFloat(pricePercent);
			out.writeInt(minPrice);
			out.writeInt(maxPrice);
			out.writeInt(benefit1);
			out.writeInt(price1);
			out.writeInt(benefit2);
			out.writeInt(price2);
			out.writeInt(benefit3);
			out.writeInt(price3);
			out.writeInt(benefit4);
			out.flush();
			saveRecord(2, bytes);
		} catch (Exception e) {
		}
	}

	public static void saveDeviceRecord() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The marker comes first, and then 23 fields follow in the read order of
			// loadFromStore's device block.
			out.writeByte(52);
			out.writeByte(soundMode);
			out.writeBoolean(showClientList);
			out.writeBoolean(confirmPayment);
			out.writeBoolean(confirmTransfer);
			out.writeBoolean(showDistributorNumber);
			out.writeBoolean(showCredits);
			out.writeBoolean(showTransferBalance);
			out.writeBoolean(showTotalCash);
			out.writeBoolean(showOperationCount);
			out.writeBoolean(showCharge);
			out.writeBoolean(showTotalDebt);
			out.writeBoolean(showCommands);
			out.writeBoolean(exportBeforeDelete);
			out.writeBoolean(showNetChoice);
			out.writeUTF(exportFolder);
			out.writeInt(historyDays);
			out.writeInt(ownNumber);
			out.writeUTF(pinCode);
			out.writeUTF(distributorKey);
			out.writeUTF(networkServer);
			out.writeUTF(networkPassword);
			out.writeBoolean(wapConnection);
			out.writeBoolean(autoIpUpdate);
			out.flush();
			saveRecord(3, bytes);
		} catch (Exception e) {
		}
	}

	public static long getTimestamp() {
		return timestamp;
	}

	public static void setTimestamp(long time) {
		timestamp = time;
	}

	/**
	 * This changes the connection fields in memory only. Persisting them needs a separate
	 * saveStateRecord call.
	 */
	public static void setConnection(byte mode, String host, long time) {
		connectionMode = mode;
		serverHost = host;
		timestamp = time;
		dirty = false;
	}

	public static byte getConnectionMode() {
		return connectionMode;
	}

	/** 0 for a NET transfer, 1 for SMS, the index of the settings' transfer choice. */
	public static int getTransferChoice() {
		return netTransfer ? 0 : 1;
	}

	public static String getFormattedOwnNumber() {
		return Distributor.formatSixDigits(ownNumber);
	}

	/**
	 * Takes the values of the settings screen; the ID goes to the current distributor, which is
	 * saved at once.
	 */
	public static void applyProfile(int number, String pin, String netServer, String netDistId,
			String netPassword, boolean transferByNet, byte mode, boolean wap) {
		// Only the distributor ID is saved here, through saveDistributors. The other values stay
		// in memory until a save method runs.
		ownNumber = number;
		pinCode = pin;
		networkServer = netServer;
		DistributorRegistry.getCurrentDistributor().setSerialNumber(netDistId);
		DistributorRegistry.saveDistributors();
		networkPassword = netPassword;
		netTransfer = transferByNet;
		userMode = mode;
		wapConnection = wap;
	}

	/**
	 * The shop's benefit on an amount, by the rule of Distributor.computeFee: a percentage when
	 * percentPricing is set, otherwise the benefit of the first price tier the amount is under.
	 */
	public static int computeBenefit(int amount) {
		// Example: amount 250 with pricePercent 1.5 gives 3.75 + 0.5 = 4.25, which truncates to 4,
		// so the 0.5 rounds half up.
		if (percentPricing) {
			return (int) (amount * pricePercent / 100.0F + 0.5F);
		}
		// With the defaults, amounts up to 299 give 2, 300 to 499 give 7, 500 to 999 give 15, and
		// 1000 or more give 40. Each check is strictly less-than, so an amount equal to a price
		// moves up a tier.
		if (amount < price1) {
			return benefit1;
		}
		if (amount < price2) {
			return benefit2;
		}
		return amount < price3 ? benefit3 : benefit4;
	}

	private static String[] configValues() {
		// Index i must pair with configKeys[i] and with case i of applyConfigValue. The key names
		// do not always name the field: key pinCode carries lockCode and autoReconnect carries
		// lockEnabled. Booleans are written as 1 or 0.
		return new String[] { "" + ownNumber, pinCode, lockCode, lockEnabled ? "1" : "0",
				distributorKey, serverHost, networkServer, networkPassword, wapConnection ? "1" : "0",
				autoIpUpdate ? "1" : "0", netTransfer ? "1" : "0", "" + connectionMode, "" + userMode };
	}

	private static void applyConfigValue(int key, String value) {
		// Only the exact string 1 turns a flag on; anything else, including an empty value, turns
		// it off.
		boolean on = value.equals("1");
		switch (key) {
		case 0: ownNumber = Distributor.toInt(value); break;
		case 1: pinCode = value; break;
		case 2: lockCode = value; break;
		case 3: lockEnabled = on; break;
		case 4: distributorKey = value; break;
		case 5: serverHost = value; break;
		case 6: networkServer = value; break;
		case 7: networkPassword = value; break;
		case 8: wapConnection = on; break;
		case 9: autoIpUpdate = on; break;
		case 10: netTransfer = on; break;
		case 11: connectionMode = (byte) Distributor.toInt(value); break;
		// Index 12 lands here, and so would any larger index.
		default: userMode = (byte) Distributor.toInt(value); break;
		}
	}

	/**
	 * Writes one "key TAB value" line per setting to Cfg + stamp + .txt in the export folder and
	 * returns its path, or "" when the write fails.
	 */
	public static String exportConfigFile() {
		// The same stamp goes into the file name and into the header line. importConfigFile later
		// reads the header back, but it matches no key.
		String stamp = DateStrings.formatStamp(System.currentTimeMillis());
		String fileName = "Cfg" + stamp + ".txt";
		try {
			OutputStream out = FileStorage.openForWrite(exportFolder + fileName);
			StringBuffer text = new StringBuffer("Param\u00e8tres (").append(stamp).append(") :\n");
			String[] values = configValues();
			for (int i = 0; i < configKeys.length; i++) {
				text.append(configKeys[i]).append("\t").append(values[i]).append("\n");
			}
			// The text is written as UTF-8 so the accented header survives importConfigFile's
			// UTF-8 reader.
			out.write(text.toString().getBytes("UTF-8"));
			out.close();
			FileStorage.closeConnection();
		} catch (Exception e) {
			// Any failure from opening to closing gives an empty path, so callers can test the
			// result's length.
			return "";
		}
		return exportFolder + fileName;
	}

	/**
	 * Reads a file written by exportConfigFile, applies every known key, saves the records and
	 * returns how many values were applied.
	 */
	public static int importConfigFile(String path) {
		int imported = 0;
		try {
			InputStream in = FileStorage.openForRead(path);
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer buffer = new StringBuffer();
			int ch;
			// The whole file is read into memory one char at a time before splitting.
			while ((ch = reader.read()) >= 0) {
				buffer.append((char) ch);
			}
			reader.close();
			FileStorage.closeConnection();
			String[] lines = Distributor.split(buffer.toString(), "\n");
			for (int i = 0; i < lines.length; i++) {
				String[] fields = Distributor.split(lines[i], "\t");
				// Each line is checked against all keys. A line without a tab gives an empty
				// value, and a repeated key is applied and counted again, with the last one
				// winning.
				for (int k = 0; fields.length > 0 && k < configKeys.length; k++) {
					if (configKeys[k].equals(fields[0])) {
						applyConfigValue(k, fields.length > 1 ? fields[1] : "");
						imported++;
					}
				}
			}
			// With no known key, the records are left untouched. On an exception after some keys
			// were applied, those values stay in memory unsaved and the count so far is returned.
			if (imported > 0) {
				saveAll();
			}
		} catch (Exception e) {
		}
		return imported;
	}
}
