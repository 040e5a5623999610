/*
 * Runs one HTTP request off the main thread and hands the JSON reply to an
 * OnServerResponseListener. onPreExecute cancels the task when there is no connection, otherwise
 * shows a progress dialog for foreground tasks. doInBackground sends the first parameter map
 * either as a GET query string or as one POST field, and returns the body only on status 200.
 * onPostExecute closes the dialog, shows a toast on a null reply, and parses the body into a
 * ServerResponse for the listener. mIsBackground decides whether the dialog and toasts appear at
 * all.
 */
package it.obneno.ticketcrociere.common.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import it.obneno.ticketcrociere.R;
import it.obneno.ticketcrociere.common.listener.OnServerResponseListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * chiama un server per avere dei dati di output (in formato json)
 */
public class CallServerTask extends AsyncTask<HashMap<String, String>, Void, String> {

	protected OnServerResponseListener mOsrl = null;
	protected Context mContext;
	protected String mUrl;
	protected ProgressDialog mPDialog;
	protected boolean mIsBackground;
	/**
	 * Read from a boolean resource in the four-argument constructor; gates all request and
	 * response logging.
	 */
	protected boolean mShowServerLogs;
	/**
	 * Defaults to GET; when true, the parameters go out as a form-encoded POST body instead.
	 */
	protected boolean mUsePost = false;
	/**
	 * Applied to the finished GET URL only; POST requests never pass through it.
	 */
	protected UrlTransformer mUrlTransformer;

	public CallServerTask(Context context, String url, OnServerResponseListener osrl, boolean isBackgroundTask) {
		mOsrl = osrl;
		mUrl = url;
		mContext = context;
		mIsBackground = isBackgroundTask;
		mShowServerLogs = context.getResources().getBoolean(R.bool.show_server_logs);
	}

	/**
	 * Leaves the listener null and both flags false, so the task shows the dialog and error toasts
	 * but never delivers a parsed reply.
	 */
	public CallServerTask(Context context, String url) {
		mContext = context;
		mUrl = url;
	}

	public void setUrlTransformer(UrlTransformer transformer){
		mUrlTransformer = transformer;
	}

	@Override
	protected void onPreExecute() {
		// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so no listener
		// call follows; the isCancelled check there is a second guard.
		if (!ConnectionDetector.isConnectingToInternet(mContext)) {
			this.cancel(true);
			if(!mIsBackground) {
				Toast.makeText(mContext, mContext.getString(R.string.erroreNoConnessione), Toast.LENGTH_SHORT).show();
			}
		}
		else if(!mIsBackground){
			try {
				// In a try so that a failure showing or tinting the dialog only prints the stack
				// trace and the request still runs.
				mPDialog = ProgressDialog.show(mContext, mContext.getString(R.string.attendere), mContext.getString(R.string.attendere));
				ProgressBar spinner = (ProgressBar)mPDialog.findViewById(android.R.id.progress);
				spinner.getIndeterminateDrawable().setColorFilter(mContext.getResources().getColor(R.color.color_app),
				        PorterDuff.Mode.MULTIPLY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected String doInBackground(HashMap<String, String>... parametri) {
		// nuova stringa contenente il json
		String stringaJson = null;
		try {
			BasicHttpParams httpParameters = new BasicHttpParams();
			// 20 s to connect and 30 s of socket inactivity; a timeout ends in the catch below and
			// the method returns null.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse;
			if(mUsePost){
				// Only the first map given to execute() is used; calling execute() with no map
				// throws inside the try and yields null.
				List<NameValuePair> paramsList = createServerPostRequest(parametri[0]);
				HttpPost hp = new HttpPost(mUrl);
				hp.setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));
				httpResponse = client.execute(hp);
			}
			else{
				String requestUrl = createServerGetRequest(parametri[0]);
				if(mShowServerLogs){
					Log.d("cst", requestUrl);
				}
				HttpGet httpGet = new HttpGet(requestUrl);
				httpResponse = client.execute(httpGet);
			}
			// Any other status, or a response without an entity, leaves stringaJson null, which
			// onPostExecute reports as a server error.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// se la risposta del server è corretta
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					// converto la risposta in stringa
					InputStream instream = entity.getContent();
					stringaJson = convertStreamToString(instream);
					instream.close();
				}
			}
		} catch (Exception e) {
			Log.e("cst", "eccezione: " + e.getMessage());
			e.printStackTrace();
		}
		return stringaJson;
	}

	@Override
	protected void onPostExecute(String responseJson) {
		if (this.isCancelled())
			return;
		try {
			if (mPDialog != null)
				mPDialog.dismiss();
			mPDialog = null;
		} catch (Exception e) {
		}
		// Null stands for a non-200 status, a missing entity or any exception; background tasks
		// fail silently here.
		if (responseJson == null) {
			if(mShowServerLogs)
				Log.i("cst", "response is null");
			if (!mIsBackground)
				Toast.makeText(mContext, mContext.getString(R.string.erroreServer), Toast.LENGTH_SHORT).show();
			return;
		}
		if (mOsrl != null) {
			try {
				// If the ServerResponse constructor throws JSONException the listener is not
				// called; on success the body is logged only after the listener returns.
				ServerResponse serverResponse = new ServerResponse(responseJson);
				mOsrl.onServerResponse(serverResponse);
				if(mShowServerLogs)
					Log.i("cst", responseJson);
			} catch (JSONException e) {
				if (!mIsBackground){
					Toast.makeText(mContext, mContext.getString(R.string.erroreServer), Toast.LENGTH_SHORT).show();
				}
				if(mShowServerLogs)
					Log.e("cst", responseJson);
                if (mPDialog != null)
                    mPDialog.dismiss();
			}
		}
	}

	/**
	 * from InputStream to string.
	 */
	protected static String convertStreamToString(InputStream is) {
		// No charset is given, so the platform default is used; each line gets a "\n", so "a\r\nb"
		// becomes "a\nb\n", and a read error returns the text read so far.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * For callers that drop the request: cancels and closes any dialog at once, and onPostExecute
	 * then returns early.
	 */
	public void cancelTask() {
		this.cancel(true);
		if (mPDialog != null) {
			mPDialog.dismiss();
		}
		mPDialog = null;
	}

	/**
	 * Packs every entry into one JSON object sent as the single form field "params": {q=x} becomes
	 * params={"q":"x"}; returns null if building the JSON fails.
	 */
	public List<NameValuePair> createServerPostRequest(HashMap<String, String> filters) {
		List<NameValuePair> paramsList = new ArrayList<>();
		JSONObject params = new JSONObject();
		try {
			for (Map.Entry<String, String> pairs : filters.entrySet()) {
				params.put(pairs.getKey(), pairs.getValue());
			}
		} catch (JSONException e) {
			Log.e("CST", "json exception");
			return null;
		}
		paramsList.add(new BasicNameValuePair("params", params.toString()));
		if(mShowServerLogs){
			Log.d("CST", "post request url: "+ mUrl + ", data = "+ params.toString());
		}
		return paramsList;
	}

	public String createServerGetRequest(HashMap<String, String> filters) {
		Uri.Builder builder = Uri.parse(mUrl).buildUpon();
		for (Map.Entry<String, String> pairs : filters.entrySet()) {
			builder.appendQueryParameter(pairs.getKey(), pairs.getValue());
		}
		String result = builder.build().toString();
		if(mUrlTransformer != null){
			result = mUrlTransformer.transform(result);
		}
		return result;
	}
}
