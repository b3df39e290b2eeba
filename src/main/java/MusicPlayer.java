/*
 * Manages one MIDI Player loaded from a resource stream. load() replaces the current player unless
 * the same file name is already loaded, realizes it, and when a volume control exists sets level
 * 60 and prefetches. start() is ignored while the playing flag is set, and MediaExceptions from
 * start() and stop() are swallowed.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
	private Player player = null;
	private String currentFile = "xxx";
	private boolean playing = false;
	public MusicPlayer() {
		player = null;
		currentFile = "xxx";
		playing = false;
	}

	public final boolean load(String fileName) {
		boolean success = true;
		if (currentFile.compareTo(fileName) == 0) {
			return true;
		}
		currentFile = fileName;
		try {
			stop();
			close();
			player = Manager.createPlayer(getClass().getResourceAsStream(fileName), "audio/midi");
			if (player != null) {
				player.realize();
				VolumeControl c = (VolumeControl) player.getControl("VolumeControl");

				if (c != null) {
					c.setLevel(60);
					player.prefetch();
				}
			}
		} catch (Exception me) {
			if (player != null) {
				player.close();
			}
			player = null;
			success = false;
		}
		return success;
	}

	public final void close() {
		if (player != null) {
			playing = false;
			player.close();
			player = null;
		}
	}

	public final void stop() {
		try {
			if (player != null) {
				player.stop();
				playing = false;
			}
		} catch (MediaException me) {
		}
	}

	public final void start(boolean runForever) {
		if (playing) {
			return;
		}
		try {
			if (player != null) {
				if (runForever) {
					// A loop count of -1 repeats without end; 1 plays once.
					player.setLoopCount(-1);
				}
				else {
					player.setLoopCount(1);
				}
				player.start();
				playing = true;
			}
		} catch (MediaException me) {
		}
	}
}
