/*
 * Shows the saved brokers as a paged grid of icons and hands the chosen broker back to the host
 * activity as an activity result. onAttach loads the broker list and keeps the activity.
 * onCreateView then sizes the grid and builds the pages, and each item gets a tag holding its
 * page, its cell and its list index. A click finishes the activity with the broker URL. A long
 * click or a secondary-button release opens a menu that either returns the broker info or deletes
 * the broker after a confirmation. On Chrome OS the grid is resized from global layout passes,
 * elsewhere from configuration changes, and both paths rebuild the whole view.
 */
package com.vmware.view.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.vmware.view.client.android.util.SharedPreferencesUtil;
import com.vmware.view.client.android.util.Utility;

import java.net.URI;
import java.util.ArrayList;

public class BrokerListPromptFragment extends Fragment implements View.OnClickListener,
         View.OnLongClickListener, View.OnGenericMotionListener,
         ViewTreeObserver.OnGlobalLayoutListener {

   /**
    * Columns and rows per page, read from resources and, on Chrome OS, shrunk to fit the
    * container; createCellTag and computePageCount divide by their product.
    */
   private int cellCountX;
   private int cellCountY;
   /**
    * Number of pages for the current broker list, shared by the paged view and the page control.
    */
   private int pageCount;
   /**
    * A single decoded icon reused for every broker item.
    */
   private Bitmap serverBitmap = null;

   private FragmentActivity hostActivity;
   private PagedView pagedView;
   private ArrayList<BrokerInfo> brokerList;
   private PageControl pageControl;
   /**
    * Container that received the global layout listener, kept so onDestroyView can remove it; it
    * is set only on Chrome OS.
    */
   private ViewGroup layoutContainer;

   /**
    * Context menu for one broker, read from the BROKER_INFO parcelable in the fragment arguments.
    */
   public static class BrokerMenuDialogFragment extends DialogFragment {
      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
         Bundle args = this.getArguments();
         final BrokerInfo brokerInfo = args
            .getParcelable("com.vmware.view.client.android.BROKER_INFO");
         final FragmentActivity activity = getActivity();
         AlertDialog.Builder builder = new AlertDialog.Builder(activity);
         builder.setItems(R.array.broker_menu_items,
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // which is the index of the tapped entry in the broker_menu_items array.
                  switch (which) {
                  // First entry: asks for confirmation in a separate dialog and passes the same
                  // broker along.
                  case 0:
                     DeleteBrokerDialogFragment warnDeleteFragment = new DeleteBrokerDialogFragment();
                     Bundle args = new Bundle();
                     args.putParcelable("com.vmware.view.client.android.BROKER_INFO", brokerInfo);
                     warnDeleteFragment.setArguments(args);
                     warnDeleteFragment.show((activity).getSupportFragmentManager(), "warn_delete");
                     break;

                  // Second entry: ends the host activity with result code 7, the full broker info
                  // and return-from marker 1.
                  case 1:
                     Intent intent = new Intent();
                     intent.putExtra("com.vmware.view.client.android.BROKER_INFO", brokerInfo);
                     intent.putExtra("com.vmware.view.client.android.RETURN_FROM", 1);
                     activity.setResult(7, intent);
                     activity.finish();
                     break;

                  default:
                     break;
                  }
               }
            });
         Dialog dialog = builder.create();
         dialog.setCanceledOnTouchOutside(true); // dismiss the dialog on touch
                                                 // outside
         return dialog;
      }
   }

   /**
    * Confirmation dialog for removing the broker given in its arguments; the negative button only
    * dismisses it.
    */
   public static class DeleteBrokerDialogFragment extends DialogFragment {

      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
         Bundle args = this.getArguments();
         final BrokerInfo brokerInfo = args
            .getParcelable("com.vmware.view.client.android.BROKER_INFO");
         final FragmentActivity activity = getActivity();
         AlertDialog.Builder builder = new AlertDialog.Builder(activity);
         builder
                 .setMessage(R.string.warn_remove_broker)
                 .setCancelable(true)
                 .setPositiveButton(R.string.broker_list_delete,
                         new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                               // Whether the server record was deleted decides which result is
                               // reported.
                               boolean resp =
                                       DatabaseAdapter.deleteServer(activity, brokerInfo.serverUrl);
                               // Multi-launch data for the broker's host is cleared whether or not
                               // the server record was deleted.
                               removeBroker(activity, brokerInfo.serverUrl);
                               Intent intent = new Intent();
                               intent.putExtra("com.vmware.view.client.android.RETURN_FROM", 1);
                               // On failure the result is RESULT_CANCELED with an empty URL; on
                               // success it is code 6 with the removed URL.
                               if (!resp) {
                                  Logger.error("BrokerListPrompt", "Failed to delete broker");
                                  intent.putExtra("com.vmware.view.client.android.brokerListPrompt.BrokerUrl", "");
                                  activity.setResult(Activity.RESULT_CANCELED, intent);
                               }
                               else {
                                  intent.putExtra("com.vmware.view.client.android.brokerListPrompt.BrokerUrl", brokerInfo.serverUrl);
                                  activity.setResult(6, intent);
                               }
                               activity.finish();
                            }
                         }).setNegativeButton(R.string.action_cancel, null);
         return builder.create();
      }
   };

   /**
    * Builds the whole prompt: the page count comes from the broker count, and one item is placed
    * per broker by createCellTag. cellCountX and cellCountY must already be set by updateCellGrid,
    * and brokerList loaded by onAttach. pagedView and pageControl are reassigned here, so any
    * caller that uses them afterwards acts on the new views.
    */
   private View createPromptView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      serverBitmap = BitmapFactory.decodeResource(getResources(),
            R.drawable.server);
      View view = inflater.inflate(R.layout.broker_list_prompt, container, false);
      pagedView = (PagedView) view.findViewById(R.id.pageview);
      pageControl = (PageControl) view.findViewById(R.id.control);
      int count = brokerList.size();
      pageCount = computePageCount(count);
      pagedView.setPageCount(pageCount);
      for (int i = 0; i < count; ++i) {
         ShortcutItem cellTag = createCellTag(i);
         addItemToPage(cellTag);
      }

      pageControl.setPageCount(pageCount);
      pagedView.setPageChangeListener(pageChangeListener);
      return view;
   }

   /**
    * Inflates one broker item, wires its listeners and places it at its cell on the page named by
    * screen; an item whose page does not exist is dropped without error.
    */
   private void addItemToPage(ShortcutItem item) {
      if (item == null || item.screen > pagedView.getChildCount()) {
         return;
      }

      CellLayout page = (CellLayout) pagedView.getChildAt(item.screen);
      if (page == null) {
         return;
      }

      ItemLayout broker = (ItemLayout) hostActivity.getLayoutInflater().inflate(
         R.layout.broker_list_item_view, page, false);

      View iconView = broker.findViewById(R.id.image);

      broker.setOnClickListener(this);
      broker.setOnLongClickListener(this);
      // Secondary mouse button handling is registered only where Utility.isSupportedOs holds.
      if (Utility.isSupportedOs()) {
         broker.setOnGenericMotionListener(this);
      }

      // bind receives the tag; onClick and showBrokerMenu later read it back through getTag.
      broker.bind(iconView, item);
      CellLayout.LayoutParams lp = new CellLayout.LayoutParams(item.cellX, item.cellY);
      lp.cellX = item.cellX;
      lp.cellY = item.cellY;
      page.addViewToCellLayout(broker, -1, -1, lp);
   }

   /**
    * Deletes the multi-launch items and turns off the multi-launch table status for the broker.
    * The key is the host, or host:port when the URL names a port, since getPort returns -1 when
    * there is none. URI.create throws IllegalArgumentException for a malformed URL.
    */
   public static void removeBroker(Context context, String brokerUrl) {
      URI brokerURI = URI.create(brokerUrl);
      String name = brokerURI.getHost();
      if (brokerURI.getPort() > 0) {
         name = name + ":" + brokerURI.getPort();
      }
      DatabaseAdapter.deleteMultiLaunchItems(context, name);
      SharedPreferencesUtil.setMultiLaunchTableStatus(name, false);
   }

   /**
    * Converts a list index into a page and a cell, filling each page row by row. Example with 4
    * columns and 3 rows: index 14 gives 12 cells per page, screen 1, cell 2, cellX 2 and cellY 0.
    */
   private ShortcutItem createCellTag(int index) {
      BrokerInfo info = brokerList.get(index);
      ShortcutItem tag = new ShortcutItem();
      tag.itemId = info.serverUrl;
      int xCount = cellCountX;
      int yCount = cellCountY;
      // Layout the icons on the screen
      int cellsPerPage = xCount * yCount;
      int screen = index / cellsPerPage;
      int cell = index - (screen * cellsPerPage);
      tag.cellX = cell - ((cell / xCount) * xCount);
      tag.cellY = (cell / xCount);
      tag.maxX = xCount;
      tag.maxY = yCount;
      tag.screen = screen;
      tag.icon = serverBitmap;
      // The nickname is used for both labels.
      tag.serverName = tag.desktopName = info.nickname;
      // type stores the list index so that showBrokerMenu can find the BrokerInfo again.
      tag.type = index;
      return tag;
   }

   /**
    * Keeps the page control in step with the paged view.
    */
   private PagedView.PageChangeListener pageChangeListener = new PagedView.PageChangeListener() {
      @Override
      public void onPageChanged(View v, int whichScreen) {
         pageControl.setCurrentPage(whichScreen);
      }

      @Override
      public void onScrollChanged(int newScroll) {
         // ratio maps the total content width onto the control width. For example, 3 pages of 800
         // px and a 300 px control give a ratio of 8, so a scroll of 1600 becomes an offset of
         // 200.
         float ratio = (float) (pagedView.getPageWidth() * pagedView.getChildCount())
            / pageControl.getWidth();
         pageControl.setScrollOffset((int) (newScroll / ratio));
      }
   };

   /**
    * Ceiling division: 13 brokers at 12 per page give 1 remainder 1, so 2 pages; 0 brokers give 0
    * pages.
    */
   private int computePageCount(int count) {
      int maxItemsPerPage = cellCountX * cellCountY;
      int quotient = count / maxItemsPerPage;
      int remainder = count % maxItemsPerPage;
      if (remainder != 0) {
         quotient += 1;
      }
      return quotient;
   }

   /**
    * Each call resets the grid to the resource values; on Chrome OS it then shrinks any column or
    * row count that would overflow the container.
    */
   private void updateCellGrid(ViewGroup container) {
      Resources resources = hostActivity.getResources();
      cellCountX = resources.getInteger(R.integer.cell_countx);
      cellCountY = resources.getInteger(R.integer.cell_county);

      if (Utility.isChromeOs()) {
         if (container == null) {
            return;
         }
         int screenWidth = container.getWidth();
         int screenHeight = container.getHeight();

         // Values are zero when screen is not yet loaded.
         if ((screenWidth == 0) || (screenHeight == 0)) {
            return;
         }

         // Item sizes are scaled up by padding factors before fitting. Example: a 1000 px width
         // and an item_bg_width of 200 give 220 px per column; 5 columns would need 1100 px, so
         // cellCountX becomes floor(1000/220) = 4.
         final float SAMSUNG_PADDING_FACTOR = 1.1f;
         float width = SAMSUNG_PADDING_FACTOR *
                 resources.getDimensionPixelSize(R.dimen.item_bg_width);

         final float ASUS_ZENBOOK_PADDING_FACTOR = 1.5f;
         float height = ASUS_ZENBOOK_PADDING_FACTOR *
                 resources.getDimensionPixelSize(R.dimen.item_bg_height);

         if (cellCountX * width > screenWidth) {
            cellCountX = (int) Math.floor(screenWidth / width);
         }

         if (cellCountY * height > screenHeight) {
            cellCountY = (int) Math.floor(screenHeight / height);
         }

         // A container smaller than one item would yield 0, which would later be used as a
         // divisor; at least one column and one row are kept.
         if (cellCountX == 0) {
            cellCountX = 1;
         }

         if (cellCountY == 0) {
            cellCountY = 1;
         }
      }
   }

   /**
    * Finds the broker through the list index stored in the tag's type field and shows the menu for
    * it.
    */
   private void showBrokerMenu(View item) {
      ShortcutItem tag = (ShortcutItem) item.getTag();
      int index = tag.type;
      BrokerInfo info = brokerList.get(index);
      BrokerMenuDialogFragment brokerMenu = new BrokerMenuDialogFragment();
      Bundle args = new Bundle();
      args.putParcelable("com.vmware.view.client.android.BROKER_INFO", info);
      brokerMenu.setArguments(args);
      brokerMenu.show(hostActivity.getSupportFragmentManager(), "show_menu");
   }

   /**
    * Replaces the container's children with a freshly built prompt, using the counts already set
    * by updateCellGrid.
    */
   private void refreshLayout(ViewGroup container) {
      container.removeAllViews();

      LayoutInflater inflater = LayoutInflater.from(hostActivity);
      View view = createPromptView(inflater, container, null);
      container.addView(view);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
           Bundle savedInstanceState) {
      // Chrome OS resizing is driven by onGlobalLayout, so the listener is attached here and
      // detached in onDestroyView.
      if (Utility.isChromeOs()) {
         container.getViewTreeObserver().addOnGlobalLayoutListener(this);
         layoutContainer = container;
      }

      updateCellGrid(container);
      return createPromptView(inflater, container, savedInstanceState);
   }

   @Override
   public void onDestroyView() {
      if (layoutContainer != null) {
         ViewTreeObserver observer = layoutContainer.getViewTreeObserver();
         // isAlive is checked because removing a listener from a dead observer throws
         // IllegalStateException.
         if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(this);
         }
         layoutContainer = null;
      }
      super.onDestroyView();
   }

   @Override
   public void onClick(View v) {
      // Only broker items use this listener; the result carries the tag's itemId URL, RESULT_OK
      // and return-from marker 1.
      if (v instanceof ItemLayout) {
         ShortcutItem tag = (ShortcutItem) v.getTag();
         Intent intent = new Intent();
         intent.putExtra("com.vmware.view.client.android.brokerListPrompt.BrokerUrl", tag.itemId);
         intent.putExtra("com.vmware.view.client.android.RETURN_FROM", 1);
         hostActivity.setResult(Activity.RESULT_OK, intent);
         hostActivity.finish();
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);

      // On Chrome OS the grid is refreshed from onGlobalLayout instead.
      if (Utility.isChromeOs()) {
         return;
      }

      // The order is: recompute the counts, rebuild (which replaces pagedView), then pass the
      // counts to the new paged view.
      ViewGroup container = (ViewGroup) getView();
      updateCellGrid(container);
      refreshLayout(container);
      pagedView.setCellCount(cellCountX, cellCountY);
   }

   @Override
   public boolean onGenericMotion(View v, MotionEvent event) {
      // A secondary-button release acts like a long click and consumes the event; any other event
      // falls through.
      if (event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE
            && event.getActionButton() == MotionEvent.BUTTON_SECONDARY) {
         showBrokerMenu(v);
         return true;
      }
      return false;
   }

   @Override
   public void onGlobalLayout() {
      // Ignore layout passes while the fragment is not in a usable state.
      if (!isAdded()) {
         return;
      }

      ViewGroup container = (ViewGroup) getView();
      if(container == null) {
          return;
      }

      // Rebuilds only when a count changes, so the layout passes that follow a rebuild find the
      // same counts and do nothing.
      int oldCellCountX = cellCountX;
      int oldCellCountY = cellCountY;
      updateCellGrid(container);

      if (oldCellCountX != cellCountX || oldCellCountY != cellCountY) {
         refreshLayout(container);
         pagedView.setCellCount(cellCountX, cellCountY);
      }
   }

   @Override
   public boolean onLongClick(View item) {
      // Returning true consumes the long press, so no click follows it.
      showBrokerMenu(item);
      return true;
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // Used for inflation, resources, results and the fragment manager; the cast throws unless
      // the activity is a FragmentActivity.
      hostActivity = (FragmentActivity) activity;
      // Loaded here because onCreateView builds the items from this list.
      brokerList = DatabaseAdapter.getBrokerInfoList(activity);
      if (brokerList.size() < 0) {
         Logger.error("BrokerListPrompt", "Failed to get server list");
         Intent intent = new Intent();
         intent.putExtra("com.vmware.view.client.android.brokerListPrompt.BrokerUrl", "");
         intent.putExtra("com.vmware.view.client.android.RETURN_FROM", 1);
         activity.setResult(Activity.RESULT_CANCELED, intent);
         activity.finish();
      }
   }
}
