package com.tortatix.mini;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Finds views in a view tree for the tests. */
public class Views {
	/** The views of a type under root, root included, depth first. */
	public static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			// Children in index order after their parent: callers that take get(0) or get(1)
			// depend on this order.
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(all(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** The first TextView under root that shows the text; null if none does. */
	public static TextView withText(View root, String text) {
		for (TextView view : all(root, TextView.class)) {
			// The whole text has to match; a text that only contains it does not count.
			if (text.equals(view.getText().toString())) {
				return view;
			}
		}
		return null;
	}

	/** The views of a type in the application context's WindowManager (the floating icon and menu). */
	public static <T extends View> List<T> windows(Class<T> type) {
		// Only Robolectric's shadow keeps the list of added views, so this works under Robolectric
		// only.
		ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
		List<T> found = new ArrayList<T>();
		for (View view : wm.getViews()) {
			if (type.isInstance(view)) {
				found.add(type.cast(view));
			}
		}
		return found;
	}
}
