/*
 * Plays one MIDI resource. The setters only store the path, volume and loop count. play reads them
 * to build a fresh Player, realizes it, applies the loops and volume, then starts it. close
 * releases the current Player, and play calls it first.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one tune through javax.microedition.media. setLoopCount sets the loop count (-1 loops
 * forever); play starts playback.
 */
public final class MusicPlayer {
	private String music;
	private int volume = 100;
	private int loops = -1;
	private Player player;

	public void setMusic(String path) {
		music = path;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public void setLoopCount(int loops) {
		this.loops = loops;
	}

	public void play() {
		// Stopping the old tune first means a play call with no music set just silences playback.
		close();
		if (music == null || music.length() == 0) {
			return;
		}
		try {
			InputStream in = BattleCanvas.openResource(MusicPlayer.class, music);
			if (in == null) {
				return;
			}
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.setLoopCount(loops);
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(volume);
			}
			player.start();
		} catch (Exception e) {
			player = null;
		}
	}


	public void close() {
		if (player != null) {
			try {
				player.close();
			} catch (Exception e) {
			}
			player = null;
		}
	}
}
