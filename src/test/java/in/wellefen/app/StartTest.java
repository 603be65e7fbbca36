/*
 * Launches the app the way the platform does, by resolving the package's launcher intent and
 * building that activity under Robolectric at a fixed 411dp by 891dp xhdpi screen. It then draws
 * the decor view into a PNG and prints the visible texts of the screen and of any dialog on top.
 * Finally it checks that nine labels are present. The collect walker is package-visible, so other
 * tests in this package reuse it to read what a screen shows.
 */
package in.wellefen.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import host.HostSetup;

/**
 * The start: launches the app the way Android does, through the launcher intent that the manifest
 * names, writes a screenshot of the first screen to target/start/screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartTest {
    /**
     * Runs before each test, so the host setup is in place before any activity is built.
     */
    @Before public void host() { HostSetup.install(); }

    /**
     * The launcher class name is only known as a string at run time, so the cast on the class
     * loaded from it cannot be checked by the compiler.
     */
    @SuppressWarnings("unchecked")
    @Test public void startsOnTheMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the activity that the manifest marks as launcher for this package; with no such
        // activity, launch is null and the next line fails with a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is laid out. At xhdpi (2x) the qualifiers correspond to 822 by 1782 pixels.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View screen = activity.getWindow().getDecorView();
        // A decor view with zero width or height would make createBitmap throw, so the layout step
        // above must come first.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/start/screen.png");
        file.getParentFile().mkdirs();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        try (FileOutputStream out = new FileOutputStream(file)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        List<String> texts = new ArrayList<>();
        collect(screen, texts);
        System.out.println("Main screen (" + file.getAbsolutePath() + "):\n  " + String.join("\n  ", texts));
        // The latest dialog may already be dismissed, hence the isShowing check before its texts
        // are read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            List<String> dialogTexts = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("Dialog on top:\n  " + String.join("\n  ", dialogTexts));
        }
        // Each label must match a whole text exactly, and only main-screen texts are searched, not
        // the dialog's.
        for (String expected : new String[]{"WelleFen", "+ Add payment", "Scan SMS", "Import", "Inbox", "Sizes", "Sources", "Budgets", "Chart"}) {
            assertTrue(expected + " in " + texts, texts.contains(expected));
        }
    }

    /**
     * Walks the tree depth first in child order, adding non-empty TextView texts with duplicates
     * kept. A view that is not VISIBLE cuts off its whole subtree, so texts under a hidden or gone
     * parent are never collected.
     */
    static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
