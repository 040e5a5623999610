package it.obneno.ticketcrociere.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.obneno.ticketcrociere.R;
import it.obneno.ticketcrociere.common.model.NavDrawerItem;
import it.obneno.ticketcrociere.common.utilities.GenericUtilities;
import it.obneno.ticketcrociere.common.view.components.Badge;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Builds the drawer menu rows: an icon, a title, and an unread-push badge for the PROMO row.
 */
public class NavDrawerListAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<NavDrawerItem> navDrawerItems;
	private int newPushNumber;
	
	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems, int newPushNumber){
		this.context = context;
		this.navDrawerItems = navDrawerItems;
		this.newPushNumber = newPushNumber;
	}
	
	@Override
	public int getCount() {
		return navDrawerItems.size();
	}
 
	@Override
	public Object getItem(int position) {		
		return navDrawerItems.get(position);
	}
 
	@Override
	public long getItemId(int position) {
		return position;
	}
 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView is reused as is. Only when none is given is a row inflated, with
		// no parent.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater)
	                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.drawer_list_item, null);
        }
		
		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
		TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
		Badge badge = (Badge) convertView.findViewById(R.id.badge);

		// An icon id of -1 means the icon is downloaded from getIconUrl() in the background. Any
		// other value is used as a drawable resource.
		if (navDrawerItems.get(position).getIcon() != -1) 
			imgIcon.setImageResource(navDrawerItems.get(position).getIcon());
		else 
			new GetIconTask(imgIcon).execute(navDrawerItems.get(position).getIconUrl());

		txtTitle.setText(navDrawerItems.get(position).getTitle());
		
		// Applico font
		Typeface fontB= Typeface.createFromAsset(context.getAssets(), "Montserrat-Regular.ttf");
		txtTitle.setTypeface(fontB);
		badge.setTypeface(fontB);
		
		// Mostro numero di notifiche push non lette (sul promotion)
		if (txtTitle.getText().toString().toUpperCase().equals("PROMO"))
			badge.setNumber(newPushNumber);
		
		return convertView;
	}
	

	/**
	 * Downloads and decodes one bitmap from a URL. A null result leaves the ImageView unchanged.
	 */
	private class GetIconTask extends AsyncTask<String, Void, Bitmap> {

		ImageView mIv;

		public GetIconTask(ImageView iv) {
			this.mIv = iv;
		}

		/** The system calls this to perform work in a worker thread.
		 * @param params The icon URL.
		 */
		protected Bitmap doInBackground(String... params) {
			String imgUrl = params[0];
			try {
				// An empty URL returns null without a request. A null URL throws on length(),
				// which is caught below and also returns null.
				if (!(imgUrl.length() == 0)) {
					try {
						URL url = new URL(imgUrl);
						InputStream in = url.openConnection().getInputStream();
						Bitmap bmp = BitmapFactory.decodeStream(in);
						in.close();
						return bmp;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (NullPointerException ne) {
				ne.printStackTrace();
			}

			return null;
		}
		
		/** The system calls this to perform work in the UI thread.
		 * @param bmp Icon
		 */
		protected void onPostExecute(Bitmap bmp) {
			if (bmp == null)
				return;

			int height = bmp.getHeight();
			int width = bmp.getWidth();
			// ratio is height divided by width, or 1 when the width is 0. A 100-wide, 50-high icon
			// gives a ratio of 0.5.
			float ratio = width != 0 ? (float) height / width : 1f;
			int iconWidth = GenericUtilities.dpToPx(34, NavDrawerListAdapter.this.context);
			// The width is fixed at iconWidth and the height follows ratio. If iconWidth is 68 px,
			// the icon above becomes 68x34. false turns off filtering.
			mIv.setImageBitmap(Bitmap.createScaledBitmap(bmp, iconWidth, (int) (iconWidth * ratio), false));
		}
		
	}

}
