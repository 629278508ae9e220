/*
 * Holds one name and value pair of a profile group and compares settings by both fields.
 */
package com.lanrilor.sdk.profile;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * One setting of a profile group.
 */
public class ProfileGroupSettings {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Collects the distinct names. A null list gives an empty set, and two settings with the same
     * name but different values count once.
     */
    public static Set<String> getNames(List<ProfileGroupSettings> settings) {
        Set<String> names = new HashSet<>();
        if (settings != null) {
            for (ProfileGroupSettings setting : settings) {
                names.add(setting.name);
            }
        }
        return names;
    }

    /**
     * Two settings are equal only when both name and value match, with null equal to null, so a
     * changed value makes them differ.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ProfileGroupSettings && Objects.equals(name, ((ProfileGroupSettings) o).name)
                && Objects.equals(value, ((ProfileGroupSettings) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }
}
