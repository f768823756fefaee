package app.ads;

import android.app.Activity;

import ui.FenveliaView;
import ui.Orientation;
import ui.ViewFactory;

/**
 * Dispatches creation to one method per orientation; unknown orientations yield null.
 */
public abstract class OrientationViewFactory implements ViewFactory
{
	@Override
	public FenveliaView create(final Orientation orientation, final Activity activity)
	{
		switch (orientation)
		{
			case PORTRAIT:
				return this.createPortrait(activity);
			case LANDSCAPE:
				return this.createLandscape(activity);
			case VOICE:
				return this.createVoice(activity);
			default:
				return null;
		}
	}
	
	protected abstract FenveliaView createLandscape(final Activity p0);
	
	protected abstract FenveliaView createPortrait(final Activity p0);
	
	protected abstract FenveliaView createVoice(final Activity p0);
}
