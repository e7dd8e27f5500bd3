/*
 * Walks the app from its launcher screen through each screen whose class name contains "Splash",
 * and saves a PNG of every screen it reaches. The loop ends at the first screen without that word,
 * and that screen is saved too. Before each drawing, show idles the main looper by calling waitFor
 * with a condition that always holds.
 */
package com.welletix.provider;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.welletix.provider.activities.SplashActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the manifest's launcher as the host does, lets the splash timers run, prints each screen
 * reached and saves a PNG of it under target/screens/. Run by the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTest {
    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().visible().get();
        show(activity);
        while (activity.getClass().getSimpleName().contains("Splash")) {
            activity = next(activity);
            show(activity);
        }
    }

    private static void show(Activity activity) throws Exception {
        waitFor("the screen to settle", () -> true);
        View root = activity.getWindow().getDecorView();
        // 720 by 1280 pixels is 360dp by 640dp at xhdpi's density of 2, matching the Config
        // qualifiers.
        int w = 720, h = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Files are named by the activity's simple name, so a screen reached twice overwrites its
        // earlier picture.
        File out = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("[start] reached " + activity.getClass().getName() + ", screen saved to " + out);
    }
}
