/*
 * Draws a red rounded frame over an element and blinks it. startHilight stops any running
 * controller, waiting up to 2 seconds, and starts a daemon thread running HilightControlerTask.
 * That controller posts one HilightTask to the element's view: each run toggles, the first adding
 * a HilightView overlay to the root element's view and the next removing it. After the on/off
 * phases the controller calls scheduleRemoval and posts once more, so the last run removes the
 * overlay.
 */
package com.garsavio.android.elementtree.tasks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garsavio.android.AndroidElement;
import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.drawing.Bounds;
import com.garsavio.util.Log2;
import com.garsavio.util.Task;

public class UIHilightTask {
	static class HilightTask extends Task {
		ViewGroup parentView;
		HilightView hilightView;
		Drawable background = null;
		
		/**
		 * Toggle state: false means the next run draws, true means the next run removes.
		 */
		boolean drawn = false;
		
		AndroidElement targetElement;
		
		public HilightTask(AndroidElement element) {
			targetElement = element;
		}
		
		private AndroidElement findRootElement(AndroidElement element) {
			// Climbs while the parent still has a view, so the result is the topmost ancestor with
			// a view, which will hold the overlay.
			if(element.getParent()!=null && element.getParent().getView()!=null)
				return findRootElement(element.getParent());
			return element;
		}
		
		private AndroidElement findDrawnElement(AndroidElement element) {
			if(element.getView() == null) {
				return findDrawnElement((AndroidElement) element.getChildren().get(0));
			}
			return element;
		}
		
		public void removeHilight() {
			// Guards against a removal run before any overlay was added.
			if(parentView != null && hilightView != null)
				parentView.removeView(hilightView);
			drawn = false;
		}
		
		/**
		 * Setting drawn to true makes the next run take the removal branch, whatever state the
		 * toggling ended in.
		 */
		public void scheduleRemoval() {
			drawn = true;
		}

		@Override
		public void run() {
			try {
				if(!drawn) {
					drawn = true;
					// Example: an element at (120, 300) under a root at (0, 75) is shifted to
					// (120, 225), the position in the overlay's own coordinates.
					Bounds bounds = targetElement.getBounds();
					AndroidElement rootElement = findRootElement(targetElement);
					Bounds rootViewBounds = rootElement.getBounds();
					/* 
					 *  adjust the x/y coordinates of the element so that they are
					 *  relative to the root view the overlay view is added to.
					 */
					bounds.y -= rootViewBounds.y; 
					bounds.x -= rootViewBounds.x;
					
					parentView = (ViewGroup) rootElement.getView();
					hilightView = new HilightView(GarsavioAndroidAutomation.getRootElement().getActivity().getBaseContext());
					hilightView.setBounds(bounds, rootViewBounds);
					// The overlay gets the parent's current width and height so it covers the
					// whole root view.
					parentView.addView(hilightView,parentView.getWidth(), parentView.getHeight());					
					
					hilightView.invalidate();
				}
				else {
					removeHilight();					
				}
			}
			catch(Exception e) {
				Log2.logException(e);
			}
			finally {
				// signalDone sits in finally so that anyone waiting on the task is released even
				// after an exception.
				signalDone();
			}
		}
	}
	
	static class HilightControlerTask implements Runnable {
		int durationMillis;
		AndroidElement targetElement;
		boolean finished = false;
		boolean stopRequested = false;
		/**
		 * Each cycle is two phases, on then off, and each phase is one post of the task.
		 */
		int cycles = 1; // one full on/off cycle is two times the element bounds drawing
		
		public HilightControlerTask(AndroidElement element, int duration) {
			// Durations below 1000 ms are raised to 1000.
			durationMillis = Math.max(duration, 1000);
			targetElement = element;
		}
		public boolean isFinished() {
			return finished;
		}
		public void requestStop() {
			stopRequested = true;
		}
		
		@Override
		public void run() {
			HilightTask currentTask = null;
			try {
				finished = false;
				currentTask = new HilightTask(targetElement);
				// Each phase is split into ten sleeps; for 3000 ms, delay = 3000 / 1 / 2 / 10 =
				// 150 ms, so each phase lasts about 1.5 s.
				int delay = durationMillis / cycles / 2 / 10;
				for(int i = 0; i < cycles * 2; i++) {
					Task.post(targetElement.getView(), currentTask);
					for(int j = 0; j < 10; j++) {
						Thread.sleep(delay);
						// The stop check after each sleep ends the current phase early; once stop
						// is set, each remaining phase lasts one delay.
						if(stopRequested)
							break;
					}
				}
				// The final post removes the overlay, so a stopped or finished controller leaves
				// nothing drawn.
				currentTask.scheduleRemoval();
				Task.post(targetElement.getView(), currentTask);
				
			} catch (Exception e) {
				Log2.logException(e);
			} finally {
				// finished is set in finally so startHilight's wait loop sees the controller end
				// even after an exception.
				finished = true;	
			}	
		}		
	}
	
	static HilightControlerTask hilightController = null;
	static final Object lock = new Object();
	public static void startHilight(AndroidElement targetElement, int durationMillis) {
		// The lock makes concurrent calls take turns, so only one controller is created at a time.
		synchronized(lock) {
			if(hilightController != null && !hilightController.isFinished()) {
				hilightController.requestStop();
				long start = System.currentTimeMillis();
				// Polls every 100 ms for up to 2000 ms; after that a new controller starts even if
				// the old one is still running.
				while(!hilightController.isFinished() && System.currentTimeMillis() - start < 2000)
					try {Thread.sleep(100);} catch (InterruptedException e) {}				
			}
			hilightController = new HilightControlerTask(targetElement, durationMillis); 
			Thread controllerThread = new Thread(hilightController);
			// As a daemon thread, the controller does not keep the process alive.
			controllerThread.setDaemon(true);
			controllerThread.start();
		}
	}
	
	public static class HilightView extends RelativeLayout {

		Bounds targetBounds;
		Bounds parentBounds;
		
		public HilightView(Context context) {
			super(context);
			// An empty BitmapDrawable background keeps the overlay see-through, so only the frame
			// drawn in onDraw is visible.
			super.setBackgroundDrawable(new BitmapDrawable());
		}
		 
		public void setBounds(Bounds target, Bounds parent) {
			targetBounds = target;
			parentBounds = parent;
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			
			Paint p = new Paint();
			p.setColor(Color.rgb(255, 0,0));
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(4);
			Paint eraser = new Paint();
			eraser.setColor(Color.TRANSPARENT);
			eraser.setStrokeWidth(10);
			
			float left = targetBounds.x;
			float top = targetBounds.y;
			float right = targetBounds.x + targetBounds.width;
			float bottom = targetBounds.y + targetBounds.height;
			
			// The frame is 4 px outside the target on each side, clamped to the parent; e.g.
			// target x 2, width 50 with parent x 0 gives left max(-2, 0) = 0 and right 56.
			left = Math.max(left - 4, parentBounds.x);
			top = Math.max(top - 4, parentBounds.y);
			right = Math.min(right + 4, parentBounds.x+ parentBounds.width);
			bottom = Math.min(bottom + 4, parentBounds.y + parentBounds.height);
			
			RectF rect = new RectF(left,top,right,bottom);
			// Drawn with a stroke-only paint, so the element underneath stays visible inside the
			// frame.
			canvas.drawRoundRect(rect, 10, 10, p);
		}
		
	}
}
