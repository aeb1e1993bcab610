/*
 * Fetches the current distributor's parameters over the network and stores them. launch checks the
 * copied settings, shows a wait alert and starts a ParamUpdateThread, whose run calls
 * runParamUpdate on the static fields launch filled in. A parsed reply sets fees, tariff and
 * serial number on the distributor. It then refreshes the edit and info forms and calls
 * DistributorRegistry.saveDistributors.
 */
package unnamed;

import abbn.j2me.trsms.MainMidlet;

public final class ParamUpdate {

	/**
	 * Filled by launch on the caller's thread and read by the worker, so launch must finish before
	 * runParamUpdate.
	 */
	private static int port;
	private static String distributorId;
	private static int deviceId;
	private static int sequence;
	private static Distributor distributor;
	private static String response;

	public static void launch() {
		distributor = DistributorRegistry.getCurrentDistributor();
		port = distributor.getPort();
		distributorId = distributor.getSerialNumber();
		// The sequence is the one stored by the last balance check. 0 means no check has
		// succeeded yet, hence the advice to consult the balance.
		sequence = distributor.getSequence();
		deviceId = ConfigStore.ownNumber;

		// A failed check alerts and returns without starting the thread; messages number the
		// distributor as distributorIndex plus one.
		if (!Distributor.isValidPassword(ConfigStore.serverHost)) {
			Alerts
					.askOk(
							"Distributeur",
							((distributor.distributorIndex + 1) + " : Net IP invalide, V\u00E9rifier les param\u00E8tres distributeur."),
							3);
			return;
		}

		if (!Distributor.isValidPort(port)) {
			Alerts
					.askOk(
							"Distributeur",
							((distributor.distributorIndex + 1) + " : Net Port invalide, V\u00E9rifier les param\u00E8tres distributeur."),
							3);
			return;
		}

		if (sequence == 0) {
			Alerts
					.askOk(
							"Distributeur",
							"( "
									+ (distributor.distributorIndex + 1)
									+ " ) : Code PIN invalide, Consulter votre solde.",
							3);
			return;
		}

		Thread zThread = new ParamUpdateThread();
		// Unlike the balance check, the wait alert is shown here, before the thread starts, not by
		// the worker.
		Alerts
				.showAlert(
						"MAJ Param\u00E8tres",
						"Connexion en cours ("
								+ (distributor.distributorIndex + 1)
								+ "), Veuillez patienter",
						1);
		zThread.start();
	}

	private static void reportConnectionFailure() {

		MainMidlet.getInstance().getTransferForm().refreshLayout();
		Alerts
				.askOk(
						"MAJ Param\u00E8tres",
						"Echec de Connexion au Distributeur : "
								+ (distributor.distributorIndex + 1),
						5);
	}

	static void runParamUpdate() {

		try {
			
			NetTransfer.openConnection(distributorId, port);
			// The body is prefixed by padTwoDigits of its length plus 2. If formatSixDigits yields
			// 000123 and the sequence is 7, the 10-character "52000123*7" goes out with count 12.
			String zString = "52" + Distributor.formatSixDigits(deviceId) + "*"
					+ sequence;
			String zString2 = Distributor.padTwoDigits(zString.length() + 2)
					+ zString;

			// A failed send resets NetTransfer and reports failure; unlike BalanceCheck, it does
			// not set ConfigStore.dirty.
			if (!NetTransfer.sendAndClose(zString2)) {
				NetTransfer.reset();
				reportConnectionFailure();
				return;
			}

			response = NetTransfer.readResponse(2);

			// The trailing \n and then the trailing \r are removed, so \r\n endings vanish; a
			// reply that is empty after this counts as no reply.
			if (response.endsWith("\n"))
				response = response.substring(0, response.length() - 1);
			if (response.endsWith("\r"))
				response = response.substring(0, response.length() - 1);

			if (response.equals("")) {
				NetTransfer.reset();
				Alerts
						.askOk(
								"MAJ Param\u00E8tres",
								"Echec 0 de Connexion au Distributeur : "
										+ (distributor.distributorIndex + 1),
								5);
				return;
			}

			else if (DistributorMessage.parseReply(response)) {
				// Fees and tariff come from the fields parseReply filled in. They are applied
				// before the forms are refreshed and before saveDistributors, so both forms and
				// the store see the new values.
				distributor.configureFees(DistributorMessage.minimumAmount, DistributorMessage.lowThreshold, DistributorMessage.midThreshold, DistributorMessage.maxTransfer, DistributorMessage.feeLow, DistributorMessage.feeMid, DistributorMessage.feeHigh, DistributorMessage.percentMode, DistributorMessage.bonus);
				distributor.configureTariff(DistributorMessage.feeA, DistributorMessage.feeB, DistributorMessage.feeC, DistributorMessage.feeD, DistributorMessage.extraFee, DistributorMessage.useSpecialFee, DistributorMessage.useDiscount, DistributorMessage.commissionCode, DistributorMessage.allowTransfer, DistributorMessage.typeCode, DistributorMessage.note, DistributorMessage.groEnabled, DistributorMessage.commandCount, DistributorMessage.commandNames);
				
				// The serial number is the address launch passes to openConnection, so later
				// exchanges connect to the new serialNumber.
				distributor.setSerialNumber(DistributorMessage.serialNumber);
				ConfigStore.setTimestamp(System.currentTimeMillis());

				MainMidlet.getInstance().getDistributorEditForm().showDistributor(distributor);
				MainMidlet.getInstance().getDistributorInfoForm().showDistributor(distributor);
				DistributorRegistry.saveDistributors();

				Alerts
						.askOk(
								"MAJ Param\u00E8tres",
								"Les Param\u00E8tres de distributeur ("
										+ (distributor.distributorIndex + 1)
										+ ") sont \u00E0 jour",
								2);
			}

			else {
				NetTransfer.reset();
				Alerts
						.askOk(
								"MAJ Param\u00E8tres",
								"Echec 1 de Mis-A-Jour des Param\u00E8tres de Distributeur : "
										+ (distributor.distributorIndex + 1),
								5);
			}
			NetTransfer.reset();

			return;

		}

		catch (Exception zEx) {
			// Any exception resets NetTransfer and shows the connection-failure alert.
			NetTransfer.reset();
			reportConnectionFailure();
			return;
		}

	}
}
