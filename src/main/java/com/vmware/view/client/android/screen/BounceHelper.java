/*
 * Compares the remote desktop image with the view rectangle (0,0)–(scrollX, scrollY), all read
 * from the DisplayLayout singleton. The image is placed at the drag offset and sized remoteWidth ×
 * remoteHeight times the fit and zoom scales. getVisibleFraction returns the share of the view the
 * image covers. adjustBounds flags a view that sticks out past the image and writes the uncovered
 * offsets into gapX and gapY.
 */
package com.vmware.view.client.android.screen;

import android.graphics.Rect;

import java.util.Vector;

/*
 * Helper class to implement bounce-back.
 */
public final class BounceHelper {

    private final String tag = "BounceHelper";

    BounceHelper() {
    }

    /*
     * Return the fraction of the view area covered by the grid
     * */
    public float getVisibleFraction() {
        // The grid rectangle starts at the drag offset and spans remoteWidth × remoteHeight cells. The
        // view rectangle runs from the origin to (scrollX, scrollY).
        DisplayLayout screenState = DisplayLayout.getInstance();

        float cellWidth = screenState.fitScaleX * screenState.zoomScaleX;
        float cellHeight = screenState.fitScaleY * screenState.zoomScaleY;

        float left = screenState.dragOffsetX;
        float top = screenState.dragOffsetY;

        float right = left + (screenState.remoteWidth * cellWidth);
        float bottom = top + (screenState.remoteHeight * cellHeight);

        Rect view = new Rect(0, 0, screenState.scrollX, screenState.scrollY);
        Rect viewport = new Rect((int) left, (int) top, (int) right, (int) bottom);

        float areaFraction = 1;

        if (!viewport.contains(view)) {
            Rect r = new Rect();

            // When the rectangles do not overlap, setIntersect leaves r as the empty (0,0,0,0)
            // rectangle, so the fraction is 0. For example, a 1000×800 view with the image
            // starting at x = 200 and covering the rest gives 800×800 / 1000×800 = 0.8.
            r.setIntersect(viewport, view);
            float viewArea = view.width() * view.height();
            float gridArea = r.width() * r.height();
            areaFraction = gridArea / viewArea;
        }

        return areaFraction;
    }

    public boolean adjustBounds() {
        boolean valid = false;

        DisplayLayout screenState = DisplayLayout.getInstance();

        float cellWidth = screenState.zoomScaleX * screenState.fitScaleX;
        float cellHeight = screenState.zoomScaleY * screenState.fitScaleY;

        float left = screenState.dragOffsetX;
        float top = screenState.dragOffsetY;

        float right = left + (screenState.remoteWidth * cellWidth);
        float bottom = top + (screenState.remoteHeight * cellHeight);

        // Left and top are truncated while right and bottom are rounded, so a right edge at 999.6
        // becomes 1000 and counts as reaching a 1000-wide view.
        int l = (int) (left);
        int r = Math.round(right);
        int t = (int) (top);
        int b = Math.round(bottom);

        Rect view = new Rect(0, 0, screenState.scrollX, screenState.scrollY);
        Rect viewport = new Rect(l, t, r, b);

        // When the image covers the whole view, this returns false and leaves gapX and gapY as
        // they were.
        if (!viewport.contains(view)) {
            valid = true;

            int corners[][] = new int[][] { { 0, 0 }, { screenState.scrollX, 0 },
                    { screenState.scrollX, screenState.scrollY }, { 0, screenState.scrollY } };

            int boundsCorners[][] = new int[][] { { l, t }, { r, t }, { r, b }, { l, b } };

            Vector<Integer> overlapCorners = new Vector<Integer>();

            // Each view corner (top-left, top-right, bottom-right, bottom-left) that lies inside
            // the image records the index of the diagonally opposite corner. Rect.contains(x, y)
            // excludes the right and bottom edges.
            if (viewport.contains(corners[0][0], corners[0][1])) {
                overlapCorners.add(2);
            }

            if (viewport.contains(corners[1][0], corners[1][1])) {
                overlapCorners.add(3);
            }

            if (viewport.contains(corners[2][0], corners[2][1])) {
                overlapCorners.add(0);
            }

            if (viewport.contains(corners[3][0], corners[3][1])) {
                overlapCorners.add(1);
            }

            screenState.gapX = 0;
            screenState.gapY = 0;

            // Two covered corners mean one image edge falls short. The first recorded index and
            // the second share one coordinate, and only that axis gets a gap. For example, a
            // 1000×800 view with only its top corners covered records [2, 3]. Corner 2 (1000,800)
            // and corner 3 (0,800) share y, so gapY = b − 800, which is −100 for an image bottom
            // at 700.
            if (overlapCorners.size() > 1) {
                int i = overlapCorners.elementAt(0);

                int intersectCornerX = corners[overlapCorners.elementAt(1)][0];
                int intersectCornerY = corners[overlapCorners.elementAt(1)][1];

                int i0x = corners[i][0];
                int i0y = corners[i][1];

                if (intersectCornerX == i0x) {
                    screenState.gapX = boundsCorners[i][0] - i0x;
                }
                if (intersectCornerY == i0y) {
                    screenState.gapY = boundsCorners[i][1] - i0y;
                }
            }
            else if (overlapCorners.size() == 1) {
                int i = overlapCorners.elementAt(0);
                screenState.gapX = boundsCorners[i][0] - corners[i][0];
                screenState.gapY = boundsCorners[i][1] - corners[i][1];
            }
        }
        return valid;
    }
}
