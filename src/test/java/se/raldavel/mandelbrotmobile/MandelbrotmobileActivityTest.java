/*
 * Each test drives a real MandelbrotmobileActivity through the helpers in Launch, which start it
 * and wait until its tiles are drawn and posted to the screen bitmap. Input reaches the app as
 * MotionEvents sent to the view or as menu clicks on the activity's shadow. The tests then check
 * the view's mag and position, the image's bounds, screen pixels, or the lines and text kept in
 * the canvas's draw history. Most tests call drawn first, because the image refuses requests while
 * its tiles are still drawing.
 */
package se.raldavel.mandelbrotmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.raldavel.mandelbrotmobile.Launch.drawn;
import static se.raldavel.mandelbrotmobile.Launch.launch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

/** Tap, drag, the menu and pause/resume, through the app as it joins itself, on the display stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplaySurfaceView.class)
public class MandelbrotmobileActivityTest {
	/**
	 * JUnit makes a new instance for each test, so these initialisers give every test its own
	 * freshly launched activity and view.
	 */
	ActivityController<MandelbrotmobileActivity> controller = launch();
	MandelbrotmobileActivity activity = controller.get();
	MandelbrotView view = activity.mandelbrot;

	void touch(int action, int x, int y) {
		// Down and event times are both 0 and the meta state is 0; only the action and position
		// matter to the view.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Where a pixel lands at mag 2 centred on 0,0, the shorter side (the width) spanning -2..2. */
	double real(int x) {
		// If the width were 480, real(100) = -2 + 100 * 4 / 480 ≈ -1.1667.
		return -2 + x * 4.0 / view.getWidth();
	}

	double imag(int y) {
		// The height uses the width's scale, so the top edge sits at -2h/w; with w = 480 and h =
		// 800, imag(150) = -3.3333 + 1.25 ≈ -2.0833.
		return -2.0 * view.getHeight() / view.getWidth() + y * 4.0 / view.getWidth();
	}

	ShadowCanvas canvas() {
		ShadowDisplaySurfaceView display = Shadow.extract(view);
		// The drawing thread writes to this canvas, so its history is read while holding the
		// holder's lock.
		return shadowOf(display.getCanvas());
	}

	@Test
	public void startDrawsTheSetOverTheWholeView() throws Exception {
		Bitmap screen = drawn(view);
		assertEquals(view.getWidth(), screen.getWidth());
		assertEquals(0xFF000000, screen.getPixel(view.getWidth() / 2, view.getHeight() / 2));
		// The corners escape at once, and every row reaches the right edge, which lies outside the set.
		assertEquals(view.image.c[1], screen.getPixel(1, 1));
		for (int y = 0; y < view.getHeight(); y++) {
			assertNotEquals("row " + y, 0xFF000000, screen.getPixel(view.getWidth() - 1, y));
		}
	}

	@Test
	public void tapShowsACrosshairThenZoomsInByFourAroundThePoint() throws Exception {
		drawn(view);
		touch(MotionEvent.ACTION_DOWN, 100, 150);
		long end = System.currentTimeMillis() + 5000;
		// Holding the finger down draws a crosshair of two lines; this waits up to 5 s for both of
		// them.
		while (canvas().getLinePaintHistoryCount() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		synchronized (view.getHolder()) {
			ShadowCanvas.LinePaintHistoryEvent line = canvas().getDrawnLine(0);
			assertEquals(100, line.startX, 0);
			assertEquals(150 - view.r, line.startY, 0);
			assertEquals(150 + view.r, line.stopY, 0);
		}
		touch(MotionEvent.ACTION_UP, 100, 150);
		// Zooming in by four takes mag from 2 to 0.5 and the real span from 4 to 1.
		assertEquals(0.5, view.getMag(), 0);
		assertEquals(real(100), view.getPosX(), 1e-9);
		assertEquals(imag(150), view.getPosY(), 1e-9);
		assertEquals(1.0, view.image.realMax - view.image.realMin, 1e-9);
	}

	@Test
	public void dragMakesTheLiftPointTheCentre() throws Exception {
		drawn(view);
		touch(MotionEvent.ACTION_DOWN, 100, 150);
		touch(MotionEvent.ACTION_MOVE, 120, 160);
		// The view moves its centre to where the finger lifts, not where it went down, and keeps
		// mag 2.
		touch(MotionEvent.ACTION_UP, 200, 300);
		assertEquals(2, view.getMag(), 0);
		assertEquals(real(200), view.getPosX(), 1e-9);
		assertEquals(imag(300), view.getPosY(), 1e-9);
	}

	@Test
	public void resetGoesBackToMagTwoOnTheOrigin() throws Exception {
		drawn(view);
		tap(100, 150);
		// This waits again so the reset is not dropped while the zoomed-in tiles are still
		// drawing.
		drawn(view);
		shadowOf(activity).clickMenuItem(R.id.reset);
		assertEquals(2, view.getMag(), 0);
		assertEquals(0, view.getPosX(), 0);
		assertEquals(0, view.getPosY(), 0);
	}

	@Test
	public void zoomOutShowsFourTimesMoreAroundTheSameCentre() throws Exception {
		drawn(view);
		tap(100, 150);
		Bitmap zoomedIn = drawn(view);
		double width = view.image.realMax - view.image.realMin;
		shadowOf(activity).clickMenuItem(R.id.zoomout);
		assertEquals(2, view.getMag(), 0);
		assertEquals(real(100), view.getPosX(), 1e-9);
		assertEquals(imag(150), view.getPosY(), 1e-9);
		// The span before was 1 after the tap, so 4 * width is 4.
		assertEquals(4 * width, view.image.realMax - view.image.realMin, 1e-9);
		assertFalse(drawn(view).sameAs(zoomedIn));
	}

	@Test
	public void settingsTurnsOnThePositionText() throws Exception {
		drawn(view);
		shadowOf(activity).clickMenuItem(R.id.settings);
		controller.pause();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// Clicking the first list item turns on the boolean preference under the key position,
		// which the next line reads.
		settings.getListView().performItemClick(null, 0, 0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("position", false));

		// On resume the view reads the preference and draws Mag, X and Y as text over the image.
		controller.resume();
		drawn(view);
		List<String> texts = new ArrayList<>();
		synchronized (view.getHolder()) {
			for (int i = 0; i < canvas().getTextHistoryCount(); i++) {
				texts.add(canvas().getDrawnTextEvent(i).text);
			}
		}
		assertTrue(texts.toString(), texts.contains("Mag=2.0"));
		assertTrue(texts.toString(), texts.contains("X=0.0"));
		assertTrue(texts.toString(), texts.contains("Y=0.0"));
	}

	@Test
	public void aboutShowsTheCreator() {
		shadowOf(activity).clickMenuItem(R.id.about);
		assertEquals(activity.getString(R.string.creator), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pauseStoresTheViewAndResumeRestoresIt() throws Exception {
		drawn(view);
		tap(100, 150);
		Bitmap before = drawn(view);
		controller.pause();
		// The stored string is mag, X and Y separated by single spaces.
		assertEquals("0.5 " + real(100) + " " + imag(150), activity
				.getSharedPreferences("MANDELBROT_FILE", 0).getString("MANDELBROT_DATA", null));
		// Destroyed, as on rotation, the old activity's drawing and worker threads end.
		controller.stop().destroy();
		view.thread.join(2000);
		assertFalse(view.thread.isAlive());
		for (Thread worker : view.image.thread) {
			worker.join(2000);
			assertFalse(worker.isAlive());
		}

		MandelbrotView restored = launch().get().mandelbrot;
		assertEquals(0.5, restored.getMag(), 0);
		// A delta of 0 works because Double.toString gives back exactly the stored value when
		// parsed.
		assertEquals(real(100), restored.getPosX(), 0);
		assertEquals(imag(150), restored.getPosY(), 0);
		assertTrue(drawn(restored).sameAs(before));
	}

	@Test
	public void requestsAreDroppedWhileTilesAreDrawing() throws Exception {
		drawn(view);
		tap(100, 150);
		// Right after the tap the tiles are still drawing, so the second tap and each setter below
		// return false and change nothing.
		assertTrue(view.image.checkBusy());
		tap(100, 150);
		assertEquals(0.5, view.getMag(), 0);
		assertFalse(view.image.setDirty());
		assertFalse(view.image.setPos(10, 10));
		assertFalse(view.image.setOrigin(1, 1));
		assertFalse(view.image.setMag(1));
		assertEquals(0.5, view.getMag(), 0);
		assertEquals(real(100), view.getPosX(), 1e-9);
	}

	@Test
	public void zoomOutIsCappedAtMagTwo() throws Exception {
		drawn(view);
		shadowOf(activity).clickMenuItem(R.id.zoomout);
		assertEquals(2, view.getMag(), 0);
		assertEquals(4, view.image.realMax - view.image.realMin, 1e-9);
	}

	@Test
	public void paletteIndexIsTheEscapeCountModSixtyAndBlackForTheSet() {
		MandelbrotImage image = new MandelbrotImage();
		// The point 2+2i escapes on the first iteration, giving palette index 1.
		assertEquals(1, image.cal_pixel(2, 2, 2));
		// 0.2505 escapes after 139 iterations.
		assertEquals(139 % 60, image.cal_pixel(0.2505, 0, 2));
		// The origin never escapes, so it gets index 60, which maps to black.
		assertEquals(60, image.cal_pixel(0, 0, 2));
		assertEquals(0xFF000000, image.c[60]);
	}
}
