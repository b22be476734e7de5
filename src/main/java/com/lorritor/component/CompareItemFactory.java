/*
 * Hands out comparison items for each kind of image source and holds the string codes they carry.
 * Source and image codes overlap in value, so "0" means a session ID as a source type but an ID8
 * image as an image type.
 */
package com.lorritor.component;

import android.graphics.Bitmap;

/**
 * 占位符工厂
 */
public class CompareItemFactory {

	public static final String SOURCE_TYPE_URL = "1";
	public static final String SOURCE_TYPE_BASE64 = "2";
	public static final String SOURCE_TYPE_SESSIONID = "0";

	public static final String IMG_TYPE_ID8 = "0";
	public static final String IMG_TYPE_LIVING = "1";

	public static CompareItem getCompareItemByUrl(String url) {
		return new CompareItemUrl(url);
	}

	public static CompareItem getCompareItemByBitmap(Bitmap bitmap) {
		return new CompareItemBitmap(bitmap);
	}

	public static CompareItem getCompareItemByBase64(String base64) {
		return new CompareItemBase64(base64);
	}

	public static CompareItem getCompareItemBySessionId(CompareItemSession.SessionType sessionType) {
		return new CompareItemSession(sessionType);
	}

	/**
	 * Unlike the overload above, this one also fills source with the given session ID.
	 */
	public static CompareItem getCompareItemBySessionId(String sessionId, CompareItemSession.SessionType sessionType) {
		return new CompareItemSession(sessionId, sessionType);
	}
}
