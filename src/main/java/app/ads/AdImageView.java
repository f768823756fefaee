/*
 * Shows an ad image loaded from a URL and passes clicks on to an optional listener. loadImage
 * fetches a bitmap through ImageLoader, keeps it in a field that getBitmap returns, and posts it
 * to the main looper for display. The caller's Runnable runs on success, on error, and when there
 * is no URL.
 */
package app.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import images.ImageLoader;
import app.network.ResponseCallback;

public class AdImageView extends ImageView implements View.OnClickListener
{
	private static final String TAG = "Adman." + AdImageView.class.getSimpleName();

	private String url;
	private OnClickListener clickListener;
	private Bitmap bitmap;

	public AdImageView(Context context, final String url, final OnClickListener clickListener)
	{
		super(context);
		this.url = url;
		// The layout fills the parent in both directions.
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setScaleType(ScaleType.FIT_CENTER);
		// With a null listener no click handler is registered, so onClick is never wired to this
		// view.
		if (clickListener != null)
		{
			this.clickListener = clickListener;
			setOnClickListener(this);
		}
	}

	public boolean isUrlEmpty()
	{
		return url == null || url.length() == 0;
	}

	public void loadImage(final Runnable onFinished)
	{
		if (isUrlEmpty())
		{
			// With no URL nothing is fetched and the callback runs at once on the calling thread.
			if (onFinished != null)
			{
				onFinished.run();
			}
		}
		else
		{
			new ImageLoader().load(url, new ResponseCallback<Bitmap>()
			{
				@Override
				public void onSuccess(final Bitmap bitmap)
				{
					// The bitmap is stored before the post, so getBitmap already returns it.
					// onFinished is not posted, so it may run before the image is on screen.
					AdImageView.this.bitmap = bitmap;
					// apply the bitmap on the main thread
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							AdImageView.this.setImageBitmap(AdImageView.this.bitmap);
						}
					});
					if (onFinished != null) onFinished.run();
				}

				@Override
				public void onError(final Throwable t)
				{
					// On failure the earlier bitmap is kept, which is null if none was ever
					// loaded.
					if (onFinished != null) onFinished.run();
				}
			});
		}
	}

	public final Bitmap getBitmap()
	{
		return this.bitmap;
	}

	@Override
	public void onClick(final View view)
	{
		if (this.clickListener != null)
		{
			this.clickListener.onClick(view);
		}
	}
}
