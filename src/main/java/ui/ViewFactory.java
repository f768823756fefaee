package ui;

import android.app.Activity;

/**
 * Builds the ad screen for an orientation.
 */
public interface ViewFactory
{
	/**
	 * Called with the kind of screen needed. The activity hosts the built views.
	 */
	AdmanView create(Orientation orientation, Activity activity);
}
