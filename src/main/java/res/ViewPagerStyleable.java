package res;

import rmg.droid.montecarlo.R;

/**
 * The station pager's styleable: the attribute array and the indices into it.
 */
public final class ViewPagerStyleable
{
	public static final int[] attrs = R.styleable.EnchantedViewPager;
	public static final int maxScale = R.styleable.EnchantedViewPager_pagerMaxScale;
	public static final int minScale = R.styleable.EnchantedViewPager_pagerMinScale;
	public static final int alpha = R.styleable.EnchantedViewPager_pagerAlpha;
}
