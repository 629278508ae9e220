/*
 * Declares access to the SDK profile: its settings as ProfileGroupSettings lists by group type or
 * by group UUID, and the whole Profile, fetched or parsed from text. It also registers
 * IOnConfigurationChangeListener callbacks, which receive the profile and the changed setting
 * names.
 */
package com.lanrilor.sdk.profile;

import android.os.Handler;

import com.lanrilor.sdk.SDKException;

import java.util.List;

/**
 * The SDK profile's settings, and listeners told of changes to them.
 */
public interface IBaseConfiguration {

    List<ProfileGroupSettings> getSettingsByType(String groupType);

    Profile getSDKProfile();

    List<ProfileGroupSettings> getSettingsByUUID(String groupUUID);

    Profile parseSDKProfile(String profileStr);

    void registerOnConfigurationChangeListener(IOnConfigurationChangeListener listener) throws SDKException;

    void registerOnConfigurationChangeListener(IOnConfigurationChangeListener listener, Handler handler) throws SDKException;

    void unregisterOnConfigurationChangeListener(IOnConfigurationChangeListener listener);
}
