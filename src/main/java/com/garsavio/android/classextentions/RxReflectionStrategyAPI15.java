/*
 * Reads and writes one listener field stored inside a View's listener-info holder by reflection,
 * for API 15 and up. Both Field objects are resolved on first use and cached in the instance; the
 * listener field is taken from the class of the first holder seen. GetListener returns null when
 * the view has no holder or lookup fails. SetListener writes the field directly when a holder
 * exists, and otherwise hands off to the subclass's SetConcreteListener so a holder gets created
 * through the public API.
 */
package com.garsavio.android.classextentions;

import android.view.View;

import com.garsavio.util.Log2;

import java.lang.reflect.Field;

public abstract class RxReflectionStrategyAPI15 {
	
	Field listenerInfoField = null;
	/**
	 * Resolved against the runtime class of the first holder object, and reused for every later
	 * view.
	 */
	Field listenerField = null;
	
	String listenerFieldName;		
	String listenerInfoFieldName;
	
	public RxReflectionStrategyAPI15(String listenerFieldName, String listenerInfoFieldName) {
		this.listenerFieldName = listenerFieldName;
		this.listenerInfoFieldName = listenerInfoFieldName;
	}
	
	public Object GetListener(View view){
		Object listenerInfo = null;
		Object listener = null;
		
		try {
			if(listenerInfoField == null)
			{
				listenerInfoField = View.class.getDeclaredField(listenerInfoFieldName);
				listenerInfoField.setAccessible(true);
			}
			
			listenerInfo = listenerInfoField.get(view);
			
			// A view with no holder has never had a listener set, so null is returned.
			if(listenerInfo != null) {
				if(listenerField == null)
				{
					listenerField = listenerInfo.getClass().getDeclaredField(listenerFieldName);
					listenerField.setAccessible(true);
				}
				
				listener = listenerField.get(listenerInfo);
			}
			
		} catch (Exception e) {
			Log2.logException(e);
		}
		
		return listener;
	}
	
	/**
	 * Subclasses install the listener through the View's public setter; used only when no holder
	 * exists yet.
	 */
	protected abstract void SetConcreteListener(View view, Object listener);
		
	
	public void SetListener(View view, Object listener)	
	{
		Object listenerInfo = null;
		
		try {
			if(listenerInfoField == null)
			{
				listenerInfoField = View.class.getDeclaredField(listenerInfoFieldName);
				listenerInfoField.setAccessible(true);
			}
			
			listenerInfo = listenerInfoField.get(view);
			
			// Writing the field requires a holder, so without one the subclass's public setter is
			// used instead.
			if(listenerInfo == null)
				SetConcreteListener(view,listener);
			else {
				if(listenerField == null)
				{
					listenerField = listenerInfo.getClass().getDeclaredField(listenerFieldName);
					listenerField.setAccessible(true);
				}
				
				listenerField.set(listenerInfo, listener);
			}
		} catch (Exception e) {
			Log2.logException(e);
		}
	}
	
	
}
