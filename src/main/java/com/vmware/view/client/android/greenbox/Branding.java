package com.vmware.view.client.android.greenbox;

/**
 * What the portal shows of itself that the screen takes over: its title, shown in the action bar.
 */
public class Branding {
   public final String title;

   public Branding(String title) {
      this.title = title;
   }
}
