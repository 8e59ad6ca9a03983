/*
 * Stand-in for the device's microphone, as MediaRecorder hears it: Robolectric's MediaRecorder
 * records nothing, and getMaxAmplitude gives the level that the host last set (silence, 0, until
 * then). As on a device, start() fails while another app holds the microphone, and stop() fails
 * when the take holds no audio yet; a recorder whose stop() failed refuses a second stop().
 * Registered for every test in robolectric.properties.
 */
package androidhost;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
	private static volatile int level;
	private static volatile boolean held;
	private static volatile boolean noAudio;
	private boolean stopFailed;

	/** What the microphone hears from now on, as an amplitude of 0 to 32767. */
	public static void hear(int amplitude) {
		level = amplitude;
	}

	/** Whether another app holds the microphone from now on. */
	public static void heldElsewhere(boolean isHeld) {
		held = isHeld;
	}

	/** The next take stopped holds no audio, as a very short one on a device. */
	public static void nextTakeHasNoAudio() {
		noAudio = true;
	}

	/** Silence, a free microphone and takes with audio: the host at its start. */
	public static void quiet() {
		hear(0);
		heldElsewhere(false);
		noAudio = false;
	}

	@Implementation
	protected void start() {
		if (held) {
			throw new IllegalStateException("start failed: microphone in use");
		}
		super.start();
	}

	@Implementation
	protected void stop() {
		if (stopFailed) {
			throw new IllegalStateException();
		}
		if (noAudio) {
			noAudio = false;
			stopFailed = true;
			throw new RuntimeException("stop failed: no audio");
		}
		super.stop();
	}

	@Implementation
	protected int getMaxAmplitude() {
		// Gives the set level on every call, whereas a device gives the peak since the previous
		// call.
		return level;
	}
}
