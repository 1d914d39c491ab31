/*
 * Wraps a View's touch listener so each touch event is passed to
 * GarsavioAndroidAutomation.dispatchMotion together with its view, and then to the original
 * listener. Apply reads the current listener through a strategy chosen once at class load by SDK
 * level, and replaces it with a wrapper unless it already is one. The API 15+ strategy goes
 * through the View's listener-info holder, the older one through a field on View. A static queue
 * and a polling Runnable can also feed copied MotionEvents to dispatchQueuedMotion one at a time.
 */
package com.garsavio.android.classextentions;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.webkit.WebView;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.util.Log2;
import com.garsavio.util.ThreadUtil;

import java.util.concurrent.ConcurrentLinkedQueue;

public class RxOnTouchListener implements OnTouchListener {
	static final String listenerInfoFieldName = "mListenerInfo";
	/**
	 * Must match the private field names exactly, because the strategies resolve them with
	 * getDeclaredField.
	 */
	static final String onTouchListenerFieldName ="mOnTouchListener";
	
	/**
	 * The touch listener replaced by Apply; may be null if the view had none.
	 */
	private OnTouchListener wrappedListener;
	
	// interface for abstraction of different ways to replace the 
	// OnTouchListener within the View object
	interface IReflectionStrategy {
		/**
		 * Yields null when there is no listener or the reflective read fails.
		 */
		OnTouchListener GetListener(View view);		
		void SetListener(View view, OnTouchListener listener);	
	}
	
	//the implementation of the reflection strategy for API-level equal or greater than 15
	static class ReflectionStrategyAPI15 extends RxReflectionStrategyAPI15 implements IReflectionStrategy
	{
		public ReflectionStrategyAPI15() {
			// The listener-info name tells the base class which holder object on the View contains
			// the touch listener field.
			super(onTouchListenerFieldName, RxOnTouchListener.listenerInfoFieldName);
		}
	
		@Override
		public OnTouchListener GetListener(View view)
		{
			return (OnTouchListener) super.GetListener(view);
		}
		
		/**
		 * Reached only when the view has no listener-info holder, so the public setter is used to
		 * install the listener.
		 */
		@Override
		protected void SetConcreteListener(View view, Object listener)
		{
			SetConcreteListener(view,(OnTouchListener)listener);
		}
		
		
		protected void SetConcreteListener(View view, OnTouchListener listener)
		{
			view.setOnTouchListener(listener);
		}
		
		public void SetListener(View view, OnTouchListener listener)
		{
			super.SetListener(view, listener);
		}		
	}
	
	//the implementation of the reflection strategy for API-level lower than 15, uses reflection
	static class ReflectionStrategyAPILower15 extends RxReflectionStrategyAPILower15 implements IReflectionStrategy {
		public ReflectionStrategyAPILower15() {
			// Pre-15 views keep the touch listener in a field on View itself, so no holder name is
			// given.
			super(onTouchListenerFieldName);
		}
	
		@Override
		public OnTouchListener GetListener(View view)
		{
			return (OnTouchListener) super.GetListener(view);
		}
	
		public void SetListener(View view, OnTouchListener listener)
		{		
			super.SetListener(view, listener);
		}
	}
	
	// Singleton instance of reflection strategy
	static IReflectionStrategy strategy = null;
	
	// create the reflection strategy based on the current API-Level
	static {
		try {
			// Devices at API 15 or higher take the holder-based path; a failure here leaves
			// strategy null and later Apply calls only log.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				strategy = new ReflectionStrategyAPI15();
			else
				strategy = new ReflectionStrategyAPILower15();
		} catch (Exception e) {
			Log2.logException(e);
		}		
	}
	
	/**
	 * Blocks its thread for good, sleeping 100 ms at a time while the queue is empty and then
	 * dispatching the oldest queued event.
	 */
	static class PostEventTask implements Runnable {
		final static long pollIntervalMillis = 100;
		
		@Override
		public void run() {
			while(true) {
				try {
					while(eventQueue.isEmpty()) 
						ThreadUtil.sleep(pollIntervalMillis);
					GarsavioAndroidAutomation.dispatchQueuedMotion((MotionEvent)eventQueue.poll());
				} catch (Exception e) {
					Log2.logException(e);
				}				
			}	
		}		
	}
	
	/**
	 * Raw queue shared by every instance; it holds copies made by Post.
	 */
	static ConcurrentLinkedQueue eventQueue = new ConcurrentLinkedQueue();
	
	private void Post(MotionEvent event) {
		// MotionEvent.obtain makes a copy so that the queued event remains valid after the
		// framework reuses the instance it passed to the listener.
		eventQueue.add(MotionEvent.obtain(event));
	}
	private RxOnTouchListener(OnTouchListener listener) {
		wrappedListener = listener;
	}	
	
	public static void Apply(View view) {	
		try {
			OnTouchListener listener = strategy.GetListener(view);
			// The instanceof check stops a second Apply on the same view from wrapping the
			// wrapper.
			if(!(listener instanceof RxOnTouchListener))
				strategy.SetListener(view, new RxOnTouchListener(listener));			
		} catch (Exception e) {			
			Log2.logException(e);
		}
	}
		
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Stays false, so the event is reported as not consumed, if nothing handles it or an
		// exception is logged.
		boolean result = false;
		try {
			// WebView touches are not sent to dispatchMotion, but they still reach the wrapped
			// listener below.
			if (view instanceof WebView == false) {
				GarsavioAndroidAutomation.dispatchMotion(event, view);
			}
					
			// Only the wrapped listener decides whether the event counts as consumed; the
			// automation call does not affect the result.
			if(wrappedListener != null)
				result = wrappedListener.onTouch(view, event);
		} catch (Exception e) {
			Log2.logException(e);
		}
		return result;
	}


}
