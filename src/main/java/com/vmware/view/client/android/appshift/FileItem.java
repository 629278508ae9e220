/*
 * Models one remote file or folder whose attribute word carries both type bits and change flags,
 * which the is* checks read one bit at a time. The layer methods cast id to FileItemId to read its
 * mappingPath, and equals, hashCode and toString need id to be non-null. Sorting puts files before
 * folders and then orders by name, while equality follows id alone.
 */
package com.vmware.view.client.android.appshift;

import android.text.TextUtils;

public class FileItem extends LayerItem implements Comparable<FileItem> {

    /*
     * general
     */
    public static final int GSFA_IS_NORMAL = 0x1;
    public static final int GSFA_IS_HIDDEN = 0x2;
    public static final int GSFA_IS_READONLY = 0x4;
    public static final int GSFA_IS_FOLDER = 0x8;
    public static final int FILE_TYPE_ICON = 0xFFFF;

    /*
     * user profile
     */
    public static final int GSF_USER_PROFILE = 3;

    /*
     * change flags
     */
    public static final int GSFA_FLAG_RENAMED = 0x8000000;
    public static final int GSFA_FLAG_NEW = 0x4000000;
    public static final int GSFA_FLAG_REMOVED = 0x10000000;

    /**
     * Compared through its own equals and hashCode, and cast to FileItemId by the layer methods.
     */
    public Object id;
    /**
     * Combines GSFA_IS_* type bits with GSFA_FLAG_* change flags; each is* method tests a single
     * bit, so several can be true at once, such as new and folder.
     */
    public int attribute;
    public int iconCount;
    public Object[] iconMetaDatas;
    public String extension;
    public String defaultApp;
    public String newPath;
    public String knownFolderName;
    public String name;
    public String preferedIconHash;
    public boolean isLoading;
    public String newMappingPath;
    public String newName;

    public FileItem() {

    }

    public FileItem(FileItemId fileItemId) {
        this.id = fileItemId;
    }

    /**
     * Non-folders come first, empty or null names before named ones, then names compare
     * case-insensitively.
     */
    @Override
    public int compareTo(FileItem other) {
        if (isFolder() && !other.isFolder()) {
            return 1;
        }
        
        if (!isFolder() && other.isFolder()) {
            return -1;
        }
        
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(other.name)) {
            return 0;
        }

        if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(other.name)) {
            return -1;
        }

        if (!TextUtils.isEmpty(name) && TextUtils.isEmpty(other.name)) {
            return 1;
        }

        return name.compareToIgnoreCase(other.name);
    }

    public boolean isRenamed() {
        return (attribute & GSFA_FLAG_RENAMED) != 0;
    }

    public boolean isNew() {
        return (attribute & GSFA_FLAG_NEW) != 0;
    }

    public boolean isRemoved() {
        return (attribute & GSFA_FLAG_REMOVED) != 0;
    }

    public boolean isFolder() {
        return (attribute & GSFA_IS_FOLDER) != 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof FileItem)) {
            return false;
        }

        FileItem otherFileItem = (FileItem) other;

        // Delegates to the id's equals; for a FileItemId that means a matching oid, regardless of
        // path.
        return this.id.equals(otherFileItem.id);

    }

    @Override
    public int hashCode() {
        return 341 + this.id.hashCode();
    }

    /**
     * Counts the "/"-separated segments of the mapping path: "a/b/c" gives 3. String.split keeps a
     * leading empty piece and drops trailing ones, so "/a" gives 2 and "a/b/" gives 2.
     */
    @Override
    public int getLayerNumber() {
        FileItemId fileItemId = (FileItemId)this.id;
        if (TextUtils.isEmpty(fileItemId.mappingPath)) {
            return 0;
        }

        return fileItemId.mappingPath.split("/").length;
    }

    @Override
    public String getLayerPath() {
        FileItemId fileItemId = (FileItemId)this.id;
        return fileItemId.mappingPath;
    }

    @Override
    public String toString() {
        return AppShiftHelper.concatObjects(getClass().getName(), "[",
                "id=", id.toString(), ", ",
                "attribute=", attribute, ", ",
                "iconCount=", iconCount, ", ",
                "extension=", extension, ", ",
                "defaultApp=", defaultApp, ", ",
                "newPath=", newPath, ", ",
                "knownFolderName=", knownFolderName, ", ",
                "name=", name, ", ",
                "preferedIconHash=", preferedIconHash, ", ",
                "isLoading=", isLoading, ", ",
                "newMappingPath=", newMappingPath, ", ",
                "newName=", newName, "]"
        );
    }

}
