/*
 * Eagerly created singleton exposing a fixed count of 10 and a per-model factor. The factor is 30
 * for three listed models and 20 for every other model, including the one checked separately.
 */
package ralvatro;

import android.os.Build;

public final class DeviceProfile
{
  private static final DeviceProfile instance = new DeviceProfile();
  private int count = 10;
  private double factor;
  
  private DeviceProfile()
  {
    if ("GT-P1000".equals(Build.MODEL)) {
      factor = 30.0D;
    } else if ("Xoom".equals(Build.MODEL)) {
      factor = 30.0D;
    } else if ("GT-P7100".equals(Build.MODEL)) {
      factor = 30.0D;
    } else if ("LG-V900".equals(Build.MODEL)) {
      factor = 20.0D;
    } else {
      factor = 20.0D;
    }
  }
  
  public static synchronized DeviceProfile getInstance()
  {
    return instance;
  }
  
  public int getCount()
  {
    return count;
  }
  
  public double getFactor()
  {
    return factor;
  }
}
