/*
 * Shows a dialog of launch items as checkable rows and stores the selection of the primary items
 * for one broker URL. Primary items can be toggled, and secondary items are shown checked and
 * locked. The constructor keeps both lists in static fields and loads any saved selection when the
 * broker's multi-launch table is enabled. onCreate merges those saved choices into the static
 * checkedStates map, and the inner adapter reads and writes that map by row position. OK saves
 * through saveChecked, and onClick(DialogInterface, int) empties checkedStates after handling a
 * button.
 */
package com.vmware.view.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vmware.view.client.android.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MultiLaunchDialog extends AlertDialog implements DialogInterface.OnClickListener {
    /**
     * Static, so this map and both lists are shared by every instance; keys are positions in
     * primaryItems and values are the current check states.
     */
    private static HashMap<Integer, Boolean> checkedStates = new HashMap<>();
    private static ArrayList<MultiLaunchItem> primaryItems = new ArrayList<>();
    private static ArrayList<MultiLaunchItem> secondaryItems = new ArrayList<>();

    private Context context;
    private String brokerUrl = null;
    private LayoutInflater inflater;
    /**
     * Stays empty unless the broker's multi-launch table is enabled; it supplies the stored
     * choices that buildCheckedMap applies.
     */
    private ArrayList<MultiLaunchItem> savedItems = new ArrayList<>();

    public MultiLaunchDialog(Context context,
                             ArrayList<MultiLaunchItem> primaryLaunchItems, ArrayList<MultiLaunchItem> secondaryLaunchItems) {
        super(context);

        this.context = context;
        inflater = LayoutInflater.from(context);
        primaryItems = primaryLaunchItems;
        secondaryItems = secondaryLaunchItems;
        // At least one list must be non-empty, since get(0) is taken from secondaryItems whenever
        // primaryItems is empty.
        brokerUrl = !primaryItems.isEmpty() ? primaryItems.get(0).brokerUrl :
            secondaryItems.get(0).brokerUrl;

        if (SharedPreferencesUtil.isMultiLaunchTableEnabled(brokerUrl))
            savedItems = DatabaseAdapter.getMultiLaunchItems(context, brokerUrl);
    }

    public class MultiLaunchAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private Context context;

        public MultiLaunchAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Primary rows come first and secondary rows follow, matching how getLaunchItem splits
            // the index.
            return primaryItems.size() + secondaryItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getLaunchItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final MultiLaunchItem item = getLaunchItem(position);
            final ViewHolder viewHolder;
            View rowView = null;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                rowView = inflater.inflate(R.layout.multi_launch_item, null);

                viewHolder.nameView = (TextView) rowView.findViewById(R.id.multi_launch_name);
                viewHolder.iconView = (ImageView) rowView.findViewById(R.id.multi_launch_icon);
                viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.multi_launch_option);
                // The box cannot be clicked by itself, so the row click listener below is the only
                // way to toggle it.
                viewHolder.checkBox.setClickable(false);

                rowView.setTag(viewHolder);
            } else {
                rowView = convertView;
                viewHolder = (ViewHolder) rowView.getTag();
            }

            // Set on every bind, not only on inflation, because a recycled row may now show a
            // different position.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.multi_launch_option);
                    // Only primary rows toggle; a tap on a secondary row leaves its locked box and
                    // checkedStates unchanged.
                    if (position < primaryItems.size()) {
                        if (checkBox.isChecked())
                            checkBox.setChecked(false);
                        else
                            checkBox.setChecked(true);

                        checkedStates.put(position, checkBox.isChecked());
                    }
                }
            });

            Bitmap bmp = BitmapFactory.decodeFile(item.iconPath);
            viewHolder.iconView.setImageBitmap(bmp);
            viewHolder.nameView.setText(item.name);

            /*
             * Items from the secondary list are always launched; their
             * check box is checked and disabled.
             */
            if (position >= primaryItems.size()) {
                viewHolder.checkBox.setChecked(true);
                viewHolder.checkBox.setEnabled(false);

            /*
             * Items from the primary list show their stored selection and
             * can be toggled.
             */
            } else {
                // Needs checkedStates to hold an entry for every primary position, which
                // buildCheckedMap provides, because a missing key would unbox null.
                viewHolder.checkBox.setChecked(checkedStates.get(position));
                viewHolder.checkBox.setEnabled(true);
            }

            return rowView;
        }
    }

    private class ViewHolder {
        public TextView nameView = null;
        public ImageView iconView = null;
        public CheckBox checkBox = null;
    }

    private void saveChecked() {
        MultiLaunchItem item;
        ArrayList<MultiLaunchItem> checkedItems = new ArrayList<>();

        // Builds one selection-only entry per primary item from its id, broker URL and current
        // check; secondary items are not stored.
        for (int i = 0; i < primaryItems.size(); i++) {
            item = getLaunchItem(i);
            checkedItems.add(new MultiLaunchItem(
                    item.id, item.brokerUrl, checkedStates.get(i)));
        }

        boolean isSaved = DatabaseAdapter.saveMultiLaunchItems(context, checkedItems);

        // After the first successful save the table is marked enabled, so later dialogs for this
        // broker load the saved choices in the constructor.
        if (!SharedPreferencesUtil.isMultiLaunchTableEnabled(brokerUrl) && isSaved)
            SharedPreferencesUtil.setMultiLaunchTableStatus(brokerUrl, true);
    }

    private MultiLaunchItem getLaunchItem(int position) {
        if (position < primaryItems.size())
            return primaryItems.get(position);
        else
            return secondaryItems.get(position - primaryItems.size());
    }

    /**
     * Each index starts at the item's own multiLaunch flag and is overridden by the first saved
     * item with the same id. For example, items A(false) and B(true) with saved B(false) give
     * {0=false, 1=false}.
     */
    private HashMap buildCheckedMap(ArrayList<MultiLaunchItem> launchItems,
                                    ArrayList<MultiLaunchItem> checkedItems) {
        HashMap<Integer, Boolean> checkedMap = new HashMap<>();
        int index = 0;

        for (MultiLaunchItem item : launchItems) {
            checkedMap.put(index, item.multiLaunch);

            for (MultiLaunchItem checkedItem : checkedItems) {
                if (item.id.equals(checkedItem.id)) {
                    checkedMap.put(index, checkedItem.multiLaunch);
                    break;
                }
            }

            index++;
        }
        return checkedMap;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                // Cancel the APPs selection
                MultiLaunchDialog.this.dismiss();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // Save APPs selection to the sqlite database
                saveChecked();
                MultiLaunchDialog.this.dismiss();
                break;
            default:
                break;
        }
        // Runs after either button, so the next dialog starts from a newly built map.
        checkedStates.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.multi_launch_view, null);

        // Setup the dialog UI
        setTitle(context.getString(R.string.multi_launch));
        // Must be filled before the adapter is attached, since getView reads it for every primary
        // row.
        checkedStates = buildCheckedMap(primaryItems, savedItems);
        MultiLaunchAdapter adapter = new MultiLaunchAdapter(context);
        ListView listView = (ListView) v.findViewById(R.id.mult_launch_list_view);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);

        setView(v);

        // Add Action Buttons
        String positiveText = context.getString(R.string.action_ok);
        String negativeText = context.getString(R.string.action_cancel);
        setButton(DialogInterface.BUTTON_POSITIVE, positiveText, this);
        setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, this);

        // Called last so that the view and buttons set above are in place when AlertDialog builds
        // its content.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void show() {
        super.show();
        // Replacing the positive button's listener after super.show() makes an OK tap run this
        // save-and-dismiss directly instead of going through onClick(DialogInterface, int).
        getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Save APPs selection to the sqlite database
                        saveChecked();
                        MultiLaunchDialog.this.dismiss();
                    }
                });
    }
}
