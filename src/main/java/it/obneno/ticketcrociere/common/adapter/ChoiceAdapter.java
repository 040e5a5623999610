/*
 * List adapter that turns each Choice into a row showing its label in a Montserrat font and, when
 * the choice has one, an icon loaded through LoaderImageView from its image URL. The list passed
 * in is kept as is and read on every call.
 */
package it.obneno.ticketcrociere.common.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.obneno.ticketcrociere.R;
import it.obneno.ticketcrociere.common.model.Choice;
import it.obneno.ticketcrociere.common.utilities.LoaderImageView;

import java.util.List;

public class ChoiceAdapter extends BaseAdapter {

	Context mContext;
	List<Choice> mChoices;
	

	public ChoiceAdapter(List<Choice> choices, Context c) {
		this.mChoices = choices;
		this.mContext = c;
		}
	
	@Override
	public int getCount() {
		return mChoices.size();
	}

	@Override
	public Object getItem(int position) {
		return mChoices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the row positions, so they shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
        // A new row is inflated on every call; convertView is not reused.
        convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_choice, parent, false);
        
        Choice c = mChoices.get(position);
       
        // An image URL of NO_ICON means no icon. The icon view is then left as the layout inflated
        // it.
        if (!Choice.NO_ICON.equals(c.getImgUrl())) {
	        LoaderImageView iv = (LoaderImageView) convertView.findViewById(R.id.choice_icon);
	        iv.setImageDrawable(c.getImgUrl());
	        iv.setVisibility(View.VISIBLE);
        }
    		
        Typeface fontB= Typeface.createFromAsset(mContext.getAssets(), "Montserrat-Regular.ttf");
        TextView label = (TextView) convertView.findViewById(R.id.choice_text);
        label.setTypeface(fontB);
        // A null label, or the text null in any case such as NULL, shows as an empty label.
        String t = c.getLabel();
        if (t == null)
        	t = "";
        else if (t.toLowerCase().equals("null"))
        	t = "";
        label.setText(t);
        
		return convertView;
	}

	
}
