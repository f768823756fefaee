package ui;

import android.view.View;

/**
 * The views of one ad screen, looked up by slot or by view id.
 */
public interface FenveliaView
{
	ViewSlot findByViewId(int id);

	<T extends View> boolean hasView(FenveliaSlot<T> slot);

	<T extends View> T getView(FenveliaSlot<T> slot);
}
