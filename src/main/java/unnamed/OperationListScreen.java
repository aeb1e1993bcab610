/*
 * Lists the current entries from RecordManager, one row per operation, and routes its commands to
 * the MainMidlet controller. Rows are rebuilt in array order, so row i stands for operations[i],
 * which showOperation relies on. Show, total and export fall back to controller.reset() when the
 * list is empty; errors while loading or handling a command are swallowed.
 */
package unnamed;

import abbn.j2me.trsms.MainMidlet;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class OperationListScreen extends ListScreen implements CommandListener {

	private MainMidlet controller;
	/**
	 * The entries behind the rows, in the same order; replaced on each reload.
	 */
	private Operation[] operations;
	private Command backCommand;
	private Command cancelCommand;
	private Command showCommand;
	private Command totalCommand;
	private Command exportCommand;

	public OperationListScreen(MainMidlet controller) {
		super("Op\u00e9rations ", List.IMPLICIT);
		this.controller = controller;

		backCommand = new Command("Retour", Command.BACK, 1);
		cancelCommand = new Command("Annuler", Command.EXIT, 2);
		exportCommand = new Command("Exporter", Command.ITEM, 3);
		totalCommand = new Command("Total", Command.ITEM, 4);
		showCommand = new Command("Afficher", Command.OK, 5);

		addCommand(backCommand);
		addCommand(cancelCommand);
		addCommand(exportCommand);
		addCommand(totalCommand);
		addCommand(showCommand);
		setCommandListener(this);

		// Choosing a row fires showCommand, the same as the Afficher menu entry.
		setSelectCommand(showCommand);
		// Rows are filled once here; refreshOperations rebuilds them later.
		loadOperations();
	}

	/**
	 * Each row holds the 1-based position, the time, an optional rank, the target number, a
	 * sequence or stock mark and the amount. With i 0, time "10:00", getRank() 1, getSequence() -1
	 * and a state other than 90, the row is "1. 10:00(2)," followed by the target, " => " and the
	 * amount.
	 */
	private void loadOperations() {
		StringBuffer items = null;
		String number = null;
		String amount = null;
		int rank = 0;
		int sequence = 0;
		try {
			operations = RecordManager.getCurrentEntries();
			// Cleared only after the new entries are read, so a failing read leaves the previous
			// rows in place.
			deleteAll();
			for (int i = 0; i < operations.length; i++) {
				// Rank and sequence are shifted by one, so -1 means none and is left out, while 0
				// shows as 1.
				rank = operations[i].getRank() + 1;
				number = String.valueOf(i + 1) + ". " + operations[i].getTime();
				if (rank > 0)
					number += "(" + rank + "),";
				sequence = operations[i].getSequence() + 1;
				// state 90 marks a stocked operation
				if (operations[i].state == 90) {
					amount = operations[i].getTargetNumber() + " S => " + operations[i].getAmount();
				} else if (sequence > 0) {
					amount = operations[i].getTargetNumber() + " (" + sequence + ") => " + operations[i].getAmount();
				} else {
					amount = operations[i].getTargetNumber() + " => " + operations[i].getAmount();
				}
				items = new StringBuffer().append(number).append(amount);
				append(items.toString(), null);
			}
			// The title carries the code of the first operation; with no operations it stays
			// plain.
			if (operations.length > 0)
				setTitle(new StringBuffer("Op\u00e9rations ").append(operations[0].getCode()).toString());
			else
				setTitle("Op\u00e9rations ");
		} catch (Exception e) {

		}
	}

	/**
	 * Rebuilds the rows from the operations of the day last chosen in the history.
	 */
	public final void refreshOperations() {
		loadOperations();
	}

	public final void commandAction(Command command, Displayable displayable) {

		new StringItem("", "");
		if (command == null)
			return;
		try {
			if (command == backCommand) {
				controller.showHistory();
				return;
			}
			if (command == showCommand) {
				int index;
				if (size() <= 0) {
					controller.reset();
					return;
				}
				if ((index = getSelectedIndex()) >= 0) {
					controller.showOperation(operations[index]);
					// The number shown is 1-based, matching the row label.
					controller.showOperationNumber(index + 1);
				}
				return;
			}
			if (command == totalCommand) {
				int index;
				if (size() <= 0) {
					controller.reset();
					return;
				}
				// A selection is required, but the totals come from OperationRepository, not from
				// the selected row.
				if ((index = getSelectedIndex()) >= 0) {
					controller.showTotals(OperationRepository.getTotals());
				}
				return;
			}
			if (command == exportCommand) {
				String fileName = null;
				if (size() <= 0) {
					controller.reset();
					return;
				}
				fileName = OperationRepository.exportOperations(operations);
				// An empty file name is reported as already saved; otherwise the message names the
				// file.
				if (fileName.length() <= 0)
					Alerts.askOk("Info", "La liste des op\u00e9rations est d\u00e9j\u00e0 enregistr\u00e9e !", 1);
				else
					Alerts.askOk("Info",
							new StringBuffer().append("La liste des op\u00e9rations est enregistrer sous :")
									.append(fileName).toString(),
							1);
				return;
			}
			if (command == cancelCommand) {
				controller.reset();
			}
			return;
		} catch (Exception e) {

		}
	}

}
