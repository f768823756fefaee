/*
 * Defines a fixed set of typed keys, one for each view an ad screen can expose. The type parameter
 * lets AdmanView.getView return the matching view class without a cast. The private constructor
 * makes these constants the only slots, and toString returns the slot's name.
 */
package ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A typed key for one view of an ad screen; T is the view class found under it.
 */
public final class AdmanSlot<T extends View>
{
	/**
	 * Container slots are typed ViewGroup, text slots TextView, and the rest plain View.
	 */
	public static final AdmanSlot<ViewGroup> ROOT = new AdmanSlot<ViewGroup>("root");
	public static final AdmanSlot<ViewGroup> BANNER = new AdmanSlot<ViewGroup>("banner");
	public static final AdmanSlot<TextView> LEFT = new AdmanSlot<TextView>("left");
	public static final AdmanSlot<View> CLOSE = new AdmanSlot<View>("close");
	public static final AdmanSlot<View> MIC_ACTIVE = new AdmanSlot<View>("mic_active");
	public static final AdmanSlot<View> VOICE_PROGRESS = new AdmanSlot<View>("voice_progress");
	public static final AdmanSlot<ViewGroup> RESPONSE_CONTAINER = new AdmanSlot<ViewGroup>("response_container");
	public static final AdmanSlot<TextView> RESPONSE_POSITIVE = new AdmanSlot<TextView>("response_positive");
	public static final AdmanSlot<TextView> RESPONSE_NEGATIVE = new AdmanSlot<TextView>("response_negative");

	public final String name;

	/**
	 * Being private, no slot beyond the constants above can be created.
	 */
	private AdmanSlot(final String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
