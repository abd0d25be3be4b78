/*
 * Reads the device's advertising ID through Google Play services and keeps it in a process-wide
 * static cache. A lazily created singleton loads the AdvertisingIdClient.Info once, in its
 * constructor, after checking that the manifest declares the Play services version meta-data.
 * fetchAdvertisingId is the entry point: it runs cacheAdvertisingId on a worker thread when called
 * from the main thread, then calls the callback. The ID is cached only when it is present and
 * limit-ad-tracking is off, and other code reads it through the synchronized static accessors.
 */
package com.ralnevan.android.shellappsdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdHelper 
{
	// To obtain advertising id, must not be called on main thread.
	
	public static interface CompletionCallback {
		/**
		 * Called once per fetchAdvertisingId call, whether or not an ID was cached; use
		 * isAdIdCached or getCachedAdId to learn the outcome.
		 */
		public void onComplete();
	}

	private static AdvertisingIdHelper instance = null;
	
	/**
	 * The first call builds the instance and, through the constructor, blocks on the Play services
	 * lookup. Later calls return that same instance and ignore their context.
	 */
	public static AdvertisingIdHelper getInstance(Context context)
	{
		if (instance == null) {
			instance = new AdvertisingIdHelper(context);
		}
		return instance;
	}
	
	/**
	 * Stays null when the lookup failed; getId and isLimitAdTrackingEnabled then fall back to null
	 * and true.
	 */
	private AdvertisingIdClient.Info advertisingInfo = null;
	/**
	 * Set only by cacheAdId and never cleared, so once an ID is cached every later fetch skips the
	 * lookup.
	 */
	private static boolean adIdCached = false;
	private static String cachedAdId = null;
	
	private AdvertisingIdHelper(Context context)
	{
		loadAdvertisingInfo(context);
	}
	
	private static void cacheAdvertisingId(Context context)
	{
		// A failed or limited lookup leaves the flag false, but the singleton's info is already
		// loaded, so later calls reach the same result without querying Play services again.
		if (!isAdIdCached()) {
			AdvertisingIdHelper adIdHelper = AdvertisingIdHelper.getInstance(context);
			String advertisingId = adIdHelper.getId();
			boolean isLimitAdTrackingEnabled = adIdHelper.isLimitAdTrackingEnabled();
			
			// A missing info object reports limit-ad-tracking as true, so a failed load always
			// ends in the error branch.
			if ((advertisingId != null) && !isLimitAdTrackingEnabled)
			{
				cacheAdId(advertisingId);
			}
			else
			{
				Logger.error("AnalyticsEvent", "Did not cache advertising id.");
			}
		}
	}
	
	public static void fetchAdvertisingId(final Context context, final CompletionCallback callback)
	{
		// Do not call Advertising API on main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// On the main thread the work moves to an AsyncTask, and this method returns before
			// the ID is cached. onPostExecute then delivers the callback back on the main thread.
			AsyncTask<Void, Void, Void> adIdFetchTask = new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params) 
				{
					cacheAdvertisingId(context);
					return null;
				}
	
			    @Override
			    protected void onPostExecute(Void result) 
			    {
			        super.onPostExecute(result);
			        callback.onComplete();
			    }
			};
			adIdFetchTask.execute();
			return;
		}
		else {
			// Already off the main thread, so the method caches synchronously and calls back on
			// the caller's own thread.
			cacheAdvertisingId(context);
			callback.onComplete();
		}
	}
	
	public String getId()
	{
		return (advertisingInfo != null) ? advertisingInfo.getId() : null;
	}
	
	public boolean isLimitAdTrackingEnabled()
	{
		return (advertisingInfo != null) ? advertisingInfo.isLimitAdTrackingEnabled() : true;
	}
	
	/**
	 * Runs once per process, from the constructor. A missing package manager, application info,
	 * meta-data bundle or version key throws RuntimeException, so construction fails when the
	 * manifest lacks the Play services version entry. Failures of the ID lookup itself are only
	 * logged and leave advertisingInfo null.
	 */
	private void loadAdvertisingInfo(Context context)
	{
		PackageManager packageManager = context.getPackageManager();
		if(packageManager == null)
		{
			throw new RuntimeException("Could not access Google Play Services. Does your AndroidManifest.xml allow it?");
		}
		
		// Ensure Google Play Services are available!
		String ourPackageName = context.getPackageName();
		try 
		{
			final int flags = PackageManager.GET_META_DATA;
			final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ourPackageName, flags);
			
			if(applicationInfo == null)
			{
				throw new RuntimeException("Invalid ApplicationInfo");
			}
			
			final Bundle metaData = applicationInfo.metaData;
			if(metaData == null)
			{
				throw new RuntimeException("Could not find meta data for Google Play Services");
			}
			
			Object objValue = metaData.get("com.google.android.gms.version");
			if(objValue == null)
			{
				throw new RuntimeException("Could not find meta data for Google Play Services");
			}
			Logger.verbose("AdIdHelper", "Found meta data for Google Play Services");
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			throw new RuntimeException("Exception while searching for Google Play Services meta data: "+e.getMessage());
	    }
		
		try
		{
			// This is a blocking call. Called from the main thread it throws
			// IllegalStateException, which is caught below.
			advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		}
		catch (IllegalStateException e)
		{
			Logger.warn("AdIdHelper", "indicating this method was called on the main thread: ", e);
		}
		catch (GooglePlayServicesRepairableException e)
		{
			Logger.warn("AdIdHelper", "there was a recoverable error connecting to Google Play Services: ", e);
		}
		catch (IOException e)
		{
			Logger.warn("AdIdHelper", "signaling connection to Google Play Services failed: ", e);
		}
		catch (GooglePlayServicesNotAvailableException e)
		{
			Logger.warn("AdIdHelper", "Google Play is not installed on this device: ", e);
		}
	}
	
	public static synchronized boolean isAdIdCached()
	{
		return adIdCached;
	}
	
	/**
	 * The flag and the ID are written together under the class lock, so a reader on another thread
	 * that holds the lock sees either neither of them or both.
	 */
	public static synchronized void cacheAdId(String adId)
	{
		adIdCached = true;
		cachedAdId = adId;
	}
	
	public static synchronized String getCachedAdId()
	{
		return cachedAdId;
	}
}
