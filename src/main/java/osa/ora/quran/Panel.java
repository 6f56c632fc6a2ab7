/*
 * Shows a sora one page at a time as a scaled image above a strip of play, stop, previous and next
 * buttons, and during playback grays the rectangles of the current group of records. currentData
 * holds records of seven strings: a page id, a flag, a duration in milliseconds and four corners
 * on a 480 by 640 page. A CanvasThread calls onDraw repeatedly, and onDraw steps to the next group
 * once the activity's player position reaches MoveWhenPlayed. Button taps run on worker threads
 * that change the same index, page and seek fields the drawing thread reads.
 */
package osa.ora.quran;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Panel extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener { 
	private CanvasThread canvasthread;
	Bitmap soraPic;
	String soraName;
	static Paint grayPaint;
	static Paint whitePaint;
	String currentData[];
	/**
	 * Offset in currentData of the first record of each page, in page order; currentPage indexes
	 * into it.
	 */
	Integer totalPages[];
	int height;
	int width;
	float factorX;
	float factorY;
	boolean playing = false;
	/**
	 * Offset in currentData of the first record of the group being shown or played, always a
	 * multiple of seven.
	 */
	int index = 0;
	int currentPage = 0;
	/**
	 * Player position in milliseconds at which the current page's audio starts, as worked out by
	 * calculateSeek.
	 */
	int currentSeek = 0;
	/**
	 * True when the next play press must load the audio afresh from currentSeek rather than resume
	 * the paused player.
	 */
	boolean endOfSora=true;
	/**
	 * Asset path of the image now held in soraPic, so onDraw decodes again only when the page
	 * changes.
	 */
	String soarImageName = "";
	static Bitmap play;
	static Bitmap pause;
	static Bitmap stop;
	static Bitmap next;
	static Bitmap previous;
	boolean firstTimeCalculation = true;
	/**
	 * Player position in milliseconds at which onDraw moves on to the next group.
	 */
	long MoveWhenPlayed=0;
	boolean clicked=false;
	PanelActivity parentActivity;

	public Panel(Context context,AttributeSet attrs, String sora, PanelActivity ac){ 
		super(context,attrs); 
		parentActivity = ac;
		getHolder().addCallback(this);
		setFocusable(true); 
		setOnTouchListener(this);
		// The button bitmaps and paints are static, shared by every Panel and set up only by the
		// first constructor that finds play null.
		if(play == null)
		{
			play = BitmapFactory.decodeResource(getResources(), R.drawable.play);
			pause = BitmapFactory.decodeResource(getResources(), R.drawable.pause);
			stop = BitmapFactory.decodeResource(getResources(), R.drawable.stop);
			next = BitmapFactory.decodeResource(getResources(), R.drawable.next);
			previous =BitmapFactory.decodeResource(getResources(), R.drawable.back);
			grayPaint = new Paint();
			grayPaint.setColor(Color.GRAY);
			grayPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			grayPaint.setAlpha(70);
			whitePaint = new Paint();
			whitePaint.setColor(Color.WHITE);
			whitePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		}
		soraName = sora;
		// The sora name must parse as an integer; it selects the record table.
		currentData = DataClass.data[Integer.parseInt(soraName)];
		String previous="";
		ArrayList<Integer> allPages = new ArrayList<Integer>();
		// A page start is recorded at each record whose page id differs from the one before it;
		// e.g. ids 1, 1, 2 at offsets 0, 7, 14 give totalPages {0, 14}.
		for(int i=0;i<currentData.length;i+=7)
		{
			if(!previous.equals(currentData[i]))
			{
				previous = currentData[i];
				allPages.add(i);
			}
		}
		totalPages = allPages.toArray(new Integer[0]);
		index=0;
		// Created here but started only in surfaceCreated.
		canvasthread = new CanvasThread(getHolder(), this);
		clicked = false;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { 
	} 

	public void surfaceCreated(SurfaceHolder holder) { 
		// A Thread can be started only once, so after the surface has been destroyed and the old
		// thread joined, a new thread takes over.
		Thread.State currState = canvasthread.getState(); 
		System.out.println("Status=" + currState.toString());
		if (currState.equals(Thread.State.NEW)) {
			canvasthread.setRunningStatus(true); 
			canvasthread.start(); 
		} else {
			canvasthread = new CanvasThread(getHolder(), this); 
			canvasthread.setRunningStatus(true); 
			canvasthread.start(); 
		}
	} 

	public void surfaceDestroyed(SurfaceHolder holder) { 
		boolean retry = true; 
		// Clearing the flag ends the loop after the current frame, and the join makes sure no
		// frame is drawn on a destroyed surface; the join is retried until it completes despite
		// interrupts.
		canvasthread.setRunningStatus(false);
		while (retry) { 
			try { 
				canvasthread.join(); 
				retry = false; 
			} catch (InterruptedException e) { 
				// we will try it again and again... 
			} 
		}
	} 

	@Override 
	public void onDraw(Canvas canvas) {
		// CanvasThread passes the canvas on even when locking gave null.
		if(canvas!=null)
		{
			// Sizes come from the first canvas: a 5-pixel margin around the image and 110 pixels
			// below it for the buttons; e.g. a 970 by 1510 canvas gives a 960 by 1400 image and
			// factors 2.0 and 2.1875.
			if(firstTimeCalculation)
			{
				width = canvas.getWidth()-10;
				height = canvas.getHeight() -110;
				factorX = width/480.0f;
				factorY = height/640.0f;
				firstTimeCalculation = false;
			}
			// e.g. sora 78 with page id 3 gives www/images/S_78/78_3.jpg.
			String currentFile = "www/images/S_"+soraName+"/"+soraName+"_"+currentData[index]+".jpg";
			if(!soarImageName.equals(currentFile))
			{
				try {
					InputStream is = getContext().getAssets().open(currentFile);
					soraPic = BitmapFactory.decodeStream(is);
					is.close();
					// Scaled to fill the image area, so record coordinates times factorX and
					// factorY, plus the 5-pixel margin, land on it.
					soraPic = Bitmap.createScaledBitmap(soraPic, width, height, true);
					soarImageName = currentFile;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The white fill covers the whole canvas and clears the previous frame.
			canvas.drawRect(0, 0, width+10, height+110, whitePaint);
			canvas.drawBitmap(soraPic, 5, 5, null);
			// Play and pause share one slot, which matches the play tap zone in onTouch.
			if(playing)
				canvas.drawBitmap(pause, width/2-120, height+2, null);
			else
				canvas.drawBitmap(play, width/2-120, height+2, null);
			canvas.drawBitmap(stop, width/2+20, height+2, null);
			// Previous and next are drawn only when a page exists in that direction; onTouch
			// applies the same checks before running them.
			if(currentPage>0)
				canvas.drawBitmap(previous, width/2-260, height+2, null);
			if(currentPage<totalPages.length-1)
				canvas.drawBitmap(next, width/2+160, height+2, null);
			if(playing)
			{
				//draw the rectangle
				int higlight = index;
				// Grays each record of the current group. Flags other than 0 and -1 continue the
				// group, so the loop stops on the closing record, whose rectangle is drawn after
				// it, leaving higlight on that record.
				while(Integer.parseInt(currentData[higlight+1])!=0 && Integer.parseInt(currentData[higlight+1])!=-1 )
				{
					canvas.drawRect(
							(Float.parseFloat(currentData[higlight+3])*factorX)+5, 
							(Float.parseFloat(currentData[higlight+4])*factorY)+5,
							(Float.parseFloat(currentData[higlight+5])*factorX)+5, 
							(Float.parseFloat(currentData[higlight+6])*factorY)+5, grayPaint);
					higlight+=7;
				}
				canvas.drawRect(
						(Float.parseFloat(currentData[higlight+3])*factorX)+5, 
						(Float.parseFloat(currentData[higlight+4])*factorY)+5,
						(Float.parseFloat(currentData[higlight+5])*factorX)+5, 
						(Float.parseFloat(currentData[higlight+6])*factorY)+5, grayPaint);
				
				
				//change index
				long current = parentActivity.getCurrentPosition();
				// Advances once the player passes MoveWhenPlayed, or whenever getCurrentPosition
				// gives -1 because the player is not playing.
				if(current>=MoveWhenPlayed||current==-1)
				{
					// A -1 flag on the group's first or closing record marks the end of the sora,
					// so playback ends here.
					if(Integer.parseInt(currentData[index+1])==-1 || Integer.parseInt(currentData[higlight+1])==-1)
					{
						playing=false;
						endOfSora=true;
					}
					else
					{
						// The record after the group starts the next group, and its duration
						// extends MoveWhenPlayed. If its page id differs, the page turns and the
						// seek is recomputed, and the next frame loads the new image.
						if(currentData[higlight].equals(currentData[higlight+7]))
						{
							index=higlight+7;
							MoveWhenPlayed+=Integer.parseInt(currentData[index+2]);
						}
						else
						{
							index=higlight+7;
							MoveWhenPlayed+=Integer.parseInt(currentData[index+2]);
							currentPage++;
							currentSeek = calculateSeek();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Taps in the strip below the image select play, stop, next or previous; the handlers run on
	 * new threads and clicked, set before each starts, drops taps while one runs.
	 */
	public boolean onTouch(View v, final MotionEvent event) {
		int x = (int) event.getX(); 
		int y = (int) event.getY();
		
		if(!clicked)
		{
			switch(event.getAction())
			{ 
				case MotionEvent.ACTION_DOWN:
					// Each zone is 100 pixels tall from the top of the strip and placed from
					// width/2; e.g. at width 480, play takes x 121 to 229 and stop x 261 to 349.
					if(x>width/2 -120 && x <width/2 -10 && y > height && y < height +100)
					{
						clicked = true;
						Thread t = new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								playSoundButton();
								clicked=false;
							}
						});
						t.start();
					}
					else if(x>width/2 +20 && x <width/2 +110 && y>height && y<height+100)
					{
						clicked = true;
						Thread t = new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								stopSoundButton();
								clicked=false;
							}
						});
						t.start();
					}
					else if(x>width/2+160 && x<width/2+260 && y>height && y<height+100)
					{
						if(currentPage<totalPages.length-1)
						{
							clicked = true;
							Thread t = new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									nextButton();
									clicked=false;
								}
							});
							t.start();
						}
					}
					else if(x>width/2-260 && x<width/2-160 && y>height && y<height+100)
					{
						if(currentPage>0)
						{
							clicked = true;
							Thread t = new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									backButton();
									clicked=false;
								}
							});
							t.start();
						}
					}
					// Consuming the down event keeps the view's own touch handling from running
					// for it; move and up events are left to the view.
					return true; 
				case MotionEvent.ACTION_MOVE: 
					return false; 
				case MotionEvent.ACTION_UP:
					return false; 
			} 
		}
		return false; 
	}

	/**
	 * Stops the audio and moves to the start of the previous page, setting its seek and first
	 * advance point. Because endOfSora is set, the next play press reloads the audio from
	 * currentSeek.
	 */
	private void backButton() {
		playing = false;
		endOfSora = true;
		parentActivity.stopSound();
		if(currentPage>0)
			currentPage--;
		index=totalPages[currentPage];
		currentSeek = calculateSeek();
		// e.g. a seek of 1200 and a first duration of 800 put the first advance at 1800 ms.
		MoveWhenPlayed=currentSeek+Integer.parseInt(currentData[index+2]);
	}

	/**
	 * Mirrors backButton one page forward; onTouch calls it only when a later page exists.
	 */
	private void nextButton() {
		playing = false;
		endOfSora = true;
		parentActivity.stopSound();
		if(currentPage<totalPages.length-1)
			currentPage++;
		index=totalPages[currentPage];
		currentSeek = calculateSeek();
		MoveWhenPlayed=currentSeek+Integer.parseInt(currentData[index+2]);
	}
	
	/**
	 * Sums the durations of the records before index whose flag is 0, and also stores the sum in
	 * currentSeek; e.g. flags 3 and 0 with durations 500 and 1200 before index 14 give 1200.
	 */
	private int calculateSeek()
	{
		currentSeek = 0;
		for(int i=0;i<index;i+=7)
		{
			if(Integer.parseInt(currentData[i+1])==0)
				currentSeek+=Integer.parseInt(currentData[i+2]);
		}
		return currentSeek;
	}

	/**
	 * Resets to the start of the sora; does nothing unless playing or paused.
	 */
	public void stopSoundButton() {
		// Paused playback counts too, since endOfSora stays false until a stop, a page change or
		// the end of the sora.
		if(playing || !endOfSora){
			parentActivity.stopSound();
			playing = false;
			index = 0;
			currentPage = 0;
			currentSeek = 0;
			MoveWhenPlayed = 0;
			endOfSora=true;
		}
	}

	/**
	 * Toggles playback. A fresh start puts the highlight on the page's first record and loads the
	 * audio at the page's seek; otherwise the paused player resumes where it was.
	 */
	private void playSoundButton() {
		if(playing){
			parentActivity.pauseSound();
			playing = false;
		} else {
			if(endOfSora || parentActivity.getCurrentPosition()==0)
			{
				index = totalPages[currentPage];
				endOfSora=false;	
				MoveWhenPlayed=currentSeek+Integer.parseInt(currentData[index+2]);
				parentActivity.playSound(soraName,currentSeek);
			}
			else
			{				
				parentActivity.resumeSound();
			}
			playing = true;
		}
	} 
}
