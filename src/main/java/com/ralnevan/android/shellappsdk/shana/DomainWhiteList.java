/*
 * Lazily created singleton of the hosts allowed in the game view. It is seeded from the
 * domain_white_list string array and can grow through insert. contains matches host strings
 * exactly, so subdomains and letter case must match an entry.
 */
package com.ralnevan.android.shellappsdk.shana;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jp.ralnevan.am.g12021837.lite.R;

/**
 * ゲームビューに読み込んでよいホストの一覧
 * domain_white_list 配列のホストに、insert されたホストを加えたもの。
 */
public class DomainWhiteList {
	private static DomainWhiteList sInstance;

	private final Set<String> mHosts = new HashSet<String>();

	private DomainWhiteList(Context context) {
		Collections.addAll(mHosts, context.getResources().getStringArray(R.array.domain_white_list));
	}

	/**
	 * Synchronized so two first calls cannot build two instances; later calls ignore their context
	 * argument.
	 */
	public static synchronized DomainWhiteList getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DomainWhiteList(context);
		}
		return sInstance;
	}

	public void insert(String host) {
		mHosts.add(host);
	}

	/**
	 * ホストが一覧にあればtrue
	 */
	public boolean contains(String host) {
		return mHosts.contains(host);
	}
}
