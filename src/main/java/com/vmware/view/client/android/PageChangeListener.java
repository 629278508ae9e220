package com.vmware.view.client.android;

import android.app.Activity;
import android.view.View;

/**
 * Keeps the page control (R.id.control) of a screen in step with its paged view (R.id.pageview):
 * the page shown and the scroll between pages.
 */
class PageChangeListener implements PagedView.PageChangeListener {
   private final Activity activity;

   PageChangeListener(Activity activity) {
      this.activity = activity;
   }

   @Override
   public void onPageChanged(View page, int index) {
      ((PageControl) activity.findViewById(R.id.control)).setCurrentPage(index);
   }

   /** The scroll over all pages maps onto the control's width. */
   @Override
   public void onScrollChanged(int scroll) {
      PagedView pagedView = (PagedView) activity.findViewById(R.id.pageview);
      PageControl pageControl = (PageControl) activity.findViewById(R.id.control);
      float ratio = (float) (pagedView.getPageWidth() * pagedView.getChildCount()) / pageControl.getWidth();
      pageControl.setScrollOffset((int) (scroll / ratio));
   }
}
