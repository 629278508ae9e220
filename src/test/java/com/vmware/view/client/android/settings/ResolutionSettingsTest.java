/*
 * Checks the shared ResolutionSettings singleton after it is given a 1600 by 2600 screen: the
 * labels hold the resource entries plus five more, and the last is a preferred 2560 by 1600 preset
 * whose label ends with its display string.
 */
package com.vmware.view.client.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResolutionSettingsTest {

    @Test
    public void screenJustOverTheLimitTakesThePresetAndLabelsFollowTheList() {
        Context context = RuntimeEnvironment.getApplication();
        ResolutionSettings settings = ResolutionSettings.getInstance();

        // Given as 1600 wide by 2600 high, yet the preset chosen below reads 2560 wide by 1600
        // high.
        settings.updateResolution(context, new ResolutionSettings.Resolution(1600, 2600));

        String[] labels = settings.getResolutionLabels(context);
        String[] entries = context.getResources().getStringArray(
                com.vmware.view.client.android.R.array.resolution_entries);
        int last = labels.length - 1;
        assertEquals(entries.length + 5, labels.length);
        settings.setFavoriteIndex(last);
        ResolutionSettings.Resolution current = settings.getFavoriteResolution();
        assertEquals(2560, current.width);
        assertEquals(1600, current.height);
        assertTrue(current.preferred);
        assertTrue(labels[last].endsWith("(" + current.toDisplayString() + ")"));

        settings.setFavoriteIndex(last - 2);
        assertEquals(1706, settings.getFavoriteResolution().width);
        settings.setFavoriteIndex(0);
        assertTrue(settings.getFavoriteResolution().autoFit);
    }
}
