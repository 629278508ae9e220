package com.lanrilor.sdk.profile;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

/**
 * The SDK profile the management app hands to the app (JSON {"profileGroups": [...]}).
 */
public class Profile {

    private List<ProfileGroups> profileGroups;

    public List<ProfileGroups> getProfileGroups() {
        return profileGroups != null ? profileGroups : Collections.emptyList();
    }

    /**
     * The profile as JSON: two profiles with the same settings give the same text.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
