/*
 * Checks that the manifest's launcher activity shows one list row per entry of
 * MainActivity.SCREENS, titled with the matching SCREEN_TITLES string, and that tapping row i
 * starts SCREENS[i], which the package manager can resolve. Before the checks, the decor view is
 * drawn into a bitmap and saved as a PNG, and printTexts walks the view tree depth-first to print
 * its visible texts.
 */
package com.selririx.lagunatal2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// The start in its host: launches the manifest's launcher activity, prints the texts on screen
// and writes a screenshot to target/start.png; it lists the screens, and a tap opens the one tapped.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherListsTheScreensAndOpensTheOneTapped() throws Exception {
        // The launcher class is read from the manifest's launch intent instead of being named
        // here; if the manifest declares no launcher, the intent is null and getComponent throws.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(start, launch).setup().get();
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // The decor's size comes from the layout done by setup(); createBitmap throws if either
        // side is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The "target" folder must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(MainActivity.SCREENS.length, list.getCount());
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            assertEquals(activity.getString(MainActivity.SCREEN_TITLES[i]), list.getItemAtPosition(i));
            // getNextStartedActivity takes the intent off the shadow's queue, so each pass sees
            // only the intent its own click started.
            list.performItemClick(list.getChildAt(i), i, i);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.SCREENS[i].getName(), started.getComponent().getClassName());
            // A non-null result means the manifest declares the tapped screen.
            assertNotNull(activity.getPackageManager().resolveActivity(started, 0));
        }
    }

    private static void printTexts(View view) {
        // isShown also requires every ancestor to be visible, so texts inside hidden parents are
        // skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
