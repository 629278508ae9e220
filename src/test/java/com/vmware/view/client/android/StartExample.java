package com.vmware.view.client.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start, as Android does it: the manifest's LAUNCHER activity under Robolectric with the
 * stand-ins of stubs/, then the first screen it opens. A picture of that screen is left in
 * target/start.png. An example, not a test: {@code mvn -B test -Dtest=StartExample}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a device lists its features; Robolectric's package manager lists none until one is set
        FeatureInfo touchscreen = new FeatureInfo();
        touchscreen.name = PackageManager.FEATURE_TOUCHSCREEN;
        shadowOf(context.getPackageManager()).addSystemAvailableFeature(touchscreen);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("the manifest names no LAUNCHER activity", launch);
        Activity screen = open(launch);
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            screen = open(next);
        }
        View decor = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(Math.max(decor.getWidth(), 1),
                Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File file = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("started " + launch.getComponent().getShortClassName() + ", first screen "
                + screen.getClass().getSimpleName() + ": " + file.getAbsolutePath());
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }
}
