/*
 * Reads and writes a listener field declared directly on View by reflection, for platforms below
 * API 15. The Field object is looked up once on first use and cached for later calls. Failures are
 * logged, so GetListener then returns null and SetListener leaves the view unchanged.
 */
package com.garsavio.android.classextentions;

import android.view.View;

import com.garsavio.util.Log2;

import java.lang.reflect.Field;

public abstract class RxReflectionStrategyAPILower15 {
	Field cachedField = null;
	Field listenerField = null;
	String listenerFieldName;		
	
	public RxReflectionStrategyAPILower15(String listenerFieldName) {
		this.listenerFieldName = listenerFieldName;
	}
	
	public Object GetListener(View view) {
		Object listener = null;
		
		try {
			if(listenerField == null)
			{
				listenerField = View.class.getDeclaredField(listenerFieldName);
				listenerField.setAccessible(true);
			}
			
			// Yields null both when no listener is set and when the lookup above throws.
			listener = listenerField.get(view);			
		} catch (Exception e) {
			Log2.logException(e);
		}
		
		return listener;
	}
	
	public void SetListener(View view, Object listener)	
	{
		try {
			if(listenerField == null)
			{
				listenerField = View.class.getDeclaredField(listenerFieldName);
				listenerField.setAccessible(true);
			}
			
			listenerField.set(view, listener);
		} catch (Exception e) {
			Log2.logException(e);
		}
	}
	
	
}
