/*
 * Describes an icon variant by hash and pixel dimensions and serves as a value key. equals and
 * hashCode both combine width, height and hash, so hash must be non-null before either is called.
 */
package com.vmware.view.client.android.appshift;

/*
 * Icon meta data
 */
public class IconMetaData {
    public String hash;
    public int width;
    public int height;

    public IconMetaData() {

    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof IconMetaData)) {
            return false;
        }

        IconMetaData otherIconMetaData = (IconMetaData) other;

        // Two entries match only when all three fields agree; the same hash at a different size is
        // a different entry.
        return this.width == otherIconMetaData.width &&
               this.height == otherIconMetaData.height &&
               this.hash.equals(otherIconMetaData.hash);
    }

    @Override
    public int hashCode() {
        int hash = 13;
        hash = hash*31 + this.width;
        hash = hash*31 + this.height;
        hash = hash*31 + this.hash.hashCode();

        return hash;
    }

    @Override
    public String toString() {
        return AppShiftHelper.concatObjects(getClass().getName(), "[",
                "hash=", hash, ", ",
                "width=", width, ", ",
                "height=", height, "]"
        );
    }

}
