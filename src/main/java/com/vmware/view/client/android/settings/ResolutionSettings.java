/*
 * Process-wide singleton holding session display and input settings and a list of selectable
 * resolutions. updateResolution reads the resource list, picks currentResolution through
 * pickResolution and rebuilds the list. getResolutionLabels and getFavoriteResolution rebuild it
 * again and read currentResolution, so updateResolution must have run first; both fields start
 * null. The list order is auto-fit, resource entries, the 1/2, 2/3 and 3/4 scaled forms of the
 * current size, then the current size, and favoriteIndex indexes into it.
 */
package com.vmware.view.client.android.settings;

import android.content.Context;
import android.content.res.Resources;

import com.vmware.view.client.android.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public final class ResolutionSettings {

   /**
    * Fallback sizes for pickResolution, parsed on each call with the same rules as resource
    * entries.
    */
   private static final String[] presetResolutions = new String[] { "1920*1200", "2048*1200", "2048*1536", "2560*1600" };

   	private List<Resolution> resolutions = new ArrayList<Resolution>();

   private boolean keyboardPopup;
   private boolean keyboardDismiss;

   	private Resolution maxResolution = null;

   	private float scale;
   	private boolean overrideResolution = false;
   	private boolean keepAspect = false;
   	/**
   	 * Index into the resolutions list, set from the settings screen; 0 is the auto-fit entry.
   	 */
   	private int favoriteIndex;
   	private boolean fullScreenTouchpad;
    private boolean debugEnabled = false;

    private boolean mouseMode = false;
    private boolean seamlessWindow = false;
    private int touchpadSensitivity;
    private boolean toolTips;
    private boolean keyboardAutoShow = false;
    private boolean touchRedirection;
    private boolean fitToScreen;

    private boolean japaneseLayout = false;
    private boolean folderRedirectionEnabled;
   	private int scaling;

   	/**
   	 * The constructor swaps the two sides as needed so width is the larger, which keeps every
   	 * constructed size landscape.
   	 */
   	public static class Resolution {
   	public int width;
   	public int height;

   	public boolean autoFit = false;
   	public boolean preferred = false;
   	public int scalingIndex = 0;

   	/**
   	 * Uses the default locale's NumberFormat, so grouping follows the locale, for example
   	 * 1,920*1,200 in US English.
   	 */
   	private String formatPair(int x, int y) {
			NumberFormat formatter = NumberFormat.getInstance();
   		return formatter.format(x) + "*" + formatter.format(y);
   	}

   	public Resolution(int width, int height) {
   		this.width = Math.max(width, height);
   		this.height = Math.min(width, height);
   	}

   	/**
   	 * Returns null for null input, for text that does not split into exactly two parts on '*', or
   	 * for parts that do not start with a number. 1200*1920 yields width 1920 and height 1200.
   	 */
   	public static Resolution parse3(String arg) {
       	if (arg == null) {
	       	return null;
       	}
   		String[] pair = arg.split("[*]");
   		if (pair==null || pair.length!=2) {
   			return null;
   		}
   		try {
   			int x = NumberFormat.getInstance().parse(pair[0]).intValue();
   			int y = NumberFormat.getInstance().parse(pair[1]).intValue();
   			return new Resolution(x, y);
   		} catch(Exception e) {
   			
   		}
   		return null;
   	}

   	/**
   	 * Manhattan distance: 2100*1210 against 2048*1200 gives 52 + 10 = 62.
   	 */
   	public int distanceTo(Resolution other) {
   		return Math.abs(width - other.width) + Math.abs(height - other.height);
   	}

   	public String toDisplayString() {
   		return formatPair(width, height);
   	}

   	/**
   	 * Scaling 1, 2 and 3 mean factors 1/2, 2/3 and 3/4, with integer truncation: 2560*1600 at 2
   	 * gives 1706*1066.
   	 */
   	public String toScaledString(int scaling) {
		return formatPair(this.width*scaling/(scaling+1), this.height*scaling/(scaling+1));
   	}

   	@Override
   	public boolean equals(Object obj) {
   		if (this == obj) {
   			return true;
   		}
   		if (!(obj instanceof Resolution)) {
   			return false;
   		}
   		Resolution rhs = (Resolution)obj;
   		// scalingIndex is left out, so a scaled entry equals any same-size entry with matching
   		// flags.
   		return width==rhs.width && height==rhs.height && autoFit==rhs.autoFit && preferred==rhs.preferred;
   	}
   		
   	@Override
   	public int hashCode() {
   		// Mixes the same four fields that equals compares, keeping the two consistent.
   		int ret = 31 * 17 + width;
		ret = 31 * ret + height;
		ret = 31 * ret + (autoFit?1:0);
		ret = 31 * ret + (preferred?1:0);
   		return ret;
   	}
   	
   	@Override
   	public String toString() {
		return "width: " + width + ", height: " + height;
   	}
   };

   /**
    * Added as the last entry of the resolutions list as the same object, so setCurrentResolution
    * changes show there too.
    */
   private Resolution currentResolution;
   private String[] resolutionEntries;

   private ResolutionSettings() {
   }

   /**
    * A device display override wins outright. Otherwise candidate is returned unless it exceeds
    * hardLimit on either side. In that case the nearest preset closer than 100 is returned with
    * preferred set true. candidate itself is changed when it is returned.
    */
   private Resolution pickResolution(Resolution candidate, Resolution hardLimit) {
	   // An override from DeviceQuirks skips the limit check and the presets.
	   Resolution displayOverride = DeviceQuirks.getInstance().getDisplayOverride();
	   if (displayOverride != null) {
		   return displayOverride;
	   }

	   Resolution ret = null;
	   // Starting at 100 means only presets closer than 100 can win. With a limit of 2048*1536,
	   // 2100*1210 is 62 from 2048*1200, so that preset is returned. 2100*1250 is at least 102
	   // from every preset, so the candidate comes back with preferred cleared.
	   int bestIndex = 100;
	   // When the candidate exceeds the limit, fall back to the closest preset
	   if (candidate.width > hardLimit.width || candidate.height > hardLimit.height) {
		   for (int i=0; i<presetResolutions.length; i++) {
			   Resolution preset = Resolution.parse3(presetResolutions[i]);
			   if (preset != null) {
				   int distance = candidate.distanceTo(preset);
				   if (distance < bestIndex) {
					   bestIndex = candidate.distanceTo(preset);
					   ret = preset;
				   }
			   }
		   }
	   }

	   if (ret == null) {
		   candidate.preferred = false;
		   return candidate;
	   }
	   ret.preferred = true;
	   return ret;
   }

   /**
    * Needs resolutionEntries and currentResolution from updateResolution. Entries that fail to
    * parse are dropped, which shifts later indexes.
    */
   private void refreshResolutions() {
   	   resolutions.clear();
   	   // Entry 0 is the auto-fit placeholder
   	   Resolution sentinel = new Resolution(0, 0);
   	   sentinel.autoFit = true;
   	   resolutions.add(sentinel);
	   for (int i=0; i<resolutionEntries.length; i++ ) {
		   Resolution resolution = Resolution.parse3(resolutionEntries[i]);
		   if (resolution != null) {
		       resolutions.add(resolution);
		   }
	   }
	   // Scaled sizes use the same truncating factors as toScaledString, so list entries match
	   // their labels.
	   for (int scaling=1;scaling<4;++scaling) {
		   Resolution scaled = new Resolution(currentResolution.width*scaling/(scaling+1),currentResolution.height*scaling/(scaling+1));
		   scaled.scalingIndex = scaling;
		   resolutions.add(scaled);
	   }
	   resolutions.add(currentResolution);
   }
   
   static private final ResolutionSettings instance = new ResolutionSettings();
   static public synchronized ResolutionSettings getInstance() {
       return instance;
   }

   public float getScale() {
	   return scale;
   }

   public void setScale(float arg) {
	   scale = arg;
   }

   public int getScaling() {
	   return scaling;
   }

   /**
    * Labels follow the same order as refreshResolutions but re-read the resource array from this
    * context instead of using resolutionEntries. Positions match while both hold the same array.
    */
   public String[] getResolutionLabels(Context context) {
	   refreshResolutions();
	   List<String> entries = new ArrayList<String>();
	   Resources resources = context.getResources();
       entries.add(resources.getString(R.string.resolution_auto_fit));

       String[] resolutionValues = resources.getStringArray(R.array.resolution_entries);
       for (int i=0;i< resolutionValues.length;i++) {
           Resolution resolution = Resolution.parse3(resolutionValues[i]);
           if (resolution != null) {
               entries.add(resolution.toDisplayString());
           }
       }

       String fractionText;
       // For a current size of 2560*1600, this label ends with (1,280*800) in US English.
       fractionText = String.format(resources.getString(R.string.resolution_scaling), "1/2") + " (" + currentResolution.toScaledString(1) + ")";
       entries.add(fractionText);
       fractionText = String.format(resources.getString(R.string.resolution_scaling), "2/3") + " (" + currentResolution.toScaledString(2) + ")";
       entries.add(fractionText);
       fractionText = String.format(resources.getString(R.string.resolution_scaling), "3/4") + " (" + currentResolution.toScaledString(3) + ")";
       entries.add(fractionText);
       fractionText = resources.getString(R.string.resolution_no_scaling);
       entries.add(fractionText + " (" + currentResolution.toDisplayString() + ")");

	   return entries.toArray(new String[0]);
   }

   	public Resolution getMaxResolution() {
		return maxResolution;
	}

	public boolean isOverrideResolution() {
		return overrideResolution;
	}

	public boolean isKeepAspect() {
		return keepAspect;
	}

	public Resolution getFavoriteResolution() {
		// favoriteIndex must be below the list size, which is 1 plus the parsed entries plus 4;
		// otherwise get throws IndexOutOfBoundsException.
		refreshResolutions();
		return resolutions.get(favoriteIndex);
	}

	public boolean isFullScreenTouchpad() {
		return fullScreenTouchpad;
	}

	public int getTouchpadSensitivity() {
		return touchpadSensitivity;
	}

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

	public boolean isFitToScreen() {
		return fitToScreen;
	}

	public boolean isMouseMode() {
        return mouseMode;
    }

    public boolean isToolTips() {
        return toolTips;
    }

    public boolean isKeyboardAutoShow() {
        return keyboardAutoShow;
    }

    public boolean isJapaneseLayout() {
        return japaneseLayout;
    }

    public void setScaling(int scaling) {
        this.scaling = scaling;
    }

    public void setKeyboardPopup(boolean keyboardPopup) {
        this.keyboardPopup = keyboardPopup;
    }

    public void setKeyboardDismiss(boolean keyboardDismiss) {
        this.keyboardDismiss = keyboardDismiss;
    }

    public boolean isKeyboardDismiss() {
        return keyboardDismiss;
    }

    public boolean isKeyboardPopup() {
        return keyboardPopup;
    }

    public void setOverrideResolution(boolean overrideResolution) {
        this.overrideResolution = overrideResolution;
    }

    public void setFavoriteIndex(int favoriteIndex) {
		this.favoriteIndex = favoriteIndex;
	}

	public void setFullScreenTouchpad(boolean fullScreenTouchpad) {
		this.fullScreenTouchpad = fullScreenTouchpad;
	}

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public void setMouseMode(boolean mouseMode) {
        this.mouseMode = mouseMode;
    }

    public void setSeamlessWindow(boolean seamlessWindow) {
        this.seamlessWindow = seamlessWindow;
    }

    public void setToolTips(boolean toolTips) {
        this.toolTips = toolTips;
    }

    public void setTouchpadSensitivity(int touchpadSensitivity) {
        this.touchpadSensitivity = touchpadSensitivity;
    }

    /**
     * Copies the sizes into the existing object instead of replacing it, swapping them so width
     * stays the larger, and keeps its flags; currentResolution must already be set.
     */
    public void setCurrentResolution(Resolution resolution) {
		currentResolution.width = Math.max(resolution.width, resolution.height);
		currentResolution.height = Math.min(resolution.width, resolution.height);
	}

    public boolean isTouchRedirection() {
        return touchRedirection;
    }

    public void setKeyboardAutoShow(boolean keyboardAutoShow) {
        this.keyboardAutoShow = keyboardAutoShow;
    }

    public void setTouchRedirection(boolean touchRedirection) {
        this.touchRedirection = touchRedirection;
    }

    public void setKeepAspect(boolean keepAspect) {
        this.keepAspect = keepAspect;
    }

    public void setFitToScreen(boolean fitToScreen) {
	    this.fitToScreen = fitToScreen;
    }

    public void updateResolution(Context context, Resolution arg) {
       	// The last resource entry is taken as the maximum, so the array must not be empty. If that
       	// entry fails to parse, currentResolution keeps its previous value, which is null on first
       	// use.
       	resolutionEntries = context.getResources().getStringArray(R.array.resolution_entries);
       	maxResolution = Resolution.parse3(resolutionEntries[resolutionEntries.length-1]);
       	if(maxResolution != null) {
       		currentResolution = pickResolution(arg, maxResolution);
       	}
       	refreshResolutions();
	}
   
   public void setJapaneseLayout(boolean isJapaneseLayout) {
       this.japaneseLayout = isJapaneseLayout;
   }

    public boolean isFolderRedirectionEnabled() {
        return folderRedirectionEnabled;
    }

    public void setFolderRedirectionEnabled(boolean folderRedirectionEnabled) {
        this.folderRedirectionEnabled = folderRedirectionEnabled;
    }

    // members DesktopHelper calls
    private boolean multiDisplaySupported;

    /**
     * Whether the session screen can show the desktop on a second display (presentation support,
     * outside Chrome OS).
     */
    public void setMultiDisplaySupported(boolean multiDisplaySupported) {
        this.multiDisplaySupported = multiDisplaySupported;
    }
}
