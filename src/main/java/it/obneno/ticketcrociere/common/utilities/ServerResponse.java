/*
 * Wraps raw server text; every getter parses it afresh, so malformed JSON fails at the getter, not
 * at construction.
 */
package it.obneno.ticketcrociere.common.utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse {
	private String mJson;
	
	public ServerResponse(String json) throws JSONException {
		mJson = json;
	}
	
	public JSONObject getJsonAsObject() throws JSONException {
		return new JSONObject(mJson);
	}
	
	public JSONArray getJsonAsArray() throws JSONException {
		return new JSONArray(mJson);
	}
	
	public String toString() {
		return mJson;
	}
}
