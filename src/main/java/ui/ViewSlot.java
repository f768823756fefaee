package ui;

import android.view.View;

/**
 * One view of an ad screen bound to its slot.
 */
public class ViewSlot
{
	/**
	 * Raw slot type, so one collection can hold slots of any view class.
	 */
	public final AdmanSlot key;
	public final View view;

	public ViewSlot(final AdmanSlot key, final View view)
	{
		this.key = key;
		this.view = view;
	}
}
