/*
 * Hosts a FeatureFragment in Robolectric activities. Under a host that implements
 * FeatureFragment.Provider, the fragment's view is a RecyclerView with a FeatureAdapter that shows
 * one text row per item from the host's ItemSource. Adding the fragment to an activity that isn't
 * a Provider throws IllegalArgumentException during the commit.
 */
package com.lanrilor.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import featurelist.FeatureAdapter;
import featurelist.ItemSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureFragmentTest {

    public static class PlainHost extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            // Gives the activity its own container id, one above the content frame's. Both hosts
            // and both transactions use this same id.
            root.setId(android.R.id.content + 1);
            setContentView(root);
        }
    }

    public static class Host extends PlainHost implements FeatureFragment.Provider {
        @Override
        public ItemSource getItemSource() {
            // ItemSource is written as a lambda, so here it has one abstract method; it returns
            // the two row labels.
            return () -> Arrays.asList("Logging", "Clear data");
        }
    }

    @Test
    public void showsTheFeatureListOnlyUnderAProviderHost() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        FeatureFragment fragment = new FeatureFragment();
        // commitNow attaches the fragment synchronously, so its view exists for the assertions
        // right after.
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content + 1, fragment).commitNow();
        assertTrue(fragment.getView() instanceof RecyclerView);
        assertTrue(((RecyclerView) fragment.getView()).getAdapter() instanceof FeatureAdapter);
        // the host's items, one row each
        RecyclerView list = (RecyclerView) fragment.getView();
        // The RecyclerView lays out its rows only after the main looper runs its pending work, so
        // it is idled before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());
        assertEquals("Logging", ((TextView) list.getChildAt(0)).getText().toString());

        PlainHost plain = Robolectric.buildActivity(PlainHost.class).setup().get();
        // Because commitNow runs the attach synchronously, the exception surfaces inside this
        // lambda and assertThrows can catch it.
        assertThrows(IllegalArgumentException.class, () -> plain.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content + 1, new FeatureFragment()).commitNow());
    }
}
