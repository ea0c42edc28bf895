/*
 * Tracks live activities, grouped by runtime class, in two registries: one for ordinary screens
 * and one for temporary ones. Screens can then be looked up, counted and finished in bulk.
 * processAfterLogin always finishes the temporary screens and optionally the rest before opening
 * the main screen, while clearActivityStack finishes everything.
 */
package com.qualeto.android.model.service;

import android.app.Activity;
import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Singleton
public class ActivityService {
	/**
	 * Keyed by exact runtime class, so a lookup by a superclass finds nothing.
	 */
	private Map<Class<? extends Activity>, List<Activity>> activities = new HashMap<Class<? extends Activity>, List<Activity>>();

	private Map<Class<? extends Activity>, List<Activity>> temporaryActivities = new HashMap<Class<? extends Activity>, List<Activity>>();

	@Inject
	public ActivityService(final Context context) {

	}

	public void add(Activity activity, boolean isTemporary) {
		addActivity(isTemporary ? temporaryActivities : activities, activity);
	}

	private void addActivity(
			Map<Class<? extends Activity>, List<Activity>> activities,
			Activity activity) {
		// A class's list is created on its first activity; adding the same instance twice stores
		// it twice.
		List<Activity> as = activities.get(activity.getClass());
		if (as == null) {
			as = new ArrayList<Activity>();
			activities.put(activity.getClass(), as);
		}

		as.add(activity);
	}

	/**
	 * getFirst, getCount and remove look only in the ordinary registry, never the temporary one.
	 */
	public <T extends Activity> T getFirst(Class<T> clazz) {
		List<Activity> as = activities.get(clazz);
		// The unchecked cast holds because each list is keyed by its members' getClass.
		return as != null && !as.isEmpty() ? (T) as.get(0) : null;
	}

	public <T extends Activity> int getCount(Class<T> clazz) {
		List<Activity> as = activities.get(clazz);
		return as == null ? 0 : as.size();
	}

	public boolean remove(Activity activity) {
		List<Activity> as = activities.get(activity.getClass());
		return as != null ? as.remove(activity) : false;
	}

	public void clearActivityStack() {
		removeActivities(temporaryActivities);
		removeActivities(activities);
	}

	private void removeActivities(
			Map<Class<? extends Activity>, List<Activity>> activities) {
		Iterator<Map.Entry<Class<? extends Activity>, List<Activity>>> iter = activities
				.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry<Class<? extends Activity>, List<Activity>> e = iter
					.next();
			for (Activity a : e.getValue()) {
				a.finish();
			}

			// Entries are removed through the iterator so the map can be emptied while it is
			// walked.
			iter.remove();
		}
	}

	public void processAfterLogin(Context context,
			boolean remainInCurrentActivity) {
		// Temporary screens are always finished after login; the others only when the caller
		// leaves the current activity.
		removeActivities(temporaryActivities);

		// finish all remaining activities and go back to the main screen
		if (!remainInCurrentActivity) {
			removeActivities(activities);

			Utils.startMainActivity(context);
		}
	}
}
