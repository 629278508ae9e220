/*
 * Holds one int constant, set in the static initializer rather than inline.
 */
package app.ids;

public final class ViewIds {
   public static final int view_tree_lifecycle_owner;

   static {
      view_tree_lifecycle_owner = 2131296769;
   }
}
