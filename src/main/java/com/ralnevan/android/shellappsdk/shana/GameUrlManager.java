/*
 * Builds game URLs from string resources. getGameUrl joins the url resource with a path resource
 * chosen by a target code, and getLinkButtonClickUrl wraps a button id resource in a javascript:
 * URL that triggers a tap through jQuery. isAvailableAppExitUrl relies on getGameUrl to decide
 * whether a page counts as an exit point. A target code that a method does not handle yields an
 * empty string.
 */
package com.ralnevan.android.shellappsdk.shana;

import android.content.Context;

/**
 * URL設定
 *
 */
public class GameUrlManager {
	/** ドメイントップ */
	public static final int DOMAIN_TOP = 0;
	/** ゲームトップ */
	public static final int TOP = 1;
	/** チュートリアル */
	public static final int TUTORIAL = 10;
	/** マイページ */
	public static final int MYPAGE = 100;
	/** クエストトップ */
	public static final int QUEST_INDEX = 200;
	/** ユニット一覧 */
	public static final int UNIT_INDEX = 300;
	/** 繁殖トップ */
	public static final int BREEDING_INDEX = 400;
	/** レリックトップ */
	public static final int RELIC_INDEX = 500;
	/** ガチャトップ */
	public static final int GACHA_INDEX = 600;

	public GameUrlManager () {
	}

	/**
	 * ゲームのURLを取得する
	 * @param context
	 * @param target　ゲーム独自のURL指定用固有値を指定
	 */
	public static String getGameUrl(Context context, int target) {
		// Unhandled targets such as QUEST_INDEX (200) fall through the switch and return the empty
		// string.
		String returnUrl = "";
		String domainUrl = context.getString(Res.string("url"));
		switch (target) {
		case DOMAIN_TOP:
			returnUrl = domainUrl;
			break;
		case TOP:
			returnUrl = domainUrl + context.getString(Res.string("path_top"));
			break;
		case TUTORIAL:
			returnUrl = domainUrl + context.getString(Res.string("path_tutorial"));
			break;
		case MYPAGE:
			returnUrl = domainUrl + context.getString(Res.string("path_mypage"));
			break;
		}

		return returnUrl;
	}


	/**
	 * 指定されたボタン要素をタップさせるJavaScriptのURLを取得する
	 * ボタン要素のIDに対してtriggerを発行する。
	 * @param context
	 * @param target ゲーム独自のURL指定用固有値を指定
	 * @return 対象のボタンが無い場合は空文字
	 */
	public static String getLinkButtonClickUrl(Context context, int target) {
		String returnUrl = "";
		String targetIdName = "";
		switch (target) {
		case MYPAGE:
			targetIdName = context.getString(Res.string("btn_id_mypage"));
			break;
		case QUEST_INDEX:
			targetIdName = context.getString(Res.string("btn_id_quest_index"));
			break;

		case UNIT_INDEX:
			targetIdName = context.getString(Res.string("btn_id_unit_index"));
			break;
		case BREEDING_INDEX:
			targetIdName = context.getString(Res.string("btn_id_breeding_index"));
			break;
		case RELIC_INDEX:
			targetIdName = context.getString(Res.string("btn_id_relic_index"));
			break;
		case GACHA_INDEX:
			targetIdName = context.getString(Res.string("btn_id_gacha_index"));
			break;
		}

		// Example: MYPAGE with button id B gives
		// javascript:(function(){$('#B').trigger('tap');})(); TOP matches no case, so the empty
		// string is returned. Logger.Log writes nothing while IS_OUTPUT_LOG is false.
		if(!"".equals(targetIdName)){
			StringBuilder sb = new StringBuilder();
			sb.append("javascript:")
			  .append("(function(){")
			  .append("$('#" + targetIdName + "').trigger('tap');")
			  .append("})()");
			returnUrl = sb.toString();
			Logger.Log(returnUrl);
		}


		return returnUrl;
	}

	/**
	 * 渡されたURLがアプリ終了すべきURLかどうか
	 * @param context
	 * @param aURL 判定するURL
	 * @return アプリ終了すべきURLならtrue
	 */
	public static boolean isAvailableAppExitUrl(Context context, String aURL){
		boolean isAvailable = false;
		String urlDomainTop = getGameUrl(context, DOMAIN_TOP);
		String urlTop = getGameUrl(context, TOP);
		String urlMypage = getGameUrl(context, MYPAGE);

		// An empty URL counts as an exit. The domain top must match exactly, while top and my page
		// match by prefix, so any deeper path or query under them also counts; the resources are
		// read again on each call.
		if("".equals(aURL)
			|| aURL.equals(urlDomainTop)
			|| aURL.startsWith(urlTop)
			|| aURL.startsWith(urlMypage)
		) {
			isAvailable = true;
		}
		return isAvailable;
	}
}
