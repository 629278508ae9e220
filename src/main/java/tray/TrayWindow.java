package tray;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * The window of a tray or helper activity placed on the desktop by bounds: the bounds given are
 * applied to the activity's window, and the state and flags given are kept.
 */
public class TrayWindow {
   private final Activity activity;
   private Rect bounds;
   private int state;
   private int flags;

   public TrayWindow(Activity activity) {
      this.activity = activity;
   }

   public int setBounds(int taskId, Rect rect) {
      bounds = new Rect(rect);
      refresh();
      return 0;
   }

   public int setState(int state) {
      this.state = state;
      return 0;
   }

   public void setFlags(int flags) {
      this.flags = flags;
   }

   public void refresh() {
      Window window = activity.getWindow();
      if (window == null || bounds == null) {
         return;
      }
      WindowManager.LayoutParams params = window.getAttributes();
      params.gravity = Gravity.TOP | Gravity.LEFT;
      params.x = bounds.left;
      params.y = bounds.top;
      params.width = bounds.width();
      params.height = bounds.height();
      window.setAttributes(params);
   }

   public void show() {
      Window window = activity.getWindow();
      if (window != null) {
         window.getDecorView().setVisibility(View.VISIBLE);
      }
   }
}
