package com.vmware.view.client.android;

/**
 * Told about the items of a paged grid: saveItem stores an item's place, removeItem drops it.
 */
public interface ItemLayoutListener {
   long saveItem(ShortcutItem item);

   void removeItem(ShortcutItem item);
}
