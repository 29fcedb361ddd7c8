// Stand-in for com.github.rodlibs:persistentcookieokhttp3 (PersistencesCookies): an OkHttp cookie
// jar kept in the app's SharedPreferences, with only the members the app calls.
package com.github.rodlibs.persistentcookieokhttp3;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Every call reads and writes the preferences, so several instances over one context agree.
 * Cookies are kept in arrival order, one per line as "domain TAB cookie.toString()".
 */
public class PersistencesCookies implements CookieJar {

    private static final String PREFS = "persistent_cookies";
    private static final String KEY = "cookies";

    private final SharedPreferences prefs;

    public PersistencesCookies(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored cookies that have not expired, oldest first. */
    public synchronized List<Cookie> listCookies() {
        List<Cookie> cookies = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (String line : prefs.getString(KEY, "").split("\n")) {
            int tab = line.indexOf('\t');
            if (tab <= 0) continue;
            HttpUrl url = HttpUrl.parse("http://" + line.substring(0, tab) + "/");
            Cookie cookie = url == null ? null : Cookie.parse(url, line.substring(tab + 1));
            if (cookie != null && cookie.expiresAt() > now) cookies.add(cookie);
        }
        return cookies;
    }

    public synchronized void removeAllCookie() {
        prefs.edit().remove(KEY).commit();
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> received) {
        List<Cookie> cookies = listCookies();
        for (Cookie cookie : received) {
            int same = -1;
            for (int i = 0; i < cookies.size(); i++) {
                Cookie old = cookies.get(i);
                if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
                        && old.path().equals(cookie.path())) {
                    same = i;
                }
            }
            // A cookie that arrives already expired is the server's way of deleting it.
            if (cookie.expiresAt() <= System.currentTimeMillis()) {
                if (same >= 0) cookies.remove(same);
            } else if (same >= 0) {
                cookies.set(same, cookie);
            } else {
                cookies.add(cookie);
            }
        }
        store(cookies);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> matching = new ArrayList<>();
        for (Cookie cookie : listCookies()) {
            if (cookie.matches(url)) matching.add(cookie);
        }
        return matching;
    }

    private void store(List<Cookie> cookies) {
        StringBuilder text = new StringBuilder();
        for (Cookie cookie : cookies) {
            text.append(cookie.domain()).append('\t').append(cookie).append('\n');
        }
        prefs.edit().putString(KEY, text.toString()).commit();
    }
}
