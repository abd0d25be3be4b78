/*
 * Looks up string resources by name at run time in the app's own package.
 */
package com.ralnevan.android.shellappsdk.util;

import android.content.Context;
import android.content.res.Resources;

public class ResourceUtils
{
	/**
	 * getIdentifier returns 0 when no resource has that name, so 0 means not found.
	 * getStringResource then fails inside getString with Resources.NotFoundException.
	 */
	public static int getStringResourceId(Context context, String name) {
		int resourceId = 0;
		
		try	{
			resourceId = context.getResources().getIdentifier(name, "string", context.getPackageName());
		}
		catch (Resources.NotFoundException e)	{
            Logger.error("AdUtils", "Resouce not found. Name:" + name);
            resourceId = 0;
		}
		
		return resourceId;
	}
	
	public static String getStringResource(Context context, String name) {
		return context.getString(getStringResourceId(context, name));
	}
}
