/*
 * Plays numbered MIDI resources through one shared static Player; play stores the id and loop
 * mode, swaps in a freshly started player, then applies the canvas volume, which setVolume uses to
 * mute, resume or adjust.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class MusicPlayer {

	public static Player player;
	public static int musicId,loopMode;

	public static void release() {
		try {
			if (player != null) {
				if(player.getState() == Player.STARTED){
					player.stop();
					player.deallocate();
				}else if(player.getState() == Player.REALIZED){
					player.prefetch();
				}
				player.close();
				player = null;
				System.gc();
			}
		} catch (Exception e) {

		}
	}
	
	public static void play(int _loopMode,int _musicId){
		if(_musicId < 0){
			return ;
		}
		// Stored before the volume check so a later nonzero setVolume can start this track.
		musicId = _musicId;
		loopMode = _loopMode;
		if(GameCanvas.musicVolume==0) return;
		try {
			release();
			
			player = Manager.createPlayer(new DataInputStream("".getClass()
					.getResourceAsStream("/" + musicId
									+ ".mid")), "audio/midi");

			player.realize();
			player.prefetch();
			// Mode 1 plays once; any other mode loops forever.
			if(_loopMode==1)
				player.setLoopCount(1);
			else
				player.setLoopCount(-1);
			player.start();

			setVolume(GameCanvas.musicVolume);

		} catch (Exception e) {
		}
	}

	
	// 设置音频的级别
	public static void setVolume(int n) {
		if (n == 0) {
			release();
		} else if (player == null) {
			// A play-once track is not restarted when volume returns.
			if(loopMode==1)
				return;
			play(loopMode,musicId);
		} else {
			try {
				((VolumeControl) player.getControl("VolumeControl"))
						.setLevel(n);
			} catch (Exception e) {

			}
		}
	}
	
}
