/*
 * A ViewPager that shows images downloaded from URLs, with bullet indicators and automatic
 * advancing. setImages gives each URL a placeholder icon, starts a GetPhotoTask for it, and builds
 * an adapter that holds one ScreenSlidePageFragment per index. When a download finishes, its
 * bitmap replaces the placeholder in the map and in that page. The page count is the number of
 * distinct URLs in mUrlToBitmap. A Timer moves to the next page every 10 seconds, and any touch
 * stops it.
 */
package it.obneno.ticketcrociere.common.view.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.obneno.ticketcrociere.R;
import it.obneno.ticketcrociere.common.listener.OnSlideClickedListener;
import it.obneno.ticketcrociere.common.listener.OnTapListener;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Slideshow extends ViewPager {
	/**
	 * Maps each URL to its current bitmap, first the placeholder and later the download. Its size
	 * sets the page and bullet count.
	 */
	private HashMap<String, Bitmap> mUrlToBitmap;
	/**
	 * Maps each page index to its URL; two equal URLs keep both indexes here but share one map
	 * entry.
	 */
	private SparseArray<String> mIdxToUrl;
	/**
	 * Indexed by page; the link for the current page goes to the slide listener on a tap.
	 */
	private List<String> mImageLinks;
	private LinearLayout mBullets;
	private GestureDetectorCompat mDetector;
	private OnSlideClickedListener mOnSlideClickedListener;
	private TimerTask mTimerTask;
	private Timer mTimer;
	private FragmentManager mFragmentManager;

	public Slideshow(Context context) {
		super(context);
		init();
	}

	public Slideshow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setImages(List<String> urls, List<String> imageLinks, FragmentManager fragmentManager) {
		mFragmentManager = fragmentManager;
		mImageLinks = imageLinks;
		int i = 0;
		for (String url : urls) {
			mUrlToBitmap.put(url, BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_camera));
			mIdxToUrl.put(i, url);
			// The index travels as a String because the task's parameters are Strings, and
			// doInBackground parses it back.
			new GetPhotoTask().execute(url, i + "");
			i++;
		}
		try {
			// The adapter constructor reads both maps, so it must run after the loop has filled
			// them; exceptions here are ignored.
			setAdapter(new ScreenSlidePagerAdapter(mFragmentManager));
		} catch (Exception ex) {
		}
		mBullets.removeAllViews();
		// Builds one 15×15 px bullet per page, with 10 px side margins; mBullets must be set by
		// setBullets first.
		for (int j = 0; j < mUrlToBitmap.size(); j++) {
			ImageView imgV = new ImageView(getContext());
			if (j == getCurrentItem()) {
				imgV.setImageResource(R.drawable.slideshow_bullet_on);
			} else {
				imgV.setImageResource(R.drawable.slideshow_bullet_off);
			}
			if (imgV.getParent() != null) {
				((ViewGroup) imgV.getParent()).removeView(imgV);
			}
			mBullets.addView(imgV);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(15, 15);
			layoutParams.setMargins(10, 0, 10, 0);
			imgV.setLayoutParams(layoutParams);
		}
		setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				updateBullets();
			}

		});
		// A single tap reports the current page's link; returning false leaves the event
		// unconsumed.
		mDetector = new GestureDetectorCompat(getContext(), new OnTapListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				if (mOnSlideClickedListener != null) {
					mOnSlideClickedListener.onSlideClicked(getItemImageLink(getCurrentItem()));
				}
				return false;
			}
		});
		// Any touch stops automatic advancing; returning false lets the pager still handle swipes.
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mDetector.onTouchEvent(event);
				stopAnimation();
				return false;
			}
		});
	}

	/**
	 * Recycles every stored bitmap, placeholders included; these bitmaps cannot be drawn
	 * afterwards.
	 */
	public void recycleAll() {
		if (mUrlToBitmap != null)
			for (Map.Entry<String, Bitmap> e : mUrlToBitmap.entrySet()) {
				Bitmap b = e.getValue();
				if (b != null)
					b.recycle();
			}
		System.gc();
	}

	private String getItemImageLink(int i) {
		return mImageLinks.get(i);
	}

	private void updateBullets() {
		for (int j = 0; j < mUrlToBitmap.size(); j++) {
			ImageView imgV = (ImageView) mBullets.getChildAt(j);
			if (j == getCurrentItem()) {
				imgV.setImageResource(R.drawable.slideshow_bullet_on);
			} else {
				imgV.setImageResource(R.drawable.slideshow_bullet_off);
			}
		}
	}

	public void toNextImage() {
		if (mUrlToBitmap.size() > 0) {
			// The index wraps: with 3 images, page 2 goes to (2+1)%3 = 0.
			int nextItem = (getCurrentItem() + 1) % mUrlToBitmap.size();
			updateBullets();
			setCurrentItem(nextItem, true);
			removeBackgroundMaybe();
		}
	}

	public void toPreviousImage() {
		if (mUrlToBitmap.size() > 0) {
			// Java's % keeps the sign, so page 0 gives -1 % 3 = -1, which is reset to the last
			// page, 2.
			int nextItem = (getCurrentItem() - 1) % mUrlToBitmap.size();
			if (nextItem < 0) {
				nextItem = mUrlToBitmap.size() - 1;
			}
			updateBullets();
			setCurrentItem(nextItem, true);
			removeBackgroundMaybe();
		}
	}

	/**
	 * The first advance comes after 10 s and then every 10 s. Views are changed through
	 * runOnUiThread because the timer runs on its own thread. Calling this twice without
	 * stopAnimation leaves the first timer running; restartAnimation stops it first.
	 */
	public void startAnimation(final Activity activity) {
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mUrlToBitmap.size() > 0) {
							int nextItem = (getCurrentItem() + 1) % mUrlToBitmap.size();
							updateBullets();
							setCurrentItem(nextItem, true);
							removeBackgroundMaybe();
						}
					}
				});
			}
		};
		mTimer.scheduleAtFixedRate(mTimerTask, 10000, 10000);
	}

	public void stopAnimation() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
		// Ends the timer's thread too.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	public void restartAnimation(final Activity activity) {
		stopAnimation();
		startAnimation(activity);
	}

	/**
	 * Once the current page's fragment has had setBitmap called, the parent gets the
	 * slideshow_sfondo background; the parent must be a RelativeLayout for the cast.
	 */
	private void removeBackgroundMaybe() {
		int idx = getCurrentItem();
		ScreenSlidePageFragment frag = (ScreenSlidePageFragment) ((FragmentStatePagerAdapter) getAdapter()).getItem(idx);
		if (frag.isBitmapSet()) {
			((RelativeLayout) getParent()).setBackgroundColor(getResources().getColor(R.color.slideshow_sfondo));
		}
	}

	/**
	 * Downloads and decodes one image off the UI thread. The result is null on any error, and then
	 * the placeholder stays.
	 */
	private class GetPhotoTask extends AsyncTask<String, Void, Bitmap> {
		private String mUrl;
		private int mIdx;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			mUrl = params[0];
			mIdx = Integer.parseInt(params[1]);
			try {
				URL url = new URL(mUrl);
				InputStream in = url.openConnection().getInputStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			if (bmp == null)
				return;

			// The same key is replaced, so the map size and page count stay the same.
			mUrlToBitmap.put(mUrl, bmp);

			FragmentStatePagerAdapter ssPager = (FragmentStatePagerAdapter) getAdapter();
			ScreenSlidePageFragment ssFragment = (ScreenSlidePageFragment) ssPager.getItem(mIdx);
			// FIT_XY stretches the downloaded image to fill the page, unlike the CENTER used for
			// the placeholder.
			ssFragment.setBitmap(bmp, ScaleType.FIT_XY);
			removeBackgroundMaybe();
		}
	}

	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * The fragments are created once, keyed by page index. getItem returns these same
		 * instances, so updates through getItem reach the fragment that was first handed to the
		 * pager.
		 */
		SparseArray<Fragment> mFragments = new SparseArray<Fragment>();

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
			ScreenSlidePageFragment fragment;

			for (int i = 0; i < mIdxToUrl.size(); i++) {
				int idx = mIdxToUrl.keyAt(i);
				String key = mIdxToUrl.get(idx);
				Bitmap bmp = mUrlToBitmap.get(key);
				fragment = new ScreenSlidePageFragment();
				fragment.setBitmap(bmp, ScaleType.CENTER);
				mFragments.put(idx, fragment);
			}
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public int getCount() {
			// The count comes from the URL map, so duplicate URLs reduce it below the number of
			// indexes.
			return mUrlToBitmap.size();
		}
	}

	/**
	 * Called by both constructors, so the maps exist before setImages or the adapter use them.
	 */
	private void init() {
		mUrlToBitmap = new HashMap<String, Bitmap>();
		mIdxToUrl = new SparseArray<String>();
	}

	/**
	 * Must be called before setImages, which clears this layout and fills it with bullets.
	 */
	public void setBullets(LinearLayout bullets) {
		mBullets = bullets;
	}

	public void setOnSlideClickedListener(OnSlideClickedListener listener) {
		mOnSlideClickedListener = listener;

	}
}
