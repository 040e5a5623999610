/*
 * Shows an image fetched from a URL, with an indeterminate spinner in its place until the load
 * ends. setImageDrawable bumps a load counter, hides the image and starts a thread that takes the
 * drawable from the shared static MemoryCache or downloads, decodes and caches it. The thread
 * posts COMPLETE or FAILED, tagged with its load number, to a Handler that updates the views only
 * for the latest load. On failure the backup resource is shown and the listener is not called.
 * Both constructors build the child views before loading, so a URL given at construction starts
 * loading at once.
 */
package it.obneno.ticketcrociere.common.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import it.obneno.ticketcrociere.common.listener.OnImageLoadedListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class LoaderImageView extends LinearLayout {
	/**
	 * Static, so every instance and every loader thread reads and fills the same cache.
	 */
	static MemoryCache cache = new MemoryCache();
	private ImageView mImage;
	private ProgressBar mSpinner;
	private Drawable mDrawable;
	private final static int COMPLETE = 0;
	private final static int FAILED = 1;
	/**
	 * Resource shown when a load fails; it stays 0 until setBackupResId is called.
	 */
	private int backupResId;
	private Context mContext;
	private OnImageLoadedListener mOnImageLoadedListener;
	/** Counts setImageDrawable calls; only the result of the latest one is shown. */
	private int mLoads;

	/**
	 * Built without a Looper argument, so the handler runs on the constructing thread's looper; it
	 * touches the child views, so that must be the UI thread.
	 */
	private final Handler imageLoadedHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			// An earlier load that ends after a later one is dropped.
			if (msg.arg1 != mLoads)
				return true;

			switch (msg.what) {

			case COMPLETE:
				// mDrawable is set only here, so getDrawable returns null while loading and after
				// a failure.
				mDrawable = (Drawable) msg.obj;
				mImage.setImageDrawable(mDrawable);
				mImage.setVisibility(View.VISIBLE);
				mSpinner.setVisibility(View.GONE);
				if(mOnImageLoadedListener != null){
					mOnImageLoadedListener.onImageLoaded();
				}
				break;
			case FAILED:
			// Any unknown message code is handled like a failure.
			default:
				mImage.setImageResource(backupResId);
				mImage.setVisibility(View.VISIBLE);
				mSpinner.setVisibility(View.GONE);
				break;

			}
			return true;
		}
	});

	public LoaderImageView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		// Reads an un-namespaced "image" attribute; without it nothing loads until
		// setImageDrawable is called.
		String imageUrl = attrSet.getAttributeValue(null, "image");
		if (imageUrl != null) {
			instantiate(context, imageUrl);
		} else
			instantiate(context, null);
	}

	public LoaderImageView(Context context, String url) {
		super(context);
		instantiate(context, url);
	}

	public void setOnImageLoadedListener(OnImageLoadedListener listener) {
		mOnImageLoadedListener = listener;
	}

	private void instantiate(Context context, String url) {
		mContext = context;

		// ImageView
		mImage = new ImageView(mContext);
		LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mImage.setLayoutParams(imageParams);
		mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// Spinner
		mSpinner = new ProgressBar(mContext);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		mSpinner.setLayoutParams(params);
		mSpinner.setIndeterminate(true);

		// Add spinner and image
		addView(mSpinner);
		addView(mImage);

		if (url != null) {
			setImageDrawable(url);
		}
	}

	public void setImageDrawable(final String url) {

		// Set spinner and wait
		mDrawable = null;
		// Example: loading "a" makes this 1 and loading "b" makes it 2; if "a" finishes last, its
		// message carries 1 and is dropped.
		final int load = ++mLoads;

		mSpinner.setVisibility(View.VISIBLE);
		mImage.setVisibility(View.GONE);

		new Thread() {
			public void run() {
				try {
					// The download or cache lookup runs on this thread; only the message crosses
					// back to the handler.
					imageLoadedHandler.obtainMessage(COMPLETE, load, 0, getDrawableFromUrl(url)).sendToTarget();
				} catch (MalformedURLException muex) {
					imageLoadedHandler.obtainMessage(FAILED, load, 0).sendToTarget();
				} catch (IOException ioex) {
					imageLoadedHandler.obtainMessage(FAILED, load, 0).sendToTarget();
				}
			}
		}.start();
	}

	private Drawable getDrawableFromUrl(String urlStr) throws IOException,
			MalformedURLException {
		// A null URL takes the FAILED path, so the backup image shows.
		if (urlStr == null)
			throw new MalformedURLException();
		// The key is the decimal text of the URL's hashCode, not the URL itself.
		String urlHash = String.valueOf(urlStr.hashCode());
		Drawable drawable = cache.get(urlHash);
		if (drawable == null) {
			URL url = new URL(urlStr);
			URLConnection conn = url.openConnection();

			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			drawable = new BitmapDrawable(getResources(), bitmap);
			// A soft entry may be reclaimed later, and then the next request for this URL
			// downloads again.
			cache.put(urlHash, drawable);
		}
		return drawable;
	}

	public void setScaleType(ImageView.ScaleType type) {
		mImage.setScaleType(type);
	}

	public void setAdjustViewBounds(boolean adjust) {
		mImage.setAdjustViewBounds(adjust);
	}

	public void setBackupResId(int resId) {
		backupResId = resId;
	}

	public Drawable getDrawable() {
		return mDrawable;
	}
}
