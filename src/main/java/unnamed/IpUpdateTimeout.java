/*
 * Waits about sixty seconds, then closes any ServerClient connection still active and shows "Time
 * Out MAJ IP".
 */
package unnamed;

import java.io.IOException;

final class IpUpdateTimeout extends Thread {

	public final void run() {
		int zCnt;
		// Sleeps sixty times for one second each; an interrupt only shortens the current sleep,
		// not the count.
		for (zCnt = 0; zCnt < 60; zCnt++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException zEx) {
			}
		}

		// Closes the input stream, the output stream and then the connection; each failure is
		// ignored, so the later ones still close.
		if (ServerClient.isActive() && ServerClient.getConnection() != null) {

			try {
				if (ServerClient.getInputStream() != null) {
					ServerClient.getInputStream().close();
				}
			} catch (IOException zEx) {
			}
			if (ServerClient.getInputStream() != null) {
				ServerClient.clearInputStream(null);
			}
			try {
				if (ServerClient.getOutputStream() != null) {
					ServerClient.getOutputStream().close();
				}
			} catch (Exception zEx) {
			}
			if (ServerClient.getOutputStream() != null) {
				ServerClient.clearOutputStream(null);
			}
			try {
				if (ServerClient.getConnection() != null) {
					ServerClient.getConnection().close();
				}
			} catch (IOException zEx) {
			}

			Alerts.askOk("Connexion", "Time Out MAJ IP", 5);
		}
	}
}
