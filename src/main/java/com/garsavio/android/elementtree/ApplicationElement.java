package com.garsavio.android.elementtree;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.garsavio.android.AndroidElement;

import java.util.Properties;

/**
 * The application as an element: it has no view; its children are the activity's windows and
 * actions on it go to the current activity.
 */
public class ApplicationElement extends AndroidElement {

	protected final Activity activity;

	public ApplicationElement(int id, Activity activity) {
		super(id, null, null);
		this.activity = activity;
	}

	@Override
	protected void collectProperties(Properties p) {
		Rect r = screenRect();
		p.put("Id", getId());
		p.put("Type", "Application");
		p.put("Class", activity.getClass().getName());
		p.put("Package", activity.getPackageName());
		p.put("Activity", activity.getClass().getName());
		p.put("Title", String.valueOf(activity.getTitle()));
		p.put("X", r.left);
		p.put("Y", r.top);
		p.put("Width", r.width());
		p.put("Height", r.height());
		p.put("Visible", true);
		p.put("ChildCount", getChildren().size());
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	/** The whole screen. */
	@Override
	protected Rect screenRect() {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
	}
}
