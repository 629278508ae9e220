/*
 * Wraps the result code and Intent given to onActivityResult into an ActivityResult, passing both
 * through unchanged.
 */
package activityresult;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

/**
 * This class is for onActivityResult.
 */
public final class ActivityResultParser extends ResultParser<Intent, ActivityResult> {

  @Override
  public ActivityResult parse(int resultCode, Intent intent) {
    return new ActivityResult(resultCode, intent);
  }
}
