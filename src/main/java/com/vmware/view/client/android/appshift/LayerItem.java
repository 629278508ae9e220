package com.vmware.view.client.android.appshift;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An item in a tree of folders given by "/"-separated paths, such as a start menu entry or a
 * shared file. The layer is the depth of the path: "A/B" is in layer 2, its parent is "A" in
 * layer 1, and the root layer 0 has an empty path.
 */
public abstract class LayerItem {

    public abstract int getLayerNumber();

    public abstract String getLayerPath();

    /**
     * The path one layer up: "A/B" gives "A", and a top-layer path such as "A" gives "".
     */
    public String getParentPath() {
        String path = getLayerPath();
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    /**
     * The items one layer deeper whose parent is this item.
     */
    public <T extends LayerItem> List<T> findChild(List<T> items) {
        List<T> children = new ArrayList<T>();
        for (T item : items) {
            if (item.getLayerNumber() == getLayerNumber() + 1
                    && TextUtils.equals(getLayerPath(), item.getParentPath())) {
                children.add(item);
            }
        }
        return children;
    }

    /**
     * The item one layer up whose path is this item's parent path, or null.
     */
    public <T extends LayerItem> T findParent(List<T> items) {
        for (T item : items) {
            if (item.getLayerNumber() == getLayerNumber() - 1
                    && TextUtils.equals(item.getLayerPath(), getParentPath())) {
                return item;
            }
        }
        return null;
    }

    /**
     * The items in every deeper layer below this item: their path starts with this path and "/",
     * or, below the root, any path.
     */
    public <T extends LayerItem> List<T> findDescendant(List<T> items) {
        List<T> descendants = new ArrayList<T>();
        String prefix = TextUtils.isEmpty(getLayerPath()) ? "" : getLayerPath() + "/";
        for (T item : items) {
            String path = item.getLayerPath();
            if (item != this && path != null && path.startsWith(prefix)) {
                descendants.add(item);
            }
        }
        return descendants;
    }
}
