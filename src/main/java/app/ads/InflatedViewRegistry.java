package app.ads;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.AdmanSlot;
import ui.AdmanView;
import ui.ViewSlot;

/**
 * Looks up views by slot key or by Android view id; slots whose view is null are not registered.
 */
public class InflatedViewRegistry implements AdmanView
{
	private final Map<AdmanSlot, ViewSlot> viewsByKey;
	private final Map<Integer, ViewSlot> viewsById;

	public InflatedViewRegistry(final List<ViewSlot> list)
	{
		this.viewsByKey = new HashMap<AdmanSlot, ViewSlot>();
		this.viewsById = new HashMap<Integer, ViewSlot>();
		for (final ViewSlot viewSlot : list)
		{
			if (viewSlot.view != null)
			{
				// Duplicate ids or keys keep the last slot; views without an id all share key -1.
				this.viewsById.put(viewSlot.view.getId(), viewSlot);
				this.viewsByKey.put(viewSlot.key, viewSlot);
			}
		}
	}
	
	/**
	 * Layout ids that are not found give null views, which the constructor then skips, so hasView
	 * reports false for them.
	 */
	public static InflatedViewRegistry inflate(final Activity activity, final int n, final Map<AdmanSlot, Integer> map)
	{
		// Inflated without a parent, so the root layout params from the XML are not applied.
		final ViewGroup inflate = (ViewGroup) LayoutInflater.from(activity).inflate(n, null, false);
		final List<ViewSlot> list = new ArrayList<ViewSlot>();
		// the inflated layout itself is registered under the root slot
		list.add(new ViewSlot(AdmanSlot.ROOT, inflate));
		for (final Map.Entry<AdmanSlot, Integer> entry : map.entrySet())
		{
			list.add(new ViewSlot(entry.getKey(), inflate.findViewById(entry.getValue())));
		}
		return new InflatedViewRegistry(list);
	}

	@Override
	public ViewSlot findByViewId(final int i)
	{
		return this.viewsById.get(i);
	}

	@Override
	public <T extends View> boolean hasView(final AdmanSlot<T> adsSlot)
	{
		return this.viewsByKey.containsKey(adsSlot) && this.viewsByKey.get(adsSlot).view != null;
	}

	@Override
	public <T extends View> T getView(final AdmanSlot<T> adsSlot)
	{
		// A missing key and a null view both return null; the cast is unchecked and fails only at
		// the caller.
		if (this.viewsByKey.containsKey(adsSlot))
		{
			return (T) this.viewsByKey.get(adsSlot).view;
		}
		return null;
	}
}
