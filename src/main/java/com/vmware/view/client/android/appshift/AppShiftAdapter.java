/*
 * Flattens a mixed list of rows into a display list and binds each row to a layout by its runtime
 * type. The row types are app shortcuts, file items, expandable group headers, window groups,
 * launch items and two entry rows. setItems expands each ExpandableGroup into its header plus its
 * visible children, and keeps the unexpanded list so refresh can rebuild after a group is toggled.
 * openLayer moves down through folders and goBack moves back up, tracked by layerNumber and
 * currentItem, using the trees in AppShiftHelper. Edit and search modes change how rows bind and
 * what clicks do, and user actions are reported through AdapterListener.
 */
package com.vmware.view.client.android.appshift;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.Native;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.VMwareViewPcoipActivity;
import com.vmware.view.client.android.cdk.LaunchItemConnection;
import com.vmware.view.client.android.screen.DisplayLayout;
import com.vmware.view.client.android.settings.ResolutionSettings;
import com.vmware.view.client.android.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AppShiftAdapter extends BaseAdapter {
    /**
     * Only stored and returned through setViewMode and getViewMode; binding in this class does not
     * read it.
     */
    private int viewMode;

    /**
     * The flattened rows actually shown; getCount, getItem, getView and onItemClick all index into
     * it, and moveItem reorders it in place.
     */
    private List displayItems = new ArrayList();

    /**
     * The last list given to setItems, with groups still unexpanded, so refresh can re-flatten it
     * after a group's expanded state changes.
     */
    private List rootItems = new ArrayList();

    private Context context;

    private AdapterListener listener;

    /**
     * Starting pixel size for header text; bindHeader shrinks from here toward minHeaderTextSize.
     * Both values are set by loadDimensions.
     */
    private int headerTextSize;

    private int minHeaderTextSize;

    /**
     * The folder whose children are shown, or null at the root after resetState; goBack looks up
     * its parent to move up one level.
     */
    private LayerItem currentItem;

    private boolean connectionFlag;

    /**
     * Depth of the shown list, with 1 at the root. openLayer sets it to the opened item's layer
     * plus one, and goBack decrements it.
     */
    private int layerNumber = 1;

    private boolean pinned = false;

    private boolean editMode = false;

    private boolean searchMode = false;

    /**
     * Ids of launch items whose connection was started from a row click. While the list is
     * non-empty, further launch clicks are ignored, and bound rows whose id is listed show a
     * spinner.
     */
    private List<String> loadingIds = new ArrayList<>();

    private AppShiftHelper helper;

    private AppShiftManager iconLoader;

    /**
     * Fallback icons for launch items, decoded once in the constructor so binding rows does not
     * decode them again.
     */
    private final Bitmap desktopBitmap, appBitmap, w365Bitmap;

    /**
     * Connection last passed to setConnectionState; bindLaunchItem drops its id from loadingIds
     * when that row is bound.
     */
    private LaunchItemConnection launchConnection;

    /**
     * Compared with layer numbers to pick top-level icons, and passed as the item count for
     * single-item server calls.
     */
    private final int fixedValueOne = 1;
    private final int fixedValueTwo = 2;

    /**
     * Substrings findPerformanceTrayIcon matches against a tray icon's blacklist key and tooltip
     * to recognise the performance tracker icon.
     */
    private final String perfTrackerKey = "VMware.Horizon.PerformanceTracker";
    private final String perfTrackerTooltip = "VMware Horizon Performance Tracker";

    /**
     * Loads the header dimensions, takes the shared AppShiftHelper and AppShiftManager instances,
     * and decodes the three launch-item fallback bitmaps.
     */
    public AppShiftAdapter(Context context) {
        this.context = context;
        Resources res = context.getResources();
        loadDimensions(context);
        helper = AppShiftHelper.getInstance(context);
        iconLoader = AppShiftManager.getInstance(context);
        desktopBitmap = BitmapFactory.decodeResource(res, R.drawable.recent_desktop);
        appBitmap = BitmapFactory.decodeResource(res, R.drawable.standin_application);
        w365Bitmap = Utility.getBitmapFromResource(context, R.drawable.w365_desktop_icon);
    }

    /**
     * Returns navigation to the root and leaves edit and search modes. It does not change
     * displayItems, loadingIds or pinned, so the caller still has to set items and notify.
     */
    public void resetState() {
        layerNumber = 1;
        currentItem = null;
        editMode = false;
        searchMode = false;
    }

    /**
     * Re-enables launch-item clicks, because the row click handler returns early while any id is
     * listed.
     */
    public void clearLoadingIds() {
        loadingIds.clear();
    }

    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
    }

    /**
     * Re-flattens rootItems so each group's current expanded state is applied; it does not notify,
     * which is why onItemClick calls notifyDataSetChanged after it.
     */
    public void refresh() {
        setItems(rootItems);
    }

    /**
     * Builds displayItems from the given list without notifying the view. Each ExpandableGroup
     * adds its header item, then all of its data when the limit is -1 or the group is expanded,
     * else the first min(size, limit) entries. With limit 3, a collapsed group of 5 adds the
     * header plus 3 rows, and a group of 2 adds the header plus 2 rows.
     */
    public void setItems(List items) {
        displayItems.clear();

        for (int i = 0; i < items.size(); i++) {
            Object temp = items.get(i);
            if (temp instanceof ExpandableGroup) {
                ExpandableGroup group = (ExpandableGroup)temp;
                displayItems.add(group.getItem());

                List data = group.getData();
                int limit = group.getLimit();
                if (limit == -1 || group.isExpanded()) {
                    displayItems.addAll(data);
                } else {
                    limit = data.size() < limit ? data.size() : limit;
                    displayItems.addAll(data.subList(0, limit));
                }
            } else {
                displayItems.add(temp);
            }
        }

        // refresh passes rootItems itself, and clearing it here would empty the very list being
        // stored. The copy is therefore taken only when a different list arrives.
        if (rootItems != items) {
            rootItems.clear();
            rootItems.addAll(items);
        }
    }

    /**
     * Stores the connection before rebuilding the rows, so the next bindLaunchItem pass can
     * compare each row's id against it.
     */
    public void setConnectionState(boolean flag, LaunchItemConnection connection, List items) {
        connectionFlag = flag;
        launchConnection = connection;
        setItems(items);
    }

    public void setPinned(boolean flag) {
        pinned = flag;
    }

    /**
     * Called from the constructor; re-reading the dimension resources updates the header start and
     * minimum text sizes used by bindHeader.
     */
    public void loadDimensions(Context context) {
        Resources res = context.getResources();
        headerTextSize = res.getDimensionPixelSize(R.dimen.appshift_header_textsize);
        minHeaderTextSize = res.getDimensionPixelSize(R.dimen.appshift_header_min_textsize);
    }

    @Override
    public int getCount() {
        return displayItems.size();
    }

    @Override
    public Object getItem(int position) {
        return displayItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The numbers 0 to 6 match getViewTypeCount and the layouts chosen in getView, so a recycled
     * convertView always comes from a row of the same class. Other objects get -1, the Android
     * value for a view type that is not recycled.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = displayItems.get(position);
        if (item instanceof AppShortcutInfo) {
            return 0;
        } else if (item instanceof ListItem) {
            return 1;
        } else if (item instanceof EmptyMarker) {
            return 2;
        } else if (item instanceof FileItem) {
            return 3;
        } else if (item instanceof EmptyPlaceholder) {
            return 4;
        } else if (item instanceof WindowInfoGroup) {
            return 5;
        } else if (item instanceof LaunchItem) {
            return 6;
        }
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return 7;
    }

    /**
     * Inflates a layout only when no recycled view is offered, then fills it with the bind method
     * for the row's class. App shortcuts, file items and launch items share the same layout but
     * keep separate view types.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = null;
        try {
            item = displayItems.get(position);
        } catch (Exception e) {
            // No item at this position: return a plain row
            return convertView == null ? LayoutInflater.from(context).inflate(
                                                 R.layout.app_shift_item,
                                                 null) : convertView;
        }

        // Reusing convertView without a type check relies on getItemViewType giving each row class
        // its own type number.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            if (item instanceof AppShortcutInfo) {
                convertView = inflater.inflate(R.layout.app_shift_item, null);
            } else if (item instanceof ListItem) {
                convertView = inflater.inflate(R.layout.expandable_list_header, null);
            } else if (item instanceof EmptyMarker) {
                convertView = inflater.inflate(R.layout.fav_app_manage_item, null);
            } else if (item instanceof FileItem) {
                convertView = inflater.inflate(R.layout.app_shift_item, null);
            } else if (item instanceof EmptyPlaceholder) {
                convertView = inflater.inflate(R.layout.fav_app_manage_item, null);
            } else if (item instanceof WindowInfoGroup) {
                convertView = inflater.inflate(R.layout.window_group_item, null);
            } else if (item instanceof LaunchItem) {
                convertView = inflater.inflate(R.layout.app_shift_item, null);
            }
        }

        if (item instanceof AppShortcutInfo) {
            bindAppShortcut(item, convertView);
        } else if (item instanceof ListItem) {
            bindHeader(item, convertView);
        } else if (item instanceof EmptyMarker) {
            bindFavoritesItem(convertView);
        } else if (item instanceof FileItem) {
            bindFileItem(item, convertView);
        } else if (item instanceof EmptyPlaceholder) {
            bindRecentItem(convertView);
        } else if (item instanceof WindowInfoGroup) {
            bindWindowGroup(item, convertView, parent, position);
        } else if (item instanceof LaunchItem) {
            bindLaunchItem(item, convertView);
        }

        return convertView;
    }

    private void bindAppShortcut(Object obj, View view) {
        ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
        TextView text = (TextView) view.findViewById(android.R.id.text1);
        ImageView arrow = (ImageView) view.findViewById(android.R.id.icon1);
        ImageView dragHandler = (ImageView) view.findViewById(R.id.drag_handle);
        final RadioButton favView = (RadioButton) view.findViewById(R.id.fav_app_identifier);
        RadioButton searchView = (RadioButton) view.findViewById(R.id.search_edit_identifier);
        View progress = view.findViewById(android.R.id.progress);
        final AppShortcutInfo appShortcut = (AppShortcutInfo) obj;
        text.setText(appShortcut.name);

        if (appShortcut.isFolder) {
            if (appShortcut.getLayerNumber() == fixedValueOne) {
                icon.setImageResource(R.drawable.standin_all_programs);
            } else {
                icon.setImageResource(R.drawable.standin_folder);
            }
            arrow.setVisibility(View.VISIBLE);
        } else {
            arrow.setVisibility(View.GONE);
            if (appShortcut.preferedIconHash == null) {
                icon.setImageResource(R.drawable.standin_application);
            } else {
                Bitmap bitmap = IconCache.loadBitmap(appShortcut.preferedIconHash);
                if (bitmap != null) {
                    icon.setImageBitmap(bitmap);
                } else {
                    icon.setImageResource(R.drawable.standin_application);
                }
            }
        }

        // A loading row hides the arrow even for folders, so the spinner replaces it.
        if (appShortcut.isLoading) {
            progress.setVisibility(View.VISIBLE);
            arrow.setVisibility(View.GONE);
        } else {
            progress.setVisibility(View.GONE);
        }

        // Favourite state is read once per bind. The search toggle's handler uses this snapshot,
        // and the notifyDataSetChanged in that handler rebinds the row so the snapshot stays
        // current.
        final boolean isFav = helper.isFavApp(appShortcut);

        if (editMode) {
            favView.setVisibility(View.VISIBLE);
            if (isFav) {
                dragHandler.setVisibility(View.VISIBLE);
                favView.setChecked(true);
            } else {
                dragHandler.setVisibility(View.GONE);
                favView.setChecked(false);
            }

            // The edit-mode toggle goes through toggleAppFavorite, which reloads the app pages.
            // The search-mode toggle below only notifies and keeps the current list.
            favView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleAppFavorite(appShortcut);
                }
            });
        } else {
            dragHandler.setVisibility(View.GONE);
            favView.setVisibility(View.GONE);
        }

        if (searchMode) {
            searchView.setVisibility(View.VISIBLE);
            if (isFav) {
                searchView.setChecked(true);
            } else {
                searchView.setChecked(false);
            }

            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isFav) {
                        helper.removeFavApp(appShortcut);
                    } else {
                        helper.addFavApp(appShortcut);
                    }
                    notifyDataSetChanged();
                }
            });
        } else {
            searchView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills a group header. The arrow points down only for an expandable, expanded group, and the
     * spinner follows ListItemImpl.fixed.
     */
    private void bindHeader(Object obj, View view) {
        ListItem item = (ListItem) obj;
        TextView header = (TextView) view.findViewById(android.R.id.text1);
        ImageView perfIcon = (ImageView) view.findViewById(R.id.perf_track_icon);
        ImageView arrow = (ImageView) view.findViewById(android.R.id.icon);
        View progress = view.findViewById(android.R.id.progress);
        // Hidden first because a recycled header view may still show the icon from another header.
        perfIcon.setVisibility(View.GONE);
        header.setText(item.getName());
        header.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);

        // Shrink the header text until it fits or reaches the minimum size
        int size = ResolutionSettings.getInstance().getScaling();
        // Shrinks the text by one pixel per pass while the header and arrow together are wider
        // than the value from ResolutionSettings.getScaling(). Starting at 20 with a minimum of
        // 16, it tries 19, 18, 17 and 16, then stops at 16 even if the text is still too wide.
        for (int i = 1; exceedsWidth(context, size, header, arrow); i++) {
            int headerSize = headerTextSize - 1 * i;
            header.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSize);

            if (headerSize <= minHeaderTextSize) {
                break;
            }
        }

        // Only the current-connection header can show the performance tracker icon. The icon's tag
        // carries the notification that the three tray listeners read.
        if (item.getName()
                .equalsIgnoreCase(context.getString(R.string.pascadia_current_connection))) {
            TrayIconNotification notif = findPerformanceTrayIcon();
            if (notif != null) {
                perfIcon.setImageBitmap(notif.iconBitMap);
                perfIcon.setVisibility(View.VISIBLE);
                perfIcon.setTag(notif);
                perfIcon.setOnClickListener(sysTrayClickListener);
                perfIcon.setOnLongClickListener(sysTrayLongClickListener);
                perfIcon.setOnTouchListener(sysTrayTouchListener);
            }
        }

        if (item.getGroup().isExpandable() && item.getGroup().isExpanded()) {
            arrow.setImageResource(R.drawable.arrow_down);
        } else {
            arrow.setImageResource(R.drawable.arrow_right);
        }

        // The spinner is only set for ListItemImpl headers, shown when their fixed flag is true.
        if (obj instanceof ListItemImpl) {
            if (((ListItemImpl)obj).fixed) {
                progress.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills a file row, adding favourite toggles in edit mode and search mode as bindAppShortcut
     * does. The arrow appears only for folders that are not loading.
     */
    private void bindFileItem(Object obj, View view) {
        ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
        TextView text = (TextView) view.findViewById(android.R.id.text1);
        ImageView arrow = (ImageView) view.findViewById(android.R.id.icon1);
        ImageView dragHandler = (ImageView) view.findViewById(R.id.drag_handle);
        final RadioButton favView = (RadioButton) view.findViewById(R.id.fav_app_identifier);
        RadioButton searchView = (RadioButton) view.findViewById(R.id.search_edit_identifier);
        View progress = view.findViewById(android.R.id.progress);
        final FileItem fileItem = (FileItem) obj;
        text.setText(fileItem.name);
        // Icon choice: layer 1 gets the my-files icon. Otherwise a folder without a hash gets the
        // folder icon, and any item with a hash tries its cached bitmap, falling back to the icon
        // for its extension. A non-folder without a hash goes straight to the extension icon.
        if (fileItem.getLayerNumber() == fixedValueOne) {
            icon.setImageResource(R.drawable.standin_my_files);
        } else if (!fileItem.isFolder() || fileItem.preferedIconHash != null) {
            // Inside this branch the test is true exactly when preferedIconHash is non-null, since
            // a folder only reaches here with a hash.
            if (fileItem.isFolder() || fileItem.preferedIconHash != null) {
                Bitmap bitmap = IconCache.loadBitmap(fileItem.preferedIconHash);
                if (bitmap != null) {
                    icon.setImageBitmap(bitmap);
                } else {
                    loadFileIcon(fileItem.extension, icon);
                }
            } else {
                // load icon according to extension
                loadFileIcon(fileItem.extension, icon);
            }
        } else {
            icon.setImageResource(R.drawable.standin_folder);
        }

        if (fileItem.isFolder() && !fileItem.isLoading) {
            arrow.setVisibility(View.VISIBLE);
        } else {
            arrow.setVisibility(View.GONE);
        }

        if (fileItem.isLoading) {
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
        }

        // Snapshot of favourite state for this bind; the search toggle handler below acts on it,
        // then rebinds through notifyDataSetChanged.
        final boolean favorite = helper.isFavFile(fileItem);

        if (editMode) {
            favView.setVisibility(View.VISIBLE);
            if (favorite) {
                dragHandler.setVisibility(View.VISIBLE);
                favView.setChecked(true);
            } else {
                dragHandler.setVisibility(View.GONE);
                favView.setChecked(false);
            }

            favView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFileFavorite(fileItem);
                }
            });
        } else {
            dragHandler.setVisibility(View.GONE);
            favView.setVisibility(View.GONE);
        }

        if (searchMode) {
            searchView.setVisibility(View.VISIBLE);
            if (favorite) {
                searchView.setChecked(true);
            } else {
                searchView.setChecked(false);
            }

            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (favorite) {
                        helper.removeFavFile(fileItem);
                    } else {
                        helper.addFavFile(fileItem);
                    }
                    notifyDataSetChanged();
                }
            });
        } else {
            searchView.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the icon hash registered for the extension and shows its cached bitmap. When there
     * is no hash, or no cached bitmap for it, the same fallback applies: ".url" gets the link
     * icon, ".lnk" the shortcut icon, and anything else the document icon. The match is exact, so
     * ".URL" falls to the document icon.
     */
    private void loadFileIcon(String extension, ImageView imageView) {
        String iconHash = helper.getIconHash(extension);
        if (TextUtils.isEmpty(iconHash)) {
            if (".url".equals(extension)) {
                imageView.setImageResource(R.drawable.standin_link);
            } else if (".lnk".equals(extension)) {
                imageView.setImageResource(R.drawable.standin_shortcut);
            } else {
                imageView.setImageResource(R.drawable.standin_document);
            }
            return;
        }

        Bitmap bitmap = IconCache.loadBitmap(iconHash);
        if (bitmap == null) {
            if (".url".equals(extension)) {
                imageView.setImageResource(R.drawable.standin_link);
            } else if (".lnk".equals(extension)) {
                imageView.setImageResource(R.drawable.standin_shortcut);
            } else {
                imageView.setImageResource(R.drawable.standin_document);
            }
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Clicking the EmptyMarker row replaces the list with the app pages, turns on edit mode and
     * tells the listener that favourites were opened.
     */
    private void bindFavoritesItem(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setItems(helper.getAppPages());
                notifyDataSetChanged();
                editMode = true;
                if (listener != null) {
                    listener.onFavoritesOpened();
                }
            }
        });
    }

    /**
     * Clicking the EmptyPlaceholder row replaces the list with the file pages, turns on edit mode
     * and tells the listener.
     */
    private void bindRecentItem(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setItems(helper.getFilePages());
                notifyDataSetChanged();
                editMode = true;
                if (listener != null) {
                    listener.onRecentOpened();
                }
            }
        });
    }

    /**
     * The counter and arrow are shown only when the group has more than one window. When the group
     * is expanded and holds more than one window, one sub-row per window is inflated into the
     * window_info_section container.
     */
    private void bindWindowGroup(Object item, View view, ViewGroup parent, int position) {
        final View clickedView = view.findViewById(R.id.window_group);
        ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
        TextView name = (TextView) view.findViewById(android.R.id.text1);
        TextView counter = (TextView) view.findViewById(android.R.id.text2);
        ImageView arrow = (ImageView) view.findViewById(android.R.id.icon1);
        ViewGroup container = (ViewGroup) view.findViewById(R.id.window_info_section);

        final WindowInfoGroup windowInfoGroup = (WindowInfoGroup) item;
        name.setText(windowInfoGroup.name);
        if (windowInfoGroup.infoList.size() <= 1) {
            counter.setVisibility(View.GONE);
            arrow.setVisibility(View.GONE);
        } else {
            counter.setVisibility(View.VISIBLE);
            counter.setText("" + windowInfoGroup.infoList.size());
            arrow.setVisibility(View.VISIBLE);
            if (windowInfoGroup.isExpand) {
                arrow.setImageResource(R.drawable.arrow_down);
            } else {
                arrow.setImageResource(R.drawable.arrow_right);
            }
        }

        if (windowInfoGroup.preferedIconHash == null) {
            icon.setImageResource(R.drawable.standin_application);
        } else {
            Bitmap bitmap = IconCache.loadBitmap(windowInfoGroup.preferedIconHash);
            if (bitmap != null) {
                icon.setImageBitmap(bitmap);
            } else {
                icon.setImageResource(R.drawable.standin_application);
            }
        }

        // A recycled row may still hold sub-rows from another group, so the container is always
        // emptied before rebuilding.
        container.removeAllViews();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (windowInfoGroup.isExpand && (windowInfoGroup.infoList.size() > fixedValueOne)) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            for (int i = 0; i < windowInfoGroup.infoList.size(); i++) {
                View subView = inflater.inflate(R.layout.window_info_item, null);
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                // Each sub-row is measured with the screen size as an upper bound before it is
                // added to the container.
                subView.measure(View.MeasureSpec.makeMeasureSpec(width,
                                                                 View.MeasureSpec.AT_MOST),
                                View.MeasureSpec.makeMeasureSpec(height,
                                                                 View.MeasureSpec.AT_MOST));

                ImageView subIcon = (ImageView) subView.findViewById(android.R.id.icon);
                TextView subName = (TextView) subView.findViewById(android.R.id.text1);
                final WindowInfo windowInfo = windowInfoGroup.infoList.get(i);
                subName.setText(windowInfo.title);
                if (windowInfo.preferedIconHash == null) {
                    subIcon.setImageResource(R.drawable.standin_application);
                } else {
                    Bitmap bitmap = IconCache.loadBitmap(windowInfo.preferedIconHash);
                    if (bitmap != null) {
                        subIcon.setImageBitmap(bitmap);
                    } else {
                        subIcon.setImageResource(R.drawable.standin_application);
                        AppShiftHelper.getServerIcons(fixedValueOne,
                                                      new String[] {windowInfo.preferedIconHash});
                    }
                }

                container.addView(subView);

                subView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A sub-row click switches to that window; on failure a toast shows the
                        // window's oid.
                        boolean ret = AppShiftHelper.switchToServerWindow(windowInfo.oid);
                        if (ret) {
                            listener.onWindowSwitched(windowInfo);
                        } else {
                            String errMsg = context.getString(
                                    R.string.appshift_switch_window_failed_msg,
                                    windowInfo.oid);
                            Toast.makeText(context,
                                           errMsg,
                                           Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                subView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (listener != null) {
                            listener.onWindowLongClick(position, v, windowInfo);
                        }
                        return true;
                    }
                });

                // On supported systems a secondary mouse-button press on a sub-row acts like a
                // long click.
                if (Utility.isSupportedOs()) {
                    subView.setOnGenericMotionListener(
                        new View.OnGenericMotionListener() {
                            public boolean onGenericMotion(View v, MotionEvent me) {
                                if (me.getAction() == MotionEvent.ACTION_BUTTON_PRESS &&
                                        me.getActionButton() == MotionEvent.BUTTON_SECONDARY) {
                                    if (listener != null) {
                                        listener.onWindowLongClick(position, v, windowInfo);
                                    }
                                    return true;
                                }
                                return false;
                            }
                        }
                    );
                }
            }
        }

        // With a single window, a click switches straight to it. With several, the click toggles
        // expansion; on expanding, the first other expanded group found is collapsed and the
        // search stops there.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (windowInfoGroup.infoList.size() == 1) {
                    WindowInfo info = windowInfoGroup.infoList.get(0);
                    boolean ret = AppShiftHelper.switchToServerWindow(info.oid);
                    if (ret) {
                        listener.onWindowSwitched(info);
                    } else {
                        String errMsg = context.getString(
                                R.string.appshift_switch_window_failed_msg,
                                info.oid);
                        Toast.makeText(context,
                                       errMsg,
                                       Toast.LENGTH_SHORT).show();
                    }
                } else if (windowInfoGroup.infoList.size() > 1) {
                    windowInfoGroup.isExpand = !windowInfoGroup.isExpand;
                    if (windowInfoGroup.isExpand) {
                        for (int i = 0; i < displayItems.size(); i++) {
                            Object tmp = displayItems.get(i);
                            if (tmp != windowInfoGroup &&
                                    (tmp instanceof WindowInfoGroup)) {
                                WindowInfoGroup tmpGroup = (WindowInfoGroup) tmp;
                                if (tmpGroup.isExpand) {
                                    tmpGroup.isExpand = false;
                                    break;
                                }
                            }
                        }
                    }
                    notifyDataSetChanged();
                }
            }
        });

        // The anchor handed to onGroupLongClick is captured at bind time: the inner window_group
        // view when expanded, the whole row otherwise.
        final View leftView = windowInfoGroup.isExpand ?
                              clickedView : view;
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onGroupLongClick(position, leftView, windowInfoGroup);
                }
                return true;
            }
        });

        if (Utility.isSupportedOs()) {
            view.setOnGenericMotionListener(new View.OnGenericMotionListener() {
                public boolean onGenericMotion(View v, MotionEvent me) {
                    if (me.getAction() == MotionEvent.ACTION_BUTTON_PRESS &&
                            me.getActionButton() == MotionEvent.BUTTON_SECONDARY) {
                        if (listener != null) {
                            listener.onGroupLongClick(position, leftView, windowInfoGroup);
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The icon comes from a pending local file path supplied by the activity, which must be a
     * VMwareViewPcoipActivity for the casts to succeed. When that gives no bitmap, desktops get
     * the W365 or the plain desktop bitmap depending on their source, and apps get the app bitmap.
     */
    private void bindLaunchItem(Object obj, View view) {
        ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
        TextView text = (TextView) view.findViewById(android.R.id.text1);
        ImageView arrow = (ImageView) view.findViewById(android.R.id.icon1);
        final View progress = view.findViewById(android.R.id.progress);
        final LaunchItemConnection connection = ((LaunchItem) obj).connection;
        text.setText(connection.name);

        Bitmap bitmap = null;
        String localIconPath = ((VMwareViewPcoipActivity) context).getPendingValue(connection.id);
        if (localIconPath != null) {
            bitmap = BitmapFactory.decodeFile(localIconPath);
            if (bitmap != null) {
                icon.setImageBitmap(bitmap);
            }
        }

        if (bitmap == null) {
            if (connection.isDesktop()) {
                if (connection.source
                        == LaunchItemConnection.LaunchItemSource.LaunchItemSourceW365.value()) {
                    icon.setImageBitmap(w365Bitmap);
                } else {
                    icon.setImageBitmap(desktopBitmap);
                }
            } else if (connection.isApp()) {
                icon.setImageBitmap(appBitmap);
            }
        }

        // When the bound row is the connection last passed to setConnectionState, its id leaves
        // loadingIds so its spinner stops.
        if (launchConnection != null && connection.id.equals(launchConnection.id)) {
            loadingIds.remove(connection.id);
        }

        if (loadingIds.contains(connection.id)) {
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any pending launch blocks new ones, so only one launch-item connection is
                // started at a time until loadingIds is emptied.
                if (!loadingIds.isEmpty()) {
                    return;
                }
                progress.setVisibility(View.VISIBLE);
                loadingIds.add(connection.id);
                ((VMwareViewPcoipActivity) context).connectLaunchItem(connection);
            }
        });
    }

    /**
     * Converts the icon's window position into the native coordinate space. The visible action bar
     * height is subtracted from y, then each axis is divided by its DisplayLayout scale product.
     * For example, pos y 300, a bar of 100 and zoomScaleY * fitScaleY of 2 give y = 100. Nothing is sent
     * unless the context is an AppCompatActivity.
     */
    private void sendTrayIconEventAt(View view, String key, Context context) {
        ImageView nativeDialogIconView = (ImageView) view.findViewById(R.id.perf_track_icon);
        int[] pos = new int[2];
        nativeDialogIconView.getLocationInWindow(pos);

        if (context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) this.context;
            ActionBar actionBar = activity.getSupportActionBar();
            int actionBarHeight = (null == actionBar || !actionBar.isShowing()) ?
                0 : actionBar.getHeight();
            final DisplayLayout inst = DisplayLayout.getInstance();
            // Dividing by zoom times fit scale gives the icon's position in native coordinates;
            // for example, x 400 with a product of 2 gives 200.
            float x = pos[0] / (inst.zoomScaleX * inst.fitScaleX);
            float y = (pos[1] - actionBarHeight) / (inst.zoomScaleY * inst.fitScaleY);

            Native.getInstance().nativeSendEventToSysTrayIcon(key,
                                                    2,
                                                    (int) x,
                                                    (int) y);
            if (listener != null) {
                listener.onItemLaunched();
            }
        }
    }

    /**
     * Scans every tray icon for the tracker's key or tooltip. When several match, the last one in
     * map iteration order is returned; when none match, the result is null.
     */
    private TrayIconNotification findPerformanceTrayIcon() {
        Map<String,TrayIconNotification> map =
            AppShiftHelper.getInstance(context).trayIcons;
        TrayIconNotification perfIcon = null;
        for (TrayIconNotification icon : map.values()) {
            if (icon.blackListKey.contains(perfTrackerKey) ||
                icon.tooltip.contains(perfTrackerTooltip)) {
                    perfIcon = icon;
            }
        }
        return perfIcon;
    }

    /**
     * A tap sends event code 1 with zero coordinates for the icon hash stored in the tag. Long
     * clicks and secondary-button presses go through sendTrayIconEventAt instead.
     */
    private View.OnClickListener sysTrayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TrayIconNotification msg = null;
            if (view.getTag() instanceof TrayIconNotification) {
                msg = (TrayIconNotification) view.getTag();
            }
            if (msg == null) {
                return;
            }

            Native.getInstance().nativeSendEventToSysTrayIcon(msg.hash,
                                                    1,
                                                    0,
                                                    0);
            if (listener != null) {
                listener.onItemLaunched();
            }
        }
    };

    private View.OnLongClickListener sysTrayLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            TrayIconNotification msg = null;
            if (view.getTag() instanceof TrayIconNotification) {
                msg = (TrayIconNotification) view.getTag();
            }
            if (msg == null) {
                return true;
            }

            sendTrayIconEventAt(view, msg.hash, context);
            return true;
        }
    };

    /**
     * Handles only ACTION_DOWN with the secondary button held. Returning false for everything else
     * lets the click and long-click listeners still run.
     */
    private View.OnTouchListener sysTrayTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if ((event.getAction() == MotionEvent.ACTION_DOWN) &&
                (event.getButtonState() == MotionEvent.BUTTON_SECONDARY)) {
                TrayIconNotification msg = null;
                if (view.getTag() instanceof TrayIconNotification) {
                    msg = (TrayIconNotification) view.getTag();
                }
                if (msg == null) {
                    return false;
                }

                sendTrayIconEventAt(view, msg.hash, context);
                return true;
            }
            return false;
        }
    };

    /**
     * Measures each view within screen-size bounds and adds its width plus left and right margins.
     * Each view's layout params must be MarginLayoutParams. A 150 px header with 10 px of margins
     * and a 24 px arrow with 8 px gives 192, which exceeds a width of 180.
     */
    private boolean exceedsWidth(Context context, int width, View... views) {
        int sum = 0;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int wSpec = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST);
        int hSpec = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST);
        for (int i = 0; i < views.length; i++) {
            views[i].measure(wSpec, hSpec);
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) views[i].getLayoutParams();
            sum += views[i].getMeasuredWidth() + mp.leftMargin + mp.rightMargin;
        }
        return (sum > width);
    }

    /**
     * Finds the item's children in the helper's full app or file tree, sorts them and shows them.
     * It then sets the layer to the item's layer plus one and reports the change as (item, new
     * layer - 1, new layer). An item of any other type is logged and leaves the state unchanged.
     */
    private void openLayer(LayerItem item) {
        List next = null;
        if (item instanceof AppShortcutInfo) {
            next = ((AppShortcutInfo) item).findChild(helper.allApps);
        } else if (item instanceof FileItem) {
            next = ((FileItem) item).findChild(helper.allFiles);
        } else {
            Logger.error("AppShiftAdapter", "Try to get next layer of unknown item!");
            return;
        }

        // The children must be mutually Comparable for this sort.
        Collections.sort(next);

        setItems(next);
        notifyDataSetChanged();

        layerNumber = item.getLayerNumber() + 1;
        currentItem = item;
        if (listener != null) {
            listener.onLayerChanged(item, layerNumber - 1, layerNumber);
        }
    }

    /**
     * Removes the object at from, then inserts it at to, counted after the removal; [A, B, C]
     * moved from 0 to 2 becomes [B, C, A]. The helper is then told, so the stored favourite order
     * matches the shown order.
     */
    public void moveItem(int from, int to) {
        Object obj = displayItems.get(from);
        displayItems.remove(obj);
        displayItems.add(to, obj);

        helper.moveFavItem(from, to, obj);
    }

    public AdapterListener getListener() {
        return listener;
    }

    /**
     * Returns a new list holding the same row objects, so later changes to displayItems do not
     * alter the caller's list.
     */
    public List copyItems() {
        List ret = new ArrayList();
        ret.addAll(displayItems);
        return ret;
    }

    public int getViewMode() {
        return viewMode;
    }

    public int getRootLayer() {
        return 0;
    }

    public LayerItem getCurrentItem() {
        return currentItem;
    }

    /**
     * At layer 2 or lower, control goes to the listener's onRootBack. Otherwise the parent's
     * children are shown sorted and the layer is decremented; from layer 3 the listener gets
     * (parent, 3, 2).
     */
    public void goBack() {
        if (layerNumber - 1 <= 1) {
            notifyBackToRoot();
            return;
        }

        LayerItem previous = null;
        if (currentItem instanceof AppShortcutInfo) {
            previous = ((AppShortcutInfo) currentItem).findParent(helper.allApps);
        } else if (currentItem instanceof FileItem) {
            previous = ((FileItem) currentItem).findParent(helper.allFiles);
        }

        // A current item with no parent in the helper's tree, or with no current item at all, also
        // returns to the root.
        if (previous == null) {
            notifyBackToRoot();
            return;
        }

        List list = null;
        if (currentItem instanceof AppShortcutInfo) {
            list = previous.findChild(helper.allApps);
        } else if (currentItem instanceof FileItem) {
            list = previous.findChild(helper.allFiles);
        }

        // currentItem moves to the parent so that a further goBack climbs from there.
        currentItem = previous;
        Collections.sort(list);
        setItems(list);
        notifyDataSetChanged();
        int fromLayer = layerNumber;
        layerNumber--;

        if (listener != null) {
            listener.onLayerChanged(previous, fromLayer, layerNumber);
        }
    }

    public boolean isPinned() {
        return pinned;
    }

    /**
     * Rows that are loading are ignored. Folders open a deeper layer, and leaves in edit mode
     * toggle their favourite state. Other apps are launched, and other files are opened one at a
     * time, with onFileOpened sent only when opening reports success.
     */
    public void onItemClick(int position) {
        final Object item = displayItems.get(position);
        if (item instanceof AppShortcutInfo) {
            AppShortcutInfo info = (AppShortcutInfo) item;
            if (info.isLoading) {
                return;
            }
            if (info.isFolder) {
                openLayer(info);
            } else {
                // may toggle the favorites in edit-mode
                if (editMode) {
                    toggleAppFavorite(info);
                } else {
                    Logger.debug("AppShiftAdapter", "Launch app : " + info.toString());
                    AppShiftHelper.launchServerApp(info.oid);

                    if (listener != null) {
                        listener.onItemLaunched();
                    }
                }
            }
        } else if (item instanceof FileItem) {
            FileItem fileItem = (FileItem) item;
            if (fileItem.isLoading) {
                return;
            }
            if (fileItem.isFolder()) {
                openLayer(fileItem);
            } else {
                // may toggle the favorites in edit-mode
                if (editMode) {
                    toggleFileFavorite(fileItem);
                } else {
                    Logger.debug("AppShiftAdapter", "Open file : " + fileItem.toString());
                    if (AppShiftHelper.openServerFiles(fixedValueOne, new FileItem[]{fileItem})) {
                        if (listener != null) {
                            listener.onFileOpened(fileItem);
                        }
                    }
                }
            }
        } else if (item instanceof ListItem) {
            // A header click flips an expandable group and re-flattens rootItems; a header of a
            // non-expandable group does nothing.
            ExpandableGroup group = ((ListItem) item).getGroup();
            if (group.isExpandable() && group.isExpanded()) {
                group.collapse();
                refresh();
                notifyDataSetChanged();
            } else if (group.isExpandable() && !group.isExpanded()) {
                group.expand();
                refresh();
                notifyDataSetChanged();
            }
        }
    }

    private void notifyBackToRoot() {
        listener.onRootBack();
    }

    /**
     * Flips the app's favourite state, then reloads the app pages so the list shows the updated
     * favourites.
     */
    private void toggleAppFavorite(AppShortcutInfo info) {
        boolean rs = helper.isFavApp(info);
        if (rs) {
            helper.removeFavApp(info);
        } else {
            helper.addFavApp(info);
        }
        setItems(helper.getAppPages());
        notifyDataSetChanged();
    }

    /**
     * Flips the file's favourite state, then reloads the file pages so the list shows the result.
     */
    private void toggleFileFavorite(FileItem fileItem) {
        if (helper.isFavFile(fileItem)) {
            helper.removeFavFile(fileItem);
        } else {
            helper.addFavFile(fileItem);
        }
        setItems(helper.getFilePages());
        notifyDataSetChanged();
    }

    /**
     * Callbacks to the host screen for navigation, launches, window switching and long-click
     * menus; onLayerChanged receives the layer numbers before and after the move.
     */
    public interface AdapterListener {
        void onLayerChanged(LayerItem item, int fromLayer, int toLayer);
        void onFavoritesOpened();
        void onRecentOpened();
        void onRootBack();
        void onFileOpened(FileItem item);
        void onWindowSwitched(WindowInfo info);
        void onWindowLongClick(int position, View view, WindowInfo info);
        void onItemLaunched();
        void onGroupLongClick(int position, View view, WindowInfoGroup group);
        void onClose();
        void onUnusedAction();
    }
}
