package com.lanrilor.sdk.profile;

import java.util.Map;
import java.util.Set;

public interface IOnConfigurationChangeListener {

    /**
     * @param changedKeys the names of the changed settings by profile group type
     */
    void onConfigurationChanged(Profile profile, Map<String, Set<String>> changedKeys);
}
