/*
 * Background thread that plays one sound at a time through the Mobile Media API. Sounds are loaded
 * into numbered slots of byte streams. requestPlay only records a slot, and about every 100 ms the
 * thread, holding the class lock, starts the requested sound. A looped sound is requested again
 * once its stored duration has passed. All state is static, so every instance shares it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends Thread {
	/**
	 * Shared by all instances; run sets it true again on start.
	 */
	private static boolean running = true;
	private static Player player;
	private static boolean suspended;
	private static boolean enabled = true;
	private static int[] soundDurations;
	private static long lastStartTime;
	private static int requestedIndex;
	private static int playingIndex;
	private static ByteArrayInputStream[] soundData;
	private static int[] soundTypes;
	private static int loopMode;

	public SoundPlayer() {
		suspended = false;
		playingIndex = -1;
		requestedIndex = -1;
		soundDurations = new int[16];
		soundData = new ByteArrayInputStream[16];
		soundTypes = new int[16];
		lastStartTime = 0L;
	}

	/**
	 * Data is a type byte, a four-byte duration in ms and a flag. With the flag set, a short
	 * length and a UTF path name a class-path resource holding the sound. Otherwise the remaining
	 * length-6 bytes follow inline, 6 being the 1+4+1 header bytes. The sound takes the first
	 * empty slot. When all are full the arrays grow by 5 with new types -1. The slot number is
	 * returned.
	 */
	public final Integer loadSound(InputStream in, int length) throws IOException {
		DataInputStream inputStream = new DataInputStream(in);
		int slot = 0;
		int type = inputStream.readByte();
		// Find the first free slot.
		for (; slot < soundData.length && soundData[slot] != null; slot++) {
		}
		if (slot == soundData.length) {
			int newLength = soundData.length + 5;
			ByteArrayInputStream newSoundData[] = new ByteArrayInputStream[newLength];
			int newSoundTypes[] = new int[newLength];
			int newSoundDurations[] = new int[newLength];
			for (int i = soundData.length; i < newLength; i++) {
				newSoundData[i] = null;
				newSoundTypes[i] = -1;
			}
			for (int i = 0; i < soundData.length; i++) {
				newSoundData[i] = soundData[i];
				newSoundTypes[i] = soundTypes[i];
				newSoundDurations[i] = soundDurations[i];
			}
			soundData = newSoundData;
			soundTypes = newSoundTypes;
			soundDurations = newSoundDurations;
		}
		soundTypes[slot] = type;
		soundDurations[slot] = inputStream.readInt();
		length -= 6;
		byte soundBytes[];
		if (inputStream.readBoolean()) {
			int dataLength = inputStream.readShort();
			String path = inputStream.readUTF();
			InputStream inStream = getClass().getResourceAsStream(path);
			soundBytes = new byte[dataLength];
			new DataInputStream(inStream).readFully(soundBytes);
			inStream.close();
		} else {
			soundBytes = new byte[length];
			inputStream.readFully(soundBytes, 0, length);

		}
		soundData[slot] = new ByteArrayInputStream(soundBytes);
		soundTypes[slot] = type;
		return new Integer(slot);
	}

	/**
	 * Clears suspension and backdates lastStartTime, so a looped sound restarts about 30 ms later:
	 * now-(start-duration+30) reaches duration after 30 ms.
	 */
	public static void resetStartTime() {
		suspended = false;
		if (playingIndex != -1)
			lastStartTime = System.currentTimeMillis()
					- soundDurations[playingIndex] + 30;
	}

	public static boolean isPlaying() {
		if ((playingIndex != -1) && (player.getState() == Player.STARTED)) {
			return true;
		}
		return false;
	}

	public final void run() {
		running = true;
		while (running) {
			synchronized (SoundPlayer.class) {
				try {
					tick();
				} catch (Exception ex) {
				}
			}
			Thread.yield();
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
		}
	}

	public static void setMuted(boolean muted) {
	}

	private static void closePlayer() {
		try {
			if (player != null) {
				player.close();
			}
		} catch (Exception rex) {
		} finally {
			player = null;
		}
	}

	public final void tick() {
		processRequest();
	}

	public final void stopPlayback() {
		if (playingIndex != -1) {
			try {
				player.stop();
				closePlayer();
				playingIndex = -1;
			} catch (Exception ex) {
			}
		}

		requestedIndex = -1;
	}

	public static void setEnabled(boolean enable) {
		enabled = enable;
	}

	/**
	 * Static synchronized uses the class lock that run holds around tick, so a request is never
	 * changed mid-tick. loopMode 1 plays once and -1 loops.
	 */
	public static synchronized void requestPlay(int slot, boolean loop) {
		requestedIndex = slot;
		if (!loop) {
			loopMode = 1;
		} else {
			loopMode = -1;
		}
	}

	/**
	 * A null slot is reused by the next loadSound.
	 */
	public static void clearSound(int slot) {
		soundData[slot] = null;
		soundTypes[slot] = -1;
	}

	/**
	 * Requests stay discarded until resetStartTime clears the flag.
	 */
	public static void suspendPlayback() {
		suspended = true;
		if (playingIndex != -1) {
			try {
				player.stop();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Playing the same slot again reuses the prefetched player and rewinds it to 0. A new slot
	 * closes the old player and resets its stream to the start. Type 1 becomes MIDI, 3 AMR and 0
	 * WAV, and the volume is set to 100.
	 */
	private void processRequest() {
		if ((!enabled) || (suspended)) {
			requestedIndex = -1;
			return;
		}
		if (requestedIndex != -1) {
			if (playingIndex != -1) {
				try {
					player.stop();
				} catch (Exception e) {
					requestedIndex = -1;
				}
			}
			try {
				if (playingIndex != requestedIndex) {
					playingIndex = requestedIndex;
					closePlayer();
					soundData[playingIndex].reset();
					if (soundTypes[playingIndex] == 1) {
						player = Manager.createPlayer(
								soundData[playingIndex], "audio/midi");
					} else if (soundTypes[playingIndex] == 3) {
						player = Manager.createPlayer(
								soundData[playingIndex], "audio/amr");
					} else if (soundTypes[playingIndex] == 0) {
						player = Manager.createPlayer(
								soundData[playingIndex], "audio/x-wav");
					}
					player.realize();
					VolumeControl vc = (VolumeControl) player
							.getControl("VolumeControl");
					vc.setLevel(100);

					player.prefetch();
				}
				player.setMediaTime(0L);
				player.start();
				lastStartTime = System.currentTimeMillis();
				requestedIndex = -1;
			} catch (Exception ex) {
			}

		} else if ((playingIndex != -1) && (loopMode == -1)
				&& (System.currentTimeMillis() - lastStartTime >= soundDurations[playingIndex])) {
			requestPlay(playingIndex, true);
		}
	}

}
