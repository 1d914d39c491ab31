/*
 * Keeps HTTP cookies in an in-memory list, implementing Apache HttpClient's CookieStore interface.
 * addCookie replaces a cookie with the same identity before appending, and clearExpired drops
 * cookies that are past a given date. getCookies returns the live list, so callers and the store
 * share one collection. toString dumps each cookie's fields for logging.
 */
package com.bradarel.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieIdentityComparator;

/**
 * 会话 COOKIE
 */
public class PersistentCookieStore implements CookieStore {
	
	/**
	 * Cookies are kept in insertion order; addCookie replaces an existing cookie with the same
	 * name, domain and path.
	 */
	final List<Cookie> cookies = new ArrayList<Cookie>();
	
	/**
	 * 新增会话
	 */
	@Override
	public void addCookie(Cookie cookie) {
		// The comparator returns 0 for cookies with the same identity. Removal goes through the
		// iterator, so the list can shrink inside the loop without a
		// ConcurrentModificationException.
		CookieIdentityComparator comparator = new CookieIdentityComparator();
		for (Iterator<Cookie> it = cookies.iterator(); it.hasNext();) {
			if (comparator.compare(cookie, it.next()) == 0) {
				it.remove();
			}
		}
		// The cookie is appended after any match is removed, so a replaced cookie moves to the end
		// of the list.
		cookies.add(cookie);
	}

	/**
	 * 清空会话
	 */
	@Override
	public void clear() {
		cookies.clear();
	}

	/**
	 * Example: [A expired, B, C expired] gives indexes [0, 2]; removing index 2 and then index 0
	 * leaves [B]. Calling intValue() makes remove take an index rather than an Integer object.
	 * Returns true only when something was removed.
	 */
	@Override
	public boolean clearExpired(Date date) {
		List<Integer> indexList = new ArrayList<Integer>();
		int size = cookies.size();
		for (int i = 0; i < size; i++) {
			Cookie cookie = cookies.get(i);
			if (cookie.isExpired(date)) {
				indexList.add(i);
			}
		}
		int tempSize = indexList.size();
		if (tempSize != 0) {
			// 倒序删除, 避免下标偏移
			for (int i = tempSize - 1; i >= 0; i--) {
				cookies.remove(indexList.get(i).intValue());
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取会话
	 */
	@Override
	public List<Cookie> getCookies() {
		// The caller gets the store's own list, not a copy.
		return cookies;
	}
	
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for(Cookie cookie : cookies) {
			builder.append("[Versiong]:" + cookie.getVersion());
			builder.append("\n");
			builder.append("[Name]:" + cookie.getName());
			builder.append("\n");
			builder.append("[Value]:" + cookie.getValue());
			builder.append("\n");
			builder.append("[Path]:" + cookie.getPath());
			builder.append("\n");
			builder.append("[Domain]:" + cookie.getDomain());
			builder.append("\n");
			builder.append("[Expiry]:" + cookie.getExpiryDate());
			builder.append("\n\n");
		}
		return builder.toString();
	}

}
