/*
 * Holds a list entry in public mutable fields for its name, owning group and a fixed flag, with
 * getters for the name and group.
 */
package com.vmware.view.client.android.appshift;

public class ListItemImpl implements ListItem {
   public boolean fixed;
   public ExpandableGroup group;
   public String name;

   public ListItemImpl(String name, ExpandableGroup group) {
      this.name = name;
      this.group = group;
   }

   @Override
   public ExpandableGroup getGroup() {
      return this.group;
   }

   @Override
   public String getName() {
      return this.name;
   }
}
