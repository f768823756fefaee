/*
 * Maps ad slots to views of one inflated layout and answers lookups by slot key and by view id.
 * inflate builds the layout and pairs the root with ROOT and each requested slot with the view
 * found under its id. The constructor then indexes those pairs into two maps.
 */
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
			// Slots with a null view, such as ids missing from the layout, are skipped. On a
			// repeated key or id the later entry replaces the earlier one, and views without an id
			// all share View.NO_ID.
			if (viewSlot.view != null)
			{
				this.viewsById.put(viewSlot.view.getId(), viewSlot);
				this.viewsByKey.put(viewSlot.key, viewSlot);
			}
		}
	}
	
	public static InflatedViewRegistry inflate(final Activity activity, final int layoutId, final Map<AdmanSlot, Integer> viewIds)
	{
		// The cast needs the layout root to be a ViewGroup. The root is returned detached because
		// there is no parent and attachToRoot is false.
		final ViewGroup root = (ViewGroup) LayoutInflater.from(activity).inflate(layoutId, null, false);
		final List<ViewSlot> list = new ArrayList<ViewSlot>();
		// the inflated layout itself is registered under the root slot
		list.add(new ViewSlot(AdmanSlot.ROOT, root));
		// Because ROOT is added first, a viewIds entry keyed ROOT with a found view replaces the
		// root.
		for (final Map.Entry<AdmanSlot, Integer> entry : viewIds.entrySet())
		{
			list.add(new ViewSlot(entry.getKey(), root.findViewById(entry.getValue())));
		}
		return new InflatedViewRegistry(list);
	}

	@Override
	public ViewSlot findByViewId(final int id)
	{
		return this.viewsById.get(id);
	}

	@Override
	public <T extends View> boolean hasView(final AdmanSlot<T> slot)
	{
		return this.viewsByKey.containsKey(slot) && this.viewsByKey.get(slot).view != null;
	}

	@Override
	public <T extends View> T getView(final AdmanSlot<T> slot)
	{
		if (this.viewsByKey.containsKey(slot))
		{
			// The cast is unchecked, so a slot typed for the wrong view class fails only where the
			// caller uses the result.
			return (T) this.viewsByKey.get(slot).view;
		}
		return null;
	}
}
