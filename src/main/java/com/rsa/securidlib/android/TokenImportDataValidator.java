/*
 * Checks token-import links and their query strings before a token is imported. isCtfUri and
 * isCtkipUri accept a link by its scheme, authority and path and require a query. isValidCtfQuery
 * and isValidCtkipQuery then check the parameter names through hasCtfDataParam and hasCtkipParams.
 * They pull values out with TokenImportDataParser and apply length, format and URL rules to them.
 * isUnsupportedLegacyUrl separately recognizes one fixed http host with either token path, and
 * every method is static and keeps no state.
 */
package com.rsa.securidlib.android;

import com.rsa.securidlib.ctf.CtfFormatChecker;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.android.session.SessionHolder;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class TokenImportDataValidator {
    public static final String SCHEME_SECURID = "com.rsa.securid";
    public static final String SCHEME_SECURID_CTF_AUTHORITY = "ctf";
    public static final String SCHEME_SECURID_CTKIP_AUTHORITY = "ctkip";

    public static final String LOCALHOST_AUTHORITY = "127.0.0.1";
    public static final String LOCALHOST_CTF_PATH = "/securid/ctf";
    public static final String LOCALHOST_CTKIP_PATH = "/securid/ctkip";

    public static final String SCHEME_HTTP = "http";
    public static final String SCHEME_HTTP_AUTHORITY = "vendor.example";
    public static final String SCHEME_HTTP_CTF_PATH = "/android/token/ctf";
    public static final String SCHEME_HTTP_CTKIP_PATH = "/android/token/ctkip";

    public static final String HTTP_PREFIX_SINGLESLASH = "http:/";
    public static final String HTTPS_PREFIX_SINGLESLASH = "https:/";

    /**
     * Private so the class cannot be instantiated from outside; all members are static.
     */
    private TokenImportDataValidator() {
    }

    static boolean isCtkipUri(URI u) {
        boolean ret = false;

        if (hasTokenScheme(u)) {
            String authority = u.getAuthority();
            String path = u.getPath();
            ret = ((null != authority) && (authority.equalsIgnoreCase(SCHEME_SECURID_CTKIP_AUTHORITY))) ||
                (((null != path) && (null != authority) && (authority.equalsIgnoreCase(LOCALHOST_AUTHORITY)) &&
                        (path.equalsIgnoreCase(LOCALHOST_CTKIP_PATH))));
            ret = (ret && (null != u.getQuery()));
        }

        return ret;
    }

    static boolean isCtfUri(URI u) {
        boolean ret = false;

        if (hasTokenScheme(u)) {
            String authority = u.getAuthority();
            String path = u.getPath();
            ret = ((null != authority) && (authority.equalsIgnoreCase(SCHEME_SECURID_CTF_AUTHORITY))) ||
                (((null != path) && (null != authority) && (authority.equalsIgnoreCase(LOCALHOST_AUTHORITY)) &&
                        (path.equalsIgnoreCase(LOCALHOST_CTF_PATH))));
            ret = (ret && (null != u.getQuery()));
        }

        return ret;
    }

    /**
     * True only for the http scheme with exactly this host (case-insensitive, so a port makes it
     * fail) and one of the two token paths; a null URI or any other link gives false, and the
     * query is not examined.
     */
    public static boolean isUnsupportedLegacyUrl(URI u) {
        boolean ret = false;

        if (null != u) {
            String scheme = u.getScheme();
            if ((null != scheme) && (scheme.equalsIgnoreCase(SCHEME_HTTP))) {
                String authority = u.getAuthority();
                if ((null != authority) && (authority.equalsIgnoreCase(SCHEME_HTTP_AUTHORITY))) {
                    String path = u.getPath();
                    if ((null != path) && ((path.equalsIgnoreCase(SCHEME_HTTP_CTF_PATH)) || 
                        (path.equalsIgnoreCase(SCHEME_HTTP_CTKIP_PATH)))) {
                        ret = true;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Both the custom scheme and plain http are accepted in any case; a null URI or a URI without
     * a scheme gives false.
     */
    private static boolean hasTokenScheme(URI u) {
        boolean ret = false;

        if (null != u) {
            String scheme = u.getScheme();
            ret = (null != scheme) && ((scheme.equalsIgnoreCase(SCHEME_SECURID)) || (scheme.equalsIgnoreCase(SCHEME_HTTP)));
        }

        return ret;
    }

    private static boolean hasCtfDataParam(String query) {

        boolean ret = false;

        if (null != query) {
            try {
                URI uri = new URI(SCHEME_SECURID + "://" + SCHEME_SECURID_CTF_AUTHORITY + "?" + query);
                List params = URLEncodedUtils.parse(uri, "UTF-8");

                if (1 == params.size()) {
                    NameValuePair param = (NameValuePair) params.get(0);
                    if (null != param) {
                        String paramName = param.getName();
                        if (null != paramName) {
                            ret = 0 == paramName.compareToIgnoreCase("ctfData");
                        }
                    }
                }
            }
            catch (Exception e) {
                ret = false;
            }
        }

        return ret;
    }

    // Checks the parameter names of a CTKIP query. With activation_code_required
    // set, only the forms that carry a scheme parameter pass.
    private static boolean hasCtkipParams(String query, boolean activation_code_required) {

        boolean ret = false;
        boolean hasScheme = false;
        if (null != query) {
            try {
                // A raw space would make the URI constructor throw; turning it into %20 lets a
                // space-containing value still parse.
                query = query.replace(" ", "%20");

                URI uri = new URI(SCHEME_SECURID + "://" + SCHEME_SECURID_CTKIP_AUTHORITY + "?" + query);

                List params = URLEncodedUtils.parse(uri, "UTF-8");
                int count = params.size();
                // Names must come in this order, and only these lists pass: url; scheme,url;
                // url,activationCode; scheme,url,activationCode. Zero or more than three
                // parameters leave both flags false, and url=...&scheme=... fails because of its
                // order.
                if (count == 1) {
                    NameValuePair param1 = (NameValuePair) params.get(0);
                    String param_name1 = param1.getName();
                    ret = ((null != param_name1) && (param_name1.equalsIgnoreCase("url")));

                } else if (count == 2) {
                    NameValuePair param1 = (NameValuePair) params.get(0);
                    NameValuePair param2 = (NameValuePair) params.get(1);

                    String param_name1 = param1.getName();
                    String param_name2 = param2.getName();

                    if ((null != param_name1) && (null != param_name2)) {
                        hasScheme = (param_name1.equalsIgnoreCase("scheme") &&
                                param_name2.equalsIgnoreCase("url"));
                        ret = hasScheme || (param_name1.equalsIgnoreCase("url") &&
                                param_name2.equalsIgnoreCase("activationCode"));

                    }
                } else if (count == 3) {
                    NameValuePair param1 = (NameValuePair) params.get(0);
                    NameValuePair param2 = (NameValuePair) params.get(1);
                    NameValuePair param3 = (NameValuePair) params.get(2);


                    String param_name1 = param1.getName();
                    String param_name2 = param2.getName();
                    String param_name3 = param3.getName();

                    if ((null != param_name1) && (null != param_name2) && (null != param_name3)) {
                        ret = param_name1.equalsIgnoreCase("scheme") &&
                                param_name2.equalsIgnoreCase("url") &&
                                param_name3.equalsIgnoreCase("activationCode");
                        hasScheme = ret;
                    }
                }
            } catch (Exception e) {
                ret = false;
                hasScheme = false;
            }
        }

        return (activation_code_required) ? hasScheme : ret;
    }

    public static boolean isValidCtfQuery(String query) {

        boolean ret = false;

        if (null != query) {

            // A trailing & would add an empty parameter, so it is rejected before any parsing.
            ret = !query.endsWith("&");

            ret = ret && hasCtfDataParam(query);

            if (ret) {

                String ctfData = TokenImportDataParser.getCtfDataFromQuery(query);

                try {

                    // Clears the label on the settings object before format detection; each
                    // getCtfSession call also sets the product name again.
                    SessionHolder.getCtfSession().label = "";
                    SessionHolder.getCtfSession();
                    // InvalidCtfFormatException from detection makes the query invalid; any
                    // detected format other than 2 passes with no further checks.
                    int ctfDataFormat = CtfFormatChecker.detectFormatVersion(ctfData);

                    SessionHolder.getCtfSession();
                    // Format 2 data must be exactly 81 decimal digits
                    if (2 == ctfDataFormat) {

                        ret = 81 == ctfData.length();

                        if (ret) {
                            // The loop stops at the first non-digit; Character.isDigit also
                            // accepts non-ASCII Unicode digits.
                            for (int i = 0; i < 81 && ret; i++) {
                                ret = (Character.isDigit(ctfData.charAt(i)));
                            }
                        }
                    }
                } catch (InvalidCtfFormatException e) {
                    ret = false;
                }
            }
        }

        return ret;
    }

    public static boolean isValidCtkipQuery(String query) {

        boolean ret = false;

        if (null != query) {

            // An empty string fails here without any parsing.
            if (query.length() != 0) {
                ret = !query.endsWith("&");
                // The structural check runs with the scheme requirement off, so all four accepted
                // parameter layouts reach the value checks below.
                ret = ret && hasCtkipParams(query, false);

                if (ret) {

                    String scheme = TokenImportDataParser.getCtkipSchemeFromQuery(query);
                    String hostName = TokenImportDataParser.getCtkipHostFromQuery(query);
                    String actCode = TokenImportDataParser.getCtkipActCodeDataFromQuery(query);
                    String ctkipUrl = TokenImportDataParser.getCktipUrlFromQuery(query);

                    ret = (hasCtkipParams(query, true)) ?
                            ((scheme.toLowerCase().equals("http") || scheme.toLowerCase().equals("https")) ?
                                    (!hostName.toLowerCase().startsWith("http:") && !hostName.toLowerCase().startsWith("https:")
                                            && (hostName.length() > 0)) : false) :
                            hostName.length() > 0;
                    // The host is capped at 1024 characters on top of the rule above.
                    ret = ret && (hostName.length() <= 1024);

                    ret = ret && ((ctkipUrl.toLowerCase().startsWith("http://") || ctkipUrl.toLowerCase().startsWith("https://") ||
                            ctkipUrl.toLowerCase().startsWith(HTTPS_PREFIX_SINGLESLASH) || ctkipUrl.toLowerCase().startsWith(HTTP_PREFIX_SINGLESLASH))
                            && (!ctkipUrl.toLowerCase().equals("http://")) && (!ctkipUrl.toLowerCase().equals("https://")) && (!ctkipUrl.toLowerCase().equals(HTTPS_PREFIX_SINGLESLASH))
                            && (!ctkipUrl.toLowerCase().equals(HTTP_PREFIX_SINGLESLASH)));

                    // java.net.URL must also accept the text; a MalformedURLException clears the
                    // result even when every earlier check passed.
                    try {
                        URL url = new URL(ctkipUrl);
                    } catch (MalformedURLException e) {
                        ret = false;
                    }
                    // Activation code length is capped at 40 characters.
                    ret = ret && (actCode.length() <= 40);

                }
            }
        }
        return ret;
    }

}
