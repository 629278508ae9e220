/*
 * Acts as a drop target shown as a labelled text view with a transition icon; attachTo must run
 * before any drag callback, since it supplies the parent drag layer, the paged view and the
 * drawable that the callbacks use. On drag start the area resets to white text and an untinted
 * drag view. onDrop paints both in the hover colour, and onDragOver drops the dragged view into
 * this area's bounds and adds its shortcut item to the paged view.
 */
package com.vmware.view.client.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class AddShortcutArea extends TextView implements DropTarget 
{
    private TransitionDrawable hoverDrawable;
    private DragLayer dragLayer;
    private PagedView pagedView;
    private Context context;

    public AddShortcutArea(Context context, AttributeSet attrs) 
    {
        this(context, attrs, 0);
    }

    public AddShortcutArea(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void attachTo(PagedView pagedView) 
    {
        this.pagedView = pagedView;
        // The paged view's parent must be a DragLayer, or this cast throws.
        this.dragLayer = (DragLayer) pagedView.getParent();

        // Takes the first non-null compound drawable, which must be a TransitionDrawable; with
        // none, hoverDrawable stays null and the drag callbacks would throw.
        Drawable[] drawables = getCompoundDrawables();
        for (int i = 0; i < drawables.length; i++) 
        {
            if (drawables[i] != null) 
            {
                hoverDrawable = (TransitionDrawable) drawables[i];
                break;
            }
        }
    }

	@Override
    public void getDropLocation(int xy[]) 
	{
		// we don't care this
	}

    @Override
    public void onDragStart(DropItemInfo item) 
    {
        item.view.setTint(Color.TRANSPARENT);
        setTextColor(Color.WHITE);
        
        // Returns the icon to its first layer, undoing any earlier hover transition.
        hoverDrawable.resetTransition();
    }

    @Override
    public void onDragEnd(DropItemInfo item) 
	{
		// we don't care this
    }
    
    @Override
    public void onDrop(DropItemInfo item) 
    {
    	DragView dragView = item.view;
		int color = context.getResources().getColor(R.color.add_shortcut_area_hover_tint);
    	dragView.setTint(color);
        setTextColor(color);
        // A duration of 0 switches to the second layer at once, with no animation.
        hoverDrawable.startTransition(0);
    }

    @Override
    public void onDragOver(DropItemInfo item) 
    {
        Rect r = new Rect();
        // The rectangle is this view's bounds as the drag layer measures them, so the dragged view
        // lands on this area.
        dragLayer.getViewRect(this, r);
        dragLayer.drop(item.view, r, null, null);

        // The drag item's tag must be a ShortcutItem, or this cast throws.
        ShortcutItem shortcutItem = (ShortcutItem) item.tag;
        pagedView.addItem(shortcutItem);
    }
}
