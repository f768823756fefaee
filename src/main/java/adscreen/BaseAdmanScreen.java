package adscreen;

import android.app.Activity;

import ui.FenveliaView;
import ui.Orientation;
import ui.ViewFactory;

/**
 * An ad screen that shows the same view whatever the orientation.
 */
public abstract class BaseAdmanScreen implements ViewFactory
{
	@Override
	public FenveliaView create(final Orientation orientation, final Activity activity)
	{
		return createView(activity);
	}

	public abstract FenveliaView createView(Activity activity);
}
