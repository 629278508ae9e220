/*
 * Shows a dialog preference that lists resolution strings and stores the chosen entry's index.
 * Callers supply the entries array, the summary text and a label that is written to a static field
 * of ConditionalItemAdapter. When the dialog opens, the list is built with the current index
 * checked. Tapping a row records it, marks the close as positive and dismisses the dialog, so
 * onDialogClosed can pass the index to the change listener and then store it.
 */
package com.vmware.view.client.android.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vmware.view.client.android.R;

import java.util.Arrays;

public class ResolutionListPreference extends DialogPreference {
    private String[] entries;
    private int currentIndex;
    private boolean valueSet;
    private String summary;
    private ListViewForScrollView listView;
    /**
     * The row tapped last. It starts at 0, so a positive close without a tap would pick index 0.
     */
    private int clickedIndex;

    public ResolutionListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getSelectedEntry() {
        // setEntries must have been called, and currentIndex must lie within the array, or this
        // throws.
        return entries[currentIndex];
    }

    public void setEntries(String[] entries) {
        this.entries = entries;
    }

    public void setAdapterLabel(String product) {
        // The field is static, so the label is shared by every adapter of that class, not only
        // this preference's adapter.
        ConditionalItemAdapter.product = product;
    }

    /**
     * A null clears the text, and new text replaces it. getSummary below returns this field
     * instead of the base summary.
     */
    public void setSummaryText(String summaryText) {
        if (summaryText == null && summary != null) {
            summary = null;
        } else if (summaryText != null && !summaryText.equals(summary)) {
            summary = summaryText;
        }
    }

    public void setValue(int index) {
        final boolean changed = currentIndex != index;
        // The first call always records the index, even when it equals the default 0, but
        // listeners are told only about a real change. For example, a fresh preference given
        // setValue(0) sets valueSet without notifying, and setValue(2) after that calls
        // notifyChanged.
        if (changed || !valueSet) {
            currentIndex = index;
            valueSet = true;
            if (changed) {
                notifyChanged();
            }
        }
    }

    @Override
    public CharSequence getSummary() {
        return summary;
    }

    @Override
    protected View onCreateDialogView() {
        final LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.resolutionlistview, null);
        if (view != null) {
            listView = (ListViewForScrollView) view.findViewById(R.id.list_view);
            if (entries != null) {
                // The adapter gets a copy of the array, so later setEntries calls do not affect a
                // dialog that is already open.
                listView.setAdapter(new ConditionalItemAdapter(getContext(), R.layout.item,
                        Arrays.copyOfRange(entries, 0, entries.length)));
            }
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // This row shows as selected when the dialog opens.
            listView.setItemChecked(currentIndex, true);
            return view;
        }
        else {
            return null;
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // The index is passed to the change listener as a string. It is stored only if the
        // listener accepts it. For example, tapping the third row sends "2" and then sets
        // currentIndex to 2.
        if (positiveResult && clickedIndex >= 0 && entries != null) {
            String value = String.valueOf(clickedIndex);
            if (callChangeListener(value)) {
                setValue(clickedIndex);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // This uses listView, which onCreateDialogView assigned earlier while the dialog was being
        // set up.
        if (entries == null) {
            throw new IllegalStateException(
                    "ResolutionListPreference requires an entries array.");
        }

        // Selecting an item acts as OK, so the OK button is removed
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickedIndex = position;

                DialogInterface dialog = getDialog();
                // DialogPreference records the positive button here. Dismissing afterwards
                // therefore makes onDialogClosed receive true. In the other order, the close would
                // count as negative.
                onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(null, null);
    }
}
