package com.vmware.view.client.android;

/**
 * Picks the resource to use for a given resource id. All devices share one set of resources, so
 * the id given is the one used.
 */
public final class DimensionResolver {
   private DimensionResolver() {
   }

   public static int resolveDimenId(int resId) {
      return resId;
   }
}
