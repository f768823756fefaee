/*
 * Splits view creation by orientation, so a subclass supplies one AdmanView builder each for
 * portrait, landscape and voice.
 */
package app.ads;

import android.app.Activity;

import ui.AdmanView;
import ui.Orientation;
import ui.ViewFactory;

public abstract class OrientationViewFactory implements ViewFactory
{
	@Override
	public AdmanView create(final Orientation orientation, final Activity activity)
	{
		switch (orientation)
		{
			case PORTRAIT:
				return this.createPortrait(activity);
			case LANDSCAPE:
				return this.createLandscape(activity);
			case VOICE:
				return this.createVoice(activity);
			// Any other value yields null, while a null orientation throws NullPointerException at
			// the switch.
			default:
				return null;
		}
	}
	
	protected abstract AdmanView createLandscape(final Activity activity);
	
	protected abstract AdmanView createPortrait(final Activity activity);
	
	protected abstract AdmanView createVoice(final Activity activity);
}
