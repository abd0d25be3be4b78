/*
 * Maps sound names to asset paths for SACSound: each file in one asset directory is keyed by its
 * name without the last extension. Repeated calls add to the same map, and a repeated name keeps
 * the last path.
 */
package com.ralnevan.android.shellappsdk.shana;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 効果音アセットの登録
 * assets/<dir> のファイルを、拡張子を除いた名前でアセットパスに引けるようにする。
 */
public class SACSoundAssets {
	private static SACSoundAssets sInstance;

	private final Context mContext;
	private final Map<String, String> mFiles = new HashMap<String, String>();

	private SACSoundAssets(Context context) {
		mContext = context;
	}

	public static synchronized SACSoundAssets getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SACSoundAssets(context.getApplicationContext());
		}
		return sInstance;
	}

	public void addAllFilesFromAssets(String dir) {
		try {
			for (String file : mContext.getAssets().list(dir)) {
				int dot = file.lastIndexOf('.');
				// dot > 0 keeps a name like ".wav" whole; file "hit.ogg" in dir "se" is stored as
				// "hit" mapped to "se/hit.ogg".
				mFiles.put(dot > 0 ? file.substring(0, dot) : file, dir + "/" + file);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 登録された名前のアセットパス。未登録ならnull
	 */
	public String getPath(String name) {
		return mFiles.get(name);
	}
}
