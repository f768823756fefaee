package adscreen;

import android.app.Activity;

import com.instreamatic.adman.d_2;

import core.Plugin;
import module.Source;
import r3.b_2;
import ui.AdmanView;
import ui.Orientation;
import ui.ViewFactory;

/**
 * An ad screen that shows the same view whatever the orientation. Bound to an ad manager, it asks
 * the manager's view module to show it from the start of an ad until the ad ends.
 */
public abstract class BaseAdmanScreen extends Source implements ViewFactory, b_2.b_3
{
	@Override
	public AdmanView create(final Orientation orientation, final Activity activity)
	{
		return createView(activity);
	}

	public abstract AdmanView createView(Activity activity);

	@Override
	public void setAdman(final d_2 adman)
	{
		super.setAdman(adman);
		if (adman != null)
		{
			adman.i(this);
		}
	}

	@Override
	public void x(final b_2 event)
	{
		// the manager keeps its listeners: an unbound screen ignores them
		final d_2 adman = getAdman();
		if (adman == null || event.b() == b_2.c_2.READY)
		{
			return;
		}
		final ScreenEvent.Type type = event.b() == b_2.c_2.STARTED ? ScreenEvent.Type.SHOW : ScreenEvent.Type.HIDE;
		adman.H().c(new ScreenEvent(type, this));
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
