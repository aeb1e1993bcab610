/*
 * Runnable that passes its screen to ClientListScreen.deleteClient when run.
 */
package unnamed;

final class ClientDeleteTask implements Runnable {

    private final ClientListScreen form;

    ClientDeleteTask(ClientListScreen form) {
        this.form = form;
    }

    public void run() {
        ClientListScreen.deleteClient(form);
    }
}
