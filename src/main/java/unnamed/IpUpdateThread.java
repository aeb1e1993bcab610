/*
 * Thread that queries the server through ServerClient.queryStatus and, only when that returns
 * true, refreshes the form through SettingsForm.showUpdateStatus.
 */
package unnamed;

final class IpUpdateThread
extends Thread {
    private final SettingsForm form;

    IpUpdateThread(SettingsForm form) {
        this.form = form;
    }

    @Override
    public final void run() {
        if (ServerClient.queryStatus()) {
            SettingsForm.showUpdateStatus(this.form);
        }
    }
}
