/*
 * Contract for a list group that holds data, a display limit and expand or collapse state.
 */
package com.vmware.view.client.android.appshift;

import java.util.List;

public interface ExpandableGroup {
   void collapse();

   void expand();

   List getData();

   ListItem getItem();

   int getLimit();

   boolean isExpandable();

   boolean isExpanded();
}
