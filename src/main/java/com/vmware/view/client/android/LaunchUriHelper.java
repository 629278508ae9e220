package com.vmware.view.client.android;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.vmware.view.client.android.cdk.AuthInfo;
import com.vmware.view.client.android.cdk.LaunchItemConnection;
import com.vmware.view.client.android.cdk.UrlLabel;

import java.net.URI;
import java.util.Locale;

public class LaunchUriHelper {
    private static UrlLabel cachedUrlLabel;

    /**
     * logoff and start-session need a launch item name from the URI path; without one, code 0 is
     * thrown. A null parse result is returned as is.
     */
    public static ConnectionInfo parseLaunchUri(Uri initialUri) throws ServiceException {
        ConnectionInfo connectionInfo = ViewUriParser.parse(initialUri);
        if (connectionInfo != null &&
                ("logoff".equalsIgnoreCase(connectionInfo.action) ||
                "start-session".equalsIgnoreCase(connectionInfo.action))) {
            if (TextUtils.isEmpty(connectionInfo.type)) {
                // Error code 0: these actions need a launch item
                throw new ServiceException(connectionInfo, 0);
            }
        }
        return connectionInfo;
    }

    public static String appendMid(String url, String mid) {
        return (TextUtils.isEmpty(url) || TextUtils.isEmpty(mid)) ?
                url: new UrlLabel(url).getBrokerUrl() + "?mid=" + mid;
    }

    /**
     * This follows the same rules as ViewUriParser: a case-insensitive prefix match on the key,
     * the last occurrence wins, and pairs without '=' are ignored. It returns null when the key is
     * absent. uri must not be null.
     */
    public static String getQueryParam(Uri uri, String paramName) {
        String queryStr = uri.getQuery();
        if (TextUtils.isEmpty(queryStr))
            return null;

        String qstrLower = queryStr.toLowerCase(Locale.US);
        String paramNameLower = paramName.toLowerCase(Locale.US);

        // Split the query to HTTP header key-value pairs.
        String[] parts = queryStr.split("&");
        // Get another group with all lower to adapt both upper and lower
        // case query string.
        String[] lowerParts = qstrLower.split("&");

        String value = null;

        for (int i = lowerParts.length - 1; i >= 0; i--) {
            if (lowerParts[i].startsWith(paramNameLower) && value == null) {
                int ind = parts[i].indexOf("=");
                if (ind >= 0) {
                    value = Uri.decode(parts[i].substring(ind + 1));
                }
            }
        }
        return value;
    }

    /**
     * Classify SecurID token URIs.
     * @param uri The SecurID token URI, which is given through loopback or
     *            Android intent.
     * @return The type of the URI: -1 none, 0 ctf, 1 ctkip, 2 file.
     */
    public static int classifySecurIdUri(Uri uri) {
        int type = -1;

        if (uri == null) {
            return type;
        }

        URI juri;

        try {
            juri = URI.create(uri.toString());
        } catch (IllegalArgumentException e) {
            return type;
        }

        String scheme = juri.getScheme();
        String host = juri.getHost();
        String path = juri.getPath();

        // Each token type is accepted in two forms: a loopback http URL with a fixed path, or the
        // custom scheme with the type as host. Scheme and host comparisons are case-sensitive.
        if (("http".equals(scheme) && "127.0.0.1".equals(host) &&
                "/securid/ctf".equals(path)) ||
                ("viewclient-securid".equals(scheme) && "ctf".equals(host))) {
            type = 0;
        } else if (("http".equals(scheme) && "127.0.0.1".equals(host) &&
                "/securid/ctkip".equals(path)) ||
                ("viewclient-securid".equals(scheme) && "ctkip".equals(host))) {
            type = 1;
        } else if ("file".equals(scheme)) {
            type = 2;
        }

        return type;
    }

    public static int getErrorMessageId(ServiceException e) {
        // Code 1 comes from ViewUriParser.parse, and code 0 from parseLaunchUri.
        switch (e.getCode()) {
        case 1:
            return R.string.connect_to_url_error_bad_host_name;

        case 0:
            return R.string.connection_url_error_no_launch_item;

        default:
            // fall through
        }
        return R.string.connection_url_error_general;
    }

    private static UrlLabel getUrlLabel(String hostPort) {
        // When cachedUrlLabel is set, it is returned whatever hostPort is.
        UrlLabel urlLabel = cachedUrlLabel;
        if (urlLabel != null) {
            return urlLabel;
        }
        return new UrlLabel(hostPort);
    }

    /**
     * The checks run in a fixed order: host, then horizon id, then SAML artifact, then
     * credentials. The first one that applies decides the result.
     */
    public static boolean matchesLaunchRequest(
            ConnectionInfo original,
            ConnectionInfo initial, String url, AuthInfo authInfo) {

        // If there is no initial request, it matches trivially.
        if (initial == null) {
            return true;
        }

        // Without an actual URL nothing can match the initial request.
        if (url == null) {
            return false;
        }

        // If the initial request is for a different host name, it cannot match.
        String hostPortMid = appendMid(getUrlLabel(initial.getHostPort()).getBrokerUrl(), initial.resourceName);
        // The broker URL including any mid must equal url, ignoring case.
        if ((hostPortMid == null) || !hostPortMid.equalsIgnoreCase(url)) {
            // The initial request is for another host, so it do not match.
            return false;
        }

        // If the initial request carries a horizon id, it must equal the
        // one of the original request; authInfo is not checked.
        if (!TextUtils.isEmpty(initial.tunnelHost)) {
            String desiredDesktop = initial.tunnelHost;
            String currentDesktop = (original != null) ? original.tunnelHost : null;
            // When a horizon id is present, it alone decides the match, compared case-sensitively.
            return desiredDesktop.equals(currentDesktop);
        }

        // A request carrying a SAML artifact never matches.
        if (!TextUtils.isEmpty(initial.sessionId)) {
            return false;
        }

        // Worst case, we have only a host name to match
        // against an authInfo with username and domain.
        // We consider the initial request matched if the authInfo has
        // the username and domain given in the initial request.
        // If no username is given, then there must be no authInfo.
        String requestedUsername = initial.username;
        if (authInfo == null) {
            return (requestedUsername == null);
        } else if ((requestedUsername != null) &&
                requestedUsername.equalsIgnoreCase(authInfo.username)) {
            // tunnelPort holds the upper-cased domainName from parse, so the domain effectively
            // matches without regard to case. authInfo.domain must not be null.
            String requestedDomain = initial.tunnelPort;
            return ((requestedDomain != null) &&
                    requestedDomain.equals(authInfo.domain.toUpperCase(Locale.US)));
        } else {
            // If the credentials do not match, we cannot use this connection.
            return false;
        }
    }

    public static boolean matchesConnection(ConnectionInfo connectionInfo, LaunchItemConnection connection) {
        // No launch request matches any connection.
        if (connectionInfo == null)
            return true;

        String itemName = connectionInfo.type;
        if (itemName == null)
            return false;

        boolean matches = false;
        // The item name from the URI path must equal the connection's id or name exactly.
        if (itemName.equals(connection.id) || itemName.equals(connection.name))
            matches = true;

        return matches;
    }

    public static void showError(Context context, ServiceException e) {
        Toast.makeText(context, getErrorMessageId(e), Toast.LENGTH_LONG).show();
    }
}
