/*
 * Wraps a launchable connection with the time it was last used, as a layer item. Sorting puts the
 * most recent first and breaks ties by connection name, case-insensitively. Equality needs both
 * the connection's name and id to match exactly, and connection must be non-null for all of these.
 */
package com.vmware.view.client.android.appshift;

import com.vmware.view.client.android.cdk.LaunchItemConnection;

public class LaunchItem extends LayerItem implements Comparable<LaunchItem> {

    public LaunchItemConnection connection;
    public long timestamp;

    public LaunchItem() {
    }

    public LaunchItem(LaunchItemConnection connection, long timestamp) {
        this.connection = connection;
        this.timestamp = timestamp;
    }

    /**
     * Timestamps 200 and 100 give -1 for the 200 item, so newer items lead; equal times fall back
     * to the name.
     */
    @Override
    public int compareTo(LaunchItem other) {
        if (this.timestamp > other.timestamp) {
            return -1;
        } else if (this.timestamp < other.timestamp) {
            return 1;
        }

        return this.connection.name.compareToIgnoreCase(other.connection.name);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof LaunchItem)) {
            return false;
        }

        LaunchItem otherLaunchItem = (LaunchItem) other;

        return this.connection.name.equals(otherLaunchItem.connection.name) &&
               this.connection.id.equals(otherLaunchItem.connection.id);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hash = 11;
        hash = hash*prime + this.connection.name.hashCode();
        hash = hash*prime + this.connection.id.hashCode();

        return hash;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[name=" + this.connection.name + ", id=" + this.connection.id +"]";
    }

    /**
     * Stamps the current wall-clock time, which moves the item ahead of every item stamped
     * earlier.
     */
    public void updateTimestamp() {
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Always layer 0 with a null path, independent of any folder depth.
     */
    @Override
    public int getLayerNumber() {
        return 0;
    }

    @Override
    public String getLayerPath() {
        return null;
    }

}
