/*
 * Shows the recent launch items as icons on a paged grid, lets the user drag them to remove them
 * or make home-screen shortcuts, and returns a tapped item to the host activity. onAttach takes
 * the connections from the application, onCreate keys them by "brokerUrl/id" and sizes the grid,
 * and createPagedView wires the drag controller and drop areas before calling loadItems. loadItems
 * merges saved database rows with the current connections: new ones take the first slots through
 * addItems, and known ones are shifted through sortedItems and placeItems. An item's linear index
 * is screen*maxX*maxY + cellY*maxX + cellX, which buildItem turns back into a cell. A grid size
 * change rebuilds the whole view through messageHandler, which then scrolls back to the previous
 * page.
 */
package com.vmware.view.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.vmware.view.client.android.cdk.LaunchItemConnection;
import com.vmware.view.client.android.util.SharedPreferencesUtil;
import com.vmware.view.client.android.util.Utility;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Build the UI and handle the user interface when showing a recent launch items
 * view.
 */
public class RecentItemsFragment extends Fragment implements
    View.OnClickListener, View.OnLongClickListener, View.OnGenericMotionListener, SessionListener,
    ItemLayoutListener, DragView.DragViewParent, ViewTreeObserver.OnGlobalLayoutListener,
    RecentItemsDialogFragment.RecentItemsCallback {
    private static final String TAG = "RecentItemsFragment";
    /**
     * Key in the app shared preferences under which onPause stores the current page and onResume
     * reads it back.
     */
    private static final String PREF_CURRENT_PAGE_INDEX = "EXTRA_CURRENT_PAGE_INDEX";
    /**
     * Bundle key for targetItemId, so that after re-creation onActivityCreated can look up
     * selectedConnection again.
     */
    private static final String EXTRA_TARGET_LAUNCH_ITEM_ID = "EXTRA_TARGET_LAUNCH_ITEM_ID";
    /**
     * Intent extra key that carries the chosen or removed LaunchItemConnection back to the host
     * activity.
     */
    private static final String LAUNCH_ITEM_CONNECTION = "EXTRA_LAUNCH_ITEM_CONNECTION";
    private static final String DESKTOP_ACTION_REMOVE = "DESKTOP_ACTION_REMOVE";

    /**
     * Number of pages last set by countPages; createPagedView hands it to pageControl only after
     * loadItems has updated it.
     */
    private int pageCount;
    private FragmentActivity hostActivity;
    private PagedView pagedView;
    private RemoveArea removeArea;
    private AddShortcutArea addShortcutArea;
    private PageControl pageControl;
    private DragLayer dragLayer;
    private DragController dragController;
    /**
     * Container that onConnectedChanged shows when called with true, as onLongClick does when a
     * drag starts, and hides when called with false.
     */
    private View operationTarget;
    /**
     * Orientation at creation or at the previous configuration change; onConfigurationChanged
     * compares against it before resetting the cell count.
     */
    private int lastOrientation;
    /**
     * Connections taken from the application in onAttach; null is treated by onCreate as zero
     * items.
     */
    private LaunchItemConnection[] launchConnections;
    private long pendingItemId = -1;
    /**
     * Saved database rows keyed by item id ("brokerUrl/id"); reloadItems refills it at the start
     * of every loadItems.
     */
    private Map<String, ShortcutItem> savedItemsById = new HashMap<String, ShortcutItem>();
    /**
     * Saved item positions; they start as linear grid indexes and reindexItems turns them into
     * counts of free slots.
     */
    private ArrayList<ItemPosition> sortedItems = new ArrayList<ItemPosition>();
    /**
     * Item ids grouped by saved screen number; the list grows until the largest saved screen has
     * an entry, and screens with no saved item stay as empty lists.
     */
    private ArrayList<ArrayList<String>> pageItemIds = new ArrayList<ArrayList<String>>();
    /**
     * Current connections keyed the same way as item ids, filled in onCreate and used to map a
     * tapped or dragged item back to its connection.
     */
    private Map<String, LaunchItemConnection> connectionsById = new HashMap<String, LaunchItemConnection>();
    private Bitmap desktopIcon = null;
    private Bitmap standinIcon = null;
    private Bitmap w365Icon = null;
    /**
     * Icon of the last long-clicked or right-clicked item; scaledIcon uses it for the shortcut
     * unless the connection's source is the w365 one.
     */
    private Bitmap overrideIcon = null;
    /**
     * Connection that the dialogs and removeItem act on; set by a long click, a secondary-button
     * release or restored instance state.
     */
    private LaunchItemConnection selectedConnection;
    private String targetItemId;
    /**
     * Grid columns and rows, read from resources and, with dynamic layout, reduced to what fits in
     * dragLayer.
     */
    private int cellCountX, cellCountY;

    static final int MESSAGE_SCROLL = 1000;
    static final int MESSAGE_REBUILD = 1001;
    /**
     * Runs work that rebuildView and onGlobalLayout post with a delay; a MESSAGE_SCROLL carries
     * the page index in arg1.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MESSAGE_SCROLL:
                pagedView.setCurrentPage(msg.arg1);
                break;
            case MESSAGE_REBUILD:
                // rebuildView replaces pagedView, so the cell count is set on the freshly built
                // view.
                rebuildView();
                pagedView.setCellCount(cellCountX, cellCountY);
                break;
            default:
                break;
            }
        }
    };

    private PagedView.PageChangeListener pageListener = new PagedView.PageChangeListener() {
        @Override
        public void onPageChanged(View pageLayout, int index) {
            pageControl.setCurrentPage(index);
        }

        @Override
        public void onScrollChanged(int offset) {
            // Maps the scroll offset across all pages onto the page control's width. Example: 3
            // pages of 1000 px give totalWidth 3000; with a 300 px control the ratio is 10, so
            // offset 1500 becomes 150.
            int totalWidth = pagedView.getPageWidth() * pagedView.getChildCount();
            float ratio = totalWidth / (float) pageControl.getWidth();
            pageControl.setScrollOffset((int) (offset / ratio));
        }
    };

    /**
     * Pairs an item id with a slot number; ordering uses leftNumber only, and since
     * Collections.sort is stable, equal numbers keep their insertion order.
     */
    class ItemPosition implements Comparable<ItemPosition> {
        public String itemId;
        public int leftNumber;

        public ItemPosition(final String id, int left) {
            this.itemId = id;
            this.leftNumber = left;
        }

        @Override
        public int compareTo(ItemPosition item) {
            return this.leftNumber > item.leftNumber ? 1 : ((this.leftNumber < item.leftNumber) ? -1
                : 0);
        }

        @Override
        public String toString() {
            return getClass().getName() + "[id=" + itemId + ", leftNumber=" + leftNumber + "]";
        }
    }

    private void addItemView(ShortcutItem item) {
        // Skips items whose screen lies past the page count; a screen equal to the child count
        // passes here, but getChildAt then returns null and the next check returns.
        if (item == null || item.screen > pagedView.getChildCount()) {
            return;
        }
        CellLayout grid = (CellLayout) pagedView.getChildAt(item.screen);
        if (grid == null) {
            return;
        }
        // Inflated with the grid as parent only for layout params and not attached;
        // addViewToCellLayout places it at the item's cell.
        ItemLayout itemLayout = (ItemLayout) hostActivity.getLayoutInflater().inflate(
            R.layout.recent_launch_item_view, grid, false);
        View img = itemLayout.findViewById(R.id.image);
        itemLayout.setOnClickListener(this);
        itemLayout.setOnLongClickListener(this);
        // The generic-motion listener, which handles secondary-button releases, is set only where
        // Utility.isSupportedOs() allows it.
        if (Utility.isSupportedOs()) {
            itemLayout.setOnGenericMotionListener(this);
        }
        itemLayout.bind(img, item);
        CellLayout.LayoutParams lp = new CellLayout.LayoutParams(item.cellX, item.cellY);
        lp.cellX = item.cellX;
        lp.cellY = item.cellY;
        grid.addViewToCellLayout(itemLayout, -1, -1, lp);
    }

    private void reindexItems() {
        // After sorting, subtracting each entry's rank turns its index into the number of empty
        // slots before it. Example: indexes 2, 5 and 6 become 2, 4 and 4.
        Collections.sort(sortedItems);
        for (int i = 0; i < sortedItems.size(); i++) {
            ItemPosition pos = sortedItems.get(i);
            pos.leftNumber -= i;
        }
    }

    /**
     * Re-lays out previously saved connections after addItems has filled slots 0 to indexOfAdded-1
     * with new ones; itemCount arrives as one past the largest saved index.
     */
    private void placeItems(LaunchItemConnection[] connections, int itemCount, int indexOfAdded) {
        if (connections == null) {
            return;
        }
        // With new items present, the last saved item's free-slot count says how many of them fit
        // into gaps; only the rest grows itemCount. Example: 3 added and a last leftNumber of 1
        // add 2 to itemCount.
        if (indexOfAdded > 0) {
            int lastLeftNumber = 0;
            int n = sortedItems.size() - 1;
            if (n >= 0) {
                ItemPosition pos = sortedItems.get(n);
                lastLeftNumber = pos.leftNumber;
            }
            if (indexOfAdded > lastLeftNumber) {
                int spaceNeeded = (indexOfAdded - lastLeftNumber);
                itemCount += spaceNeeded;
            }
            pageCount = countPages(itemCount);
            int currentPage = pageCount - 1;
            pagedView.setPageCount(currentPage + 1);
        } else {
            pageCount = countPages(itemCount);
            int currentPage = pageCount - 1;
            pagedView.setPageCount(currentPage + 1);
        }
        for (int i = 0; i < connections.length; i++) {
            // Each connection passed in was found in savedItemsById by loadItems, so its saved
            // cell gives the starting index.
            final String itemId = connections[i].authInfo.brokerUrl + "/" + connections[i].id;
            ShortcutItem saved = savedItemsById.get(itemId);
            int x = saved.maxX, y = saved.maxY;
            int index = saved.screen * x * y + (saved.cellY * x) + saved.cellX;
            // Shifts the item right by the number of added items that cannot fit into the gaps
            // before it. Example: saved index 5 with leftNumber 4 and 6 added items moves to index
            // 7.
            for (ItemPosition pos : sortedItems) {
                if (pos.itemId.equalsIgnoreCase(itemId)) {
                    int leftNumber = pos.leftNumber;
                    if (leftNumber < indexOfAdded) {
                        int extraSpace = indexOfAdded - leftNumber;
                        index += extraSpace;
                    }
                    break;
                }
            }
            ShortcutItem item = buildItem(connections[i], saved, index);
            // Shifted positions are written back to the database only when new items caused the
            // shift.
            if (indexOfAdded > 0) {
                saveItem(item);
            }
            addItemView(item);
        }
    }

    private View createPagedView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = inflater.inflate(
            R.layout.recent_launch_item_paged_view, parent, false);
        dragLayer = (DragLayer)root.findViewById(R.id.draglayer);
        // The layout listener exists only for dynamic layout, where onGlobalLayout recomputes the
        // grid from the measured size.
        if (Utility.isDynamicLayout()) {
		    dragLayer.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
        pagedView = (PagedView) dragLayer.findViewById(R.id.pageview);
        pagedView.setListener(this);
        pagedView.setDragListener(this);
        dragController = new DragController(hostActivity, pagedView);
        dragController.addDragListener(this);
        dragController.setDragSource(this);
        operationTarget = root.findViewById(R.id.operation_target);
        removeArea = (RemoveArea) root.findViewById(R.id.remove_area);
        addShortcutArea = (AddShortcutArea) root.findViewById(R.id.add_shortcut_area);
        removeArea.attachTo(pagedView, this);
        addShortcutArea.attachTo(pagedView);
        pagedView.attachController(dragController, this, this);
        dragLayer.setControllers(pagedView, dragController);
        dragController.setDragLayer(dragLayer);
        // The remove area, the add-shortcut area and the paged view are all registered as drop
        // targets.
        dragController.addDropTarget(removeArea);
        dragController.addDropTarget(addShortcutArea);
        dragController.addDropTarget(pagedView);
        dragController.setPagedView(pagedView);
        // Runs before pageControl is looked up so that pageCount is already current when passed to
        // setPageCount below.
        loadItems(launchConnections);
        pageControl = (PageControl) root.findViewById(R.id.control);
        pageControl.setPageCount(pageCount);
        pagedView.setPageChangeListener(pageListener);
        return root;
    }

    /**
     * For every empty page, each item on any later page is moved back one page by removeItemSlot,
     * so an item after two empty pages moves back twice. Example: pages [], [], [c] collect c at
     * i=0 and again at i=1, taking its screen from 2 to 0.
     */
    private void collectLaterPageItems() {
        ArrayList<String> laterPageItems = new ArrayList<String>();
        for (int i = 0; i < pageItemIds.size(); i++) {
            ArrayList<String> l = pageItemIds.get(i);
            if (l.size() == 0) {
                for (int j = i + 1; j < pageItemIds.size(); j++) {
                    l = pageItemIds.get(j);
                    laterPageItems.addAll(l);
                }
            }
        }
        for (String id : laterPageItems) {
            removeItemSlot(id);
        }
    }

    /**
     * Copies the saved item if there is one, otherwise makes a new item with id "brokerUrl/id",
     * then converts index to a cell on the current grid. Example: a 4x3 grid and index 17 give
     * size 12, screen 1, column 5, cy 1 and cx 1.
     */
    private ShortcutItem buildItem(LaunchItemConnection connection, ShortcutItem item, int index) {
        ShortcutItem si = item == null ? new ShortcutItem(): new ShortcutItem(item);
        if (item == null) {
            String itemId = connection.authInfo.brokerUrl + "/" + connection.id;
            si.itemId = itemId;
        }
        int maxX = cellCountX, maxY = cellCountY;
        int size = maxX * maxY;
        int screen = index / size;
        int column = (index - size * screen);
        int cy = column / maxX;
        int cx = column - maxX * cy;
        si.cellX = cx;
        si.cellY = cy;
        si.maxX = maxX;
        si.maxY = maxY;
        si.screen = screen;
        String iconPath = connection.iconPath;
        Bitmap b = null;
        // BitmapFactory returns null for a file it cannot decode; then desktops get w365Icon or
        // desktopIcon by source, and other items get standinIcon.
        if (iconPath != null) {
            b = BitmapFactory.decodeFile(iconPath);
        }
        if (b == null) {
            if (connection.isDesktop()) {
                if (connection.source == LaunchItemConnection.LaunchItemSource.LaunchItemSourceW365.value()) {
                    b = w365Icon;
                } else {
                    b = desktopIcon;
                }
            } else {
                b = standinIcon;
            }
        }
        si.icon = b;
        si.desktopName = connection.name;
        // The server nickname is set only when broker info is saved for this URL; otherwise
        // serverName keeps the copied or default value.
        BrokerInfo bkinfo = DatabaseAdapter.getBrokerInfo(hostActivity, "com_vmware_view_client_android_db_server_url", 
        	connection.authInfo.brokerUrl);
        if (bkinfo != null) {
            si.serverName = bkinfo.nickname;
        }
        return si;
    }

    /**
     * Replaces the map contents with the database rows; a later row with the same id overwrites an
     * earlier one.
     */
    private void reloadItems() {
        savedItemsById.clear();
        ArrayList<ShortcutItem> shortcuts = DatabaseAdapter.getRecentLaunchItems(hostActivity);
        for (int i = 0; i < shortcuts.size(); i++) {
            ShortcutItem item = shortcuts.get(i);
            savedItemsById.put(item.itemId, item);
        }
    }

    /**
     * Starts from the resource counts on every call; with dynamic layout and a measured dragLayer,
     * each count is lowered to what fits, never raised and never below 1. A cell needs 1.1 times
     * the item background width and 1.5 times its height. Example: width 500 and background width
     * 100 give w 110; a count of 6 needs 660, so cellCountX becomes floor(4.54) = 4.
     */
    private void computeGridSize() {
        Resources resources = hostActivity.getResources();
        cellCountX = resources.getInteger(R.integer.cell_countx);
        cellCountY = resources.getInteger(R.integer.cell_county);
        if (!Utility.isDynamicLayout()) {
            return;
        }
        if (dragLayer == null) {
            return;
        }
        int width = dragLayer.getWidth();
        int height = dragLayer.getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        float w = resources.getDimensionPixelSize(R.dimen.item_bg_width) * 1.1f;
        float h = resources.getDimensionPixelSize(R.dimen.item_bg_height) * 1.5f;
        if ((cellCountX * w) > width) {
            cellCountX = (int) Math.floor((width / w));
        }
        if ((cellCountY * h) > height) {
            cellCountY = (int) Math.floor((height / h));
        }
        if (cellCountX == 0) {
            cellCountX = 1;
        }
        if (cellCountY == 0) {
            cellCountY = 1;
        }
    }

    /**
     * Shows the dialog with id 3 for selectedConnection, with this fragment as its callback.
     */
    private void showCreateShortcutDialog() {
        RecentItemsDialogFragment d = new RecentItemsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("EXTRA_DIALOG_ID", 3);
        args.putParcelable("EXTRA_LAUNCH_ITEM_CONNECTION", selectedConnection);
        d.setArguments(args);
        d.setCallback(this);
        d.show(hostActivity.getSupportFragmentManager(), "create_shortcut");
    }

    /**
     * Moves a saved item one screen back, never below screen 0, and lowers its free-slot count by
     * one page when it exceeds one page. Example on a 4x3 grid: leftNumber 14 becomes 2, while 12
     * stays, as the test is strict.
     */
    private void removeItemSlot(final String itemId) {
        ShortcutItem si = savedItemsById.get(itemId);
        if (si.screen > 0) {
            si.screen -= 1;
        }
        int size = cellCountX * cellCountY;
        for (ItemPosition pos : sortedItems) {
            if (pos.itemId.equalsIgnoreCase(itemId)) {
                int leftNumber = pos.leftNumber;
                if (leftNumber > size) {
                    pos.leftNumber = leftNumber - size;
                }
                break;
            }
        }
    }

    private void loadItems(LaunchItemConnection[] connections) {
        reloadItems();
        sortedItems.clear();
        pageItemIds.clear();
        ArrayList<LaunchItemConnection> addedItems = new ArrayList<LaunchItemConnection>();
        ArrayList<LaunchItemConnection> loadedItems = new ArrayList<LaunchItemConnection>();
        // Saved rows stay after a logout, when the app holds no items.
        if (savedItemsById.isEmpty() || connections == null) {
            addItems(connections);
        } else {
            int itemCount = 0;
            for (int i = 0; i < connections.length; i++) {
                final String itemId = connections[i].authInfo.brokerUrl + "/" + connections[i].id;
                // Connections with no saved row become new items; the others are recorded in
                // sortedItems and pageItemIds from their saved cell.
                if (!savedItemsById.containsKey(itemId)) {
                    addedItems.add(connections[i]);
                } else {
                    loadedItems.add(connections[i]);
                    ItemPosition itemPos;
                    ShortcutItem si = savedItemsById.get(itemId);
                    int x = si.maxX, y = si.maxY;
                    int index = si.screen * x * y + (si.cellY * x) + si.cellX;
                    itemPos = new ItemPosition(itemId, index);
                    sortedItems.add(itemPos);
                    if (pageItemIds.size() <= si.screen) {
                        for (int j = pageItemIds.size(); j <= si.screen; j++) {
                            pageItemIds.add(new ArrayList<String>());
                        }
                    }
                    ArrayList<String> l = pageItemIds.get(si.screen);
                    l.add(itemId);
                }
            }
            LaunchItemConnection[] addedIcons = addedItems
                .toArray(new LaunchItemConnection[addedItems.size()]);
            // New connections are placed first, taking slots 0 to n-1.
            addItems(addedIcons);
            LaunchItemConnection[] odlIcons = loadedItems
                .toArray(new LaunchItemConnection[loadedItems.size()]);
            // Empty pages are collapsed before the largest index is measured, because
            // removeItemSlot lowers saved screens.
            collectLaterPageItems();
            Set<String> itemKeys = savedItemsById.keySet();
            Iterator<String> iter = itemKeys.iterator();
            // itemCount becomes the largest saved index plus one over all saved rows, including
            // rows with no current connection. Example: a largest index of 13 gives itemCount 14.
            for (int i = 0; i < savedItemsById.size(); i++) {
            	String itemKey = iter.next();
                ShortcutItem item = savedItemsById.get(itemKey);
                int screen = item.screen;
                int countX = item.maxX;
                int countY = item.maxY;
                int index = (screen * countX * countY) + (item.cellY * countX) + item.cellX;
                if (itemCount < index) {
                    itemCount = index;
                }
            }
            itemCount += 1;
            Logger.debug(TAG, "itemCount: " + itemCount);
            reindexItems();
            // The number of new items doubles as the index of the first free slot after them.
            placeItems(odlIcons, itemCount, addedIcons.length);
            
        }
    }

    /**
     * Replaces the whole content with a new paged view, then scrolls back to the page shown before
     * after 200 ms unless a scroll is already queued.
     */
    private void rebuildView() {
        int indexOfPage = pagedView.getCurrentPage();
        ViewGroup group = (ViewGroup) getView();
        if (group == null) {
            return;
        }
        // The old dragLayer stops reporting layouts before it is dropped; createPagedView
        // registers the new one.
        dragLayer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        group.removeAllViews();
        View paged = createPagedView(LayoutInflater.from(hostActivity), group, null);
        group.addView(paged);
        if (!messageHandler.hasMessages(MESSAGE_SCROLL)) {
            Message msg = messageHandler.obtainMessage(MESSAGE_SCROLL);
            msg.arg1 = indexOfPage;
            messageHandler.sendMessageDelayed(msg, 200);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createPagedView(inflater, container, savedInstanceState);
    }

    // Remember the current page for the next visit.
    @Override
    public void onPause() {
        // Saves the page so that onResume, on this or a later visit, can show it again.
        int index = pagedView.getCurrentPage();
        SharedPreferences sp = Utility.getAppSharedPreferences(hostActivity);
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
            // apply() writes the preferences without blocking the pause.
            editor.putInt(PREF_CURRENT_PAGE_INDEX, index).apply();
        }
        super.onPause();
    }

    // Restore the page remembered in onPause().
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sp = Utility.getAppSharedPreferences(hostActivity);
        int page = sp.getInt(PREF_CURRENT_PAGE_INDEX, 0);
        // Page 0 is the default, so only other pages need a scroll.
        if (page > 0) {
            pagedView.setCurrentPage(page);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_TARGET_LAUNCH_ITEM_ID, targetItemId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the view URI, wraps it in an intent that starts a new task and clears the top, stores
     * the URI string in preferences, and asks ShortcutHelper to add the shortcut.
     */
    public void createShortcutIntent(String brokerUrl, String connectionID, String username,
            String domainCode, String shortcutName, Bitmap icon, Context ctx) {
        Uri uri = ViewUriParser.buildUri(brokerUrl, connectionID, username, domainCode, true);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        SharedPreferencesUtil.saveShortcutUri(ctx, uri.toString());
        Logger.debug(TAG, "create short cut of " + uri);
        ShortcutHelper.getInstance().addShortcut(ctx, shortcutName, icon, intent);
    }

    /**
     * Places the given connections at indexes 0 to n-1 in order, saving each row and adding its
     * view; null or empty input leaves pageCount unchanged.
     */
    public void addItems(LaunchItemConnection[] connections) {
        if (connections == null || connections.length == 0) {
            return;
        }
        pageCount = countPages(connections.length);
        int indexOfPage = pageCount - 1;
        pagedView.setPageCount(indexOfPage + 1);
        for (int i = 0; i < connections.length; i++) {
            ShortcutItem item = buildItem(connections[i], null, i);
            saveItem(item);
            addItemView(item);
        }
    }

    @Override
    public void onShortcutRequested(LaunchItemConnection connection) {
        // The requested item is built at index 0, which is screen 0, cell (0,0), before
        // onStateChanged adds it.
        ShortcutItem item = buildItem(connection, null, 0);
        onStateChanged(item);
    }

    /**
     * Ceiling division of items by cells per page. Example: 12 cells and 25 items give 2 with
     * remainder 1, so 3 pages; 0 items give 0 pages.
     */
    public int countPages(int appCount) {
        int cellCount = cellCountX * cellCountY;
        int numPages;
        numPages = appCount / cellCount;
        if (appCount % cellCount != 0) {
            numPages++;
        }
        return numPages;
    }

    @Override
    public void removeItem(ShortcutItem item) {
        // Deletes the row, returns the DESKTOP_ACTION_REMOVE intent with selectedConnection as
        // result code 2, and finishes the host activity.
        DatabaseAdapter.deleteRecentLaunchItem(hostActivity, item);
        Intent sendBackData = new Intent(DESKTOP_ACTION_REMOVE);
        sendBackData.putExtra(LAUNCH_ITEM_CONNECTION, selectedConnection);
        int returnFrom = 0;
        sendBackData.putExtra("com.vmware.view.client.android.RETURN_FROM", returnFrom);
        hostActivity.setResult(2,
            sendBackData);
        hostActivity.finish();
    }

    /**
     * The w365 source always gets w365Icon; otherwise the last selected item's icon is used, or
     * desktopIcon if none; the result is scaled to the shortcut size.
     */
    public Bitmap scaledIcon(LaunchItemConnection connection) {
        Bitmap icon = overrideIcon;
        if (connection.source == LaunchItemConnection.LaunchItemSource.LaunchItemSourceW365.value()) {
            icon = w365Icon;
        } else {
            if (icon == null) {
                icon = desktopIcon;
            }
        }
        int width = (int) getResources().getDimension(
            DimensionResolver.resolveDimenId(R.dimen.shortcut_width));
        int height = (int) getResources().getDimension(
            DimensionResolver.resolveDimenId(R.dimen.shortcut_height));
        return Bitmap.createScaledBitmap(icon, width, height, true);
    }

    @Override
    public void onShortcutNamed(LaunchItemConnection connection, String shortcutName) {
        // The connection argument only picks the icon; the broker URL and id come from
        // selectedConnection.
        Bitmap icon = scaledIcon(connection);
        BrokerInfo bkinfo = DatabaseAdapter.getBrokerInfo(hostActivity,
            "com_vmware_view_client_android_db_server_url", selectedConnection.authInfo.brokerUrl);
        if (bkinfo == null) {
            // no saved server: the shortcut is made without a user or domain
            bkinfo = new BrokerInfo();
        }
        URI uri = URI.create(selectedConnection.authInfo.brokerUrl);
        String url = uri.getHost();
        if (uri.getPort() > 0) {
            url = url + ":" + uri.getPort();
        }
        createShortcutIntent(url, selectedConnection.id, bkinfo.windowsUsername, bkinfo.domain,
            shortcutName, icon, hostActivity);
    }

    @Override
    public long saveItem(ShortcutItem item) {
        // Null items return -1 without touching the database.
        if (item == null) {
            return -1;
        }
        return DatabaseAdapter.saveRecentLaunchItem(hostActivity, item);
    }

    @Override
    public void onConnectionRemoved(LaunchItemConnection connection) {
        // The item is built from the connection alone at index 0 and handed to removeItem, which
        // also finishes the activity.
        ShortcutItem item = buildItem(connection, null, 0);
        removeItem(item);
    }

    @Override
    public void onStateChanged(ShortcutItem item) {
        // Adds the view, then shows the dialog with id 2 only when a connection is selected.
        addItemView(item);
        if (selectedConnection != null) {
            RecentItemsDialogFragment d = new RecentItemsDialogFragment();
            Bundle args = new Bundle();
            args.putInt("EXTRA_DIALOG_ID", 2);
            args.putParcelable("EXTRA_LAUNCH_ITEM_CONNECTION",
                selectedConnection);
            d.setArguments(args);
            d.setCallback(this);
            d.show(hostActivity.getSupportFragmentManager(), "create_shortcut");
        }
    }

    @Override
    public void onDragStarted(View item) {
        // The dragged view is drawn in dragLayer, above the pages, until removeView takes it out.
        dragLayer.addView(item);
    }

    @Override
    public void onConnectedChanged(boolean connected) {
        if (operationTarget == null) {
            return;
        }
        if (connected) {
            operationTarget.setVisibility(View.VISIBLE);
            // On the device model or manufacturer named here, the add-shortcut area stays hidden
            // during drags.
            if (("Kindle Fire".equals(Build.MODEL)) || ("Amazon".equals(Build.MANUFACTURER))) {
                addShortcutArea.setVisibility(View.GONE);
            }
        } else {
            operationTarget.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClosed() {
        if (pageControl != null) {
            pageControl.startFadeAnimation();
        }
    }

    @Override
    public void onClick(View v) {
        if ((v instanceof ItemLayout) == false)
            return;
        Intent data = new Intent();
        ItemLayout item = (ItemLayout) v;
        ShortcutItem si = (ShortcutItem) item.getTag();
        // A saved item with no current connection still returns RESULT_OK, only without the
        // connection extra.
        LaunchItemConnection connection = connectionsById.get(si.itemId);
        if (connection != null) {
            data.putExtra(LAUNCH_ITEM_CONNECTION, connection);
        }
        int returnFrom = 0;
        data.putExtra("com.vmware.view.client.android.RETURN_FROM", returnFrom);
        Activity activity = hostActivity;
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Dynamic layout is handled by onGlobalLayout; here the grid is recomputed and rebuilt,
        // and the cell count reset only on an orientation change.
        if (!Utility.isDynamicLayout()) {
            computeGridSize();
            rebuildView();
            if (newConfig.orientation != lastOrientation) {
                pagedView.setCellCount(cellCountX, cellCountY);
            }
        }
        // Updated on every change so the next call compares against the latest orientation.
        lastOrientation = newConfig.orientation;
        HelpUrls.updateUrl(newConfig.locale, getActivity());
    }

    @Override
    public boolean onGenericMotion(View v, MotionEvent e) {
        // A secondary-button release on an item opens the shortcut dialog directly and consumes
        // the event.
        if (e.getAction() == MotionEvent.ACTION_BUTTON_RELEASE) {
            if (e.getActionButton() == MotionEvent.BUTTON_SECONDARY) {
                ShortcutItem item = (ShortcutItem) v.getTag();
                if (item != null) {
                    selectedConnection = connectionsById.get(item.itemId);
                    overrideIcon = item.icon;
                    showCreateShortcutDialog();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onGlobalLayout() {
        // Layout callbacks can still arrive when the fragment is not added; the resources and host
        // are not used then.
        if (!isAdded()) {
            return;
        }
        int x = cellCountX;
        int y = cellCountY;
        computeGridSize();
        // Rebuilds only when the counts change; removing queued messages first merges a burst of
        // layouts into one rebuild 100 ms after the last change.
        if (x != cellCountX || y != cellCountY) {
            messageHandler.removeMessages(MESSAGE_REBUILD);
            messageHandler.sendEmptyMessageDelayed(MESSAGE_REBUILD, 100);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if ((v instanceof ItemLayout) == false) {
            return false;
        }
        ShortcutItem item = (ShortcutItem) v.getTag();
        if (item != null) {
            selectedConnection = connectionsById.get(item.itemId);
            overrideIcon = item.icon;
            targetItemId = item.itemId;
        } else {
            selectedConnection = null;
        }
        // Stops the page control's animation, starts the drag from the item's cell and span, and
        // shows the operation target.
        pageControl.clearAnimation();
        CellLayout.DragInfo dragInfo = new CellLayout.DragInfo();
        dragInfo.view = v;
        dragInfo.cellX = item.cellX;
        dragInfo.cellY = item.cellY;
        dragInfo.spanX = item.spanX;
        dragInfo.spanY = item.spanY;
        pagedView.startDrag(dragInfo);
        onConnectedChanged(true);
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            targetItemId = savedInstanceState.getString(EXTRA_TARGET_LAUNCH_ITEM_ID);
            if (targetItemId != null) {
                // connectionsById was filled in onCreate, which runs before onActivityCreated, so
                // the restored id can be resolved.
                selectedConnection = connectionsById.get(targetItemId);
            }
        }
    }

    @Override
    public void removeView(View v) {
        dragLayer.removeView(v);
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
        // The host must be a FragmentActivity and its application a VMwareViewApplication, or
        // these casts throw ClassCastException.
        hostActivity = (FragmentActivity) activity;
        VMwareViewApplication app = (VMwareViewApplication) activity.getApplication();
        launchConnections = app.launchItemConnections;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getResources();
        this.lastOrientation = resources.getConfiguration().orientation;
        int count = 0;
        if (launchConnections != null) {
            count = launchConnections.length;
        }
        connectionsById.clear();
        // On first creation dragLayer is still null, so this yields only the resource counts;
        // onGlobalLayout refines them later.
        computeGridSize();
        for (int i = 0; i < count; i++) {
            // Keys use the same "brokerUrl/id" form as the saved item ids, so lookups from item
            // tags match.
            String id = launchConnections[i].authInfo.brokerUrl + "/" + launchConnections[i].id;
            connectionsById.put(id, launchConnections[i]);
        }
        getActivity();
        // The fallback icons are decoded once here and shared by every item that buildItem and
        // scaledIcon produce.
        desktopIcon = BitmapFactory.decodeResource(resources, R.drawable.recent_desktop);
        standinIcon = BitmapFactory.decodeResource(resources, R.drawable.standin_application);
        w365Icon = Utility.getBitmapFromResource(hostActivity, R.drawable.w365_desktop_icon);
    }
    
}
