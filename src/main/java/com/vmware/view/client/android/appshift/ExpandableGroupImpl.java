/*
 * Holds one list group: its own copy of the data, a header ListItem pointing back to the group,
 * and a limit that decides whether the group can expand. Expandability is computed once, in the
 * constructor; expand and collapse only flip the expanded flag.
 */
package com.vmware.view.client.android.appshift;

import java.util.ArrayList;
import java.util.List;

public class ExpandableGroupImpl implements ExpandableGroup {
   private boolean expandable = false;
   private boolean expanded = false;
   private ListItemImpl item;
   private int limit;
   private List items = new ArrayList();

   public ExpandableGroupImpl(String name, List data, int limit) {
      this(name, data, limit, true);
   }

   public ExpandableGroupImpl(String name, List data, int limit, boolean movable) {
      this.item = new ListItemImpl(name, this);
      if(movable) {
         this.item.fixed = false;
      } else {
         this.item.fixed = true;
      }

      this.items.addAll(data);
      this.limit = limit;
      this.updateExpandable();
   }

   /**
    * The group is expandable only when the limit is not -1 and the data exceeds it, e.g. limit 4
    * with 6 items. This also resets the group to collapsed.
    */
   private void updateExpandable() {
      int currentLimit = this.limit;
      boolean overLimit = false;
      if(currentLimit != -1 && this.items.size() > this.limit) {
         overLimit = true;
      }

      this.expandable = overLimit;
      this.expanded = false;
   }

   public void autoExpand() {
      if(this.expandable) {
         this.expand();
      }

   }

   @Override
   public void collapse() {
      this.expanded = false;
   }

   @Override
   public void expand() {
      this.expanded = true;
   }

   /**
    * Returns the live list, so changes made through it do not recompute expandability.
    */
   @Override
   public List getData() {
      return this.items;
   }

   @Override
   public ListItem getItem() {
      return this.item;
   }

   @Override
   public int getLimit() {
      return this.limit;
   }

   @Override
   public boolean isExpandable() {
      return this.expandable;
   }

   @Override
   public boolean isExpanded() {
      return this.expanded;
   }
}
