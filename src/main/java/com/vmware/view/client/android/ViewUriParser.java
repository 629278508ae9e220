package com.vmware.view.client.android;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URI;
import java.util.Locale;

/**
 * Define vmware-view uri format, build and parse it.
 */
public class ViewUriParser {

    /**
     * @param uri A vmware-view uri used to launch our client.
     * @return Parsed connection info passed from uri.
     * @throws ServiceException if cannot recognise hostname.
     */
    public static ConnectionInfo parse(Uri uri) throws ServiceException {
        // Only absolute, hierarchical URIs whose scheme is vmware-view (in any case) are parsed.
        // Anything else returns null instead of throwing, so callers must handle null.
        if (uri == null ||
                uri.isRelative() ||
                uri.isOpaque() ||
                !"vmware-view".equalsIgnoreCase(uri.getScheme()))
            return null;

        URI juri;

        try {
            // java.net.URI splits out host, port, user info, path and query. A string it rejects
            // also yields null rather than an exception.
            juri = URI.create(uri.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }

        ConnectionInfo connectInfo = new ConnectionInfo();

        //get from authority part
        String host = juri.getHost();
        if (TextUtils.isEmpty(host))
            // We must have a host at least
            return null;

        // An '=', '&' or '@' in the host means query or user text ended up in the authority. Code
        // 1 maps to the bad host name message in LaunchUriHelper.
        if (host.contains("=")
                || host.contains("&")
                || host.contains("@")) {
            /**
             * The intent was looking like one of below, which is wrong.
             * This guy is missing the fragment separator (#). Another
             * possibility is it is missing the authority separator(@).
             *
             * vmware-view://example.com/Dektop?domainName=foo
             * vmware-view://user=Joe&domainName=foo@example.com/Desktop
             */
            // Error code 1: bad host name
            throw new ServiceException(null, 1);
        }

        if (host.startsWith("[") && host.endsWith("]")) {
            // This is an IPv6 address enclosed in brackets. Extract
            // the inner address for our consumer's sake.
            connectInfo.hostIsIpv6 = true;
            // For example, "[::1]" is stored as "::1" with hostIsIpv6 set.
            connectInfo.host = host.substring(1, host.length() - 1);
        } else {
            // This is one of:
            // - an IPv4 address.
            // - a name.
            // Nothing special to do here.
            connectInfo.host = host;
        }

        // This is -1 when the URI carries no port.
        connectInfo.port = juri.getPort();

        // This is null when the authority has no "user@" part.
        connectInfo.username = juri.getUserInfo();

        //get from path part, such as desktop name
        String path = juri.getPath();
        // A path of "/" or an empty path leaves type unset. "/Desktop" gives "Desktop", and "/a/b"
        // gives "a/b".
        if (null != path && path.length() > 1 && path.startsWith("/")) {
            connectInfo.type = path.substring(1);
        }

        //get from query part
        String queryStr = juri.getRawQuery();

        // Without a query, only host, port, user and type are filled.
        if (TextUtils.isEmpty(queryStr))
            return connectInfo;

        // Split the query to HTTP header key-value pairs
        String[] parts = queryStr.split("&");

        // Get another group with all lower to adapt both upper and lower
        // case query string.
        String[] lowerParts = queryStr.toLowerCase(Locale.US).split("&");

        // Each variable holds the first value taken for its key. Once it is non-null, later pairs
        // with that key are ignored.
        String samlValue = null;
        String tokenUsername = null;
        String horizonId = null;
        String domainName = null;
        String actionValue = null;
        String desktopProtocol = null;
        String appProtocol = null;
        String defaultView = null;
        String argsValue = null;
        String anonymous = null;
        String anonymousAcound = null;
        String spidValue = null;
        String midValue = null;

        // The loop walks backwards, so when a key repeats, its last occurrence in the query wins.
        // Lower-casing leaves every '&' in place, so parts[i] and lowerParts[i] are the same pair.
        // Keys are matched by prefix on the lower-case copy, while values keep their case from
        // parts.
        for (int i = lowerParts.length - 1; i >= 0; i--) {
            // Parse assertion handle if present
            if (lowerParts[i].startsWith("samlart") && samlValue == null) {
                int ind = parts[i].indexOf("=");
                if (ind < 0) {
                    // This continue skips every remaining check for this pair, not only this key.
                    // A pair without '=' therefore sets nothing.
                    continue;
                }
                // The value is everything after the first '=', percent-decoded, so
                // "samlart=a%3Db=c" gives "a=b=c".
                samlValue = Uri.decode(parts[i].substring(ind + 1));
                connectInfo.sessionId = samlValue;
            }

            if (lowerParts[i].startsWith("tokenusername") && tokenUsername == null) {
                int ind = parts[i].indexOf("=");
                if (ind < 0) {
                    continue;
                }
                tokenUsername = Uri.decode(parts[i].substring(ind + 1));
                connectInfo.domain = tokenUsername;
            }
            // Parse the horizonId parameter
            if (lowerParts[i].startsWith("horizonid") && horizonId == null) {
                int ind = parts[i].indexOf("=");
                if (ind < 0) {
                    continue;
                }
                horizonId = Uri.decode(parts[i].substring(ind + 1));
                connectInfo.tunnelHost = horizonId;
            }
            // Parse the domainName parameter, kept as given and upper-cased
            if (lowerParts[i].startsWith("domainname") && domainName == null) {
                int ind = parts[i].indexOf("=");
                if (ind < 0) {
                    continue;
                }
                connectInfo.displayName = Uri.decode(parts[i].substring(ind + 1));
                // displayName keeps the decoded case, and tunnelPort gets a US-locale upper-case
                // copy ("corp" becomes "CORP"). matchesLaunchRequest compares that copy against
                // the upper-cased auth domain.
                domainName = connectInfo.displayName.toUpperCase(Locale.US);
                connectInfo.tunnelPort = domainName;
            }
            // Parse the Action parameter
            if (lowerParts[i].startsWith("action") && actionValue == null) {
                int ind = parts[i].indexOf("=");
                if (ind < 0) {
                    continue;
                }
                // The action is stored lower-cased.
                actionValue = Uri.decode(parts[i].substring(ind + 1)).toLowerCase(Locale.US);
                connectInfo.action = actionValue;
            }

            // Parse the desktopProtocol parameter
            if (lowerParts[i].startsWith("desktopprotocol") && desktopProtocol == null) {
                int ind = parts[i].indexOf("=");
                if (ind < 0) {
                    continue;
                }
                desktopProtocol = Uri.decode(parts[i].substring(ind + 1));
                connectInfo.launchToken = desktopProtocol;
            }

            // Parse the appProtocol parameter
            if (lowerParts[i].startsWith("appprotocol") && appProtocol == null) {
                int ind = parts[i].indexOf("=");
                if (ind < 0) {
                    continue;
                }
                // desktopProtocol and appProtocol both write launchToken. If both are present, the
                // one appearing earlier in the query is visited later and ends up in launchToken.
                appProtocol = Uri.decode(parts[i].substring(ind + 1));
                connectInfo.launchToken = appProtocol;
            }
            // Parse the defaultView parameter
            if (lowerParts[i].startsWith("defaultlaunchview") && defaultView == null) {
                int ind = parts[i].indexOf("=");
                if (ind < 0) {
                    continue;
                }
                defaultView = Uri.decode(parts[i].substring(ind + 1));
                connectInfo.sessionToken = defaultView;
            }
            // Parse the args parameter
            if (lowerParts[i].startsWith("args") && argsValue == null) {
                int ind = parts[i].indexOf("=");
                if (ind < 0) {
                    continue;
                }
                argsValue = Uri.decode(parts[i].substring(ind + 1));
                connectInfo.description = argsValue;
            }

            // Parse the unauthenticatedAccessEnabled parameter
            if (lowerParts[i].startsWith("unauthenticatedaccessenabled") && anonymous == null) {
                int ind = parts[i].indexOf("=");
                if (ind < 0) {
                    continue;
                }
                anonymous = Uri.decode(parts[i].substring(ind + 1));
                connectInfo.protocol = anonymous;
            }

            // Parse the unauthenticatedAccessAccount parameter
            if (lowerParts[i].
                    startsWith("unauthenticatedaccessaccount") && anonymousAcound == null) {
                int ind = parts[i].indexOf("=");
                if (ind < 0) {
                    continue;
                }
                anonymousAcound = Uri.decode(parts[i].substring(ind + 1));
                connectInfo.sessionToReconnect = anonymousAcound;
            }

            // This key is matched case-sensitively on the original text and is not limited to one
            // hit. Only the exact value "true" sets isSecure, and nothing here clears it again.
            if (parts[i].startsWith("ISFROMSHORTCUT")) {
                int ind = parts[i].indexOf("=");
                if (ind < 0) {
                    continue;
                }

                if ("true".equals(Uri.decode(parts[i].substring(ind + 1)))) {
                    connectInfo.isSecure = true;
                }
            }
            
            //Parse the spid parameter
             if (lowerParts[i].startsWith("spid") && spidValue == null) {
                int ind = parts[i].indexOf("=");
                if (ind < 0) {
                    continue;
                }
                spidValue = Uri.decode(parts[i].substring(ind + 1));
                connectInfo.resourceId = spidValue;
            }
            
            //Parse the midValue parameter
             if (lowerParts[i].startsWith("mid") && midValue == null) {
                int ind = parts[i].indexOf("=");
                if (ind < 0) {
                    continue;
                }
                midValue = Uri.decode(parts[i].substring(ind + 1));
                connectInfo.resourceName = midValue;
            }            
      
        }

        // Keys absent from the query leave their ConnectionInfo fields untouched.
        return connectInfo;
    }

    /**
     * Build a new URI with host, path, username, domainName and isFromShortcut.
     *
     * @param host Authority part in the connection URI
     * @param path Path part in the connection URI
     * @param username This parameter might be null.
     * @param domainName This parameter might be null.
     * @param isFromShortcut An indicate of whether generate this uri from a
     *        shortcut.
     * @return a connection URI
     */
    public static Uri buildUri(
            String host,
            String path,
            String username,
            String domainName,
            boolean isFromShortcut) {
        // Both host and path are required; otherwise the result is null.
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path))
            return null;

        String scheme = "vmware-view";

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        StringBuilder urlBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(username)) {
            // The username is percent-encoded so an '@' or ':' inside it cannot split the
            // authority. The host is passed through encodedAuthority as given, so it must already
            // be in URI form.
            urlBuilder.append(Uri.encode(username));
            urlBuilder.append("@");
        }
        urlBuilder.append(host);
        builder.encodedAuthority(urlBuilder.toString());
        builder.path(path);
        if (!TextUtils.isEmpty(domainName))
            builder.appendQueryParameter("domainname", domainName);
        // This parameter is always written as "true" or "false". parse matches this key
        // case-sensitively and acts only on "true", so the spelling must stay as is.
        builder.appendQueryParameter("ISFROMSHORTCUT", String.valueOf(isFromShortcut));

        return builder.build();
    }
}
