/*
 * Shows the ready ad's companion image in the activity's adBanner container and, while a bound
 * screen's ad plays, lays that screen's view over the whole activity. setAdman registers it for
 * the manager's ad events and subscribes it to screen events on the manager's dispatcher. READY
 * rebuilds the banner through show, STARTED changes nothing, and any other ad event calls dismiss,
 * which removes both banner and overlay. Each show and each SHOW screen event builds a fresh
 * companion image from the manager's current inline ad.
 */
package ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.instreamatic.adman.AdManager;
import com.instreamatic.vast.model.VASTCompanion;
import com.instreamatic.vast.model.VASTInline;

import adscreen.ScreenEvent;
import app.ads.AdImageView;
import core.Plugin;
import vast.VastAdAccessor;
import module.Source;
import com.instreamatic.adman.AdEvent;
import rmg.droid.montecarlo.R;
import ui.AdmanSlot;
import ui.AdmanView;
import ui.Orientation;
import utils.IntentLauncher;

/**
 * The ad manager's view module in one activity: in the activity's adBanner slot it shows the
 * companion image of the ready ad, at most ad_banner_height high (a tap opens the ad's
 * click-through), and over the whole activity the screen that a bound screen asks for while its
 * ad plays.
 */
public class AdmanBannerView extends Source implements AdBanner, AdEvent.Listener, ScreenEvent.Listener
{
	private final Activity activity;
	/**
	 * Created once and refilled by each show; dismiss empties and detaches it first, because
	 * Android refuses to add a view that already has a parent.
	 */
	private final FrameLayout banner;
	/**
	 * Root of the overlay now attached, or null when none is shown.
	 */
	private View screen;

	public AdmanBannerView(final Activity activity)
	{
		this.activity = activity;
		this.banner = new FrameLayout(activity);
	}

	@Override
	public void setAdman(final AdManager adman)
	{
		super.setAdman(adman);
		// A null manager gets no listeners, but the ones added for an earlier manager stay
		// registered.
		if (adman != null)
		{
			adman.addListener(this);
			adman.getDispatcher().subscribe(ScreenEvent.TYPE, this, 0);
		}
	}

	@Override
	public void show()
	{
		// Clearing first means a second READY replaces the image instead of stacking a second one.
		dismiss();
		final AdImageView image = companionImage();
		if (image != null)
		{
			// An ImageView honours its maximum height only with adjustViewBounds on, which
			// companionImage sets.
			image.setMaxHeight(activity.getResources().getDimensionPixelSize(R.dimen.ad_banner_height));
			banner.addView(image);
			((ViewGroup) activity.findViewById(R.id.adBanner)).addView(banner, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public void dismiss()
	{
		banner.removeAllViews();
		remove(banner);
		hideScreen();
	}

	@Override
	public void onAdEvent(final AdEvent event)
	{
		// the manager keeps its listeners: an unbound view ignores them
		if (getAdman() == null)
		{
			return;
		}
		// READY builds the banner, and STARTED keeps it up while the ad plays. Every other type
		// takes down both the banner and any overlay.
		switch (event.getType())
		{
			case READY:
				show();
				break;
			case STARTED:
				break;
			default:
				dismiss();
				break;
		}
	}

	@Override
	public void onScreenEvent(final ScreenEvent event)
	{
		if (getAdman() == null)
		{
			return;
		}
		// Any screen event first drops the current overlay, so SHOW replaces it rather than
		// stacking, and HIDE only removes it.
		hideScreen();
		if (event.getType() == ScreenEvent.Type.SHOW)
		{
			final AdmanView view = event.screen.create(Orientation.VOICE, activity);
			final ViewGroup slot = view.getView(AdmanSlot.BANNER);
			final AdImageView image = companionImage();
			// A layout without a banner slot, or an ad without a companion, still shows the
			// screen, just without the image.
			if (slot != null && image != null)
			{
				slot.addView(image);
			}
			final View close = view.getView(AdmanSlot.CLOSE);
			if (close != null)
			{
				// The close button takes down only the overlay; the banner stays.
				close.setOnClickListener(v -> hideScreen());
			}
			screen = view.getView(AdmanSlot.ROOT);
			activity.addContentView(screen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * The image of the companion that the ad's selector picks, loading; null without one.
	 */
	private AdImageView companionImage()
	{
		// Null when unbound or when the manager holds no inline ad.
		final VASTInline inline = getAdman() == null ? null : getAdman().getInline();
		if (inline == null)
		{
			return null;
		}
		final VastAdAccessor accessor = new VastAdAccessor();
		accessor.inline = inline;
		final VASTCompanion companion = accessor.getSelector().selectCompanion(inline.companions);
		if (companion == null)
		{
			return null;
		}
		final String clickThrough = accessor.getClickThroughUrl();
		// A tap listener is built only when the ad has a click-through URL.
		final View.OnClickListener onClick = clickThrough == null ? null : v -> IntentLauncher.openLink(activity, clickThrough);
		final AdImageView image = new AdImageView(activity, companion.url, onClick);
		image.setAdjustViewBounds(true);
		image.loadImage(null);
		return image;
	}

	private void hideScreen()
	{
		remove(screen);
		screen = null;
	}

	private static void remove(final View view)
	{
		// Tolerates null and detached views, so dismiss and hideScreen can run repeatedly.
		if (view != null && view.getParent() != null)
		{
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	@Override
	public Plugin[] getPlugins()
	{
		return new Plugin[0];
	}

	@Override
	public String getId()
	{
		return "banner";
	}
}
