package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileStorage  {

	/**
	 * Shared by openForWrite, openForRead and deleteFile; null when nothing is open.
	 */
	private static FileConnection connection = null;

	public static OutputStream openForWrite(String fileName) throws IOException {

		OutputStream outputStream;
		// Errors closing the earlier connection are ignored, so a stale one never blocks the new
		// open.
		try {
			if (connection != null)

				connection.close();
		} catch (Exception e) {

		}
		connection = null;

		connection = (FileConnection) Connector.open(
				new StringBuffer("file:///")
						.append(fileName)
						.toString(),
				Connector.WRITE);

		// create throws when the file already exists or cannot be made; that exception does not
		// leave this block.
		try {
			connection.create();
		} catch (Exception exception) {
			try {
				connection.close();
			} catch (Exception nil) {

			}
		}

		outputStream = connection.openOutputStream();
		return outputStream;
	}

	public static InputStream openForRead(String fileName) throws IOException

	{
		InputStream inputStream;
		try {
			if (connection != null)

				connection.close();
		} catch (Exception nil) {

		}
		connection = null;

		connection = (FileConnection) Connector.open(
				new StringBuffer("file:///")
						.append(fileName)
						.toString(),
				Connector.READ);

		// Directories and missing files give null instead of a stream, so callers must test for
		// null; the connection stays in the shared field in those cases too.
		if (connection.isDirectory())
			return null;

		if (!connection.exists())
			return null;

		inputStream = connection.openInputStream();

		return inputStream;
	}

	/**
	 * Collects entries of directory matching prefix followed by "*.txt", hidden ones included;
	 * with prefix "op" the filter is "op*.txt". Returns null for a null directory and an empty
	 * vector when the directory is absent or listing fails.
	 */
	private static Vector collectTextFiles(String directory, String prefix) {

		Enumeration fileFilter;
		Vector filesCollection = new Vector();
		FileConnection localConnection = null;

		if (directory == null) {
			return null;
		}
		try {

			localConnection = (FileConnection) Connector.open(
					new StringBuffer("file:///")
							.append(directory)
							.toString(),
					Connector.READ);

			if ((localConnection.exists()) && (localConnection.isDirectory())) {

				fileFilter = localConnection.list(new StringBuffer().append(prefix).append("*.txt").toString(), true);

				while (fileFilter.hasMoreElements()) {
					filesCollection.addElement((String) fileFilter.nextElement());
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			System.out.println(new StringBuffer().append(exception.getMessage()).append(" : ").append(exception.toString()).toString());

		} finally {
			// If Connector.open threw, localConnection is still null and the close raises an
			// exception that is swallowed here.
			try {
				localConnection.close();
			} catch (Exception nil) {
			}
		}
		return filesCollection;
	}

	public static String[] listTextFiles(String directory, String prefix) {

		Vector filesCollection;
		filesCollection = collectTextFiles(directory, prefix);

		// Starts as an empty array so that no matches give length 0 rather than null.
		String[] items = new String[0];
		int count;
		if ((count = filesCollection.size()) > 0) {
			items = new String[count];
			for (int i = 0; i < count; i++) {
				items[i] = (String) filesCollection.elementAt(i);
			}
		}
		return items;
	}

	/**
	 * With no connection open, close throws on null and that exception is swallowed, so this can
	 * be called at any time.
	 */
	public static void closeConnection() {

		try {
			connection.close();
		} catch (Exception nil) {

		}
		connection = null;
	}

	public static void deleteFile(String fileName) throws IOException {

		try {
			if (connection != null)

				connection.close();
		} catch (Exception nil) {

		}
		connection = null;
		connection = (FileConnection) Connector.open(
				new StringBuffer("file:///")
						.append(fileName)
						.toString(),
				Connector.READ_WRITE);

		// Only existing plain files are removed; a missing path or a directory is left alone
		// without error. On success the connection stays open in the shared field.
		try {
			if ((connection.exists()) && (!connection.isDirectory())) {
				connection.delete();
			}
		} catch (Exception e) {
			try {
				connection.close();
			} catch (Exception nil) {

			}

		}
	}

}
