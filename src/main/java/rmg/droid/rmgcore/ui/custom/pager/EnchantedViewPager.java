/*
 * ViewPager that scales and fades the pages around the current scroll position. Scale limits come
 * from XML percentages, and horizontal padding is derived from the view's size so neighbouring
 * pages peek in at the sides. The page-change listener looks pages up by the tag prefix plus
 * adapter position, so the adapter must tag each page that way or it is left untouched. The page
 * margin comes from the application's settings store when the app is a CoreRMGApp.
 */
package rmg.droid.rmgcore.ui.custom.pager;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import rmg.droid.rmgcore.app.CoreRMGApp;

import rmg.droid.montecarlo.R;

import media.prefs.MediaPreferences;

/**
 * Provides scale and alpha effects on offscreen pages.
 *
 */

public class EnchantedViewPager extends ViewPager {

    private boolean alphaEnabled;
    private boolean scaleEnabled;

    private float maxScale;
    private float minScale;
    /**
     * Always maxScale minus minScale; with the defaults this is 1.0 - 0.85 = 0.15.
     */
    private float scaleRange;

    /**
     * Stays null unless the application context is a CoreRMGApp; onSizeChanged then falls back to
     * the default dimension.
     */
    private MediaPreferences marginProvider = null;

    /**
     * Inflates EnchantedViewPager from XML
     */
    public EnchantedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAttributes(context, attrs);
    }

    /**
     * Sets XML parameters if exist or set default parameters
     */
    private void setupAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EnchantedViewPager);

        if (a != null) {
            try {
                // XML values are integer percents, so the defaults 100 and 85 become scales 1.0
                // and 0.85.
                maxScale = a.getInt(R.styleable.EnchantedViewPager_pagerMaxScale, 100) / 100.0f;
                minScale = a.getInt(R.styleable.EnchantedViewPager_pagerMinScale, 85) / 100.0f;
                int defaultAlpha = a.getInt(R.styleable.EnchantedViewPager_pagerAlpha, 50);
            } finally {
                a.recycle();
            }
        } else {
            maxScale = 100f / 100;
            minScale = 85f / 100.0f;
        }

        scaleRange = maxScale - minScale;

        // try get margin provider
        Context cxt = getContext().getApplicationContext();

        if(cxt instanceof CoreRMGApp){
            this.marginProvider = ((CoreRMGApp)cxt).getSettingsStore();
        }

        // Lets pages draw into the side padding so the neighbouring pages stay visible.
        setClipToPadding(false);
        enableAlphaEffect();
        enableScaleEffect();

        addOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Example with the default scales and offset 0.4: the left page gets scale 1.0 -
                // 0.15 * 0.4 = 0.94 and alpha 0.8, and the right page gets 0.85 + 0.06 = 0.91 and
                // alpha 0.7. The two always sum to 1.5 in alpha, and in scale to maxScale +
                // minScale.
                if (positionOffset >= 0f && positionOffset <= 1f) {

                    View left = findViewWithTag("ENCHANTED_VIEWPAGER_POSITION" + position);
                    if (left != null) {
                        if (scaleEnabled) {
                            left.setScaleY(maxScale - (scaleRange * positionOffset));
                            left.setScaleX(maxScale - (scaleRange * positionOffset));
                        }
                        if (alphaEnabled) {
                            left.setAlpha(1f - (positionOffset * 0.5f));
                        }
                    }

                    View right = findViewWithTag("ENCHANTED_VIEWPAGER_POSITION" + (position + 1));
                    if (right != null) {
                        if (scaleEnabled) {
                            right.setScaleY(minScale + (scaleRange * positionOffset));
                            right.setScaleX(minScale + (scaleRange * positionOffset));
                        }
                        if (alphaEnabled) {
                            right.setAlpha(0.5f + (positionOffset * 0.5f));
                        }
                    }

                    // Held at minimum scale and half alpha, like the page after the right one.
                    View leftLeft = findViewWithTag("ENCHANTED_VIEWPAGER_POSITION" + (position - 1));
                    if (leftLeft != null) {
                        if (scaleEnabled) {
                            leftLeft.setScaleY(minScale);
                            leftLeft.setScaleX(minScale);
                        }
                        if (alphaEnabled) {
                            leftLeft.setAlpha(0.5f);
                        }
                    }

                    // Resets the page two ahead, which can keep a leftover partial scale or alpha
                    // when scrolling back.
                    View rightRight = findViewWithTag("ENCHANTED_VIEWPAGER_POSITION" + (position + 2));
                    if (rightRight != null) {
                        if (scaleEnabled) {
                            rightRight.setScaleX(minScale);
                            rightRight.setScaleY(minScale);
                        }
                        if (alphaEnabled) {
                            rightRight.setAlpha(0.5f);
                        }
                    }
                }
            }
        });
    }

    /**
     * Disables the scale effect and removes the side padding
     */
    public void disableEffects() {
        // Only scale is switched off; alphaEnabled stays set, so fading continues. Because
        // onSizeChanged returns early while scaling is off, the zero padding is kept on later
        // resizes.
        scaleEnabled = false;
        setPadding(0, 0, 0, 0);
    }

    /**
     * Enables alpha transition animation of offscreen pages
     */
    public void enableAlphaEffect() {
        alphaEnabled = true;
    }

    /**
     * Enables scale transition animation of offscreen pages
     */
    public void enableScaleEffect() {
        setClipToPadding(false);
        scaleEnabled = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (!scaleEnabled) {
            return;
        }

        // Pads each side by half of the width in excess of the height, so the page area is about
        // square: w 1080 and h 600 give a margin of 240 and a 600-pixel-wide page.
        int margin = Math.round((w - h) / (float) 2);
        setPadding(margin, 0, margin, 0);

        // lookup the settings if exist
        boolean restored = marginProvider != null;
        // The margin resource comes from the settings store when present, otherwise from
        // R.dimen.view_pager_page_margin.
        setPageMargin(getResources().getDimensionPixelOffset(restored ? marginProvider.getViewPagerPageMargin()
                : R.dimen.view_pager_page_margin));
    }
}
