package se.raldavel.mandelbrotmobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's display, which Robolectric does not have: a shadow of SurfaceView whose
 * holder has a surface the size of the view, backed by a bitmap (the screen). The surface comes up
 * when the view is attached to its window, and lockCanvas gives a Canvas over the screen, or null
 * while the view has no size yet. Named in @Config(shadows = ...) by the start and the tests.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
	private final Surface surface = new Surface();

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
			callback.surfaceCreated(surface);
		}
	}

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return surface;
	}

	/** The screen as last posted; read it while holding the holder's lock. */
	public Bitmap getScreen() {
		return surface.screen;
	}

	/** The canvas over the screen, which keeps what was drawn on it. */
	public Canvas getCanvas() {
		return surface.canvas;
	}

	private class Surface extends FakeSurfaceHolder {
		Bitmap screen;
		Canvas canvas;

		@Override
		public synchronized Canvas lockCanvas() {
			int w = realView.getWidth();
			int h = realView.getHeight();
			if (w == 0 || h == 0) {
				return null;
			}
			if (screen == null || screen.getWidth() != w || screen.getHeight() != h) {
				screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				// A new surface is opaque black, so what the app leaves undrawn shows black.
				screen.eraseColor(0xFF000000);
				canvas = new Canvas(screen);
			}
			return canvas;
		}
	}
}
