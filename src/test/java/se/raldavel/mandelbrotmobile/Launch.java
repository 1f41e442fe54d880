package se.raldavel.mandelbrotmobile;

import static org.junit.Assert.assertFalse;
import static org.robolectric.shadow.api.Shadow.extract;

import android.app.Instrumentation;
import android.graphics.Bitmap;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start: Android's part, played by Robolectric. Launches MandelbrotmobileActivity on the display
 * stand-in, waits until every tile is drawn and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplaySurfaceView.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Bitmap screen = drawn(launch().get().mandelbrot);
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Starts the activity as a phone does, in touch mode: a touched screen gives a clickable view no
	 * focus, so no focus highlight is drawn.
	 */
	static ActivityController<MandelbrotmobileActivity> launch() {
		new Instrumentation().setInTouchMode(true);
		return Robolectric.buildActivity(MandelbrotmobileActivity.class).setup();
	}

	/**
	 * Waits, at most 20 s, until the view has an image whose tiles are all drawn and shown; returns a
	 * copy of the screen.
	 */
	static Bitmap drawn(MandelbrotView view) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while ((view.image == null || view.startThreads < 2 || view.image.checkBusy())
				&& System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertFalse("tiles still drawing", view.image == null || view.image.checkBusy());
		// The last column marks the image dirty; MandelbrotThread draws it on its next round.
		Thread.sleep(300);
		ShadowDisplaySurfaceView display = extract(view);
		synchronized (view.getHolder()) {
			return display.getScreen().copy(Bitmap.Config.ARGB_8888, false);
		}
	}
}
