/*
 * Decides whether a video resolution can be decoded on this device. isUnsupportedResolution
 * combines two limits. One is a pixel-count limit from the highest AVC profile level of the first
 * matching non-encoder "OMX." decoder in the platform codec list. The other is a size limit
 * applied on listed models and on Exynos chips detected in /proc/cpuinfo. Both results are
 * computed on first use and kept in static fields, so later calls neither re-query codecs nor
 * re-read the file.
 */
package ralvatro;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.vmware.view.client.android.Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;

public class CodecUtil
{
  private static final String[] dualDecoderModels = { "GT-I9505", "AFTB", "Nexus 7" };
  private static final String[] exynosChips = { "EXYNOS4412", "EXYNOS4210" };
  private static boolean exynosSoc = false;
  private static boolean cpuInfoRead = false;
  private static final String[] oldTabletModels = { "GT-P5210", "KFSOWI", "KFJWA", "KFJWI", "KFTT" };
  private static final String[] smdkChips = { "SMDK4412", "SMDK4210", "SMDK4x12" };
  private static final String[] tabletModels = { "Xoom", "GT-P7500", "Transformer Prime TF201", "ASUS Transformer Pad TF700T" };
  /**
   * Cached largest frame size in pixels; -1 means not yet computed, and 0 means no decoder was
   * found or none reported a known level.
   */
  private static int maxAvcLevel = -1;
  
  // Maps an AVC profile level constant to the largest decodable frame size in pixels.
  private static int toMacroblocks(int level)
  {
    // Any constant above the highest listed level gets that top level's size instead of being
    // rejected.
    if (level > 65536)
    {
      Logger.warn("MediaCodecUtil", "the codec profile level is higher than AVCLevel52");
      return 9437184;
    }
    switch (level)
    {
    case 1: 
    case 2: 
      return 25344;
    case 8: 
    case 16: 
    case 32: 
      return 101376;
    case 64: 
      return 202752;
    case 128: 
    case 256: 
      return 414720;
    case 512: 
      return 921600;
    case 1024: 
      return 1310720;
    case 2048: 
      return 2073600;
    case 4096: 
      return 2097152;
    case 8192: 
      return 2211840;
    case 16384: 
      return 5640192;
    case 32768: 
    case 65536: 
      return 9437184;
    // Unknown constants give -1, which never raises the maximum in getMaxMacroblocks.
    default: 
      return -1;
    }
  }
  
  public static int getMaxMacroblocks()
  {
    if (maxAvcLevel < 0)
    {
      Pair<String, MediaCodecInfo.CodecCapabilities> codec = queryAvcCodec("video/avc", false);
      // Set to 0 before the result is checked, so a missing decoder is cached too and the codec
      // list is not queried again.
      maxAvcLevel = 0;
      if (codec == null) {
        return 0;
      }
      MediaCodecInfo.CodecCapabilities capabilities = codec.second;
      // Keeps the largest size across all reported profile levels, e.g. levels 512 and 2048 give
      // max(921600, 2073600) = 2073600.
      for (int j = 0; j < capabilities.profileLevels.length; j++) {
        maxAvcLevel = Math.max(toMacroblocks(capabilities.profileLevels[j].level), maxAvcLevel);
      }
    }
    return maxAvcLevel;
  }
  
  private static synchronized boolean isExynosSoc()
  {
    // The flag is set even when reading failed, so the file is read at most once per process;
    // synchronized so concurrent callers do not both read it.
    if (!cpuInfoRead)
    {
      readCpuInfo();
      cpuInfoRead = true;
    }
    return exynosSoc;
  }
  
  /**
   * Applies only on the listed models or Exynos chips. A frame is rejected when its long side
   * exceeds 1920 or its short side exceeds 1080, so 2560x1440 is rejected while 1080x1920 is not.
   */
  private static boolean isLimitedHardware(int width, int height)
  {
    return (isExynosSoc() || isDualDecoderModel() || isTabletModel() || isOldTabletModel())
      && ((Math.max(width, height) > 1920) || (Math.min(width, height) > 1080));
  }
  
  public static boolean isUnsupportedResolution(int width, int height)
  {
    // Unsupported when the pixel count exceeds the cached maximum, e.g. 3840x2160 = 8294400
    // against 2073600. When no decoder was found the maximum is 0, so every positive size is
    // unsupported.
    return (width * height > getMaxMacroblocks()) || isLimitedHardware(width, height);
  }
  
  private static Pair<String, MediaCodecInfo.CodecCapabilities> queryDecoder(CodecKey key, CodecList codecList)
  {
    try
    {
      return findDecoder(key, codecList);
    }
    catch (Exception e)
    {
      // Any failure while walking the codec list is logged and returned as null, which
      // getMaxMacroblocks treats as no decoder.
      Logger.error("MediaCodecUtil", "Failed to query underlying media codecs: " + e.getMessage());
      return null;
    }
  }
  
  private static synchronized Pair<String, MediaCodecInfo.CodecCapabilities> queryAvcCodec(String mimeType, boolean secure)
  {
    return queryDecoder(new CodecKey(mimeType, secure), new DefaultCodecList());
  }
  
  private static Pair<String, MediaCodecInfo.CodecCapabilities> findDecoder(CodecKey key, CodecList codecList)
  {
    String mimeType = key.mimeType;
    int count = codecList.getCodecCount();
    boolean includeSecure = codecList.includeSecure();
    HashMap<CodecKey, Pair<String, MediaCodecInfo.CodecCapabilities>> decoders = new HashMap<CodecKey, Pair<String, MediaCodecInfo.CodecCapabilities>>();
    for (int i = 0; i < count; i++)
    {
      MediaCodecInfo info = codecList.getCodecInfo(i);
      String name = info.getName();
      // Skips encoders and codecs without the "OMX." prefix; ".secure"-suffixed codecs are also
      // skipped unless the list includes secure ones.
      if ((!info.isEncoder()) && (name.startsWith("OMX.")) && ((includeSecure) || (!name.endsWith(".secure"))))
      {
        String[] supportedTypes = info.getSupportedTypes();
        for (int j = 0; j < supportedTypes.length; j++)
        {
          String type = supportedTypes[j];
          if (type.equalsIgnoreCase(mimeType))
          {
            MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type);
            boolean secureSupported = codecList.supportsType(key.mimeType, capabilities);
            // Without secure listing, the plain codec is stored under the non-secure key. When the
            // type reports secure support, the same capabilities are also stored under the secure
            // key, with ".secure" appended to the name.
            if (!includeSecure)
            {
              decoders.put(key.secure ? new CodecKey(mimeType, false) : key, Pair.create(name, capabilities));
              if (secureSupported) {
                decoders.put(key.secure ? key : new CodecKey(mimeType, true), Pair.create(name + ".secure", capabilities));
              }
            }
            else
            {
              // With secure listing, the codec is stored under the key whose secure flag equals
              // what supportsType reports.
              decoders.put(key.secure == secureSupported ? key : new CodecKey(mimeType, secureSupported), Pair.create(name, capabilities));
            }
            // Returns as soon as the requested key has an entry, so the first qualifying codec in
            // list order wins; null when none matches.
            if (decoders.containsKey(key)) {
              return decoders.get(key);
            }
          }
        }
      }
    }
    return null;
  }
  
  private static boolean isDualDecoderModel()
  {
    return Arrays.asList(dualDecoderModels).contains(Build.MODEL);
  }
  
  private static boolean isOldTabletModel()
  {
    return Arrays.asList(oldTabletModels).contains(Build.MODEL);
  }
  
  private static boolean isTabletModel()
  {
    return Arrays.asList(tabletModels).contains(Build.MODEL);
  }
  
  /**
   * Scans "key : value" lines and stops at the first "Chip name" or "Hardware" line, setting
   * exynosSoc only when that line's value is in the matching list. Lines that do not split into
   * exactly two parts at a colon are skipped.
   */
  private static void readCpuInfo()
  {
    InputStream stream = null;
    InputStreamReader streamReader = null;
    BufferedReader reader = null;
    try
    {
      stream = new FileInputStream("/proc/cpuinfo");
      streamReader = new InputStreamReader(stream);
      reader = new BufferedReader(streamReader);
      String line;
      while ((line = reader.readLine()) != null)
      {
        String[] parts = line.split(":");
        if (parts.length != 2) {
          continue;
        }
        String key = parts[0].trim();
        String value = parts[1].trim();
        if (key.compareToIgnoreCase("Chip name") == 0)
        {
          if (Arrays.asList(exynosChips).contains(value)) {
            exynosSoc = true;
          }
          break;
        }
        if (key.compareToIgnoreCase("Hardware") == 0)
        {
          if (Arrays.asList(smdkChips).contains(value)) {
            exynosSoc = true;
          }
          break;
        }
      }
    }
    catch (Exception e)
    {
      Logger.error("MediaCodecUtil", "read /proc/cpuinfo file failed " + e.getMessage());
    }
    finally
    {
      // Each reader layer is closed separately and its exception swallowed, so one failing close
      // does not stop the others.
      if (reader != null) {
        try
        {
          reader.close();
        }
        catch (Exception ignored) {}
      }
      if (streamReader != null) {
        try
        {
          streamReader.close();
        }
        catch (Exception ignored) {}
      }
      if (stream != null) {
        try
        {
          stream.close();
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  /**
   * Key for findDecoder's map: two keys are equal when their mime types are equal (null-safe) and
   * their secure flags match, and hashCode uses the same two fields.
   */
  private static final class CodecKey
  {
    public final String mimeType;
    public final boolean secure;
    
    public CodecKey(String mimeType, boolean secure)
    {
      this.mimeType = mimeType;
      this.secure = secure;
    }
    
    @Override
    public boolean equals(Object other)
    {
      if (this == other) {
        return true;
      }
      if (!(other instanceof CodecKey)) {
        return false;
      }
      CodecKey key = (CodecKey)other;
      return (TextUtils.equals(mimeType, key.mimeType)) && (secure == key.secure);
    }
    
    @Override
    public int hashCode()
    {
      int i = mimeType == null ? 0 : mimeType.hashCode();
      return (i + 31) * 31 + (secure ? 1231 : 1237);
    }
  }
  
  /**
   * Reads codecs from the platform MediaCodecList and never lists secure variants. It reports
   * secure support for "video/avc" only, whatever capabilities are passed.
   */
  private static final class DefaultCodecList
    implements CodecUtil.CodecList
  {
    @Override
    public MediaCodecInfo getCodecInfo(int index)
    {
      return MediaCodecList.getCodecInfoAt(index);
    }
    
    @Override
    public int getCodecCount()
    {
      return MediaCodecList.getCodecCount();
    }
    
    @Override
    public boolean includeSecure()
    {
      return false;
    }
    
    @Override
    public boolean supportsType(String mimeType, MediaCodecInfo.CodecCapabilities capabilities)
    {
      return "video/avc".equals(mimeType);
    }
  }
  
  /**
   * Lets findDecoder walk a codec source and decide secure handling without calling the platform
   * list directly.
   */
  private static abstract interface CodecList
  {
    public abstract MediaCodecInfo getCodecInfo(int index);
    
    public abstract int getCodecCount();
    
    public abstract boolean includeSecure();
    
    public abstract boolean supportsType(String mimeType, MediaCodecInfo.CodecCapabilities capabilities);
  }
}
