/*
 * List adapter that shows push notifications, one row each, with a date, text stripped of HTML
 * tags, an optional icon and an unread badge. Read state comes from the hosting GenericActivity
 * through isPushLetta, keyed by the notification id as a string. Unread rows get the badge and
 * bold text.
 */
package it.obneno.ticketcrociere.common.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.obneno.ticketcrociere.R;
import it.obneno.ticketcrociere.common.model.NotificaPush;
import it.obneno.ticketcrociere.common.utilities.LoaderImageView;
import it.obneno.ticketcrociere.common.view.GenericActivity;

import java.util.List;

public class NotificaPushListAdapter extends BaseAdapter {

	Context mContext;
	List<NotificaPush> mPush;
	

	public NotificaPushListAdapter(List<NotificaPush> push, Context c) {
		this.mPush = push;
		this.mContext = c;
		}
	
	@Override
	public int getCount() {
		return mPush.size();
	}

	@Override
	public Object getItem(int position) {
		return mPush.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
        // Each call inflates a new row and does not reuse convertView.
        convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_promo_list, parent, false);
        
        NotificaPush np = mPush.get(position);
        
		TextView data = (TextView) convertView.findViewById(R.id.li_news_date);
		TextView testo = (TextView) convertView
				.findViewById(R.id.li_news_title);
		LoaderImageView logo = (LoaderImageView) convertView
				.findViewById(R.id.li_news_logo);
		ImageView badge = (ImageView) convertView
				.findViewById(R.id.li_news_badge);
		LinearLayout bgr = (LinearLayout) convertView.findViewById(R.id.li_news_bgr);
        
        
        // Both text fields start in the regular font; the bold one is applied further down, only
        // to unread rows.
        Typeface fontB= Typeface.createFromAsset(mContext.getAssets(), "Montserrat-Regular.ttf");
        Typeface fontN= Typeface.createFromAsset(mContext.getAssets(), "Montserrat-Bold.ttf");
		data.setTypeface(fontB);
		testo.setTypeface(fontB);
       
        // Toglie gli eventuali tag html
        String par = np.getTesto().replaceAll("\\<[^>]*>", "");
        data.setText(np.getData());
        // Tags were already removed, so fromHtml mainly turns entities into characters, e.g. &amp;
        // becomes &.
        testo.setText(Html.fromHtml(par));
        
        String logoUrl = np.getUrlIcona();
        // A null or empty icon URL hides the logo with GONE, so it takes no space in the row.
        if (logoUrl != null && !logoUrl.equals("")) {
        		logo.setImageDrawable(logoUrl);
        } else
        		logo.setVisibility(View.GONE);
        try {
	        // If the context is not a GenericActivity the cast fails, the exception is swallowed,
	        // and the row keeps the regular font and the badge as inflated.
	        GenericActivity ga = (GenericActivity) mContext;
	        if (!ga.isPushLetta(String.valueOf(np.getId()))) { // Non ancora letta
	        	badge.setVisibility(View.VISIBLE);
	        	data.setTypeface(fontN);
	    		testo.setTypeface(fontN);
	        }
        } catch(ClassCastException e) {
        	
        }
		return convertView;
	}


}
