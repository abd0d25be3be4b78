/*
 * Collects identifying facts about the device and the app once, when built from an Activity, and
 * serves them through getters. The constructor order matters: the application context is stored
 * first because UUID generation needs it, and the MAC address is read before the device ID because
 * the device ID falls back to it. The device ID falls back from the telephony ID to the Wi-Fi MAC,
 * then to a persistent UUID, then to a fixed string. Version data is read live from the
 * PackageManager on each call, and the static getters read Build fields.
 */
package com.ralnevan.android.shellappsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class DeviceCharacteristics
{
	private Context appContext;
    private String macAddress;
    private String deviceId;
    private String uuid;
    private String operatorName;
    
	public DeviceCharacteristics(Activity activity)
	{
        appContext = activity.getApplicationContext();
        readMacAddress(activity);
        readDeviceId(activity);
        readUuid(activity);
        readOperatorName(activity);
	}
	
	/**
	 * Only SecurityException is caught. On every path that returns normally macAddress ends up as
	 * a string, empty when unknown, and readDeviceId treats an empty string as absent.
	 */
	private void readMacAddress(Activity activity)
	{
    	try
    	{
    		WifiManager wifiMan = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
    	}
    	catch(SecurityException e)
    	{
    		Logger.info("Characteristics", "Could not get MAC Address.  The app does not have ACCESS_WIFI_STATE permission.");
    		Logger.verbose("Characteristics", "The exception is:", e);
    	}
    	
    	if(macAddress == null)
    	{
    		macAddress = "";
    	}
	}
	
	/**
	 * A non-null telephony ID wins. A missing permission or a null ID moves on to the MAC address,
	 * and an empty MAC moves on to the persisted UUID.
	 */
	private void readDeviceId(Activity activity)
	{
        try
        {
        	TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        	deviceId = telephonyManager.getDeviceId();

        	// Sometimes device ID is null.
        	if (deviceId != null) {
        		return;
        	}
        }
        catch(SecurityException e)
        {
        	Logger.info("Characteristics", "Could not get device ID.  The app does not have READ_PHONE_STATE permission.");
        	Logger.verbose("Characteristics", "The exception is:", e);
        }
        
        //some devices do not have a telephony id, try to get wifi mac address.
        if (macAddress != null && macAddress.length() > 0)
        {
            deviceId = macAddress;            
            return;
        }
        else
        {
        	Logger.info("Characteristics", "device has no Telephony or Wifi id");
        }
            
        //some devices do not even have a wifi mac address
        //in this case using generated uuid is an option
        String uuidValue = generateUuid();
        if (uuidValue == null)
        {
            Logger.error("Characteristics", "Unexpected error:UUID is null.");
            // Fixed fallback, so every path through this method leaves deviceId set.
            deviceId = "DEAD-BEEF";
            return;
        } 
        else
        {
            deviceId = uuidValue;
            return;
        }
	}
	
	/**
	 * Uses the same UUID source as the device ID's last fallback, storing an empty string if it
	 * yields null.
	 */
	private void readUuid(Activity activity)
	{
        String uuidValue = generateUuid();
        if (uuidValue == null)
        {
            Logger.error("Characteristics", "Unexpected error:UUID is null.");
            uuid = "";
        }
        else
        {
        	uuid = uuidValue;
        }
	}
	
	private void readOperatorName(Activity activity)
	{
        TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperatorName = telephonyManager.getNetworkOperatorName();
        // A null or empty operator name is stored as "unknown".
        if(networkOperatorName != null && networkOperatorName.length() > 0)
        {
            operatorName = networkOperatorName;
        }
        else
            operatorName = "unknown";
	}
	
    private String generateUuid() 
    {
        return PersistentUuid.getInstance().getUuid(appContext).toString();
    }
    
    public String getPackageName()
    {
        return appContext.getPackageName();
    }

	/**
	 * Looked up on every call. A NameNotFoundException for the app's own package is wrapped in a
	 * RuntimeException.
	 */
	public int getVersionCode()
	{
		try 
		{
			return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	public String getVersionName()
	{
		try 
		{
			return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getOperatorName() {
		return operatorName;
	}
	
	public String getApplicationId() {
		return getPackageName();
	}
	
	public static String getDevice()
	{
		return android.os.Build.DEVICE;
	}

	public static String getCpuAbi()
	{
		return android.os.Build.CPU_ABI;
	}
	
	public static String getOsVersion()
	{
		return android.os.Build.VERSION.RELEASE;
	}
}
