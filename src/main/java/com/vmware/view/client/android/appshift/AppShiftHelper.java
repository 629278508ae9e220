/*
 * Keeps the client's model of a remote session's apps, files, favorites, running windows and tray
 * icons, and turns native notifications into the pages shown by AppShiftAdapter. Native code posts
 * numbered messages to the handler that init() registers. Heavy results run on a work queue, and
 * refreshes go back through requestRefresh, which rebuilds a five-entry page list with
 * getAllPages. In remote mode, window events go to AppShiftManager and most app and file messages
 * are dropped. Favorite edits are recorded as pending adds, removes and reorders until
 * commitFavorites sends the full lists through native calls.
 */
package com.vmware.view.client.android.appshift;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.NativeCallback;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.VMwareViewPcoipActivity;
import com.vmware.view.client.android.appshift.AppShiftAdapter.AdapterListener;
import com.vmware.view.client.android.settings.ResolutionSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppShiftHelper {

    private static final String LOG_TAG = "AppShiftHelper";

    /**
     * Single shared instance, created lazily by getInstance with the first context passed in;
     * later contexts are ignored.
     */
    private static AppShiftHelper instance;

    private static final int ACTION_ID_MINIMIZE = 1;
    private static final int ACTION_ID_MAXIMIZE = 2;

    /**
     * Every app shortcut reported for the session, including folders; reset() clears it on logon.
     */
    public ArrayList<AppShortcutInfo> allApps;
    public ArrayList<WindowInfoGroup> windowGroups;
    public ArrayList<AppShortcutInfo> favApps;
    /**
     * Wrapped with Collections.synchronizedList because it is modified both by work-queue tasks
     * (onAllFilesReady, onFileTypesReady) and by code run from the handler.
     */
    public List<FileItem> allFiles;
    public List<FileItem> favFiles;

    /**
     * Tray icon notifications keyed by their hash; onTrayIconsUpdated adds, merges and removes
     * entries.
     */
    public HashMap<String, TrayIconNotification> trayIcons;

    /**
     * Extensions whose file-type icon has already been requested, so onAllFilesReady asks the
     * server for each extension only once per session.
     */
    private HashSet<String> knownExtensions;

    private Context context;
    private AppShiftAdapter adapter;
    /**
     * Maps a window oid to its group oid in local mode; remote mode uses the map from
     * windowManager.getIdMap() instead.
     */
    private Map<Integer, Integer> windowToGroupMap;
    private PopupWindow popupWindow;
    /**
     * Work queue that runs the heavier message handlers; reset() stops it and replaces it with a
     * new one.
     */
    private app.task.WorkQueue iconCache;
    /**
     * Start-menu prefix found in onAllAppsReady; stays null until the apps arrive and becomes the
     * path of the synthetic root app in getAllPages.
     */
    private String startMenuRoot = null;
    /**
     * Documents root taken from the first file-type result with flag 3, with backslashes turned
     * into slashes; updateFileItemPaths swaps this prefix for "DOCUMENTS/".
     */
    private String homePath;
    /**
     * The list getAllPages last returned: root app, root file, running group, favorite apps group,
     * favorite files group, in that order.
     */
    private List cachedPages;
    private Configuration configuration;

    /**
     * Loading flags; getAllPages uses them to show loading roots and to decide whether a favorites
     * group gets its trailing marker.
     */
    private boolean appsLoaded = false;
    private boolean favAppsLoaded = false;
    private boolean filesLoaded = false;
    private boolean favFilesLoaded = false;
    /**
     * Set by moveFavItem so hasFav*Changes reports a reorder even when nothing was added or
     * removed.
     */
    private boolean favAppsReordered = false;
    private boolean favFilesReordered = false;

    /**
     * Pending favorite edits since the last commit; saveFavApps and saveFavFiles use them to roll
     * back when the server update fails.
     */
    private ArrayList<AppShortcutInfo> addedFavApps;
    private ArrayList<AppShortcutInfo> removedFavApps;
    private ArrayList<FileItem> addedFavFiles;
    private ArrayList<FileItem> removedFavFiles;
    // AppShiftManager specific values
    private AppShiftManager windowManager;
    /**
     * When true, window events are passed to windowManager and the local app, file and favorite
     * handling is skipped.
     */
    private boolean remoteMode;
    /**
     * May be null; onSessionEvent and message 1018 check for that before calling it, but
     * refreshAdapter does not.
     */
    private SessionCallback sessionCallback;

    /**
     * Receives session state changes: whether every window is minimized, logon, and the lock and
     * unlock events.
     */
    public interface SessionCallback {
        public void updateAllMinimized(boolean isAllMinimized);
        public void onLogon();
        public void onLock();
        public void onUnlock();
    }

    /**
     * Created with the no-argument constructor, so it delivers on the looper of the thread that
     * built the singleton. init() hands it to NativeCallback, which posts numbered messages with
     * obj, arg1 and data extras.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Message 1000 only redraws the adapter, and only in local mode; onIconsReady sends it
            // after storing new bitmaps.
            case 1000:
                if (!remoteMode) {
                    adapter.notifyDataSetChanged();
                }
                break;
            // The all-apps result is handled on the work queue, not inline, because onAllAppsReady
            // decodes icon metadata and starts icon fetches.
            case 1001: {
                if (remoteMode) {
                    break;
                }
                final AppShortcutInfo[] apps = (AppShortcutInfo[]) msg.obj;
                iconCache.enqueue(new Runnable() {
                    public void run() {
                        onAllAppsReady(apps);
                    }
                });
                break;
            }
            // Icon bitmaps are stored even in remote mode; only the redraw at the end of
            // onIconsReady is skipped there.
            case 1002:
                final IconInfo[] briefInfos = (IconInfo[]) msg.obj;
                iconCache.enqueue(new Runnable() {
                    public void run() {
                        onIconsReady(briefInfos);
                    }
                });
                break;
            // Favorite apps are matched against allApps, so this result is only useful once
            // message 1001 has filled that list.
            case 1003: {
                if (remoteMode) {
                    break;
                }
                AppShortcutInfo[] favApps = (AppShortcutInfo[]) msg.obj;
                onFavAppsReady(favApps);
                break;
            }
            // The path mappings come from the message's Bundle under "extra_file_item_path" and
            // are captured with the files for the queued task.
            case 1004: {
                if (remoteMode) {
                    break;
                }
                final FileItem[] allFiles = (FileItem[]) msg.obj;
                final FileItemPath mappings = (FileItemPath) msg.getData().getParcelable(
                        "extra_file_item_path");
                iconCache.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        onAllFilesReady(allFiles, mappings);
                    }
                });
                break;
            }
            // arg1 is the flag that picks the branch in onFileTypesReady: 3 sets the documents
            // root, 65535 matches by extension, and any other value matches files one by one.
            case 1005: {
                if (remoteMode) {
                    break;
                }
                final FileItem[] files = (FileItem[]) msg.obj;
                final int flag = msg.arg1;
                iconCache.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        onFileTypesReady(files, flag);
                    }
                });
                break;
            }
            case 1006: {
                if (remoteMode) {
                    break;
                }
                FileItemId[] favFiles = (FileItemId[]) msg.obj;
                onFavFilesReady(favFiles);
                break;
            }
            // Window group and window messages are handled in both modes; each handler picks local
            // or windowManager state on its own.
            case 1007: {
                WindowInfoGroup[] groups = (WindowInfoGroup[]) msg.obj;
                onWindowGroupsOpened(groups);
                break;
            }
            case 1008: {
                WindowInfoGroup[] groups = (WindowInfoGroup[]) msg.obj;
                onWindowGroupsClosed(groups);
                break;
            }
            case 1009: {
                WindowInfo[] windows = (WindowInfo[]) msg.obj;
                onWindowsOpened(windows);
                break;
            }
            case 1010: {
                WindowInfo[] windows = (WindowInfo[]) msg.obj;
                onWindowsClosed(windows);
                break;
            }
            case 1011: {
                WindowInfo[] windows = (WindowInfo[]) msg.obj;
                onWindowsChanged(windows);
                break;
            }
            // Incremental file changes use the same path-mapping extra as message 1004 and run on
            // the work queue.
            case 1012: {
                if (remoteMode) {
                    break;
                }
                final FileItem[] updatedFiles = (FileItem[]) msg.obj;
                final FileItemPath mappingsForUpdate = (FileItemPath) msg.getData().getParcelable(
                        "extra_file_item_path");
                iconCache.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        onFilesUpdated(updatedFiles, mappingsForUpdate);
                    }
                });
                break;
            }
            // arg1 carries the session event number for onSessionEvent.
            case 1013: {
                int event = msg.arg1;
                onSessionEvent(event);
                break;
            }
            // Message 1014 rebuilds the pages with every group collapsed (requestRefresh(false));
            // message 1015 keeps the current expanded state (requestRefresh(true)).
            case 1014: {
                if (remoteMode) {
                    break;
                }
                adapter.setItems(getAllPages(false));
                adapter.notifyDataSetChanged();
                break;
            }
            case 1015: {
                if (remoteMode) {
                    break;
                }
                adapter.setItems(getAllPages(true));
                adapter.notifyDataSetChanged();
                break;
            }
            // The agent info is kept in both modes because showWindowMenu and
            // onWindowAttributesChanged read its capability checks; remote mode also passes it to
            // windowManager.
            case 1016: {
                mAgentInfo = (AgentInfo) msg.obj;
                Logger.debug(LOG_TAG, "Server info : " + mAgentInfo);
                if (remoteMode) {
                    windowManager.setAgentInfo((AgentInfo) msg.obj);
                }
                break;
            }
            // arg1 is the change kind read by onAppsChanged: 200 adds shortcuts and 201 removes
            // them.
            case 1017 : {
                if (remoteMode) {
                    break;
                }
                int changeFlag = msg.arg1;
                AppShortcutInfo[] shortcuts = (AppShortcutInfo[]) msg.obj;
                onAppsChanged(shortcuts, changeFlag);
                break;
            }
            // Sent 400 ms after a remote window close, so hasNoVisibleWindows sees the window
            // lists after removal.
            case 1018:
                boolean allMinimized = windowManager.hasNoVisibleWindows();

                Logger.debug(LOG_TAG, "allRestMinimized: " + allMinimized);
                if (sessionCallback != null) {
                    sessionCallback.updateAllMinimized(allMinimized);
                }
                break;
            // Attribute updates arrive as a List rather than an array, unlike the other window
            // messages.
            case 1019:
                List<WindowAttributes> attrs = (List<WindowAttributes>) msg.obj;
                onWindowAttributesChanged(attrs);
                break;
            // Tray icon payloads are decoded into bitmaps on the work queue, not on the handler.
            case 1020: {
                final TrayIconNotification[] icons = (TrayIconNotification[]) msg.obj;
                iconCache.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        onTrayIconsUpdated(icons);
                    }
                });
                break;
            }
            default:
                break;
            }
        }
    };

    /**
     * Called for event 5 before the mode split in onSessionEvent, so both modes ask for server
     * info after that event.
     */
    private void requestServerInfo() {
        // The server info flag differs between remote and local mode
        int flag = remoteMode ? 131072 : 65536;
        getServerInfo(flag);
    }

    /**
     * Finds the window whose oid equals attrs.wid and stores each of its first attrs.count
     * attributes keyed by attr; a later entry with the same key replaces an earlier one. Windows
     * without a match are left unchanged.
     */
    private void applyWindowAttributes(WindowAttributes attrs, WindowInfoGroup group) {
        for (int i = 0; i < group.infoList.size(); i++) {
            WindowInfo info = group.infoList.get(i);
            if (info.oid == attrs.wid) {
                for (int j = 0; j < attrs.count; j++) {
                    WindowAttribute data = (WindowAttribute) attrs.attributeDatas[j];
                    info.attributes.put(data.attr, data);
                }
                break;
            }
        }
    }

    /**
     * True only when the adapter shows the root page layout from getAllPages: at least five items,
     * an AppShortcutInfo first and a FileItem second. Search results and sub-layers fail this, so
     * notifyDataChanged does not overwrite them.
     */
    private boolean hasLoadedItems() {
        List items = adapter.copyItems();
        if (items == null || items.size() < 5 ||
            !(items.get(0) instanceof AppShortcutInfo) ||
            !(items.get(1) instanceof FileItem)) {
            return false;
        }
        return true;
    }

    /**
     * An action is allowed only if the window supports it and is not already in that state; for
     * example, a minimizable window that is already minimized gives false. Any other action id
     * gives false.
     */
    private boolean canApplyAction(WindowInfo info, int action) {
        if (info == null) {
            return false;
        }
        if (action == ACTION_ID_MINIMIZE && info.isMinimizable()) {
            return !info.isMinimized();
        } else if (action == ACTION_ID_MAXIMIZE && info.isMaximizable()) {
            return !info.isMaximized();
        } else {
            return false;
        }
    }

    /**
     * Runs on the UI thread and brackets the redraw with onLock and onUnlock calls on the session
     * callback.
     */
    private void refreshAdapter() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sessionCallback.onLock();
                adapter.notifyDataSetChanged();
                sessionCallback.onUnlock();
            }
        });
    }

    /**
     * Each icon is cached by its hash before the redraw, so views that render afterwards find the
     * bitmap.
     */
    private void onIconsReady(IconInfo[] briefInfos) {
        Logger.debug(LOG_TAG, "Icons ready, count = " + briefInfos.length);
        for (int i = 0; i < briefInfos.length; ++i) {
            Logger.debug(LOG_TAG, briefInfos[i].toString());
            IconInfo b = briefInfos[i];
            IconCache.storeBitmap(b.data, b.hash);
        }

        if (remoteMode) {
            return;
        }

        // Pending 1000 messages are removed first, so several icon batches arriving close together
        // cause one queued redraw, not one each.
        handler.removeMessages(1000);
        Message msg = handler.obtainMessage(1000);
        handler.sendMessage(msg);
    }

    /**
     * The file always joins allFiles, but the visible list changes only when the adapter is
     * showing the file's direct parent folder.
     */
    private void onFileAdded(FileItem item) {
        Logger.debug(LOG_TAG, "New file : " + item.toString());
        allFiles.add(item);
        if (isInFileLayer()) {
            LayerItem s = adapter.getCurrentItem();
            // Direct parent check: the current layer is exactly one level above the item and its
            // layer path equals the item's parent path.
            if (s.getLayerNumber() == item.getLayerNumber() - 1
                    && s.getLayerPath().equals(item.getParentPath())) {
                List items = adapter.copyItems();
                items.add(item);
                Collections.sort(items);
                adapter.setItems(items);
                refreshAdapter();
            }
        }
    }

    /**
     * Returns false and changes nothing if the file is not in allFiles. Otherwise it drops the
     * file from the visible list (in a file layer), from favorites and from allFiles.
     */
    private boolean onFileRemoved(FileItem item, Boolean changeFav) {
        Logger.debug(LOG_TAG, "Removed file : " + item.toString());
        int index = allFiles.indexOf(item);
        if (index == -1) {
            Logger.error(LOG_TAG, "Remove a nonexistent file : " + item.toString());
            return false;
        }

        List items = adapter.copyItems();
        if (isInFileLayer() && items.remove(item)) {
            adapter.setItems(items);
            refreshAdapter();
        }

        favFiles.remove(item);

        // For a folder, its descendants are found in the remaining allFiles and removed from both
        // allFiles and favFiles, so no child outlives its parent.
        FileItem old = allFiles.remove(index);
        if (old.isFolder()) {
            List<? extends LayerItem> descendant = old.findDescendant(allFiles);
            allFiles.removeAll(descendant);
            favFiles.removeAll(descendant);
        }

        return true;
    }

    /**
     * Moves the pending newPath, newName and newMappingPath into the item's id and name, then
     * clears them. The item takes the old entry's place at the end of allFiles. Extensions that
     * have no stored icon hash are added to the extensions list so the caller can fetch them.
     * Returns true only when a folder was renamed.
     */
    private boolean onFileRenamed(FileItem item, Boolean changeFav, List<String> extensions) {
        Logger.debug(LOG_TAG, "Renamed file : " + item.toString());
        int index = allFiles.indexOf(item);
        if (index == -1) {
            Logger.error(LOG_TAG, "Rename a nonexistent file : " + item.toString());
            return false;
        }

        FileItem old = allFiles.remove(index);
        Logger.debug(LOG_TAG, "Raw file : " + old.toString());
        ((FileItemId) item.id).path = item.newPath;
        item.name = item.newName;
        ((FileItemId) item.id).mappingPath = item.newMappingPath;
        item.newPath = null;
        item.newName = null;
        item.newMappingPath = null;
        // Files reuse the icon hash saved for their extension in preferences. An unknown
        // extension, or one with an empty stored hash, clears the hash and is queued for a fetch.
        if (!old.isFolder()) {
            if (knownExtensions.contains(item.extension)
                    && !TextUtils.isEmpty(getIconHash(item.extension))) {
                item.preferedIconHash = getIconHash(item.extension);
            } else {
                item.preferedIconHash = null;
                extensions.add(item.extension);
            }
        }
        allFiles.add(item);
        // The renamed item replaces the old entry in favorites only if the old entry was there,
        // and is added at the end of that list.
        if (favFiles.remove(old)) {
            favFiles.add(item);
        }

        if (isInFileLayer()) {
            LayerItem s = adapter.getCurrentItem();
            if (s.getLayerNumber() == item.getLayerNumber() - 1
                    && s.getLayerPath().equals(item.getParentPath())) {
                // Change the top level item
                List items = adapter.copyItems();
                items.remove(old);
                items.add(item);
                Collections.sort(items);
                adapter.setItems(items);
                refreshAdapter();
            }
        }

        // Non-folders stop here; folders go on to rewrite the ids of their descendants.
        if (!old.isFolder()) {
            return false;
        }

        // Change the child items
        List<? extends LayerItem> children = old.findDescendant(allFiles);
        // Each descendant's path and mapping path have the old folder prefix replaced by the new
        // one. For example, renaming "Docs/A" to "Docs/B" turns child "Docs/A/x.txt" into
        // "Docs/B/x.txt".
        for (int i = 0; i < children.size(); i++) {
            FileItem child = (FileItem) children.get(i);
            ((FileItemId) child.id).path = ((FileItemId) child.id).path.replace(
                    ((FileItemId) old.id).path, ((FileItemId) item.id).path);
            ((FileItemId) child.id).mappingPath = ((FileItemId) child.id).mappingPath.replace(
                    ((FileItemId) old.id).mappingPath, ((FileItemId) item.id).mappingPath);
            Logger.debug(LOG_TAG, "Change child to : " + child.toString());

        }
        return true;
    }

    /**
     * Applies a batch of file changes after path normalization. Files that cannot be normalized
     * are skipped. Extensions collected while handling renames are fetched in one request at the
     * end.
     */
    private void onFilesUpdated(FileItem[] files, FileItemPath mappings) {
        Logger.debug(LOG_TAG, "Update files ready, count = " + files.length);
        ArrayList<String> extensions = new ArrayList<String>();
        Boolean favChanged = new Boolean(false);
        for (int i = 0; i < files.length; ++i) {
            FileItem file = files[i];
            // updateFileItemPaths fills in name and mapping paths; files it rejects are left out
            // of every list.
            if (!updateFileItemPaths(file, mappings)) {
                continue;
            }

            if (file.isNew()) {
                onFileAdded(file);
            } else if (file.isRenamed()) {
                onFileRenamed(file, favChanged, extensions);
            } else if (file.isRemoved()) {
                onFileRemoved(file, favChanged);
            } else {
                // For any other change, the stale entry is swapped for the fresh object, which
                // moves to the end of allFiles, and the same is done in favorites if it was a
                // favorite.
                Logger.debug(LOG_TAG, "Other change file : " + file.toString());
                allFiles.remove(file);
                allFiles.add(file);

                if (favFiles.remove(file)) {
                    favFiles.add(file);
                    favChanged = true;
                }
            }
        }

        if (favChanged) {
            notifyDataChanged();
        }

        fetchFileTypes(extensions);
    }

    /**
     * Rebuilds the root pages with the expanded state kept, but only while the adapter is showing
     * the root layout.
     */
    private synchronized void notifyDataChanged() {
        if (hasLoadedItems()) {
            requestRefresh(true);
        }
    }

    /**
     * Event 5 resets the whole model and reloads; events 7 and 8 report lock and unlock and switch
     * the keyboard layout. In remote mode every event goes to windowManager.handleAction instead,
     * after the server-info request for event 5.
     */
    private void onSessionEvent(int event) {
        Logger.debug(LOG_TAG, "Session event = " + event);

        if (event == 5) {
            requestServerInfo();
        }

        if (remoteMode) {
            windowManager.handleAction(event);
            return;
        }

        // Logon order: notify the callback, count the start, clear all session state, then request
        // a collapsed rebuild and tell native code about the logon.
        if (event == 5) {
            if (sessionCallback != null) {
                sessionCallback.onLogon();
            }
            incrementStartCount();
            reset();
            requestRefresh(false);
            NativeCallback.notifySessionLogon();
        } else if (event == 7) {
            if (sessionCallback != null) {
                sessionCallback.onLock();
            }
            NativeCallback.setKeyboardLayoutForLock();
        } else if (event == 8) {
            if (sessionCallback != null) {
                sessionCallback.onUnlock();
            }
            NativeCallback.setKeyboardLayoutForUnlock();
        }
    }

    /**
     * A null array is ignored. Op 1 decodes and stores a new icon by hash. Op 2 merges into an
     * existing entry only the fields that are present (non-null tooltip or key, positive
     * iconLength), and unknown hashes are skipped. Op 3 drops the entry.
     */
    private void onTrayIconsUpdated(TrayIconNotification[] icons) {
        if (icons == null) {
            return;
        }
        Logger.debug(LOG_TAG, "Icons ready, count = " + icons.length);
        for (TrayIconNotification tin : icons) {
            switch (tin.op) {
                case 1:
                    tin.iconBitMap = BitmapFactory.decodeByteArray(tin.data, 0, tin.data.length);
                    trayIcons.put(tin.hash, tin);
                    break;
                case 2:
                    TrayIconNotification curTin = trayIcons.get(tin.hash);
                    if (curTin != null) {
                        curTin.op = tin.op;
                        if (tin.tooltip != null) {
                            curTin.tooltip = tin.tooltip;
                        }
                        if (tin.blackListKey  != null) {
                            curTin.blackListKey = tin.blackListKey;
                        }
                        if (tin.iconLength > 0) {
                            curTin.data = tin.data;
                            curTin.iconBitMap = BitmapFactory.decodeByteArray(tin.data, 0, tin.data.length);
                        }
                    }
                    break;
                case 3:
                    trayIcons.remove(tin.hash);
                    break;
            }
        }
    }

    /**
     * Window groups come from windowManager in remote mode and from windowGroups in local mode. An
     * empty attribute list or an empty group list returns before any logging.
     */
    private void onWindowAttributesChanged(List<WindowAttributes> list) {
        List<WindowInfoGroup> groups;
        if (remoteMode) {
            groups = windowManager.getWindowGroups();
        } else {
            groups = windowGroups;
        }

        if (list == null || list.size() == 0) {
            return;
        }

        if (groups == null || groups.size() == 0) {
            return;
        }

        Logger.debug(LOG_TAG, "mAgentInfo: " + mAgentInfo);
        // Attributes are applied only when the server reports attribute-change support; without it
        // the updates are only logged. Each entry goes to the first group whose oid equals its
        // groupId.
        if (mAgentInfo != null && mAgentInfo.supportAttrChange()) {
            // Update the window groups.
            final int numbers = groups.size();
            for (int i = 0; i < list.size(); i++) {
                WindowAttributes attrs = list.get(i);
                for (int j = 0; j < numbers; j++) {
                    WindowInfoGroup group = groups.get(j);
                    if (attrs.groupId == group.oid) {
                        applyWindowAttributes(attrs, group);
                        break;
                    }
                }
            }

            if (remoteMode) {
                windowManager.onWindowAttributesChanged(list);
            }
        }

        // For debug.
        for (int i = 0; i < list.size(); i++) {
            WindowAttributes attrs = list.get(i);
            Logger.debug(LOG_TAG, "attributes: " + attrs);
            for (int j = 0; j < attrs.count; j++) {
                Logger.debug(LOG_TAG, "attributeData: " + attrs.attributeDatas[j]);
            }
        }
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized AppShiftHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AppShiftHelper(context);
        }
        return instance;
    }

    /**
     * Last server info received in message 1016; reset() clears it and the menu helpers treat null
     * as no support.
     */
    private AgentInfo mAgentInfo;

    /**
     * Private so getInstance controls creation. The icon cache directories are set up here and the
     * current configuration is copied, so onConfigurationChanged has a baseline to diff against.
     */
    private AppShiftHelper(Context context) {
        allApps = new ArrayList<AppShortcutInfo>();
        windowGroups = new ArrayList<WindowInfoGroup>();
        favApps = new ArrayList<AppShortcutInfo>();
        allFiles = Collections.synchronizedList(new ArrayList<FileItem>());
        favFiles = Collections.synchronizedList(new ArrayList<FileItem>());
        trayIcons = new HashMap<String, TrayIconNotification>();
        addedFavApps = new ArrayList<AppShortcutInfo>();
        removedFavApps = new ArrayList<AppShortcutInfo>();
        addedFavFiles = new ArrayList<FileItem>();
        removedFavFiles = new ArrayList<FileItem>();

        knownExtensions = new HashSet<String>();
        windowToGroupMap = new HashMap<Integer, Integer>();
        cachedPages = new ArrayList();

        this.context = context;
        IconCache.initDirs(context);
        configuration = new Configuration(context.getResources().getConfiguration());

        iconCache = new app.task.WorkQueue();
    }

    /**
     * loadClazz runs before the handler is registered, so native setup is done before native code
     * can post messages.
     */
    public void init() {
        loadClazz();
        NativeCallback.setAppShiftHandler(handler);
    }

    public boolean isFavApp(AppShortcutInfo item) {
        return favApps.contains(item);
    }

    public boolean isFavFile(FileItem item) {
        return favFiles.contains(item);
    }

    /**
     * Reads "StartCount" from the private "appshift" preferences; a missing value counts as 0, so
     * a fresh install reports a first start.
     */
    public boolean isFirstStart() {
        SharedPreferences p = context.getSharedPreferences("appshift", Context.MODE_PRIVATE);
        int count = p.getInt("StartCount", 0);
        return count <= 0;
    }

    /**
     * True when the adapter's current layer item is a FileItem, i.e. the user is browsing inside a
     * folder.
     */
    public boolean isInFileLayer() {
        return adapter.getCurrentItem() instanceof FileItem;
    }

    public boolean hasFavAppChanges() {
        return addedFavApps.size() > 0 || removedFavApps.size() > 0 || favAppsReordered;
    }

    public boolean hasFavFileChanges() {
        return addedFavFiles.size() > 0 || removedFavFiles.size() > 0 || favFilesReordered;
    }

    /**
     * Runs on the work queue. It picks each non-folder's closest icon hash and derives the
     * start-menu root. The list and flags are changed only later, inside handler.post.
     */
    protected void onAllAppsReady(AppShortcutInfo[] allApps) {
        Logger.debug(LOG_TAG, "All apps ready, count = " + allApps.length);

        ArrayList<AppShortcutInfo> filterApps = new ArrayList<AppShortcutInfo>();
        String root = startMenuRoot;
        for (int i = 0; i < allApps.length; ++i) {
            // Only the first app whose name equals a fixed literal sets the root. The root is the
            // path up to that literal, minus the separator before it. For example, if the literal
            // starts at index 10, the root is the first 9 characters. A position of 0 or 1 leaves
            // the root unset.
            if (root == null && allApps[i].name.equals("VMware")) {
                int pos = allApps[i].startMenuPath.indexOf("VMware");
                if (pos > 1) {
                    root = allApps[i].startMenuPath.substring(0, pos - 1);
                }
            }

            Logger.debug(LOG_TAG, allApps[i].toString());
            filterApps.add(allApps[i]);
            // Set prefered icon hash for apps
            if (!allApps[i].isFolder) {
                allApps[i].preferedIconHash = IconCache.findClosestIconHash(
                        context, (IconMetaData[]) allApps[i].iconMetaDatas);
            }

        }

        // Without that app, the first app's start-menu path becomes the root; with no apps the
        // root stays null.
        if (root == null && filterApps.size() > 0) {
            root = filterApps.get(0).startMenuPath;
        }
        HashSet<String> mustFetchScales = new HashSet<String>();
        // The hashes go into a HashSet, so apps that share an icon cause one request, and cached
        // icons are not requested again.
        for (int i = 0; i < allApps.length; i++) {
            // Fetch icon only when it has icon and it isn't cached.
            if (!allApps[i].isFolder && allApps[i].preferedIconHash != null
                    && !IconCache.isCached(allApps[i].preferedIconHash)) {
                 mustFetchScales.add(allApps[i].preferedIconHash);
            }
        }
        fetchIcons(mustFetchScales);

        final String appsRoot = root;
        final ArrayList<AppShortcutInfo> loadedApps = filterApps;
        // The results are applied on the handler thread, so allApps and appsLoaded do not change
        // under code that runs there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startMenuRoot = appsRoot;
                AppShiftHelper.this.allApps.addAll(loadedApps);
                appsLoaded = true;
                notifyDataChanged();
            }
        });
    }

    /**
     * Flag 3 sets the documents root from the first entry and returns without fetching icons. Flag
     * 65535 matches returned types to every file by extension and saves the hash per extension.
     * Any other flag matches returned items to allFiles by equality.
     */
    protected void onFileTypesReady(FileItem[] files, int flag) {
        Logger.debug(LOG_TAG, "File types ready, count = " + files.length);
        for (int i = 0; i < files.length; ++i) {
            Logger.debug(LOG_TAG, files[i].toString());
        }

        // The first returned entry becomes the documents root at index 0 of allFiles, marked
        // loading, with mapping path "DOCUMENTS" and bit 8 set in attribute, the same bit
        // getAllPages sets on its placeholder root.
        if (flag == 3 && files.length > 0) {
            homePath = ((FileItemId) files[0].id).path;
            homePath = homePath.replaceAll("\\\\", "/");
            FileItem doc = files[0];
            doc.name = context.getResources().getString(R.string.appshift_my_documents);
            doc.attribute |= 8;
            doc.isLoading = true;
            ((FileItemId) doc.id).mappingPath = "DOCUMENTS";
            allFiles.add(0, doc);
            return;
        }

        HashSet<String> mustFetchScales = new HashSet<String>();
        // For each file the loop stops at the first matching type. Files with an empty extension
        // never match, and a type without an icon hash leaves the file unchanged.
        if (flag == 65535) {
            for (int i = 0; i < allFiles.size(); ++i) {
                FileItem allFile = allFiles.get(i);
                for (int j = 0; j < files.length; ++j) {
                    if (TextUtils.isEmpty(allFile.extension)
                            || !allFile.extension.equals(files[j].extension)) {
                        continue;
                    }

                    String hashScale = IconCache.findClosestIconHash(context,
                            (IconMetaData[]) files[j].iconMetaDatas);
                    if (hashScale != null) {
                        allFile.preferedIconHash = hashScale;
                        saveIconHash(files[j].extension, hashScale);
                        if (!IconCache.isCached(hashScale)) {
                            mustFetchScales.add(hashScale);
                        }
                    }
                    break;
                }
            }
        } else {
            // Only files already in allFiles get the hash; results that match nothing are ignored.
            for (int i = 0; i < files.length; ++i) {
                String hashScale = IconCache.findClosestIconHash(context,
                        (IconMetaData[]) files[i].iconMetaDatas);
                if (hashScale != null) {
                    int idx = allFiles.indexOf(files[i]);
                    if (idx != -1) {
                        FileItem file = allFiles.get(idx);
                        file.preferedIconHash = hashScale;
                        if (!IconCache.isCached(hashScale)) {
                            mustFetchScales.add(hashScale);
                        }
                    }
                }
            }
        }
        fetchIcons(mustFetchScales);
    }

    /**
     * Runs on the work queue. Files that pass path normalization are appended to allFiles. Each
     * extension not requested before is queued once, because HashSet.add returns false for
     * repeats.
     */
    protected void onAllFilesReady(FileItem[] files, FileItemPath pathMappings) {
        Logger.debug(LOG_TAG, "All files ready, count = " + files.length);

        List<String> mustFetchExtensionIcons = new ArrayList<String>();
        for (int i = 0; i < files.length; ++i) {
            if (updateFileItemPaths(files[i], pathMappings)) {
                Logger.debug(LOG_TAG, files[i].toString());
                allFiles.add(files[i]);
                if (!TextUtils.isEmpty(files[i].extension)
                        &&  knownExtensions.add(files[i].extension)) {
                    mustFetchExtensionIcons.add(files[i].extension);
                }
            }
        }
        filesLoaded = true;
        notifyDataChanged();

        fetchFileTypes(mustFetchExtensionIcons);
    }

    /**
     * Change 200 appends shortcuts and requests icons for non-folders with a hash; unlike
     * onAllAppsReady, it does not skip hashes already cached. Any other flag except 201 does
     * nothing.
     */
    protected void onAppsChanged(AppShortcutInfo[] shortcuts, int changeFlag) {
        if (changeFlag == 200) {
            HashSet<String> mustFetchScales = new HashSet<String>();
            for (int i = 0; i < shortcuts.length; ++i) {
                Logger.debug(LOG_TAG, "App added : " + shortcuts[i]);
                allApps.add(shortcuts[i]);

                // Prepare the app icons
                if (!shortcuts[i].isFolder) {
                    shortcuts[i].preferedIconHash = IconCache.findClosestIconHash(context,
                            (IconMetaData[]) shortcuts[i].iconMetaDatas);
                    if (shortcuts[i].preferedIconHash != null) {
                        mustFetchScales.add(shortcuts[i].preferedIconHash);
                    }
                }
            }

            fetchIcons(mustFetchScales);
        } else if (changeFlag == 201) {
            // Removal also removes matching favorites, but it does not touch the pending favorite
            // edit lists.
            for (int i = 0; i < shortcuts.length; ++i) {
                Logger.debug(LOG_TAG, "App removed : " + shortcuts[i]);
                allApps.remove(shortcuts[i]);
                if (isFavApp(shortcuts[i])) {
                    favApps.remove(shortcuts[i]);
                }
            }
        }
    }

    /**
     * The diff is taken against the stored copy, then the copy is replaced, so each change is
     * reported once.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        int diff = newConfig.diff(configuration);
        configuration = new Configuration(newConfig);

        // After a locale change, the search field's hint is set again from resources and the
        // adapter goes back to its root.
        if ((diff & ActivityInfo.CONFIG_LOCALE) != 0) {
            ((EditText) ((Activity) context).findViewById(android.R.id.edit)).setHint(
                    R.string.appshift_search);
            AdapterListener listener = adapter.getListener();
            listener.onRootBack();
        }
        // Rotation closes the window menu, since its position was computed for the old screen
        // size.
        if ((diff & ActivityInfo.CONFIG_ORIENTATION) != 0) {
            dismissPopup();
        }
    }

    /**
     * Only id 3000 creates a dialog; other ids return null.
     */
    public Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
        case 3000:
            return createWindowOperationsDialog(args);
        }
        return null;
    }

    /**
     * The previous favorites are cleared first, so each call replaces the list. Server entries are
     * swapped for the equal objects in allApps, so shared state such as icon hashes stays on one
     * object; favorites missing from allApps are dropped.
     */
    protected void onFavAppsReady(AppShortcutInfo[] favs) {
        favApps.clear();
        Logger.debug(LOG_TAG, "Fav apps ready, count = " + favs.length);
        for (int i = 0; i < favs.length; ++i) {
            // Use local objects
            int idx = allApps.indexOf(favs[i]);
            if (idx != -1) {
                Logger.debug(LOG_TAG, "FavApp" + (i + 1) + " : " + allApps.get(idx).toString());
                favApps.add(allApps.get(idx));
            }
        }
        favAppsLoaded = true;
        notifyDataChanged();
    }

    /**
     * Each id is wrapped in a FileItem so indexOf can find the local object. Unlike
     * onFavAppsReady, favFiles is not cleared first, so results add to the list already there.
     */
    protected void onFavFilesReady(FileItemId[] favs) {
        Logger.debug(LOG_TAG, "Fav files ready, count = " + favs.length);

        for (int i = 0; i < favs.length; ++i) {
            FileItem id = new FileItem(favs[i]);
            int idx = allFiles.indexOf(id);
            if (idx != -1) {
                Logger.debug(LOG_TAG, "FavFile" + (i + 1) + " : " + allFiles.get(idx).toString());
                favFiles.add(allFiles.get(idx));
            }
        }
        favFilesLoaded = true;
        notifyDataChanged();
    }

    /**
     * A window is resolved through the window-to-group map and then its group. Unknown windows or
     * groups are logged and skipped, so windows must have been opened first.
     */
    protected void onWindowsChanged(WindowInfo[] windows) {
        HashSet<String> mustFetchScales = new HashSet<String>();
        List<WindowInfoGroup> groups;
        Map<Integer, Integer> windowToGroup;
        if (remoteMode) {
            groups = windowManager.getWindowGroups();
            windowToGroup =  windowManager.getIdMap();
        } else {
            groups = windowGroups;
            windowToGroup =  windowToGroupMap;
        }

        for (int i = 0; i < windows.length; ++i) {
            Logger.debug(LOG_TAG, "Window change : " + windows[i].toString());
            // The group found is touched with updateTimestamp even when the window itself is not
            // in its list.
            Integer parentGroupId = windowToGroup.get(windows[i].oid);
            if (parentGroupId == null) {
                Logger.error(LOG_TAG, "Change unknow window : " + windows[i].toString());
                continue;
            }

            int indx = groups.indexOf(new WindowInfoGroup(parentGroupId));
            if (indx == -1) {
                Logger.error(LOG_TAG, "GroupId " + windows[i].groupId + " does not exist!");
                continue;
            }

            WindowInfoGroup group = groups.get(indx);
            group.updateTimestamp();
            int idx = group.infoList.indexOf(windows[i]);
            if (idx != -1) {
                // Change 1 copies the title. Change 2 picks a new icon hash and sets it on both
                // the window and its group. Other change flags only refresh the timestamp.
                switch (windows[i].changeFlag) {
                case 1:
                    group.infoList.get(idx).title = windows[i].title;
                    break;
                case 2:
                    String hashScale = IconCache.findClosestIconHash(context, (IconMetaData[]) windows[i].icons);
                    Logger.debug(LOG_TAG, "Window " + windows[i].oid + " prefer icon hash is " + hashScale);
                    if (hashScale != null) {
                        group.preferedIconHash = hashScale;
                        if (!IconCache.isCached(hashScale)) {
                            mustFetchScales.add(hashScale);
                        }
                        group.infoList.get(idx).preferedIconHash = hashScale;
                    }
                    break;
                }
            }
        }

        // Remote mode only refreshes windowManager. Local mode requests the missing icons and
        // rebuilds the pages.
        if (remoteMode) {
            windowManager.refresh();
        } else {
            fetchIcons(mustFetchScales);
            notifyDataChanged();
        }
    }

    /**
     * Removes each closed window from its group's list and collects its oid. Map entries are
     * cleared after the loop, in local mode here and in remote mode through windowManager.
     */
    protected void onWindowsClosed(WindowInfo[] windows) {
        ArrayList<Integer> removes = new ArrayList<Integer>();
        List<WindowInfoGroup> groups;
        Map<Integer, Integer> windowToGroup;
        if (remoteMode) {
            groups = windowManager.getWindowGroups();
            windowToGroup =  windowManager.getIdMap();
        } else {
            groups = windowGroups;
            windowToGroup =  windowToGroupMap;
        }

        for (int i = 0; i < windows.length; ++i) {
            Logger.debug(LOG_TAG, "Window close : " + windows[i].toString());
            Integer parentGroupId = windowToGroup.get(windows[i].oid);
            if (parentGroupId == null) {
                Logger.error(LOG_TAG, "Close unknow window : " + windows[i].toString());
                continue;
            }

            int indx = groups.indexOf(new WindowInfoGroup(parentGroupId));
            if (indx == -1) {
                Logger.error(LOG_TAG, "GroupId " + windows[i].groupId + " does not exist!");
                continue;
            }

            WindowInfoGroup group = groups.get(indx);
            group.updateTimestamp();
            for (int j = 0; j < group.infoList.size(); j++) {
                if (group.infoList.get(j).oid != windows[i].oid) {
                    continue;
                }
                group.infoList.remove(j);
                removes.add(windows[i].oid);
                break;
            }
        }

        // Remote mode clears the pending menu target and schedules message 1018 so the minimized
        // state is checked after removal.
        if (remoteMode) {
            windowManager.removeWindowEntries(removes);
            windowManager.setPendingObject(null);

            Message msg = handler.obtainMessage(1018);
            handler.sendMessageDelayed(msg, 400);
        } else {
            for (int i = 0; i < removes.size(); i++) {
                windowToGroupMap.remove(removes.get(i));
            }
            notifyDataChanged();
        }
    }

    /**
     * Groups are removed through their own equality, with no lookup in the window map; in local
     * mode the pages are then rebuilt.
     */
    protected void onWindowGroupsClosed(WindowInfoGroup[] groups) {
        ArrayList<WindowInfoGroup> removes = new ArrayList<WindowInfoGroup>();
        for (int i = 0; i < groups.length; ++i) {
            Logger.debug(LOG_TAG, "Window group close : " + groups[i].toString());
            removes.add(groups[i]);
        }
        if (remoteMode) {
            windowManager.removeWindowGroups(removes);
        } else {
            windowGroups.removeAll(removes);
            notifyDataChanged();
        }
    }

    /**
     * Names each group after the last backslash-separated part of its path; for example
     * "C:\Apps\editor.exe" becomes "editor.exe".
     */
    protected void onWindowGroupsOpened(WindowInfoGroup[] groups) {
        ArrayList<WindowInfoGroup> adds = new ArrayList<WindowInfoGroup>();
        for (int i = 0; i < groups.length; ++i) {
            Logger.debug(LOG_TAG, "Window group open : " + groups[i].toString());
            groups[i].updateTimestamp();
            String[] split = groups[i].path.split("\\\\");
            groups[i].name = split[split.length - 1];
            adds.add(groups[i]);
        }

        if (remoteMode) {
            windowManager.updateWindowGroups(adds);
        } else {
            // A group seen again is not duplicated; only its name is updated, and its window list
            // and timestamp stay as they were.
            for (WindowInfoGroup g : adds) {
                int idx = windowGroups.indexOf(g);
                if (idx == -1) {
                    windowGroups.add(g);
                }

                // Update the name of the group if found
                else {
                    windowGroups.get(idx).name = g.name;
                }
            }
        }
    }

    /**
     * Each window joins the group named by its groupId, so the group must have been opened before.
     * The group takes the window's icon hash only when one was found, while the window always
     * stores the hash, even null.
     */
    protected void onWindowsOpened(WindowInfo[] windows) {
        HashSet<String> mustFetchScales = new HashSet<String>();
        Map<Integer, Integer> adds = new HashMap<Integer, Integer>();

        List<WindowInfoGroup> groups;
        if (remoteMode) {
            groups = windowManager.getWindowGroups();
        } else {
            groups = windowGroups;
        }

        for (int i = 0; i < windows.length; ++i) {
            Logger.debug(LOG_TAG, "Window open : " + windows[i].toString());
            int parentIdx = groups.indexOf(new WindowInfoGroup(windows[i].groupId));
            if (parentIdx == -1) {
                Logger.error(LOG_TAG, "GroupId " + windows[i].groupId + " does not exist!");
                continue;
            }

            WindowInfoGroup group = groups.get(parentIdx);
            group.updateTimestamp();
            String hashScale = IconCache.findClosestIconHash(context,
                    (IconMetaData[]) windows[i].icons);
            if (hashScale != null && !IconCache.isCached(hashScale)) {
                mustFetchScales.add(hashScale);
            }
            Logger.debug(LOG_TAG, "Window " + windows[i].oid + " prefer icon hash is " + hashScale);
            if (hashScale != null) {
                group.preferedIconHash = hashScale;
            }
            windows[i].preferedIconHash = hashScale;
            group.infoList.add(windows[i]);

            adds.put(windows[i].oid, windows[i].groupId);
        }

        // Icons are requested in both modes; only the map update and page rebuild differ between
        // remote and local mode.
        fetchIcons(mustFetchScales);
        if (remoteMode) {
            windowManager.putWindowEntries(adds);
        } else {
            windowToGroupMap.putAll(adds);
            notifyDataChanged();
        }
    }

    /**
     * Skipped while the session activity reports its desktop as showing and ready. Otherwise the
     * stored count goes up by one with an asynchronous apply().
     */
    public void incrementStartCount() {
        if (context instanceof VMwareViewPcoipActivity
            && ((VMwareViewPcoipActivity)context).isDesktopShowingAndReady()) {
            return;
        }
        SharedPreferences p = context.getSharedPreferences("appshift", Context.MODE_PRIVATE);
        int count = p.getInt("StartCount", 0);
        p.edit().putInt("StartCount", count + 1).apply();
    }

    /**
     * Builds one FileItem per extension, setting only the extension, and asks the server for the
     * types in a single native call; null or empty input does nothing.
     */
    protected void fetchFileTypes(List<String> exts) {
        if (exts != null && exts.size() > 0) {
            FileItem[] newFiles = new FileItem[exts.size()];
            for (int i = 0; i < exts.size(); ++i) {
                FileItem ext = new FileItem();
                ext.extension = exts.get(i);
                newFiles[i] = ext;
            }
            getServerFileTypes(newFiles.length, newFiles);
        }
    }

    /**
     * Null or empty sets send nothing; otherwise the set becomes an array for one native request.
     */
    protected void fetchIcons(HashSet<String> hashs) {
        if (hashs != null && hashs.size() > 0) {
            String[] uniqueHashs = hashs.toArray(new String[hashs.size()]);
            getServerIcons(uniqueHashs.length, uniqueHashs);
        }
    }

    /**
     * Turns backslashes into slashes, sets the name to the last segment and maps the documents
     * root to "DOCUMENTS/". For example, with homePath "C:/Home/Docs", "C:\Home\Docs\report.txt"
     * maps to "DOCUMENTS/report.txt" with name "report.txt". A pending newPath is converted the
     * same way.
     */
    private boolean updateFileItemPaths(FileItem file, FileItemPath mappings) {
        String path = ((FileItemId) file.id).path.replaceAll("\\\\", "/");
        String[] splits = path.split("/");
        if (splits != null && splits.length > 0) {
            // String.split drops trailing empty strings, so a path made only of separators gives
            // an empty array and the file is rejected.
            file.name = splits[splits.length - 1];
            ((FileItemId) file.id).mappingPath = path.replace(homePath + "/", "DOCUMENTS/");
        } else {
            Logger.error(LOG_TAG, "Found unknown file : " + file.toString());
            return false;
        }

        // Returns true without touching the new* fields when no rename is pending.
        if (TextUtils.isEmpty(file.newPath)) {
            return true;
        }

        String newPath = file.newPath.replaceAll("\\\\", "/");
        String[] newSplits = newPath.split("/");
        if (newSplits != null && newSplits.length > 0) {
            file.newName = newSplits[newSplits.length - 1];
            file.newMappingPath = newPath.replace(homePath + "/", "DOCUMENTS/");
        } else {
            Logger.error(LOG_TAG, "Found unknown file : " + file.toString());
            return false;
        }

        return true;
    }

    /**
     * Hashes share the "appshift" preference file with "StartCount", keyed by the extension
     * itself.
     */
    public void saveIconHash(String extension, String hash) {
        context.getSharedPreferences("appshift", Context.MODE_PRIVATE).edit().putString(extension, hash)
                .apply();
    }

    /**
     * Returns an empty string, not null, when nothing is stored; callers test it with
     * TextUtils.isEmpty.
     */
    public String getIconHash(String extension) {
        return context.getSharedPreferences("appshift", Context.MODE_PRIVATE).getString(extension, "");
    }

    /**
     * Returns two groups: the favorite apps in their stored order, then every other non-folder app
     * sorted. The adapter's view mode is set from the favorite count before returning.
     */
    public List getAppPages() {
        List favItems = new ArrayList();
        List pureApps = new ArrayList();

        for (int i = 0; i < allApps.size(); i++) {
            AppShortcutInfo app = allApps.get(i);
            if (!isFavApp(app) && !app.isFolder) {
                pureApps.add(app);
            }
        }
        favItems.addAll(favApps);

        ExpandableGroupImpl favGroup = new ExpandableGroupImpl(context
                .getString(R.string.appshift_favourites), favItems, -1);
        Collections.sort(pureApps);
        ExpandableGroupImpl appsGroup = new ExpandableGroupImpl(context
                .getString(R.string.appshift_avail_apps), pureApps, -1);

        List apps = new ArrayList();
        adapter.setViewMode((favGroup.getData()).size());
        apps.add(favGroup);
        apps.add(appsGroup);
        return apps;
    }

    public void setRemoteMode(boolean mode) {
        remoteMode = mode;
    }

    /**
     * Same layout as getAppPages, built from favFiles and allFiles.
     */
    public List getFilePages() {
        List favItems = new ArrayList();
        List pureFiles = new ArrayList();

        for (int i = 0; i < allFiles.size(); i++) {
            FileItem file = allFiles.get(i);
            if (!isFavFile(file) && !file.isFolder()) {
                pureFiles.add(file);
            }
        }
        favItems.addAll(favFiles);

        ExpandableGroupImpl favGroup = new ExpandableGroupImpl(context
                .getString(R.string.appshift_favourites), favItems, -1);
        Collections.sort(pureFiles);
        ExpandableGroupImpl filesGroup = new ExpandableGroupImpl(context
                .getString(R.string.appshift_avail_files), pureFiles, -1);

        List files = new ArrayList();
        adapter.setViewMode((favGroup.getData()).size());
        files.add(favGroup);
        files.add(filesGroup);
        return files;
    }

    /**
     * Also fetches the AppShiftManager instance, so this must run before any window message that
     * uses windowManager.
     */
    public void setAdapter(AppShiftAdapter adapter) {
        this.adapter = adapter;

        windowManager = AppShiftManager.getInstance(context);
    }

    /**
     * Stops the current work queue and installs a new one, so tasks queued afterwards run on the
     * fresh queue. It clears all session lists, the paths, the agent info and the loaded flags,
     * then drops any uncommitted favorite edits.
     */
    public void reset() {
        iconCache.stop();
        iconCache = new app.task.WorkQueue();

        startMenuRoot = null;
        homePath = null;
        mAgentInfo = null;

        appsLoaded = false;
        favAppsLoaded = false;
        filesLoaded = false;
        favFilesLoaded = false;

        allApps.clear();
        windowGroups.clear();
        favApps.clear();
        allFiles.clear();
        favFiles.clear();
        knownExtensions.clear();
        windowToGroupMap.clear();
        cachedPages.clear();
        trayIcons.clear();

        clearPendingChanges();
    }

    /**
     * Rebuilds the five root entries into cachedPages and returns that same list, so a caller's
     * reference is refilled by the next call. With keepState, the expanded state is read from
     * groups 2 to 4 of the previous list; otherwise every window group and page group starts
     * collapsed.
     */
    public List getAllPages(boolean keepState) {
        boolean runningAppExpanded;
        boolean favAppExpanded;
        boolean favFileExpanded;
        if (keepState) {
            if (cachedPages.size() > 0) {
                ExpandableGroupImpl runningAppGroup = (ExpandableGroupImpl) cachedPages.get(2);
                ExpandableGroupImpl favAppGroup = (ExpandableGroupImpl) cachedPages.get(3);
                ExpandableGroupImpl favFileGroup = (ExpandableGroupImpl) cachedPages.get(4);
                runningAppExpanded = runningAppGroup.isExpanded();
                favAppExpanded = favAppGroup.isExpanded();
                favFileExpanded = favFileGroup.isExpanded();
            } else {
                runningAppExpanded = false;
                favAppExpanded = false;
                favFileExpanded = false;
            }
        } else {
            for (int i = 0; i < windowGroups.size(); i++) {
                windowGroups.get(i).isExpand = false;
            }
            runningAppExpanded = false;
            favAppExpanded = false;
            favFileExpanded = false;
        }

        // Cleared only after the old expanded state has been read from it.
        cachedPages.clear();

        // Root apps
        AppShortcutInfo rootApp = new AppShortcutInfo();
        rootApp.name = context.getString(R.string.appshift_all_programs);
        rootApp.isFolder = true;
        rootApp.isLoading = !appsLoaded;
        // The root app uses the start-menu root once apps exist; otherwise its path falls back to
        // "DOCUMENTS".
        if (allApps.size() > 0 && startMenuRoot != null) {
            rootApp.startMenuPath = startMenuRoot;
        } else {
            rootApp.startMenuPath = "DOCUMENTS";
        }
        // Every app at layer 1 is renamed to the all-programs label, so layer-one folders show
        // that title.
        for (int i = 0; i < allApps.size(); i++) {
            if (allApps.get(i).getLayerNumber() == 1) {
                allApps.get(i).name = context.getString(R.string.appshift_all_programs);
            }
        }

        // Root file
        FileItem rootFile;
        // Before any file arrives, a placeholder root with the "DOCUMENTS" mapping stands in.
        // Afterwards the first file in allFiles is used, which onFileTypesReady placed at index 0.
        if (allFiles.size() <= 0) {
            rootFile = new FileItem();
            rootFile.attribute |= 8;
            FileItemId id = new FileItemId();
            id.mappingPath = "DOCUMENTS";
            rootFile.id = id;
        } else {
            rootFile = allFiles.get(0);
        }
        rootFile.name = context.getString(R.string.appshift_my_documents);
        if (filesLoaded) {
            rootFile.isLoading = false;
        } else {
            rootFile.isLoading = true;
        }

        // Running Application
        List runningItems = new ArrayList();
        // windowGroups itself is sorted in place, not only the copy shown.
        Collections.sort(windowGroups);
        runningItems.addAll(windowGroups);

        ExpandableGroupImpl runningAppGroup = new ExpandableGroupImpl(context
                .getString(R.string.appshift_running_apps), runningItems, 4);

        if (runningAppExpanded) {
            runningAppGroup.autoExpand();
        }

        // Fav Apps
        List favAppItems = new ArrayList();
        favAppItems.addAll(favApps);
        // We'd like show an empty marker when we add a fav app.
        if (favAppsLoaded) {
            // The trailing marker is added only after favorites have loaded, so an empty group
            // shows a marker instead of nothing while loading.
            favAppItems.add(new EmptyMarker());
        }
        // The visible count is capped at 4 and does not include the marker; 2 favorites give 2 and
        // 9 give 4.
        int favAppGroupCount = clampCount(favApps.size());
        ExpandableGroupImpl favAppGroup = new ExpandableGroupImpl(context
                .getString(R.string.appshift_fav_apps), favAppItems, favAppGroupCount,
                favAppsLoaded);
        if (favAppExpanded) {
            favAppGroup.autoExpand();
        }

        // Fav Files
        List favFileItems = new ArrayList();
        favFileItems.addAll(favFiles);
        // We'd like show an empty marker when we add a fav file.
        if (favFilesLoaded) {
            favFileItems.add(new EmptyPlaceholder());
        }
        int favFileGroupCount = clampCount(favFiles.size());
        ExpandableGroupImpl favFileGroup = new ExpandableGroupImpl(context
                .getString(R.string.appshift_fav_files), favFileItems, favFileGroupCount,
                favFilesLoaded);
        if (favFileExpanded) {
            favFileGroup.autoExpand();
        }

        // This order is what hasLoadedItems and the keepState reads at indices 2 to 4 depend on.
        cachedPages.add(rootApp);
        cachedPages.add(rootFile);
        cachedPages.add(runningAppGroup);
        cachedPages.add(favAppGroup);
        cachedPages.add(favFileGroup);

        return cachedPages;
    }

    public void setSessionCallback(SessionCallback callback) {
        sessionCallback = callback;
    }

    /**
     * The query is compiled with LITERAL and CASE_INSENSITIVE, so "C++" matches "c++ tools" as
     * plain text. Folders and empty names are excluded from both result groups.
     */
    public List search(String searchString) {
        Matcher m = Pattern.compile(searchString,
                Pattern.LITERAL | Pattern.CASE_INSENSITIVE).matcher("");
        List apps = new ArrayList();
        for (int i = 0; i < allApps.size(); i++) {
            AppShortcutInfo app = allApps.get(i);
            // One Matcher is reused and reset with each name, which avoids building a new matcher
            // per item.
            m.reset(app.name);
            if (!app.isFolder && !TextUtils.isEmpty(app.name) && m.find()) {
                apps.add(app);
            }
        }
        List files = new ArrayList();
        for (int i = 0; i < allFiles.size(); i++) {
            FileItem file = allFiles.get(i);
            m.reset(file.name);
            if (!file.isFolder() && !TextUtils.isEmpty(file.name) && m.find()) {
                files.add(file);
            }
        }

        // Titles include the full match count, while the group's visible count is capped through
        // clampCount.
        String appTitle = String.format(context.getString(R.string.appshift_program_count_is), (Object)apps.size());
        ExpandableGroupImpl appGroup = new ExpandableGroupImpl(appTitle, apps, clampCount(apps.size()));
        String fileTitle = String.format(context.getString(R.string.appshift_file_count_is), (Object)files.size());
        ExpandableGroupImpl fileGroup = new ExpandableGroupImpl(fileTitle, files, clampCount(files.size()));

        List items = new ArrayList<ExpandableGroupImpl>();
        items.add(appGroup);
        items.add(fileGroup);
        return items;
    }

    /**
     * Caps a count at 4; 7 gives 4 and 3 gives 3.
     */
    private int clampCount(int length) {
        return length >= 4 ? 4
                : length;
    }

    /**
     * Click handler for the window menu; the target is the WindowInfo or WindowInfoGroup the menu
     * was opened for.
     */
    class WindowOperationListener implements View.OnClickListener {

        private Context context;
        private PopupWindow popupWindow;
        private Object target;

        public WindowOperationListener(Context context, PopupWindow popupWindow,
                Object o) {
            this.context = context;
            this.popupWindow = popupWindow;
            this.target = o;
        }

        @Override
        public void onClick(View v) {
            // The popup is dismissed after any click, including clicks on views whose id matches
            // no case.
            switch (v.getId()) {
            case R.id.view_app_minimize: {
                minimizeWindows();
                break;
            }
            case R.id.view_app_maximize: {
                maximizeWindows();
                break;
            }
            case R.id.view_app_restore: {
                restoreWindows();
                break;
            }
            case R.id.view_app_close: {
                closeWindows();
                break;
            }
            }
            popupWindow.dismiss();
        }

        /**
         * A group target applies the action to each of its windows by oid. The adapter listener is
         * notified only in local mode.
         */
        private void minimizeWindows() {
            AdapterListener listener = adapter.getListener();
            if (target instanceof WindowInfo) {
                WindowInfo info = (WindowInfo) target;
                minimizeWindow(info.oid);
            } else if (target instanceof WindowInfoGroup) {
                WindowInfoGroup group = (WindowInfoGroup) target;
                List<WindowInfo> infoList = group.infoList;
                for (int i = 0; i < infoList.size(); i++) {
                    WindowInfo info = infoList.get(i);
                    minimizeWindow(info.oid);
                }
            }
            if (!remoteMode && listener != null) {
                listener.onUnusedAction();
            }
        }

        private void maximizeWindows() {
            AdapterListener listener = adapter.getListener();
            if (target instanceof WindowInfo) {
                WindowInfo info = (WindowInfo) target;
                maximizeWindow(info.oid);
            } else if (target instanceof WindowInfoGroup) {
                WindowInfoGroup group = (WindowInfoGroup) target;
                List<WindowInfo> infoList = group.infoList;
                for (int i = 0; i < infoList.size(); i++) {
                    WindowInfo info = infoList.get(i);
                    maximizeWindow(info.oid);
                }
            }
            if (listener != null) {
                listener.onUnusedAction();
            }
        }

        private void restoreWindows() {
            AdapterListener listener = adapter.getListener();
            if (target instanceof WindowInfo) {
                WindowInfo info = (WindowInfo) target;
                restoreWindow(info.oid);
            } else if (target instanceof WindowInfoGroup) {
                WindowInfoGroup group = (WindowInfoGroup) target;
                List<WindowInfo> infoList = group.infoList;
                for (int i = 0; i < infoList.size(); i++) {
                    WindowInfo info = infoList.get(i);
                    restoreWindow(info.oid);
                }
            }
            if (listener != null) {
                listener.onUnusedAction();
            }
        }

        /**
         * In remote mode the target is stored as pending before the close requests go out;
         * onWindowsClosed clears it when the close is reported.
         */
        private void closeWindows() {
            AdapterListener listener = adapter.getListener();

            if (remoteMode) {
                windowManager.setPendingObject(target);
            }

            if (target instanceof WindowInfo) {
                WindowInfo info = (WindowInfo) target;
                closeServerWindow(info.oid);
            } else if (target instanceof WindowInfoGroup) {
                WindowInfoGroup group = (WindowInfoGroup) target;
                List<WindowInfo> infoList = group.infoList;
                for (int i = 0; i < infoList.size(); i++) {
                    WindowInfo info = infoList.get(i);
                    closeServerWindow(info.oid);
                }
            }

            if (!remoteMode && listener != null) {
                listener.onUnusedAction();
            }
        }

    }

    /**
     * Only WindowInfo and WindowInfoGroup targets open a menu. The width is 0.618 of the scaling
     * value and the x offset is a third of it; for example, 1200 gives width 741 and offset 400.
     */
    public void showWindowMenu(Context context, Rect rect, View view, Object o) {
        if (o instanceof WindowInfo || o instanceof WindowInfoGroup) {

        } else {
            return;
        }

        Logger.debug(LOG_TAG, rect.toString());
        int totalWidth = ResolutionSettings.getInstance().getScaling();
        int menuWidth = (int) (totalWidth * 0.618f);
        int xOffset = totalWidth / 3;
        int menuItemHeight = (int) context.getResources().getDimension(R.dimen.action_list_height);
        int menuHeight;

        int style;
        ViewGroup p = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.window_operations,
                null);
        View minimize = p.findViewById(R.id.view_app_minimize);
        View maximize = p.findViewById(R.id.view_app_maximize);
        View restore = p.findViewById(R.id.view_app_restore);
        View close = p.findViewById(R.id.view_app_close);

        // The height covers one item unless the server supports minimizing windows. In that case
        // it covers four items, and minimize, maximize and restore are made visible.
        int operation_mini_height = 1;
        if (mAgentInfo != null && mAgentInfo.supportMinWnd()) {
            operation_mini_height =4;
            minimize.setVisibility(View.VISIBLE);
            maximize.setVisibility(View.VISIBLE);
            restore.setVisibility(View.VISIBLE);
        }
        menuHeight = menuItemHeight * operation_mini_height;

        style = R.style.Appshift_WindowAnim_Top;
        p.setBackgroundResource(R.drawable.window_ops_above);

        // The anchor rectangle is built from the view's position in its window plus its measured
        // size.
        int location[] = new int[2];
        view.getLocationInWindow(location);
        Rect anchor = new Rect(
                location[0],
                location[1],
                location[0] + view.getMeasuredWidth(),
                location[1] + view.getMeasuredHeight());
        Logger.debug(LOG_TAG, "Anchor rect : " + anchor.toString());

        int y;
        // The menu opens on the side with more room. With anchor top 900, anchor bottom 1000 and
        // rect bottom 1200, there are 900 pixels above and 200 below, so it sits above at y = 900
        // - menuHeight.
        if (anchor.top > rect.bottom - anchor.bottom) {
            y = anchor.top - menuHeight;
        } else {
            style = R.style.Appshift_WindowAnim_Bottom;
            p.setBackgroundResource(R.drawable.window_ops_below);
            y = anchor.bottom;
        }

        popupWindow = new PopupWindow(p);
        // An empty BitmapDrawable background is set; PopupWindow needs a background for outside
        // touches to dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(style);
        popupWindow.setWidth(menuWidth);
        popupWindow.setHeight(menuHeight);
        popupWindow.showAtLocation(view, 0, xOffset, y);

        WindowOperationListener listener = new WindowOperationListener(context, popupWindow, o);
        close.setOnClickListener(listener);
        minimize.setOnClickListener(listener);
        maximize.setOnClickListener(listener);
        restore.setOnClickListener(listener);

        // Minimize and maximize are enabled or disabled only when the server supports attribute
        // changes; otherwise they stay clickable.
        if (mAgentInfo != null && mAgentInfo.supportAttrChange()) {
            updateActionState(minimize, o, ACTION_ID_MINIMIZE);
            updateActionState(maximize, o, ACTION_ID_MAXIMIZE);
        }
    }

    /**
     * A group enables the action if at least one of its windows allows it. A disabled action gets
     * the disabled text color and becomes unclickable; an enabled one keeps its color.
     */
    private void updateActionState(View view, Object object, int actionId) {
        if (view == null || object == null) {
            return;
        }

        boolean enable = false;
        if (object instanceof WindowInfo) {
            WindowInfo windowInfo = (WindowInfo) object;
            enable = canApplyAction(windowInfo, actionId);
        } else if (object instanceof WindowInfoGroup) {
            WindowInfoGroup groupInfo = (WindowInfoGroup) object;
            for (int i = 0; i < groupInfo.infoList.size(); i++) {
                WindowInfo windowInfo = groupInfo.infoList.get(i);
                if (canApplyAction(windowInfo, actionId)) {
                    enable = true;
                    break;
                }
            }
        }

        if (!enable) {
            int colorId;
            colorId = context.getResources().getColor(R.color.disabled_window_action_text);
            ((TextView) view).setTextColor(colorId);
        }

        view.setClickable(enable);
    }

    /**
     * Whichever list item is tapped, every oid in "extra_window_oids" is closed and the adapter
     * listener is told.
     */
    private Dialog createWindowOperationsDialog(final Bundle args) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(R.array.window_operations, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int[] ids = args.getIntArray("extra_window_oids");
                for (int i = 0; i < ids.length; i++) {
                    closeServerWindow(ids[i]);
                }
                AdapterListener listener = adapter.getListener();
                if (listener != null) {
                    listener.onClose();
                }
            }
        });

        final Dialog dialog = builder.create();
        // Dialog 3000 is removed on cancel and on dismiss, so the next showDialog builds it again
        // with fresh args.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ((Activity) context).removeDialog(3000);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ((Activity) context).removeDialog(3000);
            }
        });
        return dialog;
    }

    /**
     * Adds the app at the front of the list. A pending removal of the same app is cancelled, so
     * removing and then re-adding it leaves only an add pending. Apps already in favorites are
     * ignored.
     */
    public void addFavApp(AppShortcutInfo info) {
        if (!favApps.contains(info)) {
            this.favApps.add(0, info);

            if (removedFavApps.contains(info)) {
                removedFavApps.remove(info);
            }
            if (!addedFavApps.contains(info)) {
                addedFavApps.add(info);
            }
        }
    }

    public void addFavFile(FileItem info) {
        if (!favFiles.contains(info)) {
            this.favFiles.add(0, info);

            if (removedFavFiles.contains(info)) {
                removedFavFiles.remove(info);
            }
            if (!addedFavFiles.contains(info)) {
                addedFavFiles.add(info);
            }
        }
    }

    /**
     * Also called after every commit, whether or not the server accepted the lists.
     */
    public void clearPendingChanges() {
        addedFavApps.clear();
        removedFavApps.clear();
        addedFavFiles.clear();
        removedFavFiles.clear();

        favAppsReordered = false;
        favFilesReordered = false;
    }

    /**
     * Mirror of addFavApp: an add still pending is cancelled and the removal recorded; apps not in
     * favorites are ignored.
     */
    public void removeFavApp(AppShortcutInfo info) {
        if (favApps.contains(info)) {
            favApps.remove(info);

            if (addedFavApps.contains(info)) {
                addedFavApps.remove(info);
            }
            if (!removedFavApps.contains(info)) {
                removedFavApps.add(info);
            }
        }
    }

    public void removeFavFile(FileItem info) {
        if (favFiles.contains(info)) {
            favFiles.remove(info);

            if (addedFavFiles.contains(info)) {
                addedFavFiles.remove(info);
            }
            if (!removedFavFiles.contains(info)) {
                removedFavFiles.add(info);
            }
        }
    }

    /**
     * Exceptions from dismissing are caught and ignored.
     */
    public void dismissPopup() {
        try {
            if (popupWindow != null) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Both paths go through the handler, so the rebuild runs on the handler's thread whoever calls
     * this.
     */
    public void requestRefresh(boolean needRestore) {
        if (needRestore) {
            handler.sendEmptyMessage(1015);
        } else {
            handler.sendEmptyMessage(1014);
        }
    }

    /**
     * Sends the whole current list. On failure, removed apps are added back at the end and added
     * apps dropped, so membership is restored but not order.
     */
    public boolean saveFavApps() {
        boolean result = updateServerFavApps2(favApps);
        if (!result) {
            favApps.addAll(removedFavApps);
            favApps.removeAll(addedFavApps);
        }
        return result;
    }

    public boolean saveFavFiles() {
        boolean result = updateServerFavFiles2(favFiles);
        if (!result) {
            favFiles.addAll(removedFavFiles);
            favFiles.removeAll(addedFavFiles);
        }
        return result;
    }

    /**
     * Each list is sent only when it has pending edits. Pending state is cleared afterwards
     * whatever the results.
     */
    public void commitFavorites() {
        if (hasFavAppChanges()) {
            saveFavApps();
        }
        if (hasFavFileChanges()) {
            saveFavFiles();
        }
        clearPendingChanges();
    }

    /**
     * from and to are 1-based within the favorites list: moving from 1 to 3 takes the item at
     * index 0 and inserts it at index 2.
     */
    public void moveFavItem(int from, int to, Object item) {
        if (item instanceof AppShortcutInfo) {
            AppShortcutInfo temp = favApps.get(from - 1);
            favApps.remove(temp);
            favApps.add(to - 1, temp);
            favAppsReordered = true;
        } else if (item instanceof FileItem) {
            FileItem temp = favFiles.get(from - 1);
            favFiles.remove(temp);
            favFiles.add(to - 1, temp);
            favFilesReordered = true;
        }
    }

    /**
     * These native methods are provided by the native library; their results come back through the
     * handler messages.
     */
    public static native boolean openServerFiles(int length, FileItem[] files);

    public static native void getServerIcons(int length, String[] hashs);

    public static native boolean getServerFileTypes(int length, FileItem[] fileTypes);

    public static native boolean launchServerApp(int id);

    public static native boolean getServerInfo(int flag);

    public static native boolean switchToServerWindow(int oid);

    public static native boolean minimizeWindow(int oid);

    public static native boolean maximizeWindow(int oid);

    public static native boolean restoreWindow(int oid);

    public static native boolean closeServerWindow(int oid);

    /**
     * Sends the oid stored in each favorite file's FileItemId, in list order.
     */
    public boolean updateServerFavFiles2(List<FileItem> favApps2) {
        int[] ids = new int[favApps2.size()];
        for (int i = 0; i < favApps2.size(); i++) {
            ids[i] = ((FileItemId) favApps2.get(i).id).oid;
        }
        return updateServerFavFiles(ids.length, ids);
    }

    public static native boolean updateServerFavFiles(int length, int[] ids);

    public boolean updateServerFavApps2(ArrayList<AppShortcutInfo> favApps2) {
        int[] ids = new int[favApps2.size()];
        for (int i = 0; i < favApps2.size(); i++) {
            ids[i] = favApps2.get(i).oid;
        }
        return updateServerFavApps(ids.length, ids);
    }

    public static native boolean updateServerFavApps(int length, int[] ids);

    /**
     * Called once from init() before the handler is registered.
     */
    private native void loadClazz();

    /**
     * Appends each argument with StringBuilder.append, so a null argument appears as "null".
     */
    public static String concatObjects(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object object : objects) {
          sb.append(object);
        }
        return sb.toString();
    }

}
