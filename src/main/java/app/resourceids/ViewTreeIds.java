/*
 * Holds a single view-tree ID constant, assigned in a static initializer.
 */
package app.resourceids;

public final class ViewTreeIds {
    
    public static final int view_tree_view_model_store_owner;
    static {
        view_tree_view_model_store_owner = 2131296771;
    }
    
}
