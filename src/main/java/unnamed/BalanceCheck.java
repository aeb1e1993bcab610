/*
 * Asks the current distributor for its balance over the network and applies the reply. launch
 * copies the distributor's settings into static fields, checks them and starts a
 * BalanceCheckThread. That thread's run calls runBalanceCheck, which reads those fields, so launch
 * must finish before the worker begins. On a parsed reply the worker records an Operation if a
 * value changed, stores the returned sequence and shows the balances. runBalanceCheck calls
 * NetTransfer.reset on every exit.
 */
package unnamed;

import abbn.j2me.trsms.MainMidlet;

public final class BalanceCheck {

	/**
	 * Written by launch on the caller's thread and read later by the worker; a second launch
	 * overwrites them.
	 */
	private static int port;
	private static String distributorId;
	private static int deviceId;
	private static String pin;
	private static int sequence;
	private static int balance;
	private static Distributor distributor;
	private static String response;

	public static void launch() {
		distributor = DistributorRegistry.getCurrentDistributor();
		port = distributor.getPort();
		distributorId = distributor.getSerialNumber();
		distributor.getFormattedMsisdn();
		balance = distributor.getBalance();
		sequence = distributor.getSequence();
		pin = ConfigStore.pinCode;
		deviceId = ConfigStore.ownNumber;

		// Each failed check shows an alert and returns before any thread is created. Messages
		// number the distributor from one, so index 0 shows as 1.
		if (!Distributor.isValidPassword(ConfigStore.serverHost)) {
			Alerts
					.askOk(
							"Distributeur",
							(ConfigStore.currentDistributorIndex + 1)
									+ " : Net IP invalide, V\u00E9rifier les param\u00E8tres de votre distributeur.",
							3);
			return;
		}

		if (!Distributor.isValidPort(port)) {
			Alerts
					.askOk(
							"Distributeur",
							(ConfigStore.currentDistributorIndex + 1)
									+ " : Net Port invalide, V\u00E9rifier les param\u00E8tres de votre distributeur.",
							3);
			return;
		}

		// The PIN must be 3 to 9 characters long; for example, a 2-character PIN is rejected.
		if ((pin.length() < 3) | (pin.length() > 9)) {
			Alerts
					.askOk(
							"Distributeur",
							"( "
									+ pin
									+ " ) : Code PIN invalide, V\u00E9rifier les param\u00E8tres de votre distributeur.",
							3);
			return;
		}

		Thread zThread = new BalanceCheckThread();
		zThread.start();
	}

	/**
	 * Shared failure path: it refreshes the transfer form's layout, then shows the
	 * connection-failure alert numbered from one.
	 */
	private static void reportConnectionFailure() {
		MainMidlet.getInstance().getTransferForm().refreshLayout();
		Alerts.askOk("Solde", "Echec de Connexion au Distributeur : "
				+ (ConfigStore.currentDistributorIndex + 1), 5);
	}

	static void runBalanceCheck() {

		try {
			ServerClient.checkTimeout();
			// When ConfigStore.dirty is set, the connection mode is nonzero and autoIpUpdate is
			// on, ServerClient.queryStatus runs first. It runs with its wait message on and its
			// errors off, and its alert is dismissed afterwards.
			if (ConfigStore.dirty & ConfigStore.connectionMode != 0
					& ConfigStore.autoIpUpdate) {
				ServerClient.showWaitMessage = true;
				ServerClient.showErrors = false;
				ServerClient.queryStatus();
				Alerts.dismiss();
			}
			Alerts
					.showAlert(
							"Solde",
							"Connexion en cours ("
									+ (ConfigStore.currentDistributorIndex + 1)
									+ "), Veuillez patienter", 1);

			// Pauses for 100 ms; an interrupt only ends the pause early, and the exchange goes on.
			try {
				Thread.currentThread();
				Thread.sleep(100);
			} catch (InterruptedException zEx) {
			}

			NetTransfer.openConnection(distributorId, port);

			// The body is prefixed by padTwoDigits of its length plus 2, so the count includes the
			// prefix; a 20-character body is sent with count 22.
			String zString = "10" + Distributor.formatSixDigits(deviceId) + "*"
					+ pin + "*" + sequence + "*" + balance;
			String zString2 = Distributor.padTwoDigits(zString.length() + 2)
					+ zString;

			// A failed send sets ConfigStore.dirty, so the next check may run
			// ServerClient.queryStatus first.
			if (!NetTransfer.sendAndClose(zString2)) {
				NetTransfer.reset();
				ConfigStore.dirty = true;
				reportConnectionFailure();
				return;
			}

			try {
				Thread.currentThread();
				Thread.sleep(100);
			} catch (InterruptedException zEx) {
			}
			int i = 3;

			response = NetTransfer.readResponse(i);

			// Strips one trailing newline and then one trailing carriage return, so a reply ending
			// in \r\n loses both; the reverse order would leave the \r.
			if (response.endsWith("\n"))
				response = response.substring(0, response.length() - 1);
			if (response.endsWith("\r"))
				response = response.substring(0, response.length() - 1);

			// An empty reply gives the alert Echec 0, while a reply that parseReply rejects gives
			// Echec 1.
			if (response.equals("")) {
				NetTransfer.reset();
				Alerts.askOk("Solde", "Echec 0 de Connexion au Distributeur : "
						+ (ConfigStore.currentDistributorIndex + 1), 5);
				return;
			} else if (DistributorMessage.parseReply(response)) {
				// These are the values held before this reply. The Operation is built from the old
				// balance and the two new values before update overwrites them.
				int zBalance = distributor.getBalance();
				int zDistributorBalance = distributor.getDistributorBalance();

				// balance is the new balance and distributorBalance the distributor's own. A record is
				// written and the screens are refreshed only when either value changed.
				if (zBalance != DistributorMessage.balance
						|| zDistributorBalance != DistributorMessage.distributorBalance) {

					Operation zRecord = new Operation(zBalance,
							DistributorMessage.balance,
							DistributorMessage.distributorBalance);

					distributor.update(DistributorMessage.balance,
							DistributorMessage.distributorBalance, zRecord.getTimestamp());
					RecordManager.process(zRecord);

					MainMidlet.getInstance().getTransferForm().showTransfer(distributor);
					Alerts.playCredit();
				}

				// sequence becomes the sequence sent in the next balance request, and
				// ParamUpdate sends it too.
				distributor.setSequence(DistributorMessage.sequence);
				ConfigStore.setTimestamp(System.currentTimeMillis());

				String zBody = "Votre solde : " + DistributorMessage.balance;

				// The distributor balance is shown only when positive. For 500 and 0 the text is
				// "Votre solde : 500."; for 500 and 2000 it is "Votre solde : 500,Solde Dist. :
				// 2000."
				if ((DistributorMessage.distributorBalance) > 0)
					zBody += (",Solde Dist. : " + DistributorMessage.distributorBalance + ".");
				else
					zBody += ".";
				Alerts.askOk("Solde Ok", zBody, 2);
			} else {
				NetTransfer.reset();
				Alerts
						.askOk(
								"Solde",
								"Echec 1 de Verification Solde au Distributeur : "
										+ (ConfigStore.currentDistributorIndex + 1),
								5);
			}

			NetTransfer.reset();
			return;

		} catch (Exception zEx) {

			// Any exception resets NetTransfer and takes the failure path, but unlike a failed
			// send it leaves ConfigStore.dirty unchanged.
			NetTransfer.reset();
			reportConnectionFailure();
			return;

		}
	}

}
