/*
 * Shows the saved connection servers as a paged grid of icons and reports the user's choice back
 * to the launching activity through result codes and intent extras. setupViews loads every
 * nickname and URL from the database through loadServerList, works out the page count from the
 * cell counts, and places one ShortcutItem per server with createItem and placeItemView. A tap
 * returns the server URL with RESULT_OK. A long press stores the item's index in selectedIndex and
 * opens a menu whose listeners either confirm and delete the server through hasServerUrl and
 * rebuild the grid, or return its broker info. selectedIndex, serverUrls and serverNicknames are
 * shared by the activity and its nested listeners, so they must match the grid on screen.
 */
package com.vmware.view.client.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.Vector;

public class BrokerListPrompt extends BaseActivity implements View.OnClickListener,
        View.OnLongClickListener {
    protected int selectedIndex;
    /**
     * Starts empty so its length is 0 when the database has no rows; serverNicknames stays null
     * until loadServerList reads at least one row, and the two arrays are indexed in parallel.
     */
    protected String[] serverUrls = new String[0];
    protected String[] serverNicknames;
    protected final String pendingUrlListKey = "PENDING_URL_LIST_INDEX";
    private int cellCountX;
    private int cellCountY;
    private int pageCount;
    PagedView pagedView;
    PageControl pageControl;
    private Bitmap defaultIcon = null;
    private PagedView.PageChangeListener pageListener = new PageChangeListener(
            this);

    /**
     * Ceiling division of n by the cells per page, for example with 4 by 3 cells: 12 servers give
     * 1 page, 13 give 2, and 0 give 0.
     */
    private int calculatePageCount(int n) {
        int i = cellCountX * cellCountY;
        int j = n / i;
        if (n % i != 0)
            j++;
        return j;
    }

    /**
     * Maps the flat index i to a page and a row-major cell, for example with cellCountX 4 and
     * cellCountY 3: i 17 gives page k 1, offset n 5, row m 1, column 1. type keeps i so
     * onLongClick can find the server again, and itemId carries the URL that onClick returns.
     */
    private ShortcutItem createItem(int i) {
        ShortcutItem brokerItem = new ShortcutItem();
        brokerItem.itemId = serverUrls[i];
        int j = cellCountX * cellCountY;
        int k = i / j;
        int n = i - k * j;
        int m = n / cellCountX;
        brokerItem.cellX = (n - m * cellCountX);
        brokerItem.cellY = m;
        brokerItem.maxX = cellCountX;
        brokerItem.maxY = cellCountY;
        brokerItem.screen = k;
        brokerItem.icon = defaultIcon;
        brokerItem.serverName = serverNicknames[i];
        brokerItem.desktopName = serverNicknames[i];
        brokerItem.type = i;
        return brokerItem;
    }

    /**
     * The view goes into the CellLayout at child index screen, so the pages added in setupViews
     * must already exist; if that page or the created view is null, the item is not shown.
     */
    private void placeItemView(ShortcutItem brokerItem) {
        View view;
        if (brokerItem != null) {
            CellLayout.LayoutParams cellSpan = new CellLayout.LayoutParams(brokerItem.cellX, brokerItem.cellY);
            cellSpan.cellX = brokerItem.cellX;
            cellSpan.cellY = brokerItem.cellY;
            view = pagedView.createItemView(R.layout.broker_list_item_view, brokerItem);
            CellLayout cellLayout = (CellLayout) pagedView
                    .getChildAt(brokerItem.screen);
            if (cellLayout != null && view != null) {
                cellLayout.addViewToCellLayout(view, -1, -1, cellSpan);
            }
        }
    }

    /*
     * sets up the views and initializes the corresponding values
     * 
     * @param none
     * 
     * @return on SUCCESS, none ; else, this function finishes the activity
     */
    private void setupViews() {
        // Runs again on configuration change and after a delete, so the content view and all its
        // pages are inflated fresh each time instead of being patched.
        setContentView(R.layout.broker_list_prompt);
        setTitle(R.string.broker_list_prompt_title);
        // initialize the server list
        if (loadServerList() < 0) {
            Logger.error("BrokerListPrompt", "Failed to get server list");
            setResult(RESULT_CANCELED,
                    new Intent()
                            .putExtra(
                                    "com.vmware.view.client.android.brokerListPrompt.BrokerUrl",
                                    ""));
            finish();
            return;
        }
        cellCountX = getResources().getInteger(R.integer.cell_countx);
        cellCountY = getResources().getInteger(R.integer.cell_county);
        defaultIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.server);
        pagedView = ((PagedView) findViewById(R.id.pageview));
        pageControl = ((PageControl) findViewById(R.id.control));
        int i = serverUrls.length;
        int j = cellCountX * cellCountY;
        // The page count must be known before items are placed, because createItem assigns screens
        // up to pageCount - 1 and placeItemView looks those pages up by index.
        pageCount = calculatePageCount(i);
        pagedView.addPages(pageCount - 1);
        for (int k = 0; k < serverUrls.length; k++)
            placeItemView(createItem(k));
        pageControl = (PageControl) findViewById(R.id.control);
        pageControl.setPageCount(pageCount);
        pagedView.setPageChangeListener(pageListener);
    }

    public void onClick(View view) {
        Intent intent = new Intent();
        // Only item views are handled, and their tag is cast to the ShortcutItem they were built
        // from, so other clicks leave the activity open.
        if (((view instanceof ItemLayout))) {
            ShortcutItem brokerItem = (ShortcutItem) view.getTag();
            intent
                    .putExtra(
                            "com.vmware.view.client.android.brokerListPrompt.BrokerUrl",
                            brokerItem.itemId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    public boolean onLongClick(View view) {
        // type is the index into serverUrls set by createItem; both dialog listeners read
        // selectedIndex later, so it must be set before showDialog.
        selectedIndex = ((ShortcutItem) view.getTag()).type;
        showDialog(10001);
        return true;
    }

    /**
     * Id 10001 is the long-press menu and 10002 the delete confirmation; any other id returns
     * null.
     */
    protected Dialog onCreateDialog(int dialogId, Bundle args) {
        Dialog dialog = null;
        switch (dialogId) {
        case 10001:
            AlertDialog.Builder menuBuilder = new AlertDialog.Builder(this);
            menuBuilder.setItems(R.array.broker_menu_items,
                    new BrokerMenuListener(this));
            dialog = menuBuilder.create();
            dialog.setCanceledOnTouchOutside(true);
            return dialog;

        case 10002:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            DeleteConfirmListener deleteConfirmHandler = new DeleteConfirmListener(
                    this);
            builder.setMessage(R.string.warn_remove_broker)
                    .setCancelable(true)
                    .setPositiveButton(R.string.broker_list_delete,
                            deleteConfirmHandler)
                    .setNegativeButton(R.string.action_cancel, null);
            dialog = builder.create();
            break;

        default:
            break;
        }
        return dialog;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    /**
     * Rebuilding here rereads the cell counts from resources, so the grid follows the new
     * configuration, and also reloads the server list.
     */
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        setupViews();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.broker_list_menu, menu);
        return true;
    }

    /**
     * Result codes the caller tells apart: 2 to add a server, 6 for the options screen, 3 for
     * back, 7 to edit, and RESULT_OK for a chosen server.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
        case R.id.add_server:
            setResult(2, getIntent());
            finish();
            retVal = true;
            break;

        case R.id.menu_option:
            setResult(6, null);
            finish();
            retVal = true;
            break;

        default:
            break;
        }

        return retVal;
    }

    public void onBackPressed() {
        setResult(3, getIntent());
        finish();
    }

    /**
     * Loads the list of servers from the database
     */

    private int loadServerList() {
        // Returns -1 when no cursor is returned or SQLException is thrown, otherwise the row
        // count. The arrays are replaced only when rows exist, so with zero rows they keep
        // whatever they held before.
        DatabaseAdapter dbHelper = DatabaseAdapter.getInstance(this);
        Cursor cursor = null;
        int serverCount = -1;

        try {
            dbHelper.open();
            cursor = dbHelper.queryAll(
                    "com_vmware_view_client_android_connection_servers_table");
            if (cursor != null) {
                String columnValue;
                // The cursor is moved to the first row before the do-while loop, and the count
                // check ensures that first read is valid.
                cursor.moveToFirst();
                serverCount = cursor.getCount();
                if (serverCount > 0) {
                    Vector<String> nicknameVector = new Vector<String>();
                    Vector<String> urlVector = new Vector<String>();
                    do {
                        columnValue = cursor
                                .getString(cursor
                                        .getColumnIndex("com_vmware_view_client_android_db_server_nickname"));
                        nicknameVector.add(columnValue);

                        columnValue = cursor
                                .getString(cursor
                                        .getColumnIndex("com_vmware_view_client_android_db_server_url"));
                        urlVector.add(columnValue);
                    } while (cursor.moveToNext());
                    // With at least one element, toArray returns an array exactly as long as the
                    // vector, so both arrays hold one entry per row, in the same order.
                    serverNicknames = nicknameVector.toArray(new String[1]);
                    serverUrls = urlVector.toArray(new String[1]);
                }
            }
        } catch (SQLException e) {
            Logger.error("BrokerListPrompt", "Failed to access database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.close();
        }
        return serverCount;
    }

    /**
     * Despite its name, this deletes the matching server row by its entry id and returns true only
     * when exactly one row was removed. With no matching rows, or on SQLException, it returns
     * false and deletes nothing.
     */
    private boolean hasServerUrl(String str) {
        boolean pendingAutoConnect = false;
        DatabaseAdapter dbHelper = DatabaseAdapter.getInstance(this);
        Cursor cursor = null;
        long row = 0;

        try {
            dbHelper.open();
            cursor = dbHelper.queryByColumn(
                    "com_vmware_view_client_android_connection_servers_table",
                    "com_vmware_view_client_android_db_server_url", str);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    row = cursor.getLong(cursor
                            .getColumnIndex("com_vmware_view_client_android_db_entry_id"));
                    pendingAutoConnect = dbHelper.delete(
                            "com_vmware_view_client_android_connection_servers_table",
                            "com_vmware_view_client_android_db_entry_id=?", new String[] {String.valueOf(row)}) == 1;
                }
            }
        } catch (SQLException e) {
            Logger.error("BrokerListPrompt", "Failed to access database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.close();
        }
        return pendingAutoConnect;
    }

    /**
     * The long-press menu, in the order of R.array.broker_menu_items: 0 asks before deleting the
     * server, 1 hands it back to the caller for editing with result code 7.
     */
    static class BrokerMenuListener implements DialogInterface.OnClickListener {
        private final BrokerListPrompt prompt;

        BrokerMenuListener(BrokerListPrompt prompt) {
            this.prompt = prompt;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
                prompt.showDialog(10002);
            } else if (which == 1) {
                // selectedIndex was set by onLongClick, so this is the URL of the long-pressed
                // item, used as the lookup key for its broker info.
                String url = prompt.serverUrls[prompt.selectedIndex];
                prompt.setResult(7, new Intent().putExtra("com.vmware.view.client.android.BROKER_INFO",
                        DatabaseAdapter.getBrokerInfo(prompt,
                                "com_vmware_view_client_android_db_server_url", url)));
                prompt.finish();
            }
        }
    }

    /** Deletes the long-pressed server and shows the list without it. */
    static class DeleteConfirmListener implements DialogInterface.OnClickListener {
        private final BrokerListPrompt prompt;

        DeleteConfirmListener(BrokerListPrompt prompt) {
            this.prompt = prompt;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The arrays are cleared before the rebuild because loadServerList overwrites them
            // only when rows remain; without this, deleting the last server would leave its entry
            // on the grid. If the delete fails, the list is left as it was.
            if (prompt.hasServerUrl(prompt.serverUrls[prompt.selectedIndex])) {
                prompt.serverUrls = new String[0];
                prompt.serverNicknames = new String[0];
                prompt.setupViews();
            }
        }
    }
}
