/*
 * Redraws a Panel about four times a second on its own thread until the run flag is cleared. Each
 * pass locks the surface canvas, lets the panel draw while holding the holder's lock, then posts
 * the canvas.
 */
package osa.ora.quran;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

class CanvasThread extends Thread { 
	private SurfaceHolder _surfaceHolder; 
	private Panel panel; 
	private boolean runStatus = false; 

	public CanvasThread(SurfaceHolder surfaceHolder, Panel panel) { 
		this._surfaceHolder = surfaceHolder; 
		this.panel = panel; 
	} 
	
	public boolean getRunningStatus() { 
		return runStatus;
	}


	public void setRunningStatus(boolean run) { 
		runStatus = run; 
		}

	@SuppressLint("WrongCall") 
	@Override 
	public void run() { 
		Canvas c; 

		while (runStatus) { 
			c = null; 
			try { 
				c = _surfaceHolder.lockCanvas(null); 
				synchronized (_surfaceHolder) { 
					panel.onDraw(c); 
				}

				Thread.sleep(250);
			} 
			catch (InterruptedException ime) { } 
			finally { 
				// Posted only if locking succeeded, since lockCanvas gives null when the surface
				// is not ready.
				if (c != null) { 
					try { 
						_surfaceHolder.unlockCanvasAndPost(c); 
					} catch (Throwable e) { } 
				} 
			} 
		} 
	} 
}
