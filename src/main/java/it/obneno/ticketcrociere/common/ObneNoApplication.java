/*
 * Application class that keeps a splash height for other code to set and read, and turns on
 * Crashlytics crash collection when the process starts.
 */
package it.obneno.ticketcrociere.common;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ObneNoApplication extends MultiDexApplication {

	private int mSplashHeight;
	public int getSplashHeight() {
		return mSplashHeight;
	}

	public void setSplashHeight(int splashHeight) {
		this.mSplashHeight = splashHeight;
	}

	@Override
	public void onCreate() {
		super.onCreate();

        // Any exception from enabling collection is ignored.
        try {
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		} catch(Exception e) {
		}


	}
}
