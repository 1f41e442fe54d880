/*
 * Displays a MandelbrotImage on a SurfaceView and turns touches into view changes. The constructor
 * starts a MandelbrotThread given this view and its holder, and the surface callbacks switch it on
 * and off through setRunnable. draw builds or sizes the image from the canvas, copies the 16 tile
 * bitmaps into a 4 by 4 grid, and overlays a crosshair and optional position text. dirty() starts
 * the workers once an image exists, using startThreads as a step counter, and reports whether a
 * repaint is due. A tap zooms in four times at that point; a drag recentres on the release point.
 */
package se.raldavel.mandelbrotmobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class MandelbrotView extends SurfaceView implements
		SurfaceHolder.Callback, View.OnTouchListener {

	Context context;
	int width = 0, height = 0;
	/**
	 * One tenth of the shorter canvas side, used as the crosshair arm length and the text line
	 * height.
	 */
	int r;

	Paint[] p;
	MandelbrotImage image;
	MandelbrotThread thread;
	SurfaceHolder holder;

	/**
	 * mark shows the crosshair while a finger is down; mx and my hold its last position.
	 */
	boolean mark, redraw;
	int mx, my;

	/**
	 * 0 before an image is sized, 1 once draw has sized it, 2 after dirty() has started the
	 * workers.
	 */
	int startThreads = 0;

	public MandelbrotView(Context context) {
		super(context);
		this.context = context;
		redraw = false;
		getHolder().addCallback(this);
		holder = null;
		thread = new MandelbrotThread(getHolder(), this);
		thread.start();

		setClickable(true);
		setOnTouchListener(this);

		image = null;

		int max = 256;
		p = new Paint[61];
		for (int i = 0; i < 10; i++) {
			p[i] = new Paint();
			p[i].setColor(((((255 - i) * 16) % max) * max)
					- max * max * max);
			p[i].setStyle(Style.FILL);

			p[10 + i] = new Paint();
			p[10 + i].setColor((((255 - i) * 16) % max) * max * max
					- max * max * max
					+ ((((255 - i) * 16) % max) * max));
			p[10 + i].setStyle(Style.FILL);

			p[20 + i] = new Paint();
			p[20 + i].setColor((((255 - i) * 16) % max) * max * max
					- max * max * max);
			p[20 + i].setStyle(Style.FILL);

			p[30 + i] = new Paint();
			p[30 + i].setColor((((255 - i) * 16) % max) * max * max
					- max * max * max
					+ (((255 - i) * 16) % max));
			p[30 + i].setStyle(Style.FILL);

			p[40 + i] = new Paint();
			p[40 + i]
					.setColor((((255 - i) * 16) % max) - max * max * max);
			p[40 + i].setStyle(Style.FILL);

			p[50 + i] = new Paint();
			p[50 + i].setColor((((255 - i) * 16) % max) * max
					- max * max * max
					+ (((255 - i) * 16) % max));
			p[50 + i].setStyle(Style.FILL);
		}
		p[p.length - 1] = new Paint();
		p[p.length - 1].setColor(0xFF000000); // Black
		p[p.length - 1].setStyle(Style.FILL);
	}

	public MandelbrotView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public MandelbrotView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
	}

	public void draw(Canvas c) {
		if (c != null) {
			super.draw(c);
			int h = c.getHeight();
			int w = c.getWidth();

			height = h;
			width = w;

			if (h > w)
				r = w / 10;
			else
				r = h / 10;

			// With no image yet, one is created at the canvas size; the dirty() call clears the
			// flag that init set.
			if (image == null) {
				image = new MandelbrotImage(w, h);
				image.dirty();
				if (startThreads == 0) {
					startThreads = 1;
				}
				Log.i("Creating image", "creating image");
			} else if (image.dispHeight == 0) {
				// An image made by setPos or setMag before layout has no bitmaps yet; init sizes
				// it and recomputes the bounds from its stored centre and mag.
				image.init(w, h);
				image.dirty();
				if (startThreads == 0) {
					startThreads = 1;
				}
			}

			Paint red = new Paint();
			red.setColor(0xFFFF0000);
			red.setTextSize(r * 0.5f);

			Paint white = new Paint();
			white.setColor(0xFFFFFFFF);
			white.setTextSize(r * 0.5f);

			// Holds the workers before their next plot while the tiles are copied.
			image.pause(true);
			for (int i = 0; i < MandelbrotImage.threads; i++) {
				// Tile i goes to column i%4 and row i/4, using the same integer split as calc, so
				// the tiles abut.
				c.drawBitmap(image.getBitmap(i), (i % 4) * w / 4, (i / 4) * h
						/ 4, null);
			}
			image.pause(false);
			if (mark) {
				c.drawLine(mx, my - r, mx, my + r, white);
				c.drawLine(mx - r, my, mx + r, my, white);
			}
			// The position preference is read on every draw, so a settings change shows at the
			// next repaint.
			boolean position = PreferenceManager
					.getDefaultSharedPreferences(context).getBoolean(
							"position", false);
			if (position) {
				c.drawText("Mag=" + image.getMag(), 0, r, white);
				c.drawText("X=" + image.getX(), 0, 2 * r, white);
				c.drawText("Y=" + image.getY(), 0, 3 * r, white);
			}
		}
		for (int i = 0; i < MandelbrotImage.threads; i++) {
			image.active[i] = false;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i("MandelbrotView", "surFaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("MandelbrotView", "surfaceCreated");
		this.holder = holder;
		thread.setRunnable(true);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("MandelbrotView", "surfaceDestroyed");
		thread.setRunnable(false);
	}

	public void reset() {
		// Mag is set first because setOrigin derives the bounds from it.
		image.setMag(2);
		image.setOrigin(0, 0);
		image.setDirty();
	}

	public void zoomout() {
		// Zooms out by 4, capped at mag 2, the reset view. Mag is set first because setOrigin
		// derives the bounds from it; the centre stays.
		double mag = image.getMag() * 4;
		if (mag > 2) {
			mag = 2;
		}
		image.setMag(mag);
		image.setOrigin(image.getX(), image.getY());
	}

	public boolean onTouch(View v, MotionEvent me) {
		int action = me.getAction();
		int x, y;

		switch (action) {
		case MotionEvent.ACTION_DOWN: // Press screen
			x = (int) me.getX();
			y = (int) me.getY();
			mx = x;
			my = y;
			mark = true;
			break;
		case MotionEvent.ACTION_MOVE: // Drag on screen
			x = (int) me.getX();
			y = (int) me.getY();
			mx = x;
			my = y;
			break;
		case MotionEvent.ACTION_UP: // Lift finger
			x = (int) me.getX();
			y = (int) me.getY();
			// A release at the last recorded point counts as a tap; any move event that changed
			// the position makes it a drag.
			if ((x == mx) && (y == my)) {
				if (!image.checkBusy()) {
					// Quarters the mag, then recentres so the new bounds use it; e.g. mag 2
					// becomes 0.5.
					image.setMag(image.getMag() / 4);
					image.setPos(x, y);
					Log.i("Changing position and magnification", "");
				} else {
					Log.i("Wait for it to complete", "");
				}
			} else {
				image.setPos(x, y);
				Log.i("Changing position", "changing position");
			}
			mark = false;
			Log.i("MandelbrotView", "onTouch " + x + " " + y + " " + mx + " "
					+ my);
			break;
		default:

		}
		// Returns false, so the event is not consumed.
		return false;
	}

	public void setPos(double x, double y) {
		// Creates an unsized image if none exists, so a restored view can be applied before the
		// first draw sizes it.
		if (image == null)
			image = new MandelbrotImage();
		image.setOrigin(x, y);
	}

	public void setMag(double mag) {
		if (image == null)
			image = new MandelbrotImage();
		image.setMag(mag);
	}

	public double getPosX() {
		// Returns 0 while no image exists.
		return (image != null) ? image.getX() : 0.;
	}

	public double getPosY() {
		return (image != null) ? image.getY() : 0.;
	}

	public double getMag() {
		return (image != null) ? image.getMag() : 0.;
	}

	public boolean dirty() {
		boolean tmp = false;
		if (image != null) {
			// Workers start here only once, after draw has sized the image.
			if (startThreads == 1) {
				Log.i("Creating threads ", "");
				image.startThreads();
				Log.i("Threads created", "");
				startThreads = 2;
			}
			// Repaints while a finger is down, after a worker has plotted, or while redraw is set;
			// before an image exists it always returns true so draw can create one.
			tmp = mark || image.dirty() || redraw;
		} else {
			Log.i("Checking Image", "No image yet");
			tmp = true;
		}
		return tmp;
	}

	public void stopThreads() {
		// Ends the drawing thread and the workers, which otherwise outlive the activity.
		thread.interrupt();
		if (image != null)
			image.stopThreads();
	}
}
