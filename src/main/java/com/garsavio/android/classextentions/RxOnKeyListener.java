/*
 * Wraps a View's key listener so every key event reaching it is first handed to
 * GarsavioAndroidAutomation.Key and then to the listener that was there before. Apply reads the
 * current listener through a strategy picked once in the static initializer by SDK level, and
 * installs a wrapper only if one is not already there. The API 15+ strategy reaches the listener
 * through the View's listener-info holder, while the older one reads a field on View itself. A
 * static queue with a polling Runnable offers a second path that hands queued KeyEvents to the
 * same Key method one at a time.
 */
package com.garsavio.android.classextentions;

import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.util.Log2;
import com.garsavio.util.ThreadUtil;

import java.util.concurrent.ConcurrentLinkedQueue;

public class RxOnKeyListener implements OnKeyListener {
	/**
	 * Both names are looked up with getDeclaredField, so they must match the platform's private
	 * field names; if they do not, the lookup throws, the error is logged and GetListener yields
	 * null.
	 */
	static final String listenerInfoFieldName = "mListenerInfo";
	static final String onKeyListenerFieldName ="mOnKeyListener";
	
	/**
	 * Listener the view had before wrapping; null when the view had none, which onKey handles.
	 */
	private OnKeyListener wrappedListener;
	
	// interface for abstraction of different ways to replace the 
	// OnKeyListener within the View object
	interface IReflectionStrategy {
		/**
		 * Returns null when no listener is set or when the reflective lookup fails.
		 */
		OnKeyListener GetListener(View view);		
		void SetListener(View view, OnKeyListener listener);	
	}
	
	//the implementation of the reflection strategy for API-level equal or greater than 15
	static class ReflectionStrategyAPI15 extends RxReflectionStrategyAPI15 implements IReflectionStrategy
	{
		public ReflectionStrategyAPI15() {
			// Passes both names so the base class can find the listener inside the view's
			// listener-info holder.
			super(onKeyListenerFieldName, RxOnKeyListener.listenerInfoFieldName);
		}
	
		@Override
		public OnKeyListener GetListener(View view)
		{
			return (OnKeyListener) super.GetListener(view);
		}
		
		/**
		 * The base class calls this only when the view has no listener-info holder yet, so the
		 * cast routes to the typed overload, which uses the public setter instead of reflection.
		 */
		@Override
		protected void SetConcreteListener(View view, Object listener)
		{
			SetConcreteListener(view,(OnKeyListener)listener);
		}
		
		
		protected void SetConcreteListener(View view, OnKeyListener listener)
		{
			view.setOnKeyListener(listener);
		}
		
		public void SetListener(View view, OnKeyListener listener)
		{
			super.SetListener(view, listener);
		}		
	}
	
	//the implementation of the reflection strategy for API-level lower than 15, uses reflection
	static class ReflectionStrategyAPILower15 extends RxReflectionStrategyAPILower15 implements IReflectionStrategy {
		public ReflectionStrategyAPILower15() {
			// Only one name is needed because on this path the listener field is declared on View
			// directly.
			super(onKeyListenerFieldName);
		}
	
		@Override
		public OnKeyListener GetListener(View view)
		{
			return (OnKeyListener) super.GetListener(view);
		}
	
		public void SetListener(View view, OnKeyListener listener)
		{		
			super.SetListener(view, listener);
		}
	}
	
	// Singleton instance of reflection strategy
	static IReflectionStrategy strategy = null;
	
	// create the reflection strategy based on the current API-Level
	static {
		try {
			// ICE_CREAM_SANDWICH_MR1 is API level 15. If a constructor throws, strategy stays
			// null, so every later Apply fails inside its try block and only logs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				strategy = new ReflectionStrategyAPI15();
			else
				strategy = new ReflectionStrategyAPILower15();
		} catch (Exception e) {
			Log2.logException(e);
		}		
	}
	
	/**
	 * run does not return: it polls every 100 ms while the queue is empty, then passes one event
	 * on, so it needs a thread of its own.
	 */
	static class PostEventTask implements Runnable {
		final static long pollIntervalMillis = 100;
		
		@Override
		public void run() {
			while(true) {
				try {
					while(eventQueue.isEmpty()) 
						ThreadUtil.sleep(pollIntervalMillis);
					GarsavioAndroidAutomation.Key((KeyEvent)eventQueue.poll());
				} catch (Exception e) {
					// Errors are logged inside the loop so that one failing event does not stop
					// later ones.
					Log2.logException(e);
				}				
			}	
		}		
	}
	
	/**
	 * Shared by all instances: Post adds events here and PostEventTask takes them off.
	 */
	static ConcurrentLinkedQueue eventQueue = new ConcurrentLinkedQueue();
	
	private void Post(KeyEvent event) {
		eventQueue.add(event);
	}
	/**
	 * Private, so wrappers are only made by Apply.
	 */
	private RxOnKeyListener(OnKeyListener listener) {
		wrappedListener = listener;
	}	
	
	public static void Apply(View view) {	
		try {
			OnKeyListener listener = strategy.GetListener(view);
			// Skipping views that already hold a wrapper keeps repeated Apply calls from stacking
			// wrappers around each other.
			if(!(listener instanceof RxOnKeyListener))
				strategy.SetListener(view, new RxOnKeyListener	(listener));			
		} catch (Exception e) {			
			Log2.logException(e);
		}
	}
		
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Stays false, meaning not consumed, when there is no wrapped listener or when either call
		// throws.
		boolean result = false;
		try {
			// The automation sees the event before the app's listener, so it is recorded even when
			// that listener consumes it.
			GarsavioAndroidAutomation.Key(event);
			if(wrappedListener != null)
				result = wrappedListener.onKey(view, keyCode, event);
		} catch (Exception e) {
			Log2.logException(e);
		}
		return result;
	}


}
