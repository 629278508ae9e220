/*
 * Holds one profile group, with its type, identifier and settings, and defines equality over all
 * three so groups can be compared setting by setting.
 */
package com.lanrilor.sdk.profile;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A group of settings of the SDK profile, with its type and unique identifier.
 */
public class ProfileGroups {

    private String type;
    private String uniqueIdentifier;
    private List<ProfileGroupSettings> settings;

    public String getType() {
        return type;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public List<ProfileGroupSettings> getSettings() {
        return settings != null ? settings : Collections.emptyList();
    }

    /**
     * Settings are compared through getSettings, so a missing list and an empty list count as
     * equal. List equality also makes the order of settings matter, and hashCode uses the same
     * view to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ProfileGroups && Objects.equals(type, ((ProfileGroups) o).type)
                && Objects.equals(uniqueIdentifier, ((ProfileGroups) o).uniqueIdentifier)
                && getSettings().equals(((ProfileGroups) o).getSettings());
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, uniqueIdentifier, getSettings());
    }
}
