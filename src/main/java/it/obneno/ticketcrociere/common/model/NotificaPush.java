/*
 * Push notification record with id, text, icon URL and display date, built either directly (empty
 * icon and date) or from a server JSON object whose "created" date is reformatted for the device
 * locale.
 */
package it.obneno.ticketcrociere.common.model;

import android.content.Context;

import it.obneno.ticketcrociere.common.utilities.GenericUtilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificaPush implements Serializable {
	
	private static final long serialVersionUID = 4073599183869186286L;
	
	private int mId;
	private String mTesto;
	
	private String mUrlIcona;
	private String mData;
	
	public NotificaPush(int id, String testo){
		mId = id;
		mTesto = testo;
		mUrlIcona = "";
		mData = "";
	}
	
	/**
	 * Keys are read in order id, testo, icona, created; if one is missing the JSONException is
	 * only printed, so that field and all later ones stay null (mId stays 0).
	 */
	public NotificaPush(JSONObject notifica, Context context) {
		try {
			mId = notifica.getInt("id");
			mTesto = notifica.getString("testo");
			
			mUrlIcona = notifica.getString("icona");
			String dtString = notifica.getString("created");

			// Parses dd-MM-yyyy, formats it in the locale's short style with '/' replaced by '-';
			// an unparsable string is kept as is.
			mData = GenericUtilities.formatDate(dtString, context, '-') ;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getId(){
		return mId;
	}
	
	public String getTesto(){
		return mTesto;
	}
	
	public String getUrlIcona(){
		return mUrlIcona;
	}
	
	public String getData(){
		return mData;
	}
}
