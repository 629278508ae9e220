/*
 * Contract for a list entry that exposes its name and owning group.
 */
package com.vmware.view.client.android.appshift;

public interface ListItem {
   ExpandableGroup getGroup();

   String getName();
}
