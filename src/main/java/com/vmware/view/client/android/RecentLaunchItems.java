/*
 * Shows recently launched desktops and applications as a paged, drag-and-drop grid of icons, and
 * most actions report the user's choice back to the calling activity as a result code before
 * finishing. onCreate maps each launch item connection by its "brokerUrl/id" key and wires the
 * paged view, drag controller, drag layer and the remove and add-shortcut drop targets. It then
 * calls layoutItems, which merges grid positions saved in the local database with the current
 * items and puts items without a saved position first. A long press starts a drag, and drops go
 * through saveItem, removeItem or onStateChanged, which can open a dialog that names a home-screen
 * shortcut. A configuration change re-runs the layout after a short delay through a handler, and
 * the current page index is kept in shared preferences across pause and resume.
 */
package com.vmware.view.client.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vmware.view.client.android.cdk.AuthInfo;
import com.vmware.view.client.android.cdk.KillSessionTask;
import com.vmware.view.client.android.cdk.LaunchItemConnection;
import com.vmware.view.client.android.cdk.ResetDesktopTask;

import com.vmware.view.client.android.util.SharedPreferencesUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * UI for showing recent launched desktops and applications
 */

public class RecentLaunchItems extends BaseActivity
                               implements View.OnClickListener,
                                          View.OnLongClickListener,
                                          SessionListener, DragView.DragViewParent,
                                          ItemLayoutListener {

	private static final String TAG = "RecentLaunchItems";

    /** Dialog showing the result of a desktop action */
    private static final int DIALOG_ACTION_RESULT_OK = 1;
    /** Dialog asking for the name of a shortcut */
    private static final int DIALOG_SET_SHORTCUT_NAME = 2;

    /** Result codes handed back to the calling activity */
    private static final int REMOVE_RESULT = 2;
    /**
     * The caller tells these codes apart from RESULT_OK and RESULT_CANCELED, so they must stay
     * distinct from both and from each other.
     */
    private static final int ADD_SERVER = 3;
    private static final int CLOSED = 4;
    private static final int DISPLAY_SERVERS = 5;
    private static final int MENU_OPTION = 6;

    /** Paged grid of launch items */
    PagedView pagedView;

    /** Page indicator below the grid */
    PageControl pageControl;

    /** Message sent with a delay after a configuration change */
    private static final int SET_ALL_DATA = 1000;

    /** Current screen orientation */
    private int orientation;

    /** Launch item connections from the application */
    private LaunchItemConnection[] launchItems;

    /** Launch item connections by broker URL and id */
    private Map<String, LaunchItemConnection> connectionMap = new HashMap<String, LaunchItemConnection>();

    /** Cell number in each row */
    private int cellCountX;
    /** Cell number in each column */
    private int cellCountY;

    /** Default desktop icon */
    private Bitmap defaultDesktopIcon = null;
    /** Default app icon */
    private Bitmap defaultAppIcon = null;

    /** Bitmap for the currently selected icon */
    private Bitmap selectedIcon = null;

    /** Button opening the help document */
    private ImageButton helpButton;

    /** ID of the currently selected item */
    private String targetItemId;
    /** Currently selected item */
    LaunchItemConnection selectedItem;

    /**
     * Set when the shortcut name dialog is created and read by ButtonClickListener; stays null
     * until that dialog has been shown once.
     */
    EditText shortcutNameEdit;
    /**
     * Hidden on each prepare and shown by ButtonClickListener only when the entered name is empty.
     */
    TextView promptText;

    /** Number of pages */
    private int pageCount;

    /** Cell counts stored with the saved items */
    private int lastCountX = -1;
    /**
     * Both remain -1 when the database has no saved rows, so layoutItems then sees the grid size
     * as changed, but it has no saved items to reflow.
     */
    private int lastCountY = -1;

    /** Task type to display result upon return from launch */
    long taskType = -1;

    /** Saved item positions by key */
    private Map<String, ShortcutItem> itemMap = new HashMap<String, ShortcutItem>();

    /**
     * Hosts the floating view while a drag runs; onDragStarted adds that view and removeView takes
     * it away.
     */
    private DragLayer dragLayer;

    /**
     * Shared by the paged view, the drag layer and all three drop targets, so it is created right
     * after pagedView is found and before any attachTo call.
     */
    private DragController pageController;

    /** Currently displayed dialog */
    Dialog currentDialog;

    /**
     * Shown only while a drag runs, in place of the help button; see onConnectedChanged.
     */
    View operationTargetView;
    private RemoveArea removeArea;
    private AddShortcutArea addShortcutArea;

    /** Result intent for a removal request */
    private Intent resultIntent;

    /**
     * Bound to the main looper so the delayed relayout after a configuration change runs on the UI
     * thread.
     */
    private Handler handler = new LayoutHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Creates the activity and builds the grid; this must happen before any long click, drag
        // or dialog callback can run.
        super.onCreate(savedInstanceState);

        Configuration configuration = getResources().getConfiguration();
        orientation = configuration.orientation;

        //Init the launchItemConnections map
        VMwareViewApplication app = (VMwareViewApplication)getApplication();
        // The application must already hold the connection array; a null array would fail on the
        // length read.
        this.launchItems = app.launchItemConnections;
        int itemNum = launchItems.length;
        connectionMap.clear();

        cellCountX = getResources().getInteger(R.integer.cell_countx);
        cellCountY = getResources().getInteger(R.integer.cell_county);

        for (int i = 0; i < itemNum; i++) {
            // This "brokerUrl/id" key is also the itemId of every ShortcutItem and the
            // connection_id of saved rows, so all lookups between grid items and connections
            // depend on this exact format. A later item with the same key replaces an earlier one.
            String mapKey = launchItems[i].authInfo.brokerUrl + "/"
                            + launchItems[i].id;
            connectionMap.put(mapKey, launchItems[i]);
        }

        defaultDesktopIcon = BitmapFactory
                .decodeResource(getResources(), R.drawable.recent_desktop);
        defaultAppIcon = BitmapFactory
                .decodeResource(getResources(), R.drawable.standin_application);

        // The layout must be inflated before any findViewById call below, or those calls return
        // null.
        setContentView(R.layout.recent_launch_item_paged_view);

        dragLayer = (DragLayer) findViewById(R.id.draglayer);
        pagedView = (PagedView) dragLayer.findViewById(R.id.pageview);
        // The controller is created from the paged view, so the view has to be found first.
        pageController = new DragController(this, pagedView);

        helpButton = (ImageButton) findViewById(R.id.help_url);
        helpButton.setOnClickListener(this);

        operationTargetView = findViewById(R.id.operation_target);
        removeArea = (RemoveArea) findViewById(R.id.remove_area);

        // The area is found before onConnectedChanged runs, because a visible call hides it on
        // some devices.
        addShortcutArea = (AddShortcutArea) findViewById(R.id.add_shortcut_area);
        // The help button shows while no drag runs
        onConnectedChanged(false);

        // The activity serves as long click listener; the drag controller
        // gets the drop targets
        pagedView.setOnLongClickListener(this);
        removeArea.attachTo(pagedView, this);
        addShortcutArea.attachTo(pagedView);
        // This activity is passed as both the drag parent and the item listener, so drops come
        // back through saveItem, removeItem, onStateChanged and onDragStarted.
        pagedView.attachController(pageController, this, this);
        pagedView.setListener(this);
        pageController.addDragListener(this);
        dragLayer.setControllers(pagedView, pageController);
        pageController.setDragLayer(dragLayer);
        pageController.addDropTarget(removeArea);
        pageController.addDropTarget(addShortcutArea);
        pageController.addDropTarget(pagedView);
        pageController.setPagedView(pagedView);

        // A task type other than -1 means the activity was started with the result of a log-off or
        // reset action, which is then shown at once in a dialog.
        taskType = getIntent().getLongExtra("EXTRA_TASK_TYPE", -1);
        if (taskType != -1) {
        	Logger.info(TAG, "Receive desktop action result for task type " + taskType);
        	Bundle dialogParameters = new Bundle();
            dialogParameters.putLong("EXTRA_TASK_TYPE", taskType);
        	showDialog(DIALOG_ACTION_RESULT_OK, dialogParameters);
        }

        // Layout must run before the page control is set up, because layoutItems computes
        // pageCount.
        layoutItems(launchItems);

        pageControl = (PageControl) findViewById(R.id.control);
        pageControl.setPageCount(pageCount);

        pagedView.setPageChangeListener(new PageChangeListener(this));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the selected item's key survives recreation; the item itself is looked up again
        // from connectionMap on restore.
        outState.putString("EXTRA_TARGET_LAUNCH_ITEM_ID", targetItemId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        targetItemId = savedInstanceState
                       .getString("EXTRA_TARGET_LAUNCH_ITEM_ID");
        // A restored key with no matching connection leaves selectedItem null.
        if (targetItemId != null) {
            selectedItem = connectionMap.get(targetItemId);
        }
    }

    /**
     * Handles a long press on the grid by starting a drag of the pressed cell.
     */
    @Override
    public boolean onLongClick(View v) {
        View itemView = v;
        // A press on an inner view is mapped two levels up to the cell's container, whose tag
        // holds the drag info.
        if (!(v instanceof CellLayout)) {
            itemView = (View) v.getParent().getParent();
        }

        CellLayout.DragInfo tag = (CellLayout.DragInfo) itemView.getTag();
        // The press is still consumed, so no other long-click handling runs, but no drag starts
        // for an empty cell.
        if (tag == null || tag.view == null) {
            return true;
        }

        ShortcutItem item = (ShortcutItem) tag.view.getTag();
        if (item != null) {
            // A cell whose view has no ShortcutItem clears selectedItem and keeps the previous
            // targetItemId and selectedIcon.
            selectedItem = connectionMap.get(item.itemId);
            selectedIcon = item.icon;
            targetItemId = item.itemId;
        } else {
            selectedItem = null;
        }

        // Stops the page indicator animation so it does not fade while the drag runs; onClosed
        // starts the fade again.
        pageControl.clearAnimation();
        pagedView.startDrag(tag);
        // true shows the drop targets and hides the help button for the length of the drag.
        onConnectedChanged(true);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Update the layout after a short delay
        Message msg = handler.obtainMessage(SET_ALL_DATA);
        // The relayout is deferred 200 ms so it reads the cell counts from the resources of the
        // new configuration; see LayoutHandler.
        handler.sendMessageDelayed(msg, 200);

        // The cell counts are pushed to the paged view at once only when the orientation really
        // changed; the delayed message sets them in all cases.
        if (newConfig.orientation != orientation) {
            pagedView.setCellCount(getResources().getInteger(R.integer.cell_countx),
                    getResources().getInteger(R.integer.cell_county));
        }

        // update our orientation state
        orientation = newConfig.orientation;

        // taskType is reset to -1 only by OK on the result dialog, so an unacknowledged result is
        // shown again after each configuration change.
        if (taskType != -1) {
        	Logger.info(TAG, "Receive desktop action result for task type " + taskType);
        	Bundle dialogParameters = new Bundle();
            dialogParameters.putLong("EXTRA_TASK_TYPE", taskType);
        	showDialog(DIALOG_ACTION_RESULT_OK, dialogParameters);
        }

        HelpUrls.updateUrl(newConfig.locale, this);
    }

    @Override
    public void onBackPressed() {
        // Back passes the launching intent back with CLOSED, so the caller can tell a plain close
        // from a cancel.
        setResult(CLOSED, getIntent());
        finish();
    }

    /** Implement View.OnClickListener interface */
    @Override
    public void onClick(View view) {
        // A tap on an item returns RESULT_OK. The connection is added only when its key is found,
        // so the caller may get RESULT_OK with no connection extra.
        Intent result = new Intent();
        int resultCode = RESULT_CANCELED;

        if (view instanceof ItemLayout) {
            ShortcutItem item = (ShortcutItem) view.getTag();
            LaunchItemConnection connection = connectionMap.get(item.itemId);
            if (connection != null) {
                result.putExtra("EXTRA_LAUNCH_ITEM_CONNECTION",
                                connection);
            }

            resultCode = RESULT_OK;
        } else if (view instanceof ImageView) {
            //Construct data
            Uri uri = Uri.parse(HelpUrls.getUrl());

            //Create intent
            result.setAction(Intent.ACTION_VIEW);
            result.setData(uri);
            startActivity(result);
            return;
        }

        // Any other view finishes with RESULT_CANCELED and an empty intent.
        setResult(resultCode, result);
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle parameters) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_ACTION_RESULT_OK:
                // The task type comes from the dialog bundle rather than the field, so each
                // showDialog call must pass it.
                long taskType = parameters.getLong("EXTRA_TASK_TYPE");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getActionTitleId(taskType));
                builder.setIcon(R.drawable.dialog_info_icon);
                builder.setMessage(getActionResultStringId(taskType));
                // OK resets taskType, so the result is not shown again on a later configuration
                // change.
                builder.setPositiveButton(R.string.action_ok,
                        new PositiveClickListener(this));
                dialog = builder.create();
                break;

            case DIALOG_SET_SHORTCUT_NAME:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.prompt_for_the_name_of_shortcut);
                builder.setIcon(R.drawable.dialog_info_icon);
                LayoutInflater factory = LayoutInflater.from(this);
                View view = factory.inflate(R.layout.create_shortcut, null);
                promptText = (TextView) view.findViewById(R.id.prompt_text);
                shortcutNameEdit = (EditText) view.findViewById(R.id.shortcut_name_edit);
                // This dialog is shown only from onStateChanged after it checked that selectedItem
                // is set; a null item would fail here.
                shortcutNameEdit.setText(selectedItem.name);
                builder.setView(view);
                // A null listener here lets onPrepareDialog attach its own click listener to the
                // button, so the dialog stays open when the name is empty.
                builder.setPositiveButton(R.string.action_ok, null);
                builder.setNegativeButton(R.string.action_cancel, null);
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id, parameters);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle parameters) {

        switch (id) {
            case DIALOG_SET_SHORTCUT_NAME:
                // The dialog is created once and then reused, so the name and prompt are reset on
                // each showing.
                if (shortcutNameEdit != null) {
                    shortcutNameEdit.setText(selectedItem.name);
                }

                if (promptText != null) {
                    promptText.setVisibility(View.GONE);
                    promptText.setText("");
                }

                // A listener is attached only when a different dialog object arrives, and
                // currentDialog is kept so ButtonClickListener can dismiss it.
                if (currentDialog != dialog) {
                    currentDialog = dialog;
                    // Handle the positive button ourselves, if we have the button
                    Button button = ((AlertDialog) dialog).getButton(
                                          AlertDialog.BUTTON_POSITIVE);
                    if (button != null) {
                        button.setOnClickListener(new ButtonClickListener(this));
                    }
                }
                break;

            default:
                // Every other id, the action result dialog included, only logs here and is shown
                // as it was created.
                Logger.error(TAG, "Unknown dialog id " + id);
                break;
        }
    }

    @Override
    public void onClosed() {
        // Restarts the page indicator fade stopped in onLongClick.
        if (pageControl != null) {
            pageControl.startFadeAnimation();
        }
    }

    /**
     * Uses the icon of the last item pressed long, or the default desktop icon if none was set,
     * scaled to the shortcut dimensions.
     */
    public Bitmap createShortcutIcon() {
        return Bitmap.createScaledBitmap(selectedIcon != null ? selectedIcon : defaultDesktopIcon,
                                         (int) this.getResources().getDimension(R.dimen.shortcut_width),
                                         (int) this.getResources().getDimension(R.dimen.shortcut_height), true);
    }


    /**
     * Maps a log-off or reset task type to its result message; any other type logs and gives the
     * generic message.
     */
    protected int getActionResultStringId(long taskType) {
        int id = R.string.unknown_result_ok;

        if(taskType == KillSessionTask.TYPE) {
            id = R.string.desktops_logoff_result_ok;
        } else if(taskType == ResetDesktopTask.TYPE) {
            id = R.string.desktops_reset_result_ok;
        } else {
            Logger.error(TAG, "Unknown action type " + taskType);
        }

        return id;
    }

    /**
     * Same mapping as getActionResultStringId, for the dialog title.
     */
    protected int getActionTitleId(long taskType) {
        int id = R.string.desktops_unknown;
        if (taskType == KillSessionTask.TYPE) {
            id = R.string.desktops_logoff;
        } else if (taskType == ResetDesktopTask.TYPE) {
            id = R.string.desktops_reset;
        } else {
            Logger.error(TAG, "Unknown action type " + taskType);
        }

        return id;
    }

    /**
     * Looks up the nickname saved for a broker URL. It returns null for a null or empty URL, a URL
     * not in the table, or a database error.
     */
    protected String getServerNickname(String url) {
        String nickName = null;

        if (url != null && url.length() > 0) {
            DatabaseAdapter databaseHelper = DatabaseAdapter.getInstance(this);
            Cursor serverEntryCursor = null;
            try {
                databaseHelper.open();
                serverEntryCursor = databaseHelper.queryByColumn(
                        "com_vmware_view_client_android_connection_servers_table",
                        "com_vmware_view_client_android_db_server_url", url);

                // The nickname is read from the cursor's current row as queryByColumn left it,
                // without a move call here.
                if (serverEntryCursor != null && serverEntryCursor.getCount() > 0) {
                    nickName = serverEntryCursor.getString(serverEntryCursor.getColumnIndex(
                            "com_vmware_view_client_android_db_server_nickname"));
                } else {
                    Logger.error(TAG, "Failed to find URL("+ url +") in database");
                }
            } catch (SQLException e) {
                Logger.error(TAG, "Failed to access database");
            } finally {
                // The cursor and the database are closed even when the query throws.
                if(serverEntryCursor != null) {
                    serverEntryCursor.close();
                }
                databaseHelper.close();
            }
        } else {
            Logger.error(TAG, "Input URL is empty");
        }

        return nickName;
    }

    /**
     * Reads the saved user name for a broker URL and auth type, or returns null on an empty URL, a
     * missing entry or a database error.
     */
    protected String getUsername(String url, int authType) {
        String username = null;

        if (url != null && url.length() > 0) {
            DatabaseAdapter databaseHelper = DatabaseAdapter.getInstance(this);
            AuthInfo authInfo = null;
            try {
                databaseHelper.open();
                authInfo = databaseHelper.getAuthInfo(
                        "com_vmware_view_client_android_db_server_url", url, authType);
            } catch (SQLException e) {
                Logger.error(TAG, "Failed to access database");
            } finally {
                databaseHelper.close();
                // The result is taken in finally, after the database is closed, so a database
                // error leaves authInfo null and only logs.
                if (authInfo == null) {
                    Logger.error(TAG, "Failed to find URL("+ url +") in database");
                } else {
                    username = authInfo.username;
                }
            }
        } else {
            Logger.error(TAG, "Input URL is empty");
        }

        return username;
    }

    /**
     * Reads the domain always from the Windows password entry of the broker URL; it returns null
     * on the same cases as getUsername.
     */
    protected String getDomain(String url) {
        String domain = null;

        if (url != null && url.length() > 0) {
            DatabaseAdapter databaseHelper = DatabaseAdapter.getInstance(this);
            AuthInfo authInfo = null;
            try {
                databaseHelper.open();
                authInfo = databaseHelper.getAuthInfo(
                        "com_vmware_view_client_android_db_server_url", url,
                        AuthInfo.TYPE_WINDOWS_PASSWORD);
            } catch (SQLException e) {
                Logger.error(TAG, "Failed to access database");
            } finally {
                databaseHelper.close();
                if(authInfo == null) {
                    Logger.error(TAG, "Failed to find URL("+ url +") in database");
                } else {
                    domain = authInfo.domain;
                }
            }
        } else {
            Logger.error(TAG, "Input URL is empty");
        }

        return domain;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.recent_servers, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // If the superclass consumes an item not listed below, the activity still finishes, with
        // RESULT_OK and an empty intent.
        boolean itemConsumed = super.onOptionsItemSelected(item);
        int resultCode = RESULT_OK;
        Intent result = new Intent();

        switch (item.getItemId()) {
            case R.id.add_server:
                resultCode = ADD_SERVER;
                result.putExtra("EXTRA_ADD_SERVER_REQUEST", true);
                itemConsumed = true;
                break;

            case R.id.display_servers:
                resultCode = DISPLAY_SERVERS;
                itemConsumed = true;
                break;

            case R.id.menu_option:
                resultCode = MENU_OPTION;
                itemConsumed = true;
                break;
        }

        // Each menu choice ends this activity; the caller acts on the result code.
        if (itemConsumed) {
            // Set up result values
            setResult(resultCode, result);
            finish();
        }

        return itemConsumed;
    }

    /*
     * Lays out the saved and the newly opened items.
     */
    private void layoutItems(LaunchItemConnection[] launchItems) {

        // Fills itemMap and the last cell counts, which the steps below depend on.
        loadItemsFromDatabase();

        // Reflow the saved positions when the grid size changed
        if (lastCountX != cellCountX && lastCountY != cellCountY) {
            Iterator<Entry<String, ShortcutItem>> entries = itemMap
                    .entrySet().iterator();

            while (entries.hasNext()) {
                Entry<String, ShortcutItem> entry = entries.next();
                ShortcutItem item = entry.getValue();
                int x, y;
                x = item.cellX;
                y = item.cellY;
                // Converts the saved row and column to a single index in the old row width and
                // back in the new width. Example: old width 4, new width 3, cell (2,1) gives index
                // 4*1+2=6, so y=6/3=2 and x=2+4-6=0, which is cell (0,2). The page number is left
                // as it was.
                y = (lastCountX * y + x) / cellCountX;
                x = x + item.cellY * lastCountX - y * cellCountX;
                item.cellX = x;
                item.cellY = y;
                item.maxX = cellCountX;
                item.maxY = cellCountY;
            }
        }

        // itemCount becomes one past the highest saved index. Example: 4 by 3 page, screen 1, row
        // 2, column 1 gives 12+8+1+1=22.
        int itemCount = 0;
        Iterator<Entry<String, ShortcutItem>> entries = itemMap.entrySet().iterator();

        while (entries.hasNext()) {
            Entry<String, ShortcutItem> entry = entries.next();
            ShortcutItem info = entry.getValue();
            int cellCount = info.screen * info.maxX * info.maxY + info.cellY * info.maxX
                            + info.cellX + 1;
            itemCount = (itemCount >= cellCount) ? itemCount
                        : cellCount;
        }

        Logger.info(TAG, "itemCount: " + itemCount);

        List<LaunchItemConnection> newConnection = new ArrayList<LaunchItemConnection>();
        List<LaunchItemConnection> oldConnection = new ArrayList<LaunchItemConnection>();

        /*
         * New items take the first cells; the saved items move back by the
         * number of new items.
         */
        if (itemMap.isEmpty()) {
            // With no saved positions, every current item is new and goes in list order from the
            // first cell.
            addItems(launchItems);
        } else {
            // Saved positions whose key matches no current connection are not placed.
            for (int i = 0; i < launchItems.length; i++) {
                String mapKey = launchItems[i].authInfo.brokerUrl + "/"
                                + launchItems[i].id;
                if (!itemMap.containsKey(mapKey)) {
                    newConnection.add(launchItems[i]);
                } else {
                    oldConnection.add(launchItems[i]);
                }
            }

            LaunchItemConnection[] newItems = newConnection
                                              .toArray(new LaunchItemConnection[newConnection.size()]);
            LaunchItemConnection[] oldItems = oldConnection
                                              .toArray(new LaunchItemConnection[oldConnection.size()]);
            addItems(newItems);
            // Saved items follow after the new ones: their saved index is moved back by
            // newItems.length.
            addItemsAt(oldItems, itemCount, newItems.length);
        }
    }

    /**
     * This method will load all the items out of SQlite database.
     */
    private void loadItemsFromDatabase() {
        // Rebuilds itemMap from scratch each time, so items removed from the table drop out of the
        // grid on the next layout.
        Cursor cursor = null;
        itemMap.clear();
        DatabaseAdapter db = DatabaseAdapter.getInstance(this);
        try {
            db.open();
            cursor = db.queryAll("com_vmware_view_client_android_recent_launch_item_table");
            if (cursor != null) {
                cursor.moveToFirst();

                if (cursor.getCount() > 0) {
                    do {
                        String id = cursor.getString(cursor.getColumnIndex(
                                "connection_id"));
                        int x = cursor.getInt(cursor
                                              .getColumnIndex("cellx"));
                        int y = cursor.getInt(cursor
                                              .getColumnIndex("celly"));
                        // The last cell counts are overwritten by each row, so they end with the
                        // values of the last row read, while each item keeps its own row's counts
                        // in maxX and maxY.
                        lastCountX = cursor.getInt(cursor
                                                   .getColumnIndex("countx"));
                        lastCountY = cursor.getInt(cursor
                                                   .getColumnIndex("county"));
                        int screen = cursor.getInt(cursor
                                                   .getColumnIndex("screen"));

                        ShortcutItem item = new ShortcutItem();
                        item.itemId = id;
                        item.cellX = x;
                        item.cellY = y;
                        item.maxX = lastCountX;
                        item.maxY = lastCountY;
                        item.screen = screen;

                        // Rows with the same connection_id replace earlier ones in the map.
                        itemMap.put(id, item);
                    } while (cursor.moveToNext());
                }
            }

        } catch (SQLException e) {
            Logger.error(TAG, "Failed to access database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }

    // Add new items from the first cell on
    public void addItems(LaunchItemConnection[] items) {
        // Null or empty input changes nothing, and pageCount keeps its previous value.
        if (items == null || items.length == 0) {
            return;
        }
        int count = items.length;
        int pageLimit = cellCountX * cellCountY;
        // pageCount is set from the new items alone; addItemsAt overwrites it when saved items
        // follow.
        pageCount = pagesForCount(count);
        int endPageIndex = pageCount - 1;
        // Passes the index of the last page needed, one less than the page count, as addItemsAt
        // does when it has no new items.
        pagedView.addPages(endPageIndex);
        for (int i = 0; i < items.length; i++) {
            placeItem(createItemInfo(items[i], null, i));
        }
    }

    // Add saved items behind the new ones
    public void addItemsAt(LaunchItemConnection[] items, int itemCount,
                           int newItemCount) {
        // A null array returns before pageCount is changed.
        if (items == null) {
            return;
        } else if (newItemCount > 0) {
            // Pages already added for the new items are subtracted. Example: 12 cells per page, 3
            // new items and itemCount 22 gives oldPageCount 1 and pageCount pagesForCount(25)=3,
            // so 2 is passed.
            int oldPageCount = pagesForCount(newItemCount);
            pageCount = pagesForCount(newItemCount + itemCount);

            int newPageIndex = pageCount - oldPageCount;

            pagedView.addPages(newPageIndex);
        } else {
            // With no new items, saved items keep their own indexes and the pages follow from
            // itemCount alone.
            pageCount = pagesForCount(itemCount);
            int newPageIndex = pageCount - 1;
            pagedView.addPages(newPageIndex);
        }

        int pageLimit = cellCountX * cellCountY;
        for (int i = 0; i < items.length; i++) {
            String mapKey = items[i].authInfo.brokerUrl + "/"
                            + items[i].id;
            ShortcutItem curItem = itemMap.get(mapKey);
            // Each item here came from itemMap, so its key is present. Example: 12 cells per page,
            // screen 0, row 1, column 2, width 4 and 3 new items gives 0+4+2+3=9, placed by
            // createItemInfo at row 2, column 1.
            int index = pageLimit * curItem.screen + curItem.cellY * curItem.maxX
                        + curItem.cellX + newItemCount;
            placeItem(createItemInfo(items[i], curItem, index));
        }
    }

    /**
     * Adds an item's view to the page its screen field names; a null item is ignored.
     */
    private void placeItem(ShortcutItem item) {
        if (item == null) {
            return;
        }

        CellLayout.LayoutParams span = new CellLayout.LayoutParams(item.cellX, item.cellY);
        span.cellX = item.cellX;
        span.cellY = item.cellY;

        View createdItem = pagedView.createItemView(R.layout.recent_launch_item_view, item);
        CellLayout cl = (CellLayout) pagedView.getChildAt(item.screen);
        // An item whose page does not exist, or whose view could not be created, is dropped
        // without notice.
        if (cl != null && createdItem != null) {
            cl.addViewToCellLayout(createdItem, -1, -1, span);
        }
    }

    // Create new ShortcutItem
    private ShortcutItem createItemInfo(LaunchItemConnection item,
                                      ShortcutItem oldInfo, int index) {
        // A saved item is copied, so the entry in itemMap keeps its stored cell until the next
        // load.
        ShortcutItem info = null;
        if (oldInfo == null) {
            info = new ShortcutItem();
            info.itemId = item.authInfo.brokerUrl + "/"
                     + item.id;
        } else {
            info = new ShortcutItem(oldInfo);
        }

        // Turns a linear index into page, row and column for the current grid. Example: 4 by 3
        // page and index 14 gives page 1, local index 2, row 0 and column 2.
        int pageLimit = cellCountX * cellCountY;
        int pageIndex = index / pageLimit;
        int screenIndex = index - pageIndex * pageLimit;
        int cellY = screenIndex / cellCountX;
        int cellX = screenIndex - cellY * cellCountX;

        info.cellX = cellX;
        info.cellY = cellY;
        info.maxX = cellCountX;
        info.maxY = cellCountY;
        info.screen = pageIndex;
        Bitmap image = null;
        // The item's own icon is used when its file decodes; otherwise the default icon for its
        // type is used.
        if (item.iconPath != null) {
            image = BitmapFactory.decodeFile(item.iconPath);
        }

        if (image == null) {
            image = (item.type == LaunchItemConnection.LaunchItemConnType.LaunchItemConnDesktop.ordinal()) ?
                    defaultDesktopIcon : defaultAppIcon;
        }

        info.icon = image;
        info.desktopName = item.name;
        // Opens the database once for each item placed, to show the server's nickname.
        info.serverName = getServerNickname(item.authInfo.brokerUrl);

        return info;
    }

    // Calculate number of pages
    public int pagesForCount(int count) {

        // Rounds up, so 13 items on 12-cell pages need 2 pages and 0 items need 0. Both cell
        // counts must be positive, or the division throws.
        int pageLimit = cellCountX * cellCountY;
        int numPages = (count / pageLimit);
        if(count % pageLimit != 0) {
            return numPages + 1;
        } else {
            return numPages;
        }
    }

    @Override
    public long saveItem(ShortcutItem info) {
        // Returns -1 for a null item, otherwise the database call's result.
        long result = -1;
        if (info != null) {
            result = DatabaseAdapter.saveRecentLaunchItem(this, info);
        }

        return result;
    }

    /** Implement ItemLayoutListener interface */
    @Override
    public void removeItem(ShortcutItem info) {
        // The saved position goes first; the caller then gets the connection of the last item
        // pressed long, so the drag must have started from onLongClick.
        deleteItem(info);

        resultIntent = new Intent("DESKTOP_ACTION_REMOVE");
        resultIntent.putExtra("EXTRA_LAUNCH_ITEM_CONNECTION",
                              selectedItem);
        setResult(REMOVE_RESULT, resultIntent);
        finish();
    }

    /**
     * Returns false for a null item without touching the database.
     */
    private boolean deleteItem(ShortcutItem item) {
        boolean result = false;
        if (item != null) {
            result = DatabaseAdapter.deleteRecentLaunchItem(this, item);
        }

        return result;
    }

    @Override
    public void onConnectedChanged(boolean visible) {
        // Called once from onCreate, so the views must be found before that call or nothing is
        // switched.
        if (operationTargetView == null || helpButton == null) {
            return;
        }

        if (visible) {
            operationTargetView.setVisibility(View.VISIBLE);
            helpButton.setVisibility(View.GONE);

            // The add-shortcut area is hidden on the checked device model or maker; this method
            // never makes it visible again.
            if ("Kindle Fire".equals(android.os.Build.MODEL)
                || "Amazon".equals(android.os.Build.MANUFACTURER)) {
                // No add-shortcut area on Amazon devices
                addShortcutArea.setVisibility(View.GONE);
            }
        } else {
            operationTargetView.setVisibility(View.GONE);
            helpButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStateChanged(ShortcutItem item) {
        // A dropped item is placed again first, and the name dialog opens only when a long press
        // selected a known connection.
        placeItem(item);
        if (selectedItem != null) {
            showDialog(DIALOG_SET_SHORTCUT_NAME, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(this);
        int screenIndex = sharedPreferences.getInt(
                                 "EXTRA_CURRENT_PAGE_INDEX", 0);
        // Index 0 is the default page, so only later pages are set.
        if (screenIndex > 0) {
            pagedView.setCurrentPage(screenIndex);
        }
    }

    @Override
    protected void onPause() {
        // The current page is stored before pausing so onResume can return to it.
        int currentIndex = pagedView.getCurrentPage();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
            editor.putInt("EXTRA_CURRENT_PAGE_INDEX", currentIndex);
            editor.apply();
        }

        super.onPause();
    }

    @Override
    public void onDragStarted(View view) {
        // The floating drag view lives in the drag layer so it can move over all pages.
        dragLayer.addView(view);
    }

    @Override
    public void removeView(View view) {
        // Takes away the view added in onDragStarted.
        dragLayer.removeView(view);
    }

    /** Lays the grid out again, a while after a configuration change, for the new cell counts. */
    static class LayoutHandler extends Handler {
        private final RecentLaunchItems activity;

        LayoutHandler(RecentLaunchItems activity) {
            // The main looper keeps the relayout on the UI thread whichever thread builds the
            // handler.
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SET_ALL_DATA) {
                activity.cellCountX = activity.getResources().getInteger(R.integer.cell_countx);
                activity.cellCountY = activity.getResources().getInteger(R.integer.cell_county);
                // The grid shrinks to one page and that page is emptied before layoutItems adds
                // the needed pages and item views again.
                activity.pagedView.setPageCount(1);
                activity.pagedView.setCellCount(activity.cellCountX, activity.cellCountY);
                ((CellLayout) activity.pagedView.getChildAt(0)).removeAllViews();
                activity.layoutItems(activity.launchItems);
                // The indicator takes the page count that the relayout just computed.
                activity.pageControl.setPageCount(activity.pageCount);
            }
        }
    }

    /** OK on a desktop action result: the result has been seen and is not shown again. */
    static class PositiveClickListener implements DialogInterface.OnClickListener {
        private final RecentLaunchItems activity;

        PositiveClickListener(RecentLaunchItems activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Clearing the field stops onConfigurationChanged from showing this result again.
            activity.taskType = -1;
            dialog.dismiss();
        }
    }

    /**
     * OK in the shortcut name dialog: an empty name keeps the dialog open with a prompt; otherwise
     * a home-screen shortcut that opens the selected item is made.
     */
    static class ButtonClickListener implements View.OnClickListener {
        private final RecentLaunchItems activity;

        ButtonClickListener(RecentLaunchItems activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // Runs in place of the dialog's default positive handling, so the dialog stays open
            // until it is dismissed below.
            String name = activity.shortcutNameEdit.getText().toString();
            // An empty name shows the prompt and makes no shortcut.
            if (TextUtils.isEmpty(name)) {
                activity.promptText.setText(R.string.error_shortcut_name_should_not_be_empty);
                activity.promptText.setVisibility(View.VISIBLE);
                return;
            }
            String brokerUrl = activity.selectedItem.authInfo.brokerUrl;
            URI brokerUri = URI.create(brokerUrl);
            // URI.getPort gives -1 when the URL has no port, so the port is appended only when one
            // was given. Example: a broker URL with port 443 gives "host:443", and one without a
            // port gives the host alone.
            String host = brokerUri.getPort() > 0 ? brokerUri.getHost() + ":" + brokerUri.getPort()
                    : brokerUri.getHost();
            // The stored user name and domain for the broker are put into the URI; either may be
            // null when no entry exists.
            Uri uri = ViewUriParser.buildUri(host, activity.selectedItem.id,
                    activity.getUsername(brokerUrl, AuthInfo.TYPE_WINDOWS_PASSWORD),
                    activity.getDomain(brokerUrl), true);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The URI is saved in shared preferences before the shortcut is added.
            SharedPreferencesUtil.saveShortcutUri(activity, uri.toString());
            ShortcutHelper.getInstance().addShortcut(activity, name, activity.createShortcutIcon(), intent);
            // currentDialog was set in onPrepareDialog to the dialog that owns this button.
            activity.currentDialog.dismiss();
        }
    }
}
