/*
 * Identifies a remote file by oid and carries its path and mapping path alongside. Equality and
 * hashing use oid only, so two ids with different paths but the same oid are equal.
 */
package com.vmware.view.client.android.appshift;

public class FileItemId {
    public int oid;
    public String path;
    public String mappingPath;

    public FileItemId() {

    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof FileItemId)) {
            return false;
        }

        FileItemId otherFileItemId = (FileItemId) other;

        // path and mappingPath take no part in the comparison, matching hashCode.
        return this.oid == otherFileItemId.oid;
    }

    @Override
    public int hashCode() {
        return 17*31 + this.oid;
    }

    @Override
    public String toString() {
        return AppShiftHelper.concatObjects(getClass().getName(), "[",
                "oid=", oid, ", ",
                "path=", path, ", ",
                "mappingPath=", mappingPath, "]"
        );
    }

}
