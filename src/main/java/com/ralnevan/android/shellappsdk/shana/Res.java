/*
 * Resolves resource IDs by reflection on the fixed R class's nested layout, id and string classes,
 * needing no Context. Any failed lookup is logged and returns 0.
 */
package com.ralnevan.android.shellappsdk.shana;

/**
 * リソース名からアプリのリソースIDを取得する
 * Context を使わずに、生成された R の入れ子クラス（layout / id / string）を名前で引く。
 * 名前が見つからない場合は 0 を返す。
 */
public class Res {
	private static final String R_CLASS = "jp.ralnevan.am.g12021837.lite.R";

	public static int layout(String name) {
		return get("layout", name);
	}

	public static int id(String name) {
		return get("id", name);
	}

	public static int string(String name) {
		return get("string", name);
	}

	private static int get(String type, String name) {
		try {
			// A missing nested class or field, or a field that is not an int, ends in the catch.
			return Class.forName(R_CLASS + "$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			Logger.Log(Logger.LOG_LEVEL_ERROR, "resource not found: " + type + "/" + name);
			return 0;
		}
	}
}
