/*
 * Keeps the client's launchable apps and desktops and the remote session's window groups, and
 * turns them into the expandable groups shown by an AppShiftAdapter. addConnections,
 * removeConnection and touchItem maintain the launch lists, while updateWindowGroups, the
 * window-entry methods and onWindowAttributesChanged track windows and report minimize state to a
 * SessionCallback. Changes reach the screen through sendRefresh, which posts a message to an
 * internal Handler that rebuilds with buildDisplayList and notifies the adapter, so setAdapter
 * must run before a refresh is handled.
 */
package com.vmware.view.client.android.appshift;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;

import com.vmware.view.client.android.R;
import com.vmware.view.client.android.cdk.LaunchItemConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppShiftManager {

    private static AppShiftManager instance = null;
    private Context context = null;
    private AgentInfo agentInfo = null;
    private Configuration configuration;
    private AppShiftAdapter adapter;
    private AppShiftHelper.SessionCallback listener;
    /**
     * The one list instance that buildDisplayList returns; every rebuild clears and refills it in
     * place, and in keep-expand mode its old groups are read for their expanded state before the
     * clear.
     */
    private List displayItems = new ArrayList();
    /**
     * Sorted in place by buildDisplayList; updateWindowGroups merges into it and
     * removeWindowGroups takes entries out.
     */
    private ArrayList<WindowInfoGroup> windowGroups = new ArrayList<>();
    private Map<Integer, Integer> windowIdMap = new HashMap<>();
    /**
     * Each list has a matching id set below, filled together by addConnections so that ids already
     * listed are skipped.
     */
    public ArrayList<LaunchItem> appItems = new ArrayList<>();
    public ArrayList<LaunchItem> desktopItems = new ArrayList<>();
    public Set<String> appIds = new HashSet<>();
    public Set<String> desktopIds = new HashSet<>();

    /**
     * Window or window group set by setPendingObject and consumed by the next
     * onWindowAttributesChanged call, which clears it whatever the outcome.
     */
    private Object pendingObject = null;
    /**
     * False while searchItems holds a non-empty query; scheduleRefresh posts nothing until a later
     * search with an empty query sets it back.
     */
    private boolean notSearching = true;
    /**
     * Set by handleAction on action 5; until then buildDisplayList leaves out the group of current
     * window groups.
     */
    public boolean showCurrent = false;

    /**
     * Caps the count handed to the apps group: 7 items give 4, 2 items give 2; the desktop and
     * current limits apply the same cap.
     */
    private int limitAppCount(int num) {
        return num >= 4 ? 4 : num;
    }

    private int limitDesktopCount(int num) {
        return num >= 4 ? 4 : num;
    }

    /**
     * Lazily creates the single shared manager; only the Context passed on the first call is kept
     * and later arguments are ignored.
     */
    public static synchronized AppShiftManager getInstance(Context context) {
        if (instance == null) instance = new AppShiftManager(context);
        return instance;
    }

    /**
     * The no-argument constructor binds this handler to the Looper of the thread that creates the
     * manager, so rebuilds run there. Message 1001 only notifies the adapter, 1002 rebuilds
     * keeping expanded state, 1003 rebuilds with window groups collapsed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    adapter.notifyDataSetChanged();
                    break;
                case 1002:
                    adapter.setItems(buildDisplayList(true));
                    adapter.notifyDataSetChanged();
                    break;
                case 1003:
                    adapter.setItems(buildDisplayList(false));
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    private AppShiftManager(Context context) {
        this.context = context;
        configuration = context.getResources().getConfiguration();
    }

    private int countAllVisibleWindows() {
        int totalCount = 0;
        for (int count = 0, max = windowGroups.size(); count < max; count++) {
            WindowInfoGroup group = windowGroups.get(count);
            totalCount += countVisibleWindowsInGroup(group);
        }
        return totalCount;
    }

    /**
     * Counts windows in one group that are not minimized; a group of three windows with two
     * minimized gives 1, and a null group gives 0.
     */
    private int countVisibleWindowsInGroup(WindowInfoGroup window) {
        if (window == null) return 0;
        int totalCount = 0;
        for (int j = 0; j < window.infoList.size(); j++) {
            WindowInfo wi = window.infoList.get(j);
            if (!wi.isMinimized()) totalCount++;
        }
        return totalCount;
    }

    private int limitCurrentCount(int num) {
        return num >= 4 ? 4 : num;
    }

    /**
     * Returns null for a null or empty source, so the caller drops that group, and otherwise a new
     * list. The query matches literally and case-insensitively anywhere in the name, so "a.b"
     * matches "X A.B" but not "axb".
     */
    private List filterItemsByName(List items, String query) {
        if (items == null || items.size() == 0) return null;
        String s = query;
        Pattern compiled = Pattern.compile(s, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
        ArrayList<LaunchItem> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            LaunchItem item = (LaunchItem) items.get(i);
            // Items without a name are always kept, whatever the query.
            if (item.connection.name == null || item.connection.name.length() == 0) {
                list.add(item);
                continue;
            }
            Matcher matcher = compiled.matcher(item.connection.name);
            if (matcher.find()) list.add(item);
        }
        return list;
    }

    /**
     * True as soon as any attribute reports a minimized-state change; a null list gives false.
     */
    private boolean hasMinimizedAttrChange2(List<WindowAttributes> attributes) {
        if (attributes == null) return false;
        for (int i = 0; i < attributes.size(); i++) {
            WindowAttributes wa = attributes.get(i);
            if (wa.hasMinimizedAttrChange()) return true;
        }
        return false;
    }

    /**
     * Returns false when the list names the object: a WindowInfo matches on both window id and
     * group id, a WindowInfoGroup on group id alone. Any other type, including null, returns true.
     */
    private boolean isNotInAttributes(Object object, List<WindowAttributes> attributes) {
        if (object instanceof WindowInfo) {
            WindowInfo wi = (WindowInfo) object;
            int wid = wi.oid;
            int gid = wi.groupId;
            for (int i = 0; i < attributes.size(); i++) {
                WindowAttributes wa = attributes.get(i);
                if (wa.wid == wid && wa.groupId == gid) {
                    return false;
                }
            }
        } else if (object instanceof WindowInfoGroup) {
            int gid = ((WindowInfoGroup) object).oid;
            for (int i = 0; i < attributes.size(); i++) {
                WindowAttributes wa = attributes.get(i);
                if (wa.groupId == gid) return false;
            }
        }
        return true;
    }

    private synchronized void scheduleRefresh() {
        if (notSearching) sendRefresh(true);
    }

    /**
     * Drops session window state only; launch items and the display list stay.
     */
    public void reset() {
        agentInfo = null;
        windowGroups.clear();
        windowIdMap.clear();
    }

    public void setAdapter(AppShiftAdapter adapter) {
        this.adapter = adapter;
    }

    public void setAgentInfo(AgentInfo info) {
        this.agentInfo = info;
    }

    public void setListener(AppShiftHelper.SessionCallback listener) {
        this.listener = listener;
    }

    public void setPendingObject(Object object) {
        this.pendingObject = object;
    }

    /**
     * Searches only the app list and updates the timestamp of the first item with the same id;
     * desktops are not touched.
     */
    public void touchItem(LaunchItemConnection connection) {
        if (connection == null) return;
        for (int i = 0; i < appItems.size(); i++) {
            if (appItems.get(i).connection.id.equals(connection.id)) {
                appItems.get(i).updateTimestamp();
                break;
            }
        }
    }

    /**
     * Merges incoming groups by equals: unknown groups are appended and known ones only take the
     * new name. Groups missing from the argument stay, and no refresh is scheduled here.
     */
    public void updateWindowGroups(ArrayList<WindowInfoGroup> arrayList) {
        for (WindowInfoGroup array : arrayList) {
            WindowInfoGroup target = array;
            int indexOfGroup = windowGroups.indexOf(target);
            if (indexOfGroup == -1) {
                windowGroups.add(target);
            } else {
                WindowInfoGroup existing = windowGroups.get(indexOfGroup);
                existing.name = target.name;
            }
        }
    }

    public boolean hasNoVisibleWindows() {
        return countAllVisibleWindows() == 0;
    }

    /**
     * Rebuilds displayItems as up to three groups in the order current windows, apps, desktops.
     * Apps start expanded and the other two collapsed unless keepExpandState carries over the
     * previous state.
     */
    public List buildDisplayList(boolean keepExpandState) {
        boolean runningExpanded = false;
        boolean desktopsExpanded = false;
        boolean appsExpanded = true;
        // Old groups are matched to sections by header title, so a header matching none of the
        // three titles leaves the defaults.
        if (keepExpandState) {
            String runningTitle = this.context.getString(R.string.pascadia_current_connection);
            String desktopsTitle = this.context.getString(R.string.desktops_header_text);
            String appsTitle = this.context.getString(R.string.apps_header_text);
            if (this.displayItems.size() > 0) {
                int index = 0;

                for (int size = this.displayItems.size(); index < size; ++index) {
                    ExpandableGroupImpl group = (ExpandableGroupImpl) this.displayItems.get(index);
                    ListItemImpl header = (ListItemImpl) group.getItem();
                    String title = header.name;
                    if (runningTitle.equals(title)) {
                        runningExpanded = group.isExpanded();
                    } else if (desktopsTitle.equals(title)) {
                        desktopsExpanded = group.isExpanded();
                    } else if (appsTitle.equals(title)) {
                        appsExpanded = group.isExpanded();
                    }
                }
            }
        } else {
            int index = 0;

            // Without keepExpandState every window group is also marked not expanded.
            for (int size = this.windowGroups.size(); index < size; ++index) {
                this.windowGroups.get(index).isExpand = false;
            }
        }

        this.displayItems.clear();
        List currentItems = new ArrayList();
        Collections.sort(this.windowGroups);
        currentItems.addAll(this.windowGroups);
        int count = this.limitCurrentCount(currentItems.size());
        // limitCurrentCount never returns a negative value, so this group is added whenever
        // showCurrent is set, even with no window groups.
        if (count >= 0 && this.showCurrent) {
            String currentTitle = this.context.getString(R.string.pascadia_current_connection);
            ExpandableGroupImpl currentGroup = new ExpandableGroupImpl(currentTitle, currentItems, count);
            if (runningExpanded) {
                currentGroup.autoExpand();
            }

            this.displayItems.add(currentGroup);
        }

        // The apps and desktops groups wrap the live lists rather than copies, and are left out
        // when their list is empty.
        Collections.sort(this.appItems);
        List apps = this.appItems;
        count = this.limitAppCount(apps.size());
        ExpandableGroupImpl group;
        if (count > 0) {
            String appsTitle = this.context.getString(R.string.apps_header_text);
            group = new ExpandableGroupImpl(appsTitle, apps, count);
            if (appsExpanded) {
                group.autoExpand();
            }

            this.displayItems.add(group);
        }

        Collections.sort(this.desktopItems);
        List desktops = this.desktopItems;
        int desktopCount = this.limitDesktopCount(desktops.size());
        if (desktopCount > 0) {
            String desktopsTitle = this.context.getString(R.string.desktops_header_text);
            group = new ExpandableGroupImpl(desktopsTitle, desktops, desktopCount);
            if (desktopsExpanded) {
                group.autoExpand();
            }

            this.displayItems.add(group);
        }

        return this.displayItems;
    }

    /**
     * With a non-empty query, returns a new list of up to two auto-expanded groups, apps then
     * desktops, titled with match counts; displayItems is not touched. An empty or null query
     * rebuilds the normal list collapsed.
     */
    public List searchItems(String query) {
        boolean hasQuery;
        if ((query == null || query.length() == 0) ? false : true) hasQuery = true;
        else hasQuery = false;
        notSearching = !hasQuery;
        if (hasQuery) {
            List desktopResults = filterItemsByName(desktopItems, query);
            List appResults = filterItemsByName(appItems, query);
            List searchResults = new ArrayList();
            // A source list that was non-empty but matched nothing still yields a group titled
            // with a count of 0.
            if (appResults != null && appResults.size() >= 0) {
                int appCount = appResults.size();
                String groupTitle = String.format(context.getString(R.string.pascadia_app_count), appCount);
                ExpandableGroupImpl expandableGroup = new ExpandableGroupImpl(groupTitle, appResults, 4);
                expandableGroup.autoExpand();
                searchResults.add(expandableGroup);
            }
            if (desktopResults != null && desktopResults.size() >= 0) {
                int desktopCount = desktopResults.size();
                String groupTitle = String.format(context.getString(R.string.pascadia_desktop_count), desktopCount);
                ExpandableGroupImpl expandableGroup = new ExpandableGroupImpl(groupTitle, desktopResults, 4);
                expandableGroup.autoExpand();
                searchResults.add(expandableGroup);
            }
            return searchResults;
        } else {
            return buildDisplayList(false);
        }
    }

    public void clearAll() {
        reset();
        displayItems.clear();
        desktopItems.clear();
        appItems.clear();
        desktopIds.clear();
        appIds.clear();
    }

    public void sendRefresh(boolean keepExpandState) {
        if (keepExpandState) {
            this.handler.sendEmptyMessage(1002);
        } else {
            this.handler.sendEmptyMessage(1003);
        }
    }

    /**
     * Adds each new desktop or app once, keyed by id, all with one shared timestamp; repeating the
     * same connections changes nothing. A null array is ignored.
     */
    public void addConnections(LaunchItemConnection[] connections) {
        if (connections == null) return;

        long timestamp = System.currentTimeMillis();
        for (int i = 0; i < connections.length; i++) {
            if (connections[i].isDesktop() && !desktopIds.contains(connections[i].id)) {
                desktopItems.add(new LaunchItem(connections[i], timestamp));
                desktopIds.add(connections[i].id);
            } else if (connections[i].isApp() && !appIds.contains(connections[i].id)) {
                appItems.add(new LaunchItem(connections[i], timestamp));
                appIds.add(connections[i].id);
            }
        }
    }

    public ArrayList<WindowInfoGroup> getWindowGroups() {
        return windowGroups;
    }

    public Map getIdMap() {
        return windowIdMap;
    }

    /**
     * Ignored entirely while no listener is set, including action 5's state change. Action 5 shows
     * the current-window group, reports logon, bumps the start count, clears window state and
     * rebuilds collapsed; 7 and 8 only forward lock and unlock; other values do nothing.
     */
    public void handleAction(int action) {
        if (listener == null) return;
        switch (action) {
            case 5:
                showCurrent = true;
                listener.onLogon();
                AppShiftHelper.getInstance(context).incrementStartCount();
                reset();
                sendRefresh(false);
                break;
            case 7:
                listener.onLock();
                break;
            case 8:
                listener.onUnlock();
                break;
        }
    }

    /**
     * With a pending object, reports not-all-minimized only if this change names that object, then
     * clears it. Otherwise it acts only on a minimized-state change, reporting true when no
     * visible window remains in any group.
     */
    public void onWindowAttributesChanged(List<WindowAttributes> list) {
        if (pendingObject != null) {
            if (listener != null && !isNotInAttributes(pendingObject, list)) {
                listener.updateAllMinimized(false);
            }
            pendingObject = null;
        } else {
            if (!hasMinimizedAttrChange2(list)) return;
            if (listener != null) {
                listener.updateAllMinimized(countAllVisibleWindows() == 0);
            }
        }
    }

    public void refresh() {
        scheduleRefresh();
    }

    /**
     * Each key is removed from the window id map, absent keys being ignored; one refresh follows
     * the whole batch.
     */
    public void removeWindowEntries(ArrayList keys) {
        for (int index = 0; index < keys.size(); ++index) {
            Object key = keys.get(index);
            this.windowIdMap.remove(key);
        }

        this.scheduleRefresh();
    }

    public void putWindowEntries(Map entries) {
        this.windowIdMap.putAll(entries);
        this.scheduleRefresh();
    }

    public void removeWindowGroups(ArrayList groups) {
        this.windowGroups.removeAll(groups);
        this.scheduleRefresh();
    }

    // the member VMwareViewPcoipActivity calls
    /**
     * Drops one connection added by addConnections, matched by id; a null connection is ignored.
     */
    public void removeConnection(LaunchItemConnection connection) {
        if (connection == null) return;
        List<LaunchItem> items = connection.isDesktop() ? desktopItems : appItems;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).connection.id.equals(connection.id)) {
                items.remove(i);
                break;
            }
        }
        (connection.isDesktop() ? desktopIds : appIds).remove(connection.id);
    }
}
