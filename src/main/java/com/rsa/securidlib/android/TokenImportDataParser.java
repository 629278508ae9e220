package com.rsa.securidlib.android;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Values of a token import link's query: ctfData, or scheme, url (the host part) and
 * activationCode. A missing parameter gives "".
 */
final class TokenImportDataParser {
    private TokenImportDataParser() {
    }

    private static String getParam(String query, String name) {
        List<NameValuePair> params = URLEncodedUtils.parse(query.replace(" ", "%20"), StandardCharsets.UTF_8);
        for (NameValuePair param : params) {
            if (name.equalsIgnoreCase(param.getName())) {
                return param.getValue() == null ? "" : param.getValue();
            }
        }
        return "";
    }

    static String getCtfDataFromQuery(String query) {
        return getParam(query, "ctfData");
    }

    static String getCtkipSchemeFromQuery(String query) {
        return getParam(query, "scheme");
    }

    static String getCtkipHostFromQuery(String query) {
        return getParam(query, "url");
    }

    static String getCtkipActCodeDataFromQuery(String query) {
        return getParam(query, "activationCode");
    }

    /** scheme://url, or the url alone when no scheme is given */
    static String getCktipUrlFromQuery(String query) {
        String scheme = getCtkipSchemeFromQuery(query);
        String host = getCtkipHostFromQuery(query);
        return scheme.length() == 0 ? host : scheme + "://" + host;
    }
}
