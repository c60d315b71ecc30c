/*
 * Holds what the player needs to open media: a URI, an optional header map and a key, all compared
 * by value, with two nulls counting as equal.
 */
package com.linecorp.multimedia.util;

import android.net.Uri;

import java.util.Map;

/**
 * 플레이어가 재생할 미디어 데이터 source.
 */
public class PlayerDataSource {

	/**
	 * uri
	 */
	public Uri uri;

	/**
	 * http header list
	 */
	Map<String, String> headers;

	/**
	 * key
	 */
	String key;

	public PlayerDataSource(Uri uri, String key) {
		this.uri = uri;
		// Headers start null and can only be set by code in this package, since the field is
		// package-private.
		this.headers = null;
		this.key = key;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof PlayerDataSource)) {
			return false;
		}

		PlayerDataSource other = (PlayerDataSource) o;
		if (uri == null) {
			if (other.uri != null) {
				return false;
			}
		} else if (!uri.equals(other.uri)) {
			return false;
		}

		if (key == null) {
			if (other.key != null) {
				return false;
			}
		} else if (!key.equals(other.key)) {
			return false;
		}

		if (headers == null) {
			if (other.headers != null) {
				return false;
			}
		} else if (!headers.equals(other.headers)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Adds the three hashes, with null counting as 0, so sources that equals treats as equal
		// always get the same hash.
		return (uri != null ? uri.hashCode() : 0)
				+ (key != null ? key.hashCode() : 0)
				+ (headers != null ? headers.hashCode() : 0);
	}
}
