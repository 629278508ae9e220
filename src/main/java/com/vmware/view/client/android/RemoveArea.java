/*
 * A TextView drop target for removing dragged shortcuts. attachTo must run first: it links the
 * PagedView, its DragLayer parent and a listener, and picks up the label's transition drawable.
 * onDrop tints the label and the dragged view with the hover color and starts the transition;
 * onDragStart resets them. onDragOver moves the dragged view into this area's rectangle and has
 * the listener remove the shortcut.
 */
package com.vmware.view.client.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class RemoveArea extends TextView implements DropTarget {
    private Context context;
    private DragLayer dragLayer;
    private PagedView pagedView;
    private ItemLayoutListener removeListener;
    private TransitionDrawable dropTransition;

    public RemoveArea(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemoveArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    public void onDragStart(DropItemInfo dragInfo) {
        // A transparent tint clears any hover tint left from an earlier pass.
        dragInfo.view.setTint(Color.TRANSPARENT);
        this.setTextColor(Color.WHITE);
        // Relies on attachTo having set dropTransition.
        dropTransition.resetTransition();
    }

    @Override
    public void onDragEnd(DropItemInfo dragInfo) {
    }

    public void attachTo(PagedView pagedView, ItemLayoutListener listener) {
        this.pagedView = pagedView;
        this.removeListener = listener;
        // The PagedView's parent must be a DragLayer, or this cast fails.
        this.dragLayer = (DragLayer) pagedView.getParent();
        Drawable[] compoundDrawables = this.getCompoundDrawables();
        // Takes the first non-null compound drawable, in left, top, right, bottom order, which
        // must be a TransitionDrawable.
        for (int i = 0; i < compoundDrawables.length; ++i) {
            Drawable dr = compoundDrawables[i];
            if (dr != null) {
                this.dropTransition = (TransitionDrawable) dr;
                break;
            }
        }
    }

    @Override
    public void getDropLocation(int[] location) {
    }

    @Override
    public void onDrop(DropItemInfo dragInfo) {
        DragView dragView = dragInfo.view;
        int hoverTintColor = context.getResources().getColor(R.color.remove_area_hover_tint);
        this.setTextColor(hoverTintColor);
        dragView.setTint(hoverTintColor);
        // A duration of 0 switches to the transition's second layer at once.
        dropTransition.startTransition(0);
    }

    @Override
    public void onDragOver(DropItemInfo dragInfo) {
        DragLayer layer = dragLayer;
        Rect myDropTargetPos = new Rect();
        // Gets this area's rectangle in the drag layer's coordinates, so the dragged view moves
        // into it.
        layer.getViewRect(this, myDropTargetPos);
        layer.drop(dragInfo.view, myDropTargetPos, null, null);

        // Let the listener remove the dropped shortcut
        ShortcutItem item = (ShortcutItem) dragInfo.tag;
        if (removeListener != null) {
            removeListener.removeItem(item);
        }
    }
}
