/*
 * Stand-in for the device's microphone, as MediaRecorder hears it: Robolectric's MediaRecorder
 * records nothing, and getMaxAmplitude gives the level that the host last set (silence, 0, until
 * then). Registered for every test in robolectric.properties.
 */
package androidhost;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
	private static volatile int level;

	/** What the microphone hears from now on, as an amplitude of 0 to 32767. */
	public static void hear(int amplitude) {
		level = amplitude;
	}

	@Implementation
	protected int getMaxAmplitude() {
		return level;
	}
}
