package se.raldavel.mandelbrotmobile;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Draws the view onto its surface whenever the view is dirty, while the surface exists.
 */
public class MandelbrotThread extends Thread {
	SurfaceHolder holder;
	MandelbrotView view;
	boolean runnable = false;

	MandelbrotThread(SurfaceHolder holder, MandelbrotView view) {
		this.holder = holder;
		this.view = view;
	}

	public void setRunnable(boolean runnable) {
		this.runnable = runnable;
	}

	public void run() {
		Canvas c;
		while (true) {
			if (runnable && view.dirty()) {
				// lockCanvas gives null while there is no surface; then nothing is drawn.
				c = holder.lockCanvas();
				if (c != null) {
					synchronized (holder) {
						view.draw(c);
					}
					holder.unlockCanvasAndPost(c);
				}
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
