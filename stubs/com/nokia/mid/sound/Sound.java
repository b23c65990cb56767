package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in for the Nokia UI API's Sound: a WAV is handed on to MMAPI's Manager.createPlayer. A
 * sound this machine cannot play (no audio device, or a Nokia tone) stays silent.
 */
public class Sound {
	private Player player;
	private int gain = 255;

	public Sound(byte[] data, int type) {
		if (type == 5) { // the Nokia API's FORMAT_WAV
			try {
				player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
				player.realize();
			} catch (Exception e) {
				player = null;
			}
		}
	}

	/** Nokia gain runs from 0 to 255; MMAPI's level from 0 to 100. */
	public void setGain(int gain) {
		this.gain = gain;
	}

	/** A loop count of 0 repeats forever. */
	public void play(int loop) {
		if (player == null) {
			return;
		}
		try {
			player.stop();
			player.setMediaTime(0);
			player.setLoopCount(loop == 0 ? -1 : loop);
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(gain * 100 / 255);
			}
			player.start();
		} catch (Exception e) {
		}
	}

	public void stop() {
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (Exception e) {
		}
	}
}
