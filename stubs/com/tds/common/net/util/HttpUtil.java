// Stand-in for the maker's common library (com.tds.common), which no registry serves:
// only the URL helpers that the payment dialog calls, written from its calls.
package com.tds.common.net.util;

import android.net.Uri;

import java.util.Map;

public class HttpUtil {

    public static String extractUrlHost(String url) {
        return emptyIfNull(Uri.parse(url).getHost());
    }

    /** The last segment of the URL's path, its file name. */
    public static String extractUrlFile(String url) {
        return emptyIfNull(Uri.parse(url).getLastPathSegment());
    }

    /** What follows '#' in the URL. */
    public static String extractUrlHash(String url) {
        return emptyIfNull(Uri.parse(url).getFragment());
    }

    /** The URL with the given query parameters appended. */
    public static String buildUrl(String url, Map<String, String> queries) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> query : queries.entrySet()) {
            builder.appendQueryParameter(query.getKey(), query.getValue());
        }
        return builder.build().toString();
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
