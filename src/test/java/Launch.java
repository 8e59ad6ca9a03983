import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidhost.AndroidHost;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts one copy's start screen under Robolectric with the host
 * part in place, waits for its import, opens the screen it starts, prints each list row and
 * writes a picture of that screen to target/screen.png. -Dactivity names the start screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		AndroidHost.start();
		// The default start screen, unless -Dactivity names another.
		String name = System.getProperty("activity", "ye.JJRingMaker.JJRingMakerActivity");
		AndroidHost.open(new Intent().setClassName(RuntimeEnvironment.getApplication(), name));
		// Waits up to 60 s for the import to finish and open the next screen.
		Activity next = AndroidHost.openNextActivity(60000);
		System.out.println("Opened " + next.getClass().getName());
		// The next screen is expected to be a list screen with android.R.id.list.
		ListView list = next.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			StringBuilder row = new StringBuilder();
			// A null convertView makes the adapter build a fresh row view.
			texts(adapter.getView(i, null, list), row);
			System.out.println("  " + row.toString().trim());
		}
		View screen = next.getWindow().getDecorView();
		// Uses the decor view's laid-out size. PNG is lossless, so the quality value 100 has no
		// effect.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Collects TextView texts depth-first, each followed by two spaces.
	 */
	private static void texts(View view, StringBuilder out) {
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append("  ");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
