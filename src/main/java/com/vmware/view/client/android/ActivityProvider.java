package com.vmware.view.client.android;

import android.app.Activity;

/**
 * Gives access to the host Activity and its VMwareViewBaseActivity container.
 */
public interface ActivityProvider {
   public Activity getActivity();
   public VMwareViewBaseActivity getContainer();
}
