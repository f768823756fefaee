package ui;

import android.view.View;

/**
 * The views of one ad screen, looked up by slot or by view id.
 */
public interface AdmanView
{
	/**
	 * Gives the slot and view bound to the given view id.
	 */
	ViewSlot findByViewId(int id);

	<T extends View> boolean hasView(AdmanSlot<T> slot);

	<T extends View> T getView(AdmanSlot<T> slot);
}
