/*
 * Worker thread whose run executes ParamUpdate.runParamUpdate; ParamUpdate.launch starts it.
 */
package unnamed;

final class ParamUpdateThread extends Thread {
    public final void run() {
	ParamUpdate.runParamUpdate();
    }
}
