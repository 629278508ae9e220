/*
 * Declares the bitmap, bounds and path an on-screen indicator provides.
 */
package ralvatro;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Rect;

public abstract interface Indicator
{
  public abstract Bitmap getBitmap();
  
  public abstract Rect getBounds();
  
  public abstract Path getPath();
}
