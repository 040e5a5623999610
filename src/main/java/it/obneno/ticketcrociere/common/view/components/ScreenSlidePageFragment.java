/*
 * One slideshow page showing a single bitmap with a chosen scale type. setBitmap works before or
 * after the view exists: it always stores the values, and it also applies them at once when a view
 * is present. onCreateView applies the stored values when the view is built. Slideshow reads
 * isBitmapSet to decide whether to change the pager's background.
 */
package it.obneno.ticketcrociere.common.view.components;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import androidx.fragment.app.Fragment;

import it.obneno.ticketcrociere.R;

public class ScreenSlidePageFragment extends Fragment {

	private Bitmap mBmp;
	/**
	 * The default CENTER applies until setBitmap is called.
	 */
	private ScaleType mScaleType = ScaleType.CENTER;
	private boolean mIsBitmapSet = false;

	public ScreenSlidePageFragment() {
	}

	public void setBitmap(Bitmap bmp, ScaleType s) {
		mBmp = bmp;
		mScaleType = s;
		if (getView() != null) {
			ImageView image = (ImageView) getView().findViewById(R.id.bannerSlideshow);
			image.setScaleType(mScaleType);
			image.setImageBitmap(mBmp);
		}
		// Becomes true on the first setBitmap call, whatever the bitmap is, including the
		// placeholder that Slideshow sets.
		mIsBitmapSet = true;
	}

	public boolean isBitmapSet() {
		return mIsBitmapSet;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout resource that'll be returned
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_banner_home, container, false);
		ImageView image = (ImageView) rootView.findViewById(R.id.bannerSlideshow);
		image.setScaleType(mScaleType);
		image.setImageBitmap(mBmp);
		// The stored bitmap may be null if setBitmap was never called, which leaves the image
		// empty.
		image.invalidate();
		return rootView;
	}

	/**
	 * Takes effect only once the view exists; a listener passed before onCreateView is not kept.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		View view = getView();
		if (view != null) {
			view.setOnClickListener(listener);
		}
	}
}
