package adscreen;

import android.app.Activity;

import com.instreamatic.adman.AdManager;

import core.Plugin;
import module.Source;
import com.instreamatic.adman.AdEvent;
import ui.AdmanView;
import ui.Orientation;
import ui.ViewFactory;

/**
 * An ad screen that shows the same view whatever the orientation. Bound to an ad manager, it asks
 * the manager's view module to show it from the start of an ad until the ad ends.
 */
public abstract class BaseAdmanScreen extends Source implements ViewFactory, AdEvent.Listener
{
	@Override
	public AdmanView create(final Orientation orientation, final Activity activity)
	{
		// The orientation is ignored.
		return createView(activity);
	}

	public abstract AdmanView createView(Activity activity);

	@Override
	public void setAdman(final AdManager adman)
	{
		super.setAdman(adman);
		if (adman != null)
		{
			adman.addListener(this);
		}
	}

	@Override
	public void onAdEvent(final AdEvent event)
	{
		// the manager keeps its listeners: an unbound screen ignores them
		final AdManager adman = getAdman();
		// READY is left to the view module, which shows the banner by itself.
		if (adman == null || event.getType() == AdEvent.Type.READY)
		{
			return;
		}
		// STARTED shows the screen; every other type except READY hides it.
		final ScreenEvent.Type type = event.getType() == AdEvent.Type.STARTED ? ScreenEvent.Type.SHOW : ScreenEvent.Type.HIDE;
		// The dispatcher is the one the view module subscribes to on the same manager.
		adman.getDispatcher().dispatch(new ScreenEvent(type, this));
	}

	@Override
	public Plugin[] getPlugins()
	{
		return new Plugin[0];
	}

	@Override
	public String getId()
	{
		return "screen";
	}
}
