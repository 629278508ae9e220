package com.vmware.view.client.android.appshift;

/**
 * Lets the top level activity check whether AppShift consumes a back key
 * press event.
 */
public interface AppShiftBackHandler {

   /**
    * Returns whether the back key press is consumed.
    */
   boolean consumeBack();
}
