/*
 * Drives the app's own start-up and records where it settles: it builds the activity from the
 * manifest's launch intent, then keeps building each activity that start-up starts next. It stops
 * once five one-second rests in a row start no new activity. It then prints every shown, non-empty
 * TextView of the last screen, found breadth-first by TestApp.views. Finally it draws that
 * screen's decor view into a bitmap and writes it as a PNG.
 */
package com.elveto.SermonsNLIM;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: with the stub server running, launches the launcher activity that the manifest names, follows the
 * screens the app's start-up opens until it rests, prints the texts of the screen it reaches and saves a screenshot
 * as target/start-screen.png. Run on demand: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity screen = null;
        // quiet counts the rests in a row in which no new activity started; a started activity
        // sets it back to 0. With the launcher alone the loop ends after five rests, about five
        // seconds; an activity started in the third rest makes five more quiet rests necessary.
        for (int quiet = 0; quiet < 5; ) {
            if (intent != null) {
                // The class name comes from the intent's component, and asSubclass fails for a
                // class that is not an Activity. setup takes the new screen through create, start
                // and resume before the next rest.
                screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                quiet = 0;
            }
            long rest = System.currentTimeMillis() + 1000;
            // waitFor runs the main looper in 100 ms steps and delivers started services until one
            // second of wall-clock time has passed, so background threads can start the next
            // screen.
            TestApp.waitFor("the start-up to rest", () -> System.currentTimeMillis() > rest);
            intent = shadowOf(application).getNextStartedActivity();
            quiet = intent == null ? quiet + 1 : 0;
        }

        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        for (View view : TestApp.views(root)) {
            // Buttons and edit fields are TextViews too, so their texts are printed as well;
            // hidden views and empty texts are left out.
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
        }
        // The bitmap matches the decor view's laid-out size. The NATIVE graphics mode on the class
        // lets draw put real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The build.dir system property chooses the folder; without it the file goes to target
        // under the working directory.
        File file = new File(System.getProperty("build.dir", "target"), "start-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
