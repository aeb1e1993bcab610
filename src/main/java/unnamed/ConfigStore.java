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

	private static final String storeName = "ts5config";

	public static byte monitorMode = 0;
	public static byte displayMode = 0;
	public static byte connectionMode = 0;
	public static byte signalLevel = 0;

	public static int offsetA = 0;
	public static int retryCount = 0;
	public static int offsetB = 0;
	public static int offsetC = 0;
	public static int monitorNumber = 0;

	public static int pollInterval = 50;
	public static int timeoutMs = 1000;
	public static boolean useScaling = false;
	public static float scaleFactor = 1.0F;
	public static int lowThreshold = 2;
	public static int midThreshold = 300;
	public static int midValue = 7;
	public static int highThreshold = 500;
	public static int highValue = 15;
	public static int maxThreshold = 1000;
	public static int defaultLevel = 40;

	public static String monitorPassword = "0000";
	public static String pinCode = "";
	public static boolean autoReconnect = false;
	public static boolean sessionActive = false;
	public static String displayKey = "";
	public static String serverHost = "";
	public static String networkServer = "";
	public static String networkPassword = "";
	public static boolean logEnabled = false;
	public static boolean alertEnabled = false;
	public static boolean dirty = false;
	public static boolean monitorEnabled = false;

	public static boolean flagA = false;
	public static boolean flagB = false;
	public static boolean flagC = false;
	public static boolean flagD = false;
	public static boolean flagE = false;
	public static boolean flagF = false;
	public static boolean flagG = false;
	public static boolean flagH = false;
	public static boolean flagI = false;
	public static boolean flagJ = false;
	public static boolean flagL = false;
	public static boolean flagM = false;
	public static boolean timeoutA = false;
	public static String exportFolder = "e/";
	public static int delaySeconds = 3;

	// run-time only
	public static int alarmLimit = 19;
	public static int repeatCount = 3;
	public static String label = "";
	public static long lastSyncTime;
	public static int screenWidth;
	public static int screenHeight;

	private static long timestamp = 1262304000000L;

	/** The keys of the Cfg file, in the order of configValues. */
	private static final String[] configKeys = { "monitorNumber", "monitorPassword", "pinCode",
			"autoReconnect", "displayKey", "serverHost", "networkServer", "networkPassword",
			"logEnabled", "alertEnabled", "monitorEnabled", "connectionMode", "monitorMode" };

	/**
	 * Reads the three records. An empty or unreadable store is rewritten with the current values,
	 * which are the defaults at start-up.
	 */
	public static void loadFromStore() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			if (rs.getNumRecords() == 0) {
				Distributor.closeStore(rs);
				saveAll();
				return;
			}
			DataInputStream state = openRecord(rs, 1);
			offsetA = state.readInt();
			offsetB = state.readInt();
			offsetC = state.readInt();
			retryCount = state.readInt();
			signalLevel = state.readByte();
			monitorEnabled = state.readBoolean();
			sessionActive = state.readBoolean();
			connectionMode = state.readByte();
			serverHost = state.readUTF();
			timestamp = state.readLong();
			dirty = state.readBoolean();
			pinCode = state.readUTF();
			autoReconnect = state.readBoolean();

			DataInputStream options = openRecord(rs, 2);
			monitorMode = options.readByte();
			useScaling = options.readBoolean();
			scaleFactor = options.readFloat();
			pollInterval = options.readInt();
			timeoutMs = options.readInt();
			lowThreshold = options.readInt();
			midThreshold = options.readInt();
			midValue = options.readInt();
			highThreshold = options.readInt();
			highValue = options.readInt();
			maxThreshold = options.readInt();
			defaultLevel = options.readInt();

			DataInputStream device = openRecord(rs, 3);
			displayMode = device.readByte();
			flagA = device.readBoolean();
			flagB = device.readBoolean();
			flagC = device.readBoolean();
			flagD = device.readBoolean();
			flagE = device.readBoolean();
			flagF = device.readBoolean();
			flagG = device.readBoolean();
			flagH = device.readBoolean();
			flagI = device.readBoolean();
			flagJ = device.readBoolean();
			flagL = device.readBoolean();
			flagM = device.readBoolean();
			timeoutA = device.readBoolean();
			exportFolder = device.readUTF();
			delaySeconds = device.readInt();
			monitorNumber = device.readInt();
			monitorPassword = device.readUTF();
			displayKey = device.readUTF();
			networkServer = device.readUTF();
			networkPassword = device.readUTF();
			logEnabled = device.readBoolean();
			alertEnabled = device.readBoolean();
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
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Distributor.readRecord(rs, id)));
		if (in.readByte() != 52) {
			throw new Exception("ts5config");
		}
		return in;
	}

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
			while (rs.getNumRecords() < id) {
				Distributor.addRecord(rs, bytes);
			}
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
			out.writeByte(52);
			out.writeInt(offsetA);
			out.writeInt(offsetB);
			out.writeInt(offsetC);
			out.writeInt(retryCount);
			out.writeByte(signalLevel);
			out.writeBoolean(monitorEnabled);
			out.writeBoolean(sessionActive);
			out.writeByte(connectionMode);
			out.writeUTF(serverHost);
			out.writeLong(timestamp);
			out.writeBoolean(dirty);
			out.writeUTF(pinCode);
			out.writeBoolean(autoReconnect);
			out.flush();
			saveRecord(1, bytes);
		} catch (Exception e) {
		}
	}

	public static void saveOptionsRecord() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(52);
			out.writeByte(monitorMode);
			out.writeBoolean(useScaling);
			out.writeFloat(scaleFactor);
			out.writeInt(pollInterval);
			out.writeInt(timeoutMs);
			out.writeInt(lowThreshold);
			out.writeInt(midThreshold);
			out.writeInt(midValue);
			out.writeInt(highThreshold);
			out.writeInt(highValue);
			out.writeInt(maxThreshold);
			out.writeInt(defaultLevel);
			out.flush();
			saveRecord(2, bytes);
		} catch (Exception e) {
		}
	}

	public static void saveDeviceRecord() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(52);
			out.writeByte(displayMode);
			out.writeBoolean(flagA);
			out.writeBoolean(flagB);
			out.writeBoolean(flagC);
			out.writeBoolean(flagD);
			out.writeBoolean(flagE);
			out.writeBoolean(flagF);
			out.writeBoolean(flagG);
			out.writeBoolean(flagH);
			out.writeBoolean(flagI);
			out.writeBoolean(flagJ);
			out.writeBoolean(flagL);
			out.writeBoolean(flagM);
			out.writeBoolean(timeoutA);
			out.writeUTF(exportFolder);
			out.writeInt(delaySeconds);
			out.writeInt(monitorNumber);
			out.writeUTF(monitorPassword);
			out.writeUTF(displayKey);
			out.writeUTF(networkServer);
			out.writeUTF(networkPassword);
			out.writeBoolean(logEnabled);
			out.writeBoolean(alertEnabled);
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
	public static int getFlagCode() {
		return monitorEnabled ? 0 : 1;
	}

	public static String getFormattedMonitorNumber() {
		return Distributor.formatSixDigits(monitorNumber);
	}

	/**
	 * Takes the values of the settings screen; the ID goes to the current distributor, which is
	 * saved at once.
	 */
	public static void applyProfile(int number, String pin, String netServer, String netDistId,
			String netPassword, boolean netTransfer, byte mode, boolean wap) {
		monitorNumber = number;
		monitorPassword = pin;
		networkServer = netServer;
		DistributorRegistry.getCurrentDistributor().setSerialNumber(netDistId);
		DistributorRegistry.saveDistributors();
		networkPassword = netPassword;
		monitorEnabled = netTransfer;
		monitorMode = mode;
		logEnabled = wap;
	}

	/**
	 * The shop's benefit on an amount, by the rule of Distributor.computeFee: a percentage when
	 * useScaling is set, otherwise the benefit of the first price tier the amount is under.
	 */
	public static int selectLevel(int amount) {
		if (useScaling) {
			return (int) (amount * scaleFactor / 100.0F + 0.5F);
		}
		if (amount < midThreshold) {
			return lowThreshold;
		}
		if (amount < highThreshold) {
			return midValue;
		}
		return amount < maxThreshold ? highValue : defaultLevel;
	}

	private static String[] configValues() {
		return new String[] { "" + monitorNumber, monitorPassword, pinCode, autoReconnect ? "1" : "0",
				displayKey, serverHost, networkServer, networkPassword, logEnabled ? "1" : "0",
				alertEnabled ? "1" : "0", monitorEnabled ? "1" : "0", "" + connectionMode, "" + monitorMode };
	}

	private static void applyConfigValue(int key, String value) {
		boolean on = value.equals("1");
		switch (key) {
		case 0: monitorNumber = Distributor.toInt(value); break;
		case 1: monitorPassword = value; break;
		case 2: pinCode = value; break;
		case 3: autoReconnect = on; break;
		case 4: displayKey = value; break;
		case 5: serverHost = value; break;
		case 6: networkServer = value; break;
		case 7: networkPassword = value; break;
		case 8: logEnabled = on; break;
		case 9: alertEnabled = on; break;
		case 10: monitorEnabled = on; break;
		case 11: connectionMode = (byte) Distributor.toInt(value); break;
		default: monitorMode = (byte) Distributor.toInt(value); break;
		}
	}

	/**
	 * Writes one "key TAB value" line per setting to Cfg + stamp + .txt in the export folder and
	 * returns its path, or "" when the write fails.
	 */
	public static String exportConfigFile() {
		String stamp = DateStrings.formatStamp(System.currentTimeMillis());
		String fileName = "Cfg" + stamp + ".txt";
		try {
			OutputStream out = FileStorage.openForWrite(exportFolder + fileName);
			StringBuffer text = new StringBuffer("Param\u00e8tres (").append(stamp).append(") :\n");
			String[] values = configValues();
			for (int i = 0; i < configKeys.length; i++) {
				text.append(configKeys[i]).append("\t").append(values[i]).append("\n");
			}
			out.write(text.toString().getBytes("UTF-8"));
			out.close();
			FileStorage.closeConnection();
		} catch (Exception e) {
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
			while ((ch = reader.read()) >= 0) {
				buffer.append((char) ch);
			}
			reader.close();
			FileStorage.closeConnection();
			String[] lines = Distributor.split(buffer.toString(), "\n");
			for (int i = 0; i < lines.length; i++) {
				String[] fields = Distributor.split(lines[i], "\t");
				for (int k = 0; fields.length > 0 && k < configKeys.length; k++) {
					if (configKeys[k].equals(fields[0])) {
						applyConfigValue(k, fields.length > 1 ? fields[1] : "");
						imported++;
					}
				}
			}
			if (imported > 0) {
				saveAll();
			}
		} catch (Exception e) {
		}
		return imported;
	}
}
