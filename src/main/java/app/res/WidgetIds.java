/*
 * Holds only int constants, one per name, with no methods; callers read the fields by name. Values
 * rise strictly in declaration order. Most are set inline, while channel, enabledCheck and summary
 * are blank finals assigned in the static initializer.
 */
package app.res;

public final class WidgetIds {
   /**
    * The accessibility_custom_action_N values follow the text order of the names, not numeric N:
    * _1 is 2131296267, _10 is 2131296268 and _2 is 2131296278, so a value cannot be computed as _0
    * plus N.
    */
   public static final int accessibility_action_clickable_span = 2131296265;
   public static final int accessibility_custom_action_0 = 2131296266;
   public static final int accessibility_custom_action_1 = 2131296267;
   public static final int accessibility_custom_action_10 = 2131296268;
   public static final int accessibility_custom_action_11 = 2131296269;
   public static final int accessibility_custom_action_12 = 2131296270;
   public static final int accessibility_custom_action_13 = 2131296271;
   public static final int accessibility_custom_action_14 = 2131296272;
   public static final int accessibility_custom_action_15 = 2131296273;
   public static final int accessibility_custom_action_16 = 2131296274;
   public static final int accessibility_custom_action_17 = 2131296275;
   public static final int accessibility_custom_action_18 = 2131296276;
   public static final int accessibility_custom_action_19 = 2131296277;
   public static final int accessibility_custom_action_2 = 2131296278;
   public static final int accessibility_custom_action_20 = 2131296279;
   public static final int accessibility_custom_action_21 = 2131296280;
   public static final int accessibility_custom_action_22 = 2131296281;
   public static final int accessibility_custom_action_23 = 2131296282;
   public static final int accessibility_custom_action_24 = 2131296283;
   public static final int accessibility_custom_action_25 = 2131296284;
   public static final int accessibility_custom_action_26 = 2131296285;
   public static final int accessibility_custom_action_27 = 2131296286;
   public static final int accessibility_custom_action_28 = 2131296287;
   public static final int accessibility_custom_action_29 = 2131296288;
   public static final int accessibility_custom_action_3 = 2131296289;
   public static final int accessibility_custom_action_30 = 2131296290;
   public static final int accessibility_custom_action_31 = 2131296291;
   public static final int accessibility_custom_action_4 = 2131296292;
   public static final int accessibility_custom_action_5 = 2131296293;
   public static final int accessibility_custom_action_6 = 2131296294;
   public static final int accessibility_custom_action_7 = 2131296295;
   public static final int accessibility_custom_action_8 = 2131296296;
   public static final int accessibility_custom_action_9 = 2131296297;
   /**
    * Values are not contiguous across groups: _9 is 2131296297 but action_container is 2131296309,
    * so no value can be derived by counting from its neighbour.
    */
   public static final int action_container = 2131296309;
   public static final int action_divider = 2131296311;
   public static final int action_image = 2131296312;
   public static final int action_text = 2131296318;
   public static final int actions = 2131296319;
   public static final int async = 2131296332;
   public static final int blocking = 2131296340;
   /**
    * A blank final: the static initializer must assign it exactly once, or the class does not
    * compile. Fields assigned there are not compile-time constants, so other classes read the
    * value when this class is initialised instead of copying it in at compile time.
    */
   public static final int channel;
   public static final int chronometer = 2131296393;
   public static final int dialog_button = 2131296424;
   /**
    * Also assigned in the static initializer; its value, 2131296441, still lies between
    * dialog_button and forever, keeping the ascending order.
    */
   public static final int enabledCheck;
   public static final int forever = 2131296463;
   public static final int fragment_container_view_tag = 2131296464;
   public static final int icon = 2131296481;
   public static final int icon_group = 2131296482;
   public static final int info = 2131296489;
   public static final int italic = 2131296494;
   public static final int item_touch_helper_previous_elevation = 2131296495;
   public static final int line1 = 2131296544;
   public static final int line3 = 2131296545;
   public static final int list = 2131296549;
   public static final int normal = 2131296589;
   public static final int notification_background = 2131296592;
   public static final int notification_main_column = 2131296593;
   public static final int notification_main_column_container = 2131296594;
   public static final int right_icon = 2131296629;
   public static final int right_side = 2131296630;
   public static final int special_effects_controller_view_tag = 2131296682;
   /**
    * Assigned in the static initializer as well, with 2131296698, between
    * special_effects_controller_view_tag and tag_accessibility_actions.
    */
   public static final int summary;
   public static final int tag_accessibility_actions = 2131296705;
   public static final int tag_accessibility_clickable_spans = 2131296706;
   public static final int tag_accessibility_heading = 2131296707;
   public static final int tag_accessibility_pane_title = 2131296708;
   public static final int tag_screen_reader_focusable = 2131296712;
   public static final int tag_transition_group = 2131296714;
   public static final int tag_unhandled_key_event_manager = 2131296715;
   public static final int tag_unhandled_key_listeners = 2131296716;
   public static final int text = 2131296718;
   public static final int text2 = 2131296719;
   public static final int time = 2131296730;
   public static final int title = 2131296731;
   /**
    * Holds the same value as ViewIds.view_tree_lifecycle_owner, but the two are separate fields,
    * so a change to one does not reach the other.
    */
   public static final int view_tree_lifecycle_owner = 2131296769;
   public static final int view_tree_saved_state_registry_owner = 2131296770;
   public static final int view_tree_view_model_store_owner = 2131296771;
   public static final int visible_removing_fragment_view_tag = 2131296772;

   static {
      // Switch case labels need compile-time constants, so these three fields cannot be used as
      // case labels, unlike the inline ones.
      channel = 2131296386;
      enabledCheck = 2131296441;
      summary = 2131296698;
   }
}
