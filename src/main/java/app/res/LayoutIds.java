/*
 * Holds int constants read by name; fragment_feature_list and fragment_featureitem are assigned in
 * the static initializer, the rest inline.
 */
package app.res;

public final class LayoutIds {
   public static final int custom_dialog = 2131492926;
   public static final int fragment_feature_list;
   public static final int fragment_featureitem;
   public static final int notification_action = 2131492959;
   public static final int notification_action_tombstone = 2131492960;
   public static final int notification_template_custom_big = 2131492967;
   public static final int notification_template_icon_group = 2131492968;
   public static final int notification_template_part_chronometer = 2131492972;
   public static final int notification_template_part_time = 2131492973;

   static {
      // These two are not compile-time constants, so they cannot serve as switch case labels and
      // are read at run time rather than copied into callers.
      fragment_feature_list = 2131492941;
      fragment_featureitem = 2131492942;
   }
}
