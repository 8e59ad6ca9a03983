/*
 * Stand-in for the parts of the Android system that this app relies on and that Robolectric, its
 * host here, leaves out or does differently: media info for MediaPlayer, the system media
 * provider and its scanner (MediaProvider), external storage at /sdcard, and the system's part in
 * startActivity and startService, which Robolectric only records. It also starts the online
 * ringtone library's stand-in (LibraryServer). Used by the start command and by the tests alike.
 */
package androidhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public final class AndroidHost {
	/** Every clip plays this long: a data source given as a file descriptor does not tell its file. */
	public static final int MEDIA_DURATION_MS = 5000;

	private static final Map<String, Service> services = new HashMap<String, Service>();
	private static int startId;

	private AndroidHost() {
	}

	/** Sets the host up for the application that Robolectric has just made. */
	public static void start() throws IOException {
		LibraryServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// Every source gets the fixed 5000 ms whatever its file, whereas a device's MediaPlayer
		// reports the clip's own length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scan.addDataScheme("file");
		app.registerReceiver(new MediaProvider.Scanner(), scan);
		ShadowMicrophone.quiet();
		services.clear();
		startId = 0;
	}

	/** Runs the main thread until it is idle, handing each started or stopped service its call. */
	public static void idle() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			Intent intent;
			while ((intent = app.getNextStartedService()) != null) {
				// The value onStartCommand returns is ignored and flags are always 0, whereas
				// Android uses that value to decide on a restart.
				service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
				busy = true;
			}
			while ((intent = app.getNextStoppedService()) != null) {
				Service stopped = services.remove(intent.getComponent().getClassName());
				if (stopped != null) {
					stopped.onDestroy();
				}
			}
		}
	}

	/** The one running instance of a service class, created on its first start. */
	public static Service service(String className) {
		Service service = services.get(className);
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, service);
		}
		return service;
	}

	/** The intent of the next startActivity, waiting up to timeoutMs for background work to send it. */
	public static Intent nextStartedActivity(long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null || System.currentTimeMillis() > end) {
				return intent;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}

	/** Builds, creates, starts and resumes the activity that the app started next. */
	public static Activity openNextActivity(long timeoutMs) {
		Intent intent = nextStartedActivity(timeoutMs);
		if (intent == null || intent.getComponent() == null) {
			throw new IllegalStateException("no activity of this app was started: " + intent);
		}
		return open(intent);
	}

	/** Builds, creates, starts and resumes the activity that the intent names. */
	public static Activity open(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
