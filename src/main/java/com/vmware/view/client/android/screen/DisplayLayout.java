/*
 * Holds the shared screen state of a remote desktop session in one instance: the local displays
 * with their frame bitmaps and their rects in the remote frame, plus cursor, zoom and scroll
 * values and a bitmap cache keyed by CodecQuery. registerDisplay adds or updates a DisplayInfo for
 * each DesktopView and lays all displays out in one row. arrangeDisplays then moves extended
 * displays around the primary one and works out the union size. The rects in displayRects are the
 * same objects as each DisplayInfo.rect until arrangeDisplays copies them, so moving one moves the
 * other. reset returns most fields to their start values.
 */
package com.vmware.view.client.android.screen;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.Native;
import com.vmware.view.client.android.SessionActivity;
import com.vmware.view.client.android.util.Utility;

import ralvatro.CodecQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every caller shares the one instance from getInstance, and most fields are public with no
 * accessors, so the only locking here is in getInstance and in DisplayInfo's bitmap methods.
 */
public final class DisplayLayout {

    private static final DisplayLayout instance = new DisplayLayout();

    /**
     * A copy-on-write list, so a loop over it sees a fixed snapshot even if a display is added
     * meanwhile; arrangeDisplays and getViewAtTouch treat index 0 as the primary display.
     */
    public List<DisplayInfo> displays = new CopyOnWriteArrayList<>();
    /**
     * Holds one rect per display, at the same index as displays; registerDisplay reallocates the
     * array only when a display is added, but rebuilds every entry on each call.
     */
    public Rect[] displayRects;
    /**
     * Keyed by topology index; registerDisplay links an entry's display when a view registers
     * under that index, and arrangeDisplays moves only entries that have a display.
     */
    public Map<Integer, ExtendedDisplay> extendedDisplays = new ConcurrentHashMap<>();
    public Map<CodecQuery, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Set by registerDisplay only while the list is empty; reset does not clear it.
     */
    public DesktopView primaryView;

    public float touchX, touchY;
    public int viewWidth, viewHeight;
    public int gapX, gapY;
    public int originX, originY;
    public int cursorX, cursorY;
    public float zoomScaleX = 1.0f;
    public float zoomScaleY = 1.0f;
    public float minZoomScaleX = 1.0f;
    public float minZoomScaleY = 1.0f;
    public float fitScaleX = 1.0f;
    public float fitScaleY = 1.0f;
    /**
     * Sum of all slot widths from registerDisplay, which is the row's width before arrangeDisplays
     * moves anything.
     */
    public int totalWidth;
    public float dragOffsetX;
    public float dragOffsetY;
    /**
     * Size of the union of all display rects, computed by arrangeDisplays; it is 0 before that and
     * after reset.
     */
    public int unionWidth = 0;
    public int unionHeight = 0;
    /**
     * Tallest slot height, set by registerDisplay.
     */
    public int maxHeight;
    public int scrollX, scrollY;
    public int remoteWidth = 1;
    public int remoteHeight = 1;
    public float panX, panY;
    public boolean layoutReady;
    public boolean pointerVisible = true;
    public boolean forceRedraw = false;
    public boolean autoLayout = true;
    public boolean visible = true;
    public boolean sizeLocked = false;
    public boolean inputGrabbed = false;
    public boolean fullscreen = false;
    public boolean cursorGrabbed = false;
    public boolean softKeyboard = false;
    public boolean clipping = false;
    public boolean rotated = false;
    public float zoomX, zoomY;
    public boolean updatingRects = false;
    public boolean scrolling = false;
    public boolean zooming = false;
    public boolean closing = false;
    public boolean suspended = false;
    public boolean connected = false;
    public int[] pixelBuffer;
    public boolean cursorHidden = false;
    /**
     * Two entries, read through getPointerScale; reset sets both to 1.
     */
    public float[] pointerScale = new float[2];
    public int[] gridIndices;
    public int gridCount;
    public Bitmap frameBitmap;
    /** A desktop session runs in this process (DesktopHelper); the settings screens read it. */
    public boolean pendingRedraw;
    public int viewWidthPx, viewHeightPx;
    public boolean bitmapsReady;
    public Rect[] sortedRects;
    public Rect[] spareRects;
    /** The remote cursor's shape, set by NativeCallback.nativeCallback_DefineCursor. */
    public int cursorWidth, cursorHeight;
    public int cursorHotspotX, cursorHotspotY;
    public boolean cursorVisible;
    public int[] cursorPixels;
    /** The in-process session's state (DesktopHelper): the size asked of the remote side, DeX and display modes. */
    public int expectedWidth, expectedHeight;
    public boolean resizePending;
    public boolean dexDisplayActive;
    public boolean displayAttached;
    public boolean displayRestartPending;
    public boolean standbyReady;
    public boolean orientationChanged;
    public boolean needsRelayout;

    public SessionActivity session;


    public static class ExtendedDisplay {
        public DisplayInfo display;
        /**
         * arrangeDisplays sets this once it finds a spot and then skips the entry on later calls;
         * only reset, which drops all entries, removes it.
         */
        public boolean placed;
        /**
         * Used here only in the log line written when no position can be found.
         */
        public Point offset = new Point();
        public SessionActivity session;
    }

    /**
     * rect is the display's place in the remote frame and index its position in displays;
     * viewWidth and viewHeight are the view's size when it registered, and slotWidth and
     * slotHeight are the frame size the bitmap is made with.
     */
    public static class DisplayInfo {
        public Rect rect = new Rect();
        public DesktopView view;
        public int index;
        public int viewWidth;
        public int viewHeight;
        public int slotWidth;
        public int slotHeight;
        public Bitmap bitmap;
        public boolean visible;
        /**
         * Set by invalidateDisplays while the display overlaps the viewport, and cleared with one
         * more invalidate once it stops overlapping.
         */
        public boolean dirty;

        public void recycleBitmap() {
            // Both bitmap methods lock on this DisplayInfo, so a recycle and a create on different
            // threads cannot interleave.
            synchronized (this) {
                // A bitmap that is already recycled is skipped; the field is set to null so
                // registerDisplay sees that no bitmap exists.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
        }

        public void createBitmap() {
            synchronized (this) {
                // A zero or negative slot size leaves bitmap unchanged, which is null after
                // recycleBitmap; registerDisplay then tries again on its next call, because it
                // rebuilds whenever bitmap is null.
                if (slotWidth > 0 && slotHeight > 0) {
                    bitmap = Bitmap.createBitmap(slotWidth, slotHeight, Bitmap.Config.ARGB_8888);
                    // Marks every pixel as opaque, which lets the framework skip alpha blending
                    // when it draws the bitmap.
                    bitmap.setHasAlpha(false);
                }
            }
        }
    }

    // Orders the first count entries so that the comparator's preferred rect comes first.
    private static void sortRects(Rect[] rects, int count, RectComparator comparator) {
        // A swap happens whenever compare(rects[i], rects[j]) is true; with isBottomLess, bottoms
        // 10, 30, 20 become 30, 10, 20 and then 30, 20, 10, so the largest bottom ends up first.
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                if (comparator.compare(rects[i], rects[j])) {
                    Rect temp = rects[i];
                    rects[i] = rects[j];
                    rects[j] = temp;
                }
            }
        }
    }

    /**
     * The instance is created when the class loads, so every call returns the same object.
     */
    public static synchronized DisplayLayout getInstance() {
        return instance;
    }

    private DisplayLayout() {}

    /**
     * Displays are matched by view identity. The first view ever registered becomes primaryView.
     * width and height are the slot (frame) size, not the view size; the view draws the display's
     * frame bitmap of that size, made here. A new display is linked to an
     * ExtendedDisplay only if one already exists under topologyIndex.
     */
    public void registerDisplay(DesktopView v, int width, int height, int topologyIndex) {
        // This is checked before the new view is added, so primaryView changes only when the list
        // is empty, for example straight after reset.
        if (displays.size() == 0) {
            primaryView = v;
        }
        boolean exists = false;
        for (DisplayInfo d : displays) {
            if (v == d.view) {
                d.viewWidth = v.getWidth();
                d.viewHeight = v.getHeight();
                // The bitmap is rebuilt when the slot size changes or none exists; an unchanged
                // size keeps the old bitmap and its pixels.
                if (d.slotWidth != width || d.slotHeight != height || d.bitmap == null) {
                    d.slotWidth = width;
                    d.slotHeight = height;
                    d.recycleBitmap();
                    d.createBitmap();
                }
                exists = true;
                break;
            }
        }
        if (!exists) {
            DisplayInfo info = new DisplayInfo();
            info.viewWidth = v.getWidth();
            info.viewHeight = v.getHeight();
            info.slotWidth = width;
            info.slotHeight = height;
            info.view = v;
            info.createBitmap();
            v.displayInfo = info;
            displays.add(info);
            // The array grows only here, and the loop below fills every slot.
            displayRects = new Rect[displays.size()];
            // A display that registers before its topology entry exists stays unlinked, and
            // arrangeDisplays will not move it.
            ExtendedDisplay extended = extendedDisplays.get(topologyIndex);
            if (extended != null) {
                extended.display = info;
            }
        }
        // Lay the displays out side by side from left to right.
        int offsetX = 0;
        int maxHeight = 0;
        // Each rect starts where the previous one ended: slots of 1920x1080 and then 1280x1024
        // give (0,0,1920,1080) and (1920,0,3200,1024), with maxHeight 1080 and totalWidth 3200.
        for (int i = 0; i < displays.size(); i++) {
            DisplayInfo info = displays.get(i);
            displayRects[i] = new Rect();
            Rect r = displayRects[i];
            r.left = offsetX;
            r.top = 0;
            offsetX += info.slotWidth;
            r.right = offsetX;
            r.bottom = info.slotHeight;
            if (maxHeight < r.bottom) {
                maxHeight = r.bottom;
            }
            // info.rect and displayRects[i] become the same object here, so arrangeDisplays moves
            // both at once.
            info.rect = r;
            // index follows list order, so it is rewritten for every display on each call.
            info.index = i;
        }
        this.maxHeight = maxHeight;
        totalWidth = offsetX;
    }

    public void setCursorHidden(boolean hidden) {
        // Outside multi-window mode the flag is left as it is and the native side is not told.
        if (!Utility.isMultiWindowAvailable()) return;
        // Only a change is passed on, so calling again with the same value makes no native call.
        if (cursorHidden != hidden) {
            cursorHidden = hidden;
            Native.getInstance().nativeSetColorCursorEnabled(!cursorHidden);
        }
    }

    public void invalidateDisplays() {
        // With a single display there is no viewport test, and that display is always redrawn.
        if (displays.size() == 1) {
            displays.get(0).view.postInvalidate();
            return;
        }
        // The visible area in frame coordinates: viewWidth by viewHeight with its top-left corner
        // at originX, originY.
        Rect viewRect = new Rect(originX, originY, viewWidth + originX, viewHeight + originY);
        for (DisplayInfo d : displays) {
            // Rect.intersects ignores edges that only touch, so with a viewport of (0,0,1920,1080)
            // a display at (1920,0,3200,1024) counts as outside; if it was dirty it gets one last
            // redraw and loses the mark, and if it was clean it is left alone.
            if (Rect.intersects(d.rect, viewRect)) {
                d.dirty = true;
                d.view.postInvalidate();
            } else if (d.dirty) {
                d.dirty = false;
                d.view.postInvalidate();
            }
        }
    }

    /**
     * Only the first count entries are tested, which are the rects placed so far.
     */
    private static boolean intersectsAny(Rect target, Rect[] others, int count) {
        for (int i = 0; i < count; i++) {
            if (Rect.intersects(target, others[i])) return true;
        }
        return false;
    }

    // Places each extended display, nearest first, against the already placed ones
    // along the line from the primary display's centre to its own centre.
    public void arrangeDisplays() {
        // positions holds the rects placed so far, starting with the primary; while display i is
        // being placed only the first i entries are valid, and sortRects reorders them in place.
        Rect[] positions = new Rect[displays.size()];
        positions[0] = displays.get(0).rect;
        // Every direction is measured from the primary display's centre, which stays fixed through
        // the whole loop.
        int anchorX = positions[0].centerX();
        int anchorY = positions[0].centerY();

        // One pass for each non-primary display, and each pass places at most one extended
        // display.
        for (int i = 1; i < displays.size(); i++) {
            int bestDist = Integer.MAX_VALUE;
            ExtendedDisplay nearest = null;
            for (Map.Entry<Integer, ExtendedDisplay> entry : extendedDisplays.entrySet()) {
                ExtendedDisplay ext = entry.getValue();
                // Entries already placed and entries without a display are skipped; the squared
                // centre distance ranks candidates in the same order as the true distance, without
                // a square root.
                if (ext.placed || ext.display == null) continue;
                int cx = ext.display.rect.centerX();
                int cy = ext.display.rect.centerY();
                int dx = cx - anchorX;
                int dy = cy - anchorY;
                int dist = dx * dx + dy * dy;
                if (dist < bestDist) {
                    nearest = ext;
                    bestDist = dist;
                }
            }
            // With no candidate left, this pass places nothing.
            if (nearest == null) {
                Logger.error("DesktopStatus", "Empty targetExDisp");
                continue;
            }
            int cx = nearest.display.rect.centerX();
            int cy = nearest.display.rect.centerY();
            int w = nearest.display.rect.width();
            int h = nearest.display.rect.height();
            int left = nearest.display.rect.left;
            int top = nearest.display.rect.top;
            int right = nearest.display.rect.right;
            int bottom = nearest.display.rect.bottom;
            boolean positioned = false;
            // The rect is directly below or above the anchor: it keeps its left edge and is
            // stacked against a placed rect that overlaps it horizontally. A centre equal to the
            // anchor takes the upward case.
            if (cx == anchorX) {
                if (cy > anchorY) {
                    // isBottomLess orders the placed rects by falling bottom, so the first
                    // overlapping one found is the lowest, and the new rect goes just under it.
                    sortRects(positions, i, (a, b) -> isBottomLess(a, b));
                    for (int j = 0; j < i; j++) {
                        if (left < positions[j].right && right > positions[j].left) {
                            nearest.display.rect.offsetTo(left, positions[j].bottom);
                            positioned = true;
                            break;
                        }
                    }
                } else {
                    // isTopGreater orders by rising top, so the first overlapping rect is the
                    // highest one and the new rect goes just above it.
                    sortRects(positions, i, (a, b) -> isTopGreater(a, b));
                    for (int j = 0; j < i; j++) {
                        if (left < positions[j].right && right > positions[j].left) {
                            nearest.display.rect.offsetTo(left, positions[j].top - h);
                            positioned = true;
                            break;
                        }
                    }
                }
            } else if (cy == anchorY) {
                if (cx > anchorX) {
                    sortRects(positions, i, (a, b) -> isRightLess(a, b));
                    for (int j = 0; j < i; j++) {
                        if (top < positions[j].bottom && bottom > positions[j].top) {
                            nearest.display.rect.offsetTo(positions[j].right, top);
                            positioned = true;
                            break;
                        }
                    }
                } else {
                    sortRects(positions, i, (a, b) -> isLeftGreater(a, b));
                    for (int j = 0; j < i; j++) {
                        if (top < positions[j].bottom && bottom > positions[j].top) {
                            nearest.display.rect.offsetTo(positions[j].left - w, top);
                            positioned = true;
                            break;
                        }
                    }
                }
            } else {
                // The rect is diagonal. It first tries to sit against a side edge of a placed
                // rect, at the height where the line from the anchor through its own centre meets
                // that position; if no side fits, it tries top and bottom edges in the same way.
                // Both divisors are nonzero here, because equal centre coordinates took the
                // branches above.
                boolean done = false;
                if (cx > anchorX) {
                    sortRects(positions, i, (a, b) -> isRightLessAlt(a, b));
                    for (int j = 0; j < i; j++) {
                        // Example: with the anchor at (960,540) and a candidate centred at
                        // (2560,1040) that is 1280 by 1024, against a placed right edge of 1920,
                        // the centre x is 1920+640=2560, the line gives y = 1600*500/1600+540 =
                        // 1040, and the top is 1040-512 = 528 before Utility.clearLowBit.
                        int py = Utility.clearLowBit(
                                ((positions[j].right + w / 2 - anchorX) * (cy - anchorY)) / (cx - anchorX)
                                        + anchorY - h / 2);
                        nearest.display.rect.offsetTo(positions[j].right, py);
                        // The spot is accepted only if the new rect's vertical span reaches the
                        // edge's span and it overlaps none of the placed rects; otherwise the next
                        // placed rect in sort order is tried.
                        if (py <= positions[j].bottom && nearest.display.rect.bottom >= positions[j].top
                                && !intersectsAny(nearest.display.rect, positions, i)) {
                            done = true;
                            positioned = true;
                            break;
                        }
                    }
                } else {
                    sortRects(positions, i, (a, b) -> isLeftGreaterAlt(a, b));
                    for (int j = 0; j < i; j++) {
                        // Mirror of the right-hand case, with the new rect's right edge on the
                        // placed rect's left edge.
                        int py = Utility.clearLowBit(
                                ((positions[j].left - w / 2 - anchorX) * (cy - anchorY)) / (cx - anchorX)
                                        + anchorY - h / 2);
                        nearest.display.rect.offsetTo(positions[j].left - w, py);
                        if (py <= positions[j].bottom && nearest.display.rect.bottom >= positions[j].top
                                && !intersectsAny(nearest.display.rect, positions, i)) {
                            done = true;
                            positioned = true;
                            break;
                        }
                    }
                }
                // Used when no side edge gave a free spot: the rect sits on a top or bottom edge,
                // with x taken from the same line at the new rect's centre row.
                if (!done) {
                    if (cy > anchorY) {
                        sortRects(positions, i, (a, b) -> isBottomLessAlt(a, b));
                        for (int j = 0; j < i; j++) {
                            int px = Utility.clearLowBit(
                                    ((positions[j].bottom + h / 2 - anchorY) * (cx - anchorX)) / (cy - anchorY)
                                            + anchorX - w / 2);
                            nearest.display.rect.offsetTo(px, positions[j].bottom);
                            if (px <= positions[j].right && nearest.display.rect.right >= positions[j].left
                                    && !intersectsAny(nearest.display.rect, positions, i)) {
                                positioned = true;
                                break;
                            }
                        }
                    } else {
                        sortRects(positions, i, (a, b) -> isTopGreaterAlt(a, b));
                        for (int j = 0; j < i; j++) {
                            int px = Utility.clearLowBit(
                                    ((positions[j].top - h / 2 - anchorY) * (cx - anchorX)) / (cy - anchorY)
                                            + anchorX - w / 2);
                            nearest.display.rect.offsetTo(px, positions[j].top - h);
                            if (px <= positions[j].right && nearest.display.rect.right >= positions[j].left
                                    && !intersectsAny(nearest.display.rect, positions, i)) {
                                positioned = true;
                                break;
                            }
                        }
                    }
                }
            }
            // Only a successful placement marks the display placed and adds its rect to positions
            // for the checks in later passes.
            if (positioned) {
                positions[i] = nearest.display.rect;
                nearest.placed = true;
            } else {
                Logger.error("DesktopStatus", "cannot find position for display with offset " + nearest.offset);
                // Repeat an already placed rect so the slot is filled for later sorts and checks.
                positions[i] = positions[0];
            }
        }

        // displayRects[0] is the primary's rect object, so this shifts every rect until the
        // primary sits at (0,0); because the rects are shared, each DisplayInfo.rect moves with
        // them.
        int offsetX = displayRects[0].left;
        int offsetY = displayRects[0].top;
        if (offsetX != 0 || offsetY != 0) {
            for (Rect r : displayRects) {
                r.left -= offsetX;
                r.right -= offsetX;
                r.top -= offsetY;
                r.bottom -= offsetY;
            }
        }

        // bounds starts as a copy, so union does not grow the primary's own rect.
        Rect bounds = new Rect(displays.get(0).rect);
        for (int i = 1; i < displays.size(); i++) {
            bounds.union(displays.get(i).rect);
        }
        unionWidth = bounds.width();
        unionHeight = bounds.height();
        int left = bounds.left;
        int top = bounds.top;
        // If any rect lies left of or above the primary, each DisplayInfo gets a fresh copy moved
        // so the union starts at (0,0), while displayRects keep primary-at-origin coordinates.
        // Example: primary (0,0,1920,1080) and an extended display at (-1280,0,0,1024) give a
        // union of 3200 by 1080, and the copies become (1280,0,3200,1080) and (0,0,1280,1024).
        if (left < 0 || top < 0) {
            for (DisplayInfo d : displays) {
                d.rect = new Rect(d.rect);
                d.rect.offset(-left, -top);
                Logger.debug("DesktopStatus", "FrameBufferRect " + d.rect);
            }
        }

        for (Rect r : displayRects) {
            Logger.debug("DesktopStatus", "dispaly " + r);
        }
    }

    private static boolean isBottomLess(Rect a, Rect b) { return a.bottom < b.bottom; }
    private static boolean isTopGreater(Rect a, Rect b) { return a.top > b.top; }
    private static boolean isRightLess(Rect a, Rect b) { return a.right < b.right; }
    private static boolean isLeftGreater(Rect a, Rect b) { return a.left > b.left; }
    private static boolean isRightLessAlt(Rect a, Rect b) { return a.right < b.right; }
    private static boolean isLeftGreaterAlt(Rect a, Rect b) { return a.left > b.left; }
    private static boolean isBottomLessAlt(Rect a, Rect b) { return a.bottom < b.bottom; }
    private static boolean isTopGreaterAlt(Rect a, Rect b) { return a.top > b.top; }

    public DesktopView getViewAtTouch() {
        for (DisplayInfo d : displays) {
            // Touch coordinates are truncated to ints, and the first display in list order that
            // contains the point wins.
            if (d.rect.contains((int) touchX, (int) touchY)) {
                return d.view;
            }
        }
        // A touch outside every rect falls back to the first display; with no displays at all it
        // falls back to primaryView, which is null if no view ever registered.
        if (displays.size() > 0) {
            return displays.get(0).view;
        }
        return primaryView;
    }

    public Bitmap getBitmap(CodecQuery query) {
        return bitmapCache.get(query);
    }

    public int findDisplayIndex(Rect region) {
        // A single display always gets index 0 without any overlap test.
        if (displayRects.length == 1) return 0;
        if (displays.size() < 2) return 0;
        int bestIndex = 0;
        int bestArea = 0;
        // The display that shares the largest area with region wins, ties keep the earlier index,
        // and no overlap at all returns 0. With rects (0,0,1920,1080) and (1920,0,3200,1024), the
        // region (1800,0,2100,100) overlaps 120x100 and 180x100, so the result is 1.
        for (int i = 0; i < displays.size(); i++) {
            if (Rect.intersects(region, displays.get(i).rect)) {
                Rect overlap = new Rect(displays.get(i).rect);
                overlap.intersect(region);
                int area = overlap.width() * overlap.height();
                if (area > bestArea) {
                    bestIndex = i;
                    bestArea = area;
                }
            }
        }
        return bestIndex;
    }

    public float getPointerScale(int index) {
        // An index past the two entries gives -1 instead of throwing.
        if (index >= pointerScale.length) return -1.0f;
        return pointerScale[index];
    }

    public boolean hasBitmap(CodecQuery query) {
        return bitmapCache.containsKey(query);
    }

    public boolean shouldDrawCursor() {
        // On ChromeOS the cursor is never drawn here.
        if (Utility.isChromeOs()) return false;
        // In multi-window mode with neither input nor cursor grabbed, drawing follows
        // cursorHidden; in every other case the cursor is drawn.
        if (Utility.isMultiWindowAvailable() && !inputGrabbed && !cursorGrabbed) {
            return !cursorHidden;
        }
        return true;
    }

    public void reset() {
        // primaryView, displayRects, totalWidth and maxHeight are not touched and keep their old
        // values.
        displays.clear();
        bitmapCache.clear();
        touchX = 0;
        touchY = 0;
        viewWidth = 0;
        viewHeight = 0;
        pixelBuffer = null;
        originX = 0;
        originY = 0;
        cursorX = 0;
        cursorY = 0;
        zoomScaleX = 1.0f;
        zoomScaleY = 1.0f;
        minZoomScaleX = 1.0f;
        minZoomScaleY = 1.0f;
        fitScaleX = 1.0f;
        fitScaleY = 1.0f;
        dragOffsetX = 0;
        dragOffsetY = 0;
        unionWidth = 0;
        unionHeight = 0;
        scrollX = 0;
        scrollY = 0;
        remoteWidth = 1;
        remoteHeight = 1;
        gapX = 0;
        gapY = 0;
        // layoutReady is set to true here, although the field starts out false.
        layoutReady = true;
        pointerVisible = true;
        forceRedraw = false;
        autoLayout = true;
        visible = true;
        sizeLocked = false;
        inputGrabbed = false;
        fullscreen = false;
        cursorGrabbed = false;
        zoomX = 0;
        zoomY = 0;
        updatingRects = false;
        scrolling = false;
        zooming = false;
        closing = false;
        suspended = false;
        cursorHidden = false;
        pointerScale[0] = 1.0f;
        pointerScale[1] = 1.0f;
        // The cache, cleared above, is seeded with one 2x2 bitmap under this key, so getBitmap and
        // hasBitmap find an entry for it straight after reset.
        CodecQuery query = new CodecQuery(0, 0, true, null);
        Bitmap empty = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmapCache.put(query, empty);
        frameBitmap = null;
        // Dropping every extended entry also drops their placed flags.
        extendedDisplays.clear();
    }

    /**
     * compare returns true when a and b should swap, meaning b ought to come before a.
     */
    @FunctionalInterface
    interface RectComparator {
        boolean compare(Rect a, Rect b);
    }
}
