package ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A typed key for one view of an ad screen; T is the view class found under it.
 */
public final class FenveliaSlot<T extends View>
{
	public static final FenveliaSlot<ViewGroup> ROOT = new FenveliaSlot<ViewGroup>("root");
	public static final FenveliaSlot<ViewGroup> BANNER = new FenveliaSlot<ViewGroup>("banner");
	public static final FenveliaSlot<TextView> LEFT = new FenveliaSlot<TextView>("left");
	public static final FenveliaSlot<View> CLOSE = new FenveliaSlot<View>("close");
	public static final FenveliaSlot<View> MIC_ACTIVE = new FenveliaSlot<View>("mic_active");
	public static final FenveliaSlot<View> VOICE_PROGRESS = new FenveliaSlot<View>("voice_progress");
	public static final FenveliaSlot<ViewGroup> RESPONSE_CONTAINER = new FenveliaSlot<ViewGroup>("response_container");
	public static final FenveliaSlot<TextView> RESPONSE_POSITIVE = new FenveliaSlot<TextView>("response_positive");
	public static final FenveliaSlot<TextView> RESPONSE_NEGATIVE = new FenveliaSlot<TextView>("response_negative");

	public final String name;

	private FenveliaSlot(final String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
