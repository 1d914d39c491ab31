package com.garsavio.android;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The activities hooked so far, in the order first hooked; finished or collected ones drop out.
 */
public class ActivityTracker {

	private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

	public ActivityTracker() {
	}

	public synchronized void track(Activity activity) {
		for (Object known : list())
			if (known == activity)
				return;
		activities.add(new WeakReference<Activity>(activity));
	}

	public synchronized void clear() {
		activities.clear();
	}

	/** The tracked activities that are still alive and not finishing. */
	public synchronized List list() {
		List<Activity> alive = new ArrayList<Activity>();
		for (Iterator<WeakReference<Activity>> it = activities.iterator(); it.hasNext();) {
			Activity activity = it.next().get();
			if (activity == null || activity.isFinishing())
				it.remove();
			else
				alive.add(activity);
		}
		return alive;
	}
}
