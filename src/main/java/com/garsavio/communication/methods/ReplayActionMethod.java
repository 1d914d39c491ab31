/*
 * Handles a replay RPC that names an element by id plus an action string. It refreshes the element
 * registry, looks the element up and dispatches on the lowercased action. Names in actionTypes run
 * utility commands, reflective method calls, or member reads and writes. Names in domActions are
 * repackaged and forwarded to ReplayInvokeActionChildMethod, and any other name goes to the
 * element's own performAction. Reflective work targets the current activity for the application
 * element and the element's view for anything else.
 */
package com.garsavio.communication.methods;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.garsavio.rpc.RpcMethod;
import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.AndroidAutomation;
import com.garsavio.android.AndroidElement;
import com.garsavio.android.ids.DrawableIdCalculator;
import com.garsavio.android.ids.IdCalculators;
import com.garsavio.android.utils.ElementTrace;
import com.garsavio.android.utils.FileUtils;
import com.garsavio.android.utils.InputUtils;
import com.garsavio.android.utils.ReflectionUtils;
import com.garsavio.android.elementtree.ApplicationElement;
import com.garsavio.communication.ValidateableMethod;
import com.garsavio.util.Log2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public  class ReplayActionMethod extends ValidateableMethod implements
		RpcMethod {

	
	/**
	 * Element registry; Call refreshes it before every id lookup, so ids resolve against the
	 * current tree.
	 */
	private AndroidAutomation elements;
	
	enum UtilAction{
		CLOSE_KEYBOARD,
		DELETE_DIR,
		DELETE_CACHE,
		CLOSE_CONTEXT_MENU,
		CLOSE_OPTIONS_MENU,
		LOGGING,
		FULL_ID_CALC,
		DEFAULT_ID_CALC,
		INVOKE,
		SET_ORIENTATION
	}
	
	/**
	 * Maps utility names to actions; keys must stay lowercase because runUtilAction is always
	 * handed a lowercased name.
	 */
	@SuppressWarnings("serial")
	private HashMap utilActions = new HashMap() {{
			put("closekeyboard", UtilAction.CLOSE_KEYBOARD);
			put("deletedir", UtilAction.DELETE_DIR);
			put("clearappcache", UtilAction.DELETE_CACHE);
			put("closeoptionsmenu", UtilAction.CLOSE_OPTIONS_MENU);
			put("closecontextmenu", UtilAction.CLOSE_CONTEXT_MENU);
			put("logging", UtilAction.LOGGING);
			put("strictdrawableid", UtilAction.FULL_ID_CALC);
			put("defaultdrawableid", UtilAction.DEFAULT_ID_CALC);
			put("invokemethod", UtilAction.INVOKE);
			put("setorientation", UtilAction.SET_ORIENTATION);
	}};
	
	enum Action{
		Util, 
		Method,
		GetMember,
		SetMember
	}
	
	/**
	 * Top-level action names, matched against the action string after Call lowercases it, so
	 * entries here must be lowercase.
	 */
	@SuppressWarnings("serial")
	private HashMap actionTypes = new HashMap() {{
			put("util", Action.Util);
			put("callmethod", Action.Method);
			put("getmember", Action.GetMember);
			put("setmember", Action.SetMember);
	}};
	
	enum DomAction {
		GET_HTML, 
		EXECUTE_SCRIPT
	}
	
	/**
	 * Actions handed on to the child-action handler; Call checks this table only after actionTypes
	 * misses.
	 */
	@SuppressWarnings("serial")
	private HashMap domActions = new HashMap() {{
		put("gethtml", DomAction.GET_HTML);
		put("executescript", DomAction.EXECUTE_SCRIPT);
	}};
	
	public ReplayActionMethod(AndroidAutomation elements) {
		this.elements = elements;
		// Declares the expected parameters: element id, action name, then two free-form slots for
		// a name and an argument.
		super.Contract(Integer.class, String.class, Object.class, Object.class);
	}

	private Object setMember(AndroidElement target, String member, Object value) {
		return ReflectionUtils.setMember(resolveTarget(target), member, value);
	}

	/**
	 * Passes both a receiver and a view because they differ for the application element: the
	 * receiver is the current activity and the view is the root view.
	 */
	private Object callMethod(AndroidElement target, String method,
			Object[] args) {
		Object receiver = resolveTarget(target);
		View view = resolveView(target);
		return ReflectionUtils.invokeMethod(receiver, view, method, args);
	}

	/**
	 * Looks up the utility name and performs its side effect on the current activity, external
	 * storage or global settings; an unknown name does nothing, and every path returns null.
	 */
	private Object runUtilAction(String util, String arg,
			AndroidElement target) {
		if (utilActions.containsKey(util)) {
			Activity act = GarsavioAndroidAutomation
					.getRootElement().getCurrentActivity();
			UtilAction action = (UtilAction) utilActions.get(util);
			switch (action) {
			case CLOSE_KEYBOARD:
				InputUtils.closeKeyboard(act);
				break;
			case DELETE_CACHE:
				FileUtils.clearAppCache(act);
				break;
			case CLOSE_CONTEXT_MENU:
				act.closeContextMenu();
				break;
			case CLOSE_OPTIONS_MENU:
				act.closeOptionsMenu();
				break;
			// arg is a path relative to external storage; the directory is deleted only when its
			// canonical path stays inside that storage root.
			case DELETE_DIR:
				String commonStorage = android.os.Environment
						.getExternalStorageDirectory().toString();
				File dir = new File(commonStorage, arg);
				if (isWithin(new File(commonStorage), dir))
					FileUtils.deleteDirectory(dir);
				break;
			case LOGGING:
				// Only "enable", in any letter case, turns logging on; any other value turns it
				// off, and a null arg throws NullPointerException here.
				if (arg.toLowerCase().equals("enable"))
					Log2.enable();
				else
					Log2.disable();
				break;
			case FULL_ID_CALC:
				// The registered drawable calculator is removed by class before the full variant
				// is registered, and DEFAULT_ID_CALC does the same with the default variant.
				IdCalculators.remove(DrawableIdCalculator.class);
				IdCalculators.register(DrawableIdCalculator.createFull());
				break;
			case DEFAULT_ID_CALC:
				IdCalculators.remove(DrawableIdCalculator.class);
				IdCalculators.register(DrawableIdCalculator.createDefault());
				break;
			case SET_ORIENTATION:
				Activity orientationActivty = GarsavioAndroidAutomation
								.getRootElement().getCurrentActivity();
				
				// Any value other than "landscape", in any case, requests portrait.
				if (arg.toLowerCase().equals("landscape"))
					orientationActivty.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else
					orientationActivty.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					
				break;
			}
		}

		return null;
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the check. The
	 * appended separator stops a sibling from matching: with base "/a/b", "/a/bc" fails while
	 * "/a/b/c" passes. A resolution error counts as outside.
	 */
	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the parameters from start onward, or null when there are none. For example, five
	 * params with start 3 give a two-element array holding indices 3 and 4.
	 */
	private Object[] copyArgs(ArrayList<Object> param, int start) {
		if (param.size() <= start)
			return null;
		return Arrays.copyOfRange(param.toArray(), start, param.size());
	}

	private Object getMember(AndroidElement target, String member) {
		return ReflectionUtils.getMember(resolveTarget(target), member);
	}

	/**
	 * The application element maps to the current activity for reflection; any other element maps
	 * to its view.
	 */
	private Object resolveTarget(AndroidElement origin) {
		if (origin instanceof ApplicationElement)
			return GarsavioAndroidAutomation.getRootElement()
					.getCurrentActivity();
		else
			return origin.getView();
	}
	
	/**
	 * View counterpart of resolveTarget: for the application element it is the root view element's
	 * view.
	 */
	private View resolveView(AndroidElement origin) {
		if (origin instanceof ApplicationElement)
			return GarsavioAndroidAutomation.getRootElement()
					.getRootViewElement().getView();
		else
			return origin.getView();
	}
	
	@Override
	public Object Call(ArrayList<Object> param) {

		int id = (Integer) param.get(0);
		// Lowercasing makes action names case-insensitive against the lookup tables.
		String action = ((String) param.get(1)).toLowerCase();
		Object method = GetParamOrDefault(param, 2, null);
		Object arg = GetParamOrDefault(param, 3, null);

		AndroidElement target = null;
		elements.refresh();
		target = elements.getElement(id);

		if (target != null) {
						
			if (actionTypes.containsKey(action)) {
				Action actionElement = (Action)actionTypes.get(action);
				// Everything from the argument slot onward, used only as the argument list for
				// reflective method calls.
				Object[] args = copyArgs(param, 3);
				switch (actionElement) {
				case Util:
					// For util actions the method slot carries the utility name and arg its single
					// string argument.
					return runUtilAction(((String) method).toLowerCase(),
							(String) arg, target);
				case Method:
					return callMethod(target, (String) method, args);
				case GetMember:
					return getMember(target, (String) method);
				case SetMember:
					return setMember(target, (String) method, arg);
				}
			} else
			
			if (domActions.containsKey(action)) {
				// Rebuilds the params in the child handler's layout: id, child index -1, action,
				// then the two arguments. With -1, the child handler goes past its error branch
				// whenever the element exists.
				ArrayList<Object> fixedPar = new ArrayList<Object>();
				fixedPar.add(id);
				fixedPar.add(-1);
				fixedPar.add(action);
				fixedPar.add(method);
				fixedPar.add(arg);
				return new ReplayInvokeActionChildMethod(elements).Call(fixedPar);
			} else {
				// Unrecognised names are left to the element to interpret, and only this branch
				// records an action trace.
				target.performAction(action, method, arg);

				ElementTrace.traceAction(target, GetName());
			}
		} else {
			ElementTrace.traceError(GetName() + ": Could not find element!");
		}
		return null;
	}

}
