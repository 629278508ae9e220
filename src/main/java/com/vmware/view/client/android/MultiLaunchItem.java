/*
 * Holds one launch item's id, broker URL, icon path, display name and whether it is selected for
 * multi-launch. The three-argument constructor leaves the icon path and name null, for entries
 * that only record a selection.
 */
package com.vmware.view.client.android;

public class MultiLaunchItem {
    String id = null;
    String iconPath = null;
    String brokerUrl = null;
    String name = null;
    /**
     * Defaults to false, so an item made with the empty constructor starts unselected.
     */
    boolean multiLaunch = false;

    public MultiLaunchItem() {
    }

    public MultiLaunchItem(String id, String url, String path, String name, boolean multiLaunch) {
        this.id = id;
        this.brokerUrl = url;
        this.iconPath = path;
        this.name = name;
        this.multiLaunch = multiLaunch;
    }

    // Construct an item without name and iconPath, for the selection only.
    public MultiLaunchItem(String id, String url, boolean multiLaunch) {
        this.id = id;
        this.brokerUrl = url;
        this.multiLaunch = multiLaunch;
    }

    public void setMultiLaunch(boolean isMultiLaunch) {
        multiLaunch = isMultiLaunch;
    }

    @Override
    public String toString() {
        return "MultiLaunchItem(" +
                "id=" + id +
                " brokerUrl=" + brokerUrl +
                " iconPath=" + iconPath +
                " name=" + name +
                " isMultiLaunch=" + multiLaunch +
                ")";
    }
}
