/*
 * Shows a dialog with three display-mode choices and a cancel button, and passes the chosen option
 * to the DesktopHelper given to newInstance. Each choice either sets a secondary display mode or
 * disables the secondary display. The dialog dismisses itself after a click on any of the three
 * options.
 */
package ralvatro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.vmware.view.client.android.R;
import com.vmware.view.client.android.screen.DesktopHelper;

public class SwitchModeDialog
  extends DialogFragment
  implements View.OnClickListener
{
  /**
   * Set only through newInstance; a dialog built any other way has no listener, and a click then
   * just closes it.
   */
  private DesktopHelper listener;
  
  public static SwitchModeDialog newInstance(DesktopHelper helper)
  {
    SwitchModeDialog dialog = new SwitchModeDialog();
    dialog.listener = helper;
    return dialog;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    FragmentActivity activity = getActivity();
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    View view = LayoutInflater.from(activity).inflate(R.layout.switch_mode, null);
    View multimonitorView = view.findViewById(R.id.switch_mode_multimonitor);
    View externalMirrorView = view.findViewById(R.id.switch_mode_externalmirror);
    View mirrorView = view.findViewById(R.id.switch_mode_mirror);
    multimonitorView.setOnClickListener(this);
    externalMirrorView.setOnClickListener(this);
    mirrorView.setOnClickListener(this);
    builder.setView(view);
    // With a null click listener, Cancel only closes the dialog.
    builder.setNegativeButton(R.string.action_cancel, null);
    Dialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(true);
    return dialog;
  }
  
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    if (listener == null) {
      dismiss();
      return;
    }
    switch (view.getId())
    {
    default: 
      break;
    // Multimonitor passes mode 2 and external mirror passes mode 3; mirror disables the secondary
    // display instead of passing a mode.
    case R.id.switch_mode_multimonitor: 
      listener.setSecondaryDisplayMode(2);
      break;
    case R.id.switch_mode_externalmirror: 
      listener.setSecondaryDisplayMode(3);
      break;
    case R.id.switch_mode_mirror: 
      listener.disableSecondaryDisplay();
      break;
    }
    dismiss();
  }
}
