package com.ralnevan.android.shellappsdk.shana;

import android.util.Log;

/**
 * クライアントログ出力クラス
 *　出力メッセージレベルを指定し、適切なメッセージを出力する
 *
 */
public class Logger {
	/** このクラスのログ起動 */
	private static final boolean IS_OUTPUT_LOG = false;

	/**  ログレベル DEBUG **/
	public static final int LOG_LEVEL_DEBUG = 10;

	/** ログレベル ERROR **/
	public static final int LOG_LEVEL_ERROR = 20;

	/** ログレベル INFO **/
	public static final int LOG_LEVEL_INFO = 30;

	/** ログレベル VERBOSE **/
	public static final int LOG_LEVEL_VERBOSE = 40;

	/** ログレベル WARN **/
	public static final int LOG_LEVEL_WARN = 50;

	/** デフォルトのログタグ **/
    private static final String DEFAULT_TAG = "shellAppSDK";

	/**
	 * DEBUGログの出力
	 * @param Message ログメッセージ
	 */
	public static void Log(String Message) {
    	Log(LOG_LEVEL_DEBUG, DEFAULT_TAG, Message);
    }

	/**
	 * DEBUGログの出力
	 *
	 * @param Tag タグ
	 * @param Message ログメッセージ
	 */
	public static void Log(String Tag, String Message) {
    	Log(LOG_LEVEL_DEBUG, Tag, Message);
    }

	/**
	 * ログレベル別のログ出力
	 * ログタグにはデフォルトのタグを使う
	 *
	 * @param Level ログレベル
	 * @param Message ログメッセージ
	 */
	public static void Log(int Level, String Message) {
    	Log(Level, DEFAULT_TAG, Message);
    }

	/**
	 * ログレベル別のログ出力
	 *
	 * @param Level ログレベル
	 * @param Tag タグ
	 * @param Message ログメッセージ
	 */
	public static void Log(int Level, String Tag, String Message) {
    	// While this stays false every overload returns without logging, and its message strings
    	// are still built by callers.
    	if (!IS_OUTPUT_LOG) {
    		// ログは出力しない
    		return;
    	}

        // Unknown levels are dropped silently; the numeric values only select the call and imply
        // no ordering.
        switch (Level) {
	        case LOG_LEVEL_DEBUG:
	        	Log.d(Tag, Message);
	        	break;

	        case LOG_LEVEL_ERROR:
	        	Log.e(Tag, Message);
	        	break;

	        case LOG_LEVEL_INFO:
	        	Log.i(Tag, Message);
	        	break;

	        case LOG_LEVEL_VERBOSE:
	        	Log.v(Tag, Message);
	        	break;

	        case LOG_LEVEL_WARN:
	        	Log.w(Tag, Message);
	        	break;
        };
    }
}
