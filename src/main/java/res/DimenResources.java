package res;

import rmg.droid.montecarlo.R;

/**
 * Dimension resources of the custom views, used when no settings store supplies its own.
 */
public final class DimenResources
{
	public static final int defaultPageMargin = R.dimen.view_pager_page_margin;
}
