/*
 * Keeps one shared controller that reads each broker's stored WS1 hostname and SP id from the
 * database, decides whether a connection must be redirected to WS1, and builds the redirect
 * intent. startWs1Redirect reads the stored info, clears it, and fills in the host, resource and
 * relay fields. It prefers the app URL and falls back to the web URL when only https links
 * resolve. Outside the smartcard login flow the intent waits as pending while the activity quits,
 * and launchPendingIntent starts it later; inside that flow it starts at once.
 */
package com.vmware.view.client.android;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccessPolicyController
{

    /**
     * Set true only when the redirect is deferred until the app quits, and false when
     * startWs1Redirect declines; the smartcard path leaves it unchanged.
     */
    public boolean redirecting;
    private VMwareViewBaseActivity activity;
    private Intent launchIntent;

    /**
     * A HashSet, so adding the same URL twice keeps one entry.
     */
    private Set<String> urls = new HashSet<String>();
    private static AccessPolicyController instance = null;
    /**
     * Set on the UI thread just before quitApp, and consumed once by launchPendingIntent so the
     * same intent is never started twice.
     */
    private boolean launchPending = false;

    private AccessPolicyController(VMwareViewBaseActivity activity)
    {
        super();
        
        this.activity = activity;
    }


    /**
     * The activity is only used on the first call; later calls return the existing instance and
     * ignore their argument until resetInstance clears it.
     */
    public static AccessPolicyController getInstance(VMwareViewBaseActivity activity)
    {
        if (instance == null) 
        {
            AccessPolicyController.instance = new AccessPolicyController(activity);    
        }

        return instance;
    }

    public static void resetInstance()
    {
        instance = null;
    }

    public class Ws1Info
    {
        public String ws1Hostname;
        public String spId;

        public String spUrl;
        public String resourceName;
        public String relayInfo;
    }

    /**
     * Returns null for an empty URL or when no database row matches the server URL column;
     * otherwise only the hostname and SP id are filled, and the other fields stay null.
     */
    private Ws1Info buildWs1Info(String brokerUrl)
    {
        if(TextUtils.isEmpty(brokerUrl))
        {
            return null;
        }

        BrokerInfo brokerInfo = DatabaseAdapter.getBrokerInfo(activity,
            "com_vmware_view_client_android_db_server_url", brokerUrl);

        if (brokerInfo != null)
        {
            Ws1Info ws1Info = new Ws1Info();
            ws1Info.ws1Hostname = brokerInfo.ws1Hostname;
            ws1Info.spId = brokerInfo.ws1SpId;
            return ws1Info;
        }

        return null;
    }

    private boolean canOpenHttps()
    {
        String url = "https://"; 
        return canOpenUrl(url);
    }

    /**
     * Resolves an ACTION_VIEW intent for the URL and reports true when at least one activity can
     * handle it as a default.
     */
    private boolean canOpenUrl(String url)
    {
        Uri URL = Uri.parse(url);
        Intent urlIntent = new Intent(Intent.ACTION_VIEW, URL);
        List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(urlIntent, PackageManager.MATCH_DEFAULT_ONLY);
        //check if any activities were found
        if (activities.size() > 0) 
        {
            return true;
        } 
        else 
        {
            return false;
        }
    }

    private boolean canOpenRedirect(String url)
    {
        return canOpenUrl(url);
    }

    public void addUrl(String url)
    {
        this.urls.add(url);
    }

    public void clearUrls()
    {
        this.urls.clear();
    }

    /**
     * Does nothing unless startWs1Redirect deferred a launch; the flag is cleared before the null
     * check, so a missing activity drops the launch for good.
     */
    public void launchPendingIntent()
    {
        if (!this.launchPending)
        {
            return;
        }
        
        this.launchPending = false;

        if (this.activity == null)
        {
            return;
        }
        
        // The next line requires the Application object to implement ActivityLifecycleCallbacks,
        // or the cast throws.
        this.activity.startActivity(this.launchIntent);
        ((Application.ActivityLifecycleCallbacks) activity.getApplication()).onActivityDestroyed(activity);
        
    }
    
    /**
     * Returns the live set itself, so callers' changes affect what is stored here.
     */
    public Set getUrls()
    {
        return this.urls;
    }

    public boolean hasWs1Hostname(String brokerUrl)
    {
        Ws1Info ws1Info = buildWs1Info(brokerUrl);
        return ws1Info != null && !TextUtils.isEmpty(ws1Info.ws1Hostname);
    }

    /**
     * Returns false without touching stored data when a session already exists or no WS1 hostname
     * is stored for the broker.
     */
    public boolean startWs1Redirect(String brokerUrl, ConnectionInfo connectionInfo)
    {
        if ((connectionInfo != null && connectionInfo.hasSession()) ||
            !hasWs1Hostname(brokerUrl))
        {
            redirecting = false;
            return false;
        }

        // Info is built before updateBrokerInfo below wipes the stored hostname and SP id, so
        // these values survive; a later call for the same broker then returns false.
        Ws1Info ws1Info = buildWs1Info(brokerUrl);
        if (ws1Info == null)
        {
            redirecting = false;
            return false;
        }
        
        updateBrokerInfo(brokerUrl, null);
        

        ws1Info.spUrl = Uri.parse(brokerUrl).getHost();
        if (connectionInfo != null)
        {
            ws1Info.resourceName = connectionInfo.type;
            // The description is percent-encoded after "args=", e.g. "a b" becomes "args=a%20b".
            ws1Info.relayInfo = (connectionInfo.description != null) ? "args=" + Uri.encode(connectionInfo.description) : null;
        }

        List<String> bundleIds = new ArrayList<String>();
        //Now try launching in APP
        String ws1Url = activity.getWs1AppUrl(ws1Info);
        // If neither the app URL nor an https link resolves, the app URL is kept and launched
        // anyway.
        if (!canOpenRedirect(ws1Url))
        {
            //Now try launching in WEB
            if (canOpenHttps())
            {
                ws1Url = activity.getWs1WebUrl(ws1Info);
            }
        }

        Uri URL = Uri.parse(ws1Url);
        launchIntent = new Intent(Intent.ACTION_VIEW, URL);

        Logger.debug("AccessPolicyController","Generated the URL redirected to ws1: " + ws1Url);

        if (!activity.isSmartcardLoginFlow)
        {
            redirecting = true;
            activity.runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    // Set inside the UI-thread runnable, so launchPendingIntent sees it only after
                    // this runs.
                    launchPending = true;
                    activity.quitApp();

                }
                });

        } 
        else 
        {
            activity.startActivity(launchIntent);
        }

        return true;
    }

    /**
     * An empty hostname clears both stored values and ignores the given SP id.
     */
    public void saveBrokerInfo(String brokerUrl, String ws1Hostname, String spId)
    {
        if (TextUtils.isEmpty(brokerUrl))
        {
            return;
        }
        if (TextUtils.isEmpty(ws1Hostname))
        {
            DatabaseAdapter.setWs1Info(activity, brokerUrl, null, null);
        }
        else
        {
            DatabaseAdapter.setWs1Info(activity, brokerUrl, ws1Hostname, spId);
        }
    }

    /**
     * Logs before the empty-URL check, so calls that are ignored are logged too.
     */
    public void updateBrokerInfo(String brokerUrl, String ws1Hostname)
    {
        Logger.debug("AccessPolicyController","Broker url: " + brokerUrl + " ws1 host: " + ws1Hostname);

        if (TextUtils.isEmpty(brokerUrl))
        {
            return;
        }
        // The two writes for clearing happen under the controller's lock, so they are never
        // interleaved with another update from this object.
        synchronized(this) {
            if (TextUtils.isEmpty(ws1Hostname))
            {
                DatabaseAdapter.setWs1SpId(activity, brokerUrl, null);
                DatabaseAdapter.setWs1Hostname(activity, brokerUrl, null);
            }
            else
            {
                // A non-empty hostname replaces only the hostname and leaves any stored SP id as
                // it was.
                DatabaseAdapter.setWs1Hostname(activity, brokerUrl, ws1Hostname);
            }
        }
    }

    public void saveWs1Hostname(String brokerUrl, String ws1Hostname)
    {
        if (TextUtils.isEmpty(brokerUrl) || TextUtils.isEmpty(ws1Hostname))
        {
            return;
        }

        DatabaseAdapter.setWs1SpId(activity, brokerUrl, ws1Hostname);
    }

    // the member VMwareViewPcoipActivity calls
    /**
     * Forgets one launch origin among the kept URLs once its item is launched.
     */
    public void clearLaunchOrigin(String origin)
    {
        this.urls.remove(origin);
    }
}
