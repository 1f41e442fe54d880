/*
 * Renders a Mandelbrot view into 16 tile bitmaps laid out 4 by 4, each filled by its own worker
 * thread. Every worker runs this same Runnable, takes a tile id from the static counter, and polls
 * its redraw flag. calc maps each tile pixel to a complex point through the shared bounds, counts
 * escape iterations in cal_pixel and plots a palette colour. setOrigin, setPos and setMag change
 * the view only when checkBusy finds no tile pending, and setDirty then flags every tile. The view
 * polls dirty() to repaint and brackets its bitmap copies with pause.
 */
package se.raldavel.mandelbrotmobile;

import android.graphics.Bitmap;
import android.util.Log;

public class MandelbrotImage implements Runnable {
	Complex centre;
	/**
	 * Half the span of the shorter screen side in the complex plane; init and setOrigin derive the
	 * bounds from it.
	 */
	double mag = 2;

	double realMin, realMax;
	double imagMin, imagMax;

	/**
	 * Palette of 61 ARGB colours indexed by the result of cal_pixel; the last entry is opaque
	 * black.
	 */
	int[] c;
	int dispWidth = 0, dispHeight = 0;
	Bitmap[] bitmap;
	Thread[] thread;
	/**
	 * Per-tile flags: redraw asks a worker to compute, pause holds it before its next plot, and
	 * active is set while it plots.
	 */
	boolean[] redraw;
	boolean[] pause;
	boolean[] active;

	static final int threads = 4*4;
	/**
	 * Next tile id handed to a starting worker; static, so all instances share it, and init()
	 * resets it to 0.
	 */
	static int id;

	/**
	 * Set after each column a worker finishes; dirty() reads and clears it.
	 */
	boolean dirty = false;

	MandelbrotImage() {
		centre = new Complex();
		init();
	}

	MandelbrotImage(int x, int y) {
		this.centre = new Complex();
		init();
		init(x, y);
		this.setDirty();
	}

	public void init() {
		int max = 256;
		c = new int[61];
		for (int i = 0; i < 10; i++) {

			// Six bands of ten shades, falling from 240 to 96 in steps of 16; e.g. i=0 gives
			// 255*16=4080, and 4080 % 256 = 240. Subtracting 256 cubed wraps the int to set the
			// top byte, so each colour is opaque. The bands put the shade in green, red and green,
			// red, red and blue, blue, and green and blue.
			c[i] = ((((255 - i) * 16) % max) * max) - max * max * max;
			c[10 + i] = ((((255 - i) * 16) % max) * max * max)
					- max * max * max
					+ ((((255 - i) * 16) % max) * max);
			c[20 + i] = ((((255 - i) * 16) % max) * max * max)
					- max * max * max;
			c[30 + i] = ((((255 - i) * 16) % max) * max * max)
					- max * max * max
					+ (((255 - i) * 16) % max);
			c[40 + i] = (((255 - i) * 16) % max) - max * max * max;
			c[50 + i] = ((((255 - i) * 16) % max) * max)
					- max * max * max
					+ (((255 - i) * 16) % max);
		}
		// Entry 60 is the colour for points that never escape.
		c[c.length - 1] = 0xFF000000;

		bitmap = new Bitmap[threads];
		redraw = new boolean[threads];
		pause = new boolean[threads];
		active = new boolean[threads];
		thread = new Thread[threads];

		for (int i = 0; i < threads; i++) {
			redraw[i] = false;
			pause[i] = false;
			thread[i] = null;
			active[i] = false;
		}
		id = 0;
	}

	public void init(int x, int y) {
		for (int i = 0; i < threads; i++) {
			// Each tile bitmap is a quarter of each side rounded up, e.g. 1081 wide gives 271, so
			// it holds the widest tile calc can produce.
			bitmap[i] = Bitmap.createBitmap((x + 3) / 4, (y + 3) / 4,
					Bitmap.Config.ARGB_8888);
		}
		dispWidth = x;
		dispHeight = y;

		// The shorter side spans 2*mag, keeping pixels square; e.g. 480x800 at mag 2 gives real
		// -2..2 and imag about -3.33..3.33.
		if (x < y) {
			realMax = centre.real + mag;
			realMin = centre.real - mag;
			imagMax = centre.imag + mag * y / x;
			imagMin = centre.imag - mag * y / x;
		} else {
			realMax = centre.real + mag * x / y;
			realMin = centre.real - mag * x / y;
			imagMax = centre.imag + mag;
			imagMin = centre.imag - mag;
		}

		// Draws a horizontal and a vertical line in each tile, offset by its index, before any
		// computing.
		for (int j = 0; j < threads; j++) {
			for (int i = 0; i < dispWidth / 4; i++)
				plot(i, 30 + j, c[10], j);
			for (int i = 0; i < dispHeight / 4; i++)
				plot(30 + j, i, c[13], j);
		}
		dirty = true;
	}

	// the runnable for each calculating thread.
	public void run() {
		// Each started thread takes the next id, so ids run 0..15 after init() resets the counter.
		// Taken under the class lock: two threads taking the same id would leave a tile undrawn.
		int myId;
		synchronized (MandelbrotImage.class) {
			myId = id++;
		}
		Log.i("run", "Starting thread " + myId);
		// Polls every 100 ms; an interrupt during calc makes calc return with the flag set again,
		// so the next sleep throws and the thread ends.
		while (true) {
			if (redraw[myId]) {
				Log.i("run", "redraw");
				calc(myId);
				// Cleared only after calc returns, so checkBusy stays true for the whole
				// computation.
				redraw[myId] = false;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Flags every tile for recomputation unless some tile is still pending; in that case it
	 * returns false and changes nothing.
	 */
	public boolean setDirty() {
		int i;
		boolean result = true;
		if (!checkBusy()) {
			for (i = 0; i < threads; i++) {
				redraw[i] = true;
			}
		} else {
			result = false;
		}
		return result;
	}

	public Bitmap getBitmap(int pos) {
		return bitmap[pos];
	}

	public void calc(int tile) {
		double c_real, c_imag, scale_real, scale_imag;
		int i, j, posx, posy, x1, xw, y1, yh, tmp;

		// Tile origin; e.g. tile 6 is column 2, row 1, starting at x = width/2, y = height/4.
		// Each tile reaches the next one's origin, so no row or column is left out when a side
		// is not a multiple of 4.
		posx = tile % 4;
		posy = tile / 4;
		x1 = dispWidth * posx / 4;
		xw = dispWidth * (posx + 1) / 4 - x1;
		y1 = dispHeight * posy / 4;
		yh = dispHeight * (posy + 1) / 4 - y1;

		// Complex step per screen pixel across the whole view, not the tile, so neighbouring tiles
		// join without a gap.
		scale_real = (realMax - realMin) / dispWidth;
		scale_imag = (imagMax - imagMin) / dispHeight;
		for (i = 0; i < xw; i++) {
			for (j = 0; j < yh; j++) {
				c_real = realMin + (i + x1) * scale_real;
				c_imag = imagMin + (j + y1) * scale_imag;
				tmp = cal_pixel(c_real, c_imag, mag);
				// Waits here while the view copies bitmaps, so a tile is not written during draw.
				while (pause[tile]) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
				plot(i, j, c[tmp], tile);
				active[tile] = true;
			}
			// Raised after each finished column so the view repaints progressively.
			dirty = true;
		}
	}

	public void plot(int x, int y, int c, int pos) {
		bitmap[pos].setPixel(x, y, c);
	}

	// the function calculating the color for each pixel.
	int cal_pixel(double c_real, double c_imag, double mag) {
		int max = 256;
		double z_real, z_imag, temp;
		z_real = 0;
		z_imag = 0;
		int i = 0;
		double z_real2, z_imag2, lengthsq;
		// Iterates z = z^2 + c from z = 0 until |z|^2 reaches 4 or 256 iterations are done.
		do {
			z_real2 = z_real * z_real;
			z_imag2 = z_imag * z_imag;
			temp = (z_real2 - z_imag2) + c_real;
			z_imag = (2 * z_real * z_imag) + c_imag;
			z_real = temp;
			lengthsq = z_real * z_real + z_imag * z_imag;
			i++;
		} while (lengthsq < 4 && i < max);

		// Points that never escape get the black last entry; the others cycle through the 60
		// shades, e.g. escaping after 75 iterations gives index 15.
		if (i == max)
			i = c.length - 1;
		else
			i = i % (c.length - 1);

		return i;
	}

	public boolean setOrigin(double x, double y) {
		boolean result = true;
		if (!checkBusy()) {
			centre.real = x;
			centre.imag = y;
			// Same bounds as init, computed from the shorter side; e.g. 480x800 at mag 2 gives a
			// real half-width of 2 and an imag half-width of about 3.33.
			realMin = centre.real - mag * dispWidth / Math.min(dispWidth, dispHeight);
			realMax = centre.real + mag * dispWidth / Math.min(dispWidth, dispHeight);
			imagMin = centre.imag - mag * dispHeight / Math.min(dispWidth, dispHeight);
			imagMax = centre.imag + mag * dispHeight / Math.min(dispWidth, dispHeight);
			setDirty();
		} else {
			result = false;
		}
		return result;
	}

	public boolean setPos(int x, int y) {
		boolean result = true;
		if (!checkBusy()) {
			// The pixel is converted using the old bounds, so the centre is computed before they are
			// replaced.
			centre.real = realMin + x * (realMax - realMin) / dispWidth;
			centre.imag = imagMin + y * (imagMax - imagMin) / dispHeight;
			// The new bounds use the current mag, so a preceding setMag takes effect here; e.g.
			// tapping x=240 on a 480-wide view spanning -2..2 gives centre real 0.
			realMin = centre.real - mag * dispWidth / Math.min(dispWidth, dispHeight);
			realMax = centre.real + mag * dispWidth / Math.min(dispWidth, dispHeight);
			imagMin = centre.imag - mag * dispHeight / Math.min(dispWidth, dispHeight);
			imagMax = centre.imag + mag * dispHeight / Math.min(dispWidth, dispHeight);
			setDirty();
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Busy while any tile's redraw flag is still set, meaning its worker has not finished.
	 */
	public boolean checkBusy() {
		boolean res = false;
		for (int i = 0; i < threads; i++) {
			res |= redraw[i];
		}
		return res;
	}

	public boolean setMag(double m) {
		boolean result = true;
		if (!checkBusy()) {
			// Only stored; the bounds follow at the next setOrigin or setPos.
			this.mag = m;
		} else {
			result = false;
		}
		return result;
	}

	public double getX() {
		return centre.real;
	}

	public double getY() {
		return centre.imag;
	}

	public double getMag() {
		return mag;
	}

	/**
	 * Read-and-clear, so each change is reported once.
	 */
	public boolean dirty() {
		boolean tmp = dirty;
		dirty = false;
		return tmp;
	}

	public void pause(boolean state) {
		for (int i = 0; i < threads; i++) {
			pause[i] = state;
		}
	}
	
	/**
	 * Fills only empty slots, so repeated calls start no extra workers; all workers share this
	 * Runnable and its state.
	 */
	public void startThreads() {
    	for (int i = 0; i < threads; i++)
			if (thread[i] == null) {
				thread[i] = new Thread(this);
				thread[i].start();
			}
	}

	/**
	 * Interrupts the workers; the slots stay filled, so a later startThreads does not restart
	 * them.
	 */
	public void stopThreads() {
		for (int i = 0; i < threads; i++)
			if (thread[i] != null)
				thread[i].interrupt();
	}
}
