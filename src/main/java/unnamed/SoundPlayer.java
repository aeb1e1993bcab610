/*
 * Plays a sound bundled with the application, choosing the MIME type from the file extension. One
 * static player is shared by all instances: each play closes the previous player, loads the new
 * one, starts it at full volume and keeps the caller about half a second. The listener callback
 * closes the player when playback reaches its end.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {

	/**
	 * Static and volatile because it is replaced in play and closed from the listener callback.
	 */
	private static volatile Player player = null;
	private static Class systemClass;

	public SoundPlayer(final String file) {
		if (file != null)
			play(file);
	}

	/**
	 * Looks the file up as a class-path resource through java.lang.System; a missing resource or a
	 * failing createPlayer leaves player null and gives false. realize errors are ignored, so
	 * start may still be called on an unrealized player.
	 */
	private synchronized boolean loadMedia(String file, String type) {
		InputStream inputStream;
		VolumeControl match;
		inputStream = (systemClass == null ? (systemClass = loadClass("java.lang.System")) : systemClass)
				.getResourceAsStream(file);
		if (inputStream != null) {
			try {
				player = Manager.createPlayer(
						inputStream, type);
			} catch (Exception e) {

				player = null;
				try {
					inputStream.close();
				} catch (Exception nil) {
				}
			}
		}
		if (player != null) {
			try {
				player.realize();
			} catch (Exception e) {

			}
			player.addPlayerListener(this);
			// 100 is the top of the VolumeControl range; the level is set only when the player
			// offers that control.
			if ((match = (VolumeControl) player.getControl("VolumeControl")) != null) {
				match.setLevel(100);
			}
			return true;
		}

		return false;
	}

	/**
	 * An unknown extension leaves type null, so nothing plays and false is returned; "a.mp3", for
	 * example, gives "audio/mpeg".
	 */
	private boolean play(String file) {
		boolean ok = false;
		try {
			String type = null;
			closePlayer();
			if (file.endsWith("amr"))
				type = "audio/amr";
			else if (file.endsWith("mp3"))
				type = "audio/mpeg";
			else if (file.endsWith("wav"))
				type = "audio/x-wav";
			else if (file.endsWith("ogg"))
				type = "audio/x-ogg";
			else if (file.endsWith("jts"))
				type = "audio/x-tone-seq";
			else if (file.endsWith("mid"))
				type = "audio/midi";
			if (type != null) {
				// The suffix is matched on the name as given, but the resource is loaded by its
				// lower-case form.
				if (loadMedia(file.toLowerCase(), type)) {
					ok = true;
					if (player != null) {
						try {
							player.start();
							int high = 0;
							// Five sleeps of 100 ms keep the caller about half a second after
							// start.
							while (high++ < 5) {
								try {
									Thread.sleep(100);
								} catch (Exception nil) {
								}
							}
						} catch (MediaException e) {
							ok = false;
						}
					}
				}
			}
		} catch (Exception ex) {
			ok = false;
		}
		return ok;

	}

	private static synchronized void closePlayer() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	/**
	 * Closes without clearing the field; it stays set until closePlayer sets it to null.
	 */
	private synchronized void handleEndOfMedia() {
		if (player != null)
			player.close();
	}

	public final synchronized void playerUpdate(Player eventPlayer, String event, Object eventValue) {
		if (event == "endOfMedia") {
			handleEndOfMedia();
		}
	}

	/**
	 * A missing class is turned into a NoClassDefFoundError.
	 */
	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

}
