package com.lanrilor.sdk;

import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import android.util.Log;

import com.lanrilor.sdk.profile.IBaseConfiguration;
import com.lanrilor.sdk.profile.IOnConfigurationChangeListener;
import com.lanrilor.sdk.profile.Profile;
import com.lanrilor.sdk.profile.ProfileGroupSettings;
import com.lanrilor.sdk.profile.ProfileGroups;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * This class handles the profile resource. It provides methods to access user and application resources under
 * the profile.
 */
@SuppressWarnings("WeakerAccess")
class SDKProfileManager implements IBaseConfiguration
{
    private final String TAG = SDKProfileManager.class.getName();
    private Gson gson;
    private Profile profile;
    private SDKManager sdkManager;
    /**
     * Listeners are held weakly, so a listener with no other strong reference can be collected and
     * stop getting callbacks without being unregistered. Each listener maps to the handler its
     * callback is posted on.
     */
    private static Map<IOnConfigurationChangeListener, Handler> listeners;
    private Handler mainHandler;
    private static SDKProfileManager sdkProfileManager;

    private SDKProfileManager(@NonNull SDKManager sdkContext) throws SDKException
    {
        listeners = new WeakHashMap<>();
        sdkManager = sdkContext;
        // This is the default handler for the one-argument register method, so those callbacks run
        // on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        // The profile is fetched before registering for updates. If either step throws,
        // construction fails, sdkProfileManager stays null, and the next getInstance call tries
        // again.
        fetchSDKProfile();
        registerSDKProfileChangeListener();
    }

    /**
     * This method retrieves instance of SDKProfileManager.
     * @param sdkContext {@link SDKManager}
     * @return SDKProfileManager
     * @throws SDKException
     */
    static synchronized SDKProfileManager getInstance(@NonNull SDKManager sdkContext) throws SDKException
    {
        // Only the first call's sdkContext is used; later arguments are ignored once the instance
        // exists.
        if(sdkProfileManager == null)
        {
            sdkProfileManager = new SDKProfileManager(sdkContext) ;
        }
        return sdkProfileManager;
    }


    private void registerSDKProfileChangeListener() throws SDKException
    {
        // A refused registration is only logged, so construction still succeeds with the profile
        // fetched at start.
        if (!sdkManager.registerSDKProfileUpdateListener())
            Log.e(TAG, "App not authorized to register for SDK ProfileUpdateListener");
    }

    /**
     * Fetches the SDK profile call sdkmanager.getSDKProfile and calls the parseSDKProfile to convert it to the profile
     * object.
     *
     * @throws SDKException
     */

    private void fetchSDKProfile() throws SDKException
    {

        if (sdkManager == null)
            throw new SDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);

        String str = sdkManager.getServiceResponse();
        // Gson yields null for null input, and getSettingsByType and getSettingsByUUID both
        // require a non-null profile.
        profile = parseSDKProfile(str);
    }


    /**
     * Get list of settings for the profile group.
     *
     * @param groupType Type of group whose settings are to be return
     * @return List of settings for the group
     */
    @Override
    public List<ProfileGroupSettings> getSettingsByType(String groupType)
    {
        // Returns the settings of the first group whose type matches, or null when no group does.
        List<ProfileGroupSettings> groupSettings = null;
        for (ProfileGroups profileGroups : profile.getProfileGroups())
        {
            if (profileGroups.getType().equals(groupType))
            {
                groupSettings = profileGroups.getSettings();
                break;
            }
        }
        return groupSettings;
    }

    /**
     * Get SDk profile of the application.
     *
     * @return Profile object of the client
     */
    @Override
    public Profile getSDKProfile()
    {
        return profile;
    }

    /**
     * Get List of settings for the group UUID.
     *
     * @param groupUUID Group UUID
     * @return List of settings for the group
     */
    @Override
    public List<ProfileGroupSettings> getSettingsByUUID(String groupUUID)
    {
        // The first group with this identifier wins; the result is null when no group matches.
        List<ProfileGroupSettings> groupSettings = null;
        for (ProfileGroups profileGroups : profile.getProfileGroups())
        {
            if (profileGroups.getUniqueIdentifier().equals(groupUUID))
            {
                groupSettings = profileGroups.getSettings();
                break;
            }

        }

        return groupSettings;
    }

    /**
     * Parses the JSON string to Profile object.
     *
     * @param profileStr SDK Profile of as a String
     * @return Profile object
     */

    @Override
    public Profile parseSDKProfile(String profileStr)
    {
        // Gson returns null for null input and throws JsonSyntaxException for malformed JSON.
        return gson.fromJson(profileStr, Profile.class);
    }

    /**
     * Register for receiving callbacks for SDK Profile settings changes.
     * @param listener Callback to be received when SDK Profile settings change
     *                 {@link IOnConfigurationChangeListener}
     */
    @Override
    public synchronized void registerOnConfigurationChangeListener(@NonNull IOnConfigurationChangeListener listener) throws SDKException
    {
        if (listener == null)
        {
            throw new SDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
        }

        /*This method has NonNull annotations however above null check is kept as a safe guard.*/

        listeners.put(listener, mainHandler);
    }

    /**
     * Api to register a listener with handler on which it needs to be notified off.
     *
     * @param listener IOnConfigurationChangeListener
     * @param handler  handler to notify on
     */


    @Override
    public synchronized void registerOnConfigurationChangeListener(@NonNull IOnConfigurationChangeListener listener,
                                                      @NonNull Handler handler)
            throws SDKException
    {
        if ((listener == null) || (handler == null))
            throw new SDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
        // Registering the same listener again keeps a single entry and replaces its handler.
        listeners.put(listener, handler);
    }



    /**
     * Unregister for callback for SDK Profile settings changes.
     *
     * @param listener Callback to be unregistered from receiving callbacks
     */

    @Override
    public synchronized void unregisterOnConfigurationChangeListener(@NonNull IOnConfigurationChangeListener listener)
    {
        // A null or never-registered listener is ignored.
        if (listener != null)
        {
            listeners.remove(listener);
        }
    }

    @SuppressWarnings("unused")
    synchronized void updateSDKProfile() throws SDKException{

        //This is received when async callbacks are received for an update in the profile. Parses the JSON string and
        //creates new profile object and notifies the callback listeners.

        final Profile oldProfile = profile;
        // If fetching or parsing throws, profile keeps its previous value and no listener is
        // notified.
        profile = parseSDKProfile(sdkManager.getServiceResponse());

        if (shouldNotify(oldProfile, profile))
        {
            // The same map instance is passed to every listener.
            final Map<String, Set<String>> changedKeys = findChangedKeys(oldProfile, profile);

            // Profiles whose text differs but whose groups all compare equal give an empty map,
            // and then no callback is posted.
            if (changedKeys.size() > 0) {
                for (final IOnConfigurationChangeListener listener : listeners.keySet())
                {
                    Handler handler = listeners.get(listener);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // profile is read when the runnable runs, not when it is posted, so it
                            // holds whichever profile is current at that time.
                            listener.onConfigurationChanged(profile, changedKeys);
                        }
                    });
                }
            }
        }
    }

    /**
     * Equality is judged on toString, so only differences that Profile.toString includes are seen.
     */
    private boolean shouldNotify(Profile oldProfile, Profile newProfile)
    {
        //This is done to avoid running the logic to find changed keys when no listeners are registered or when one of
        //the profiles has null or both profiles are equal.
        return listeners.size() > 0 && (oldProfile != null && newProfile != null)
                && !oldProfile.toString().equals(newProfile.toString());
    }

    /**
     * This method accepts two profiles and finds changed keys between them.
     * @param oldProfile old  profile (Assumption: this profile can't be null)
     * @param newProfile new profile (Assumption: this profile can't be null)
     * @return Map of group type as key and Set<String> of changed setting keys as value
     */
    private Map<String ,Set<String>> findChangedKeys(Profile oldProfile, Profile newProfile)
    {
        //map which will contain type of profile group as key and changed keys as value.
        Map<String ,Set<String>> changedKeys = new HashMap<>();

        //get the profile groups for both old and new profile.
        List<ProfileGroups> newProfileGroups = new LinkedList(newProfile.getProfileGroups());
        // The copies keep the removals below from changing the lists held by the profiles.
        List<ProfileGroups> oldProfileGroups = new LinkedList(oldProfile.getProfileGroups());

        //get the profile groups which are common between both and remove them from old and new list.
        List<ProfileGroups> commonProfileGroups = new LinkedList(newProfileGroups);
        // retainAll and removeAll compare groups with ProfileGroups.equals. A group equal in both
        // profiles counts as unchanged and drops out of both lists, every copy of it.
        commonProfileGroups.retainAll(oldProfileGroups);
        newProfileGroups.removeAll(commonProfileGroups);
        // For old {A(type x), B(type y, settings p,q)} and new {A, B'(type y, settings q,r)}, A is
        // common. B stays in the old list and B' in the new, giving {y: [p, q, r]}: all names of
        // changed groups, not only the ones that differ.
        oldProfileGroups.removeAll(commonProfileGroups);

        //get changed settings from old profile group list
        for( ProfileGroups profileGroup : oldProfileGroups){
            String groupType = profileGroup.getType();
            List<ProfileGroupSettings> oldProfileGroupSettings = profileGroup.getSettings();

            /* If two entries have the same profile group type, the setting names of the later entry
               overwrite those of the earlier one. */

            changedKeys.put(groupType, ProfileGroupSettings.getNames(oldProfileGroupSettings));
        }

        //get changed settings from new profile group list
        for( ProfileGroups profileGroup : newProfileGroups){
            String groupType = profileGroup.getType();
            List<ProfileGroupSettings> newProfileGroupSettings = profileGroup.getSettings();


            /* A group type may appear in both the old and new lists when a group's settings were changed,
               so the setting names from the new group are added to the existing set. */

            if( null != changedKeys.get(profileGroup.getType())){
                changedKeys.get(profileGroup.getType()).addAll(ProfileGroupSettings.getNames(newProfileGroupSettings));
            } else {
                changedKeys.put(groupType, ProfileGroupSettings.getNames(newProfileGroupSettings));
            }
        }
        // A group that was only added or only removed contributes all of its setting names under
        // its type.
        return changedKeys;
    }
}
