/*
 * Runs the app once under Robolectric with native drawing and records what the user would see. It
 * builds the launcher activity from a launcher intent. If that activity started another one, it
 * builds that activity from the recorded intent as well. show lays each decor view out at a fixed
 * 480x800, prints its visible texts depth-first through printTexts, and writes the drawn screen to
 * a PNG named after the activity class. The stub server has to be up first so that requests sent
 * while a screen starts get a reply.
 */
package com.garrovik.mobileapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrovik.mobileapp.gui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's host here: starts the stub server, opens the launcher activity as a launcher intent
 * would (and the screen it puts over itself), prints each screen's texts and saves it as a PNG
 * under target/screens. Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHarness.startServer();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(AppHarness.app(), LoginActivity.class.getName());
        // setup() takes the activity through create, start, resume and visible. By the time it
        // returns, the login screen has started anything it opens on launch.
        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        show(activity);
        // Only the most recently started intent is read. It is null when the login screen opened
        // nothing, and then only one screen is saved.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            Activity over = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // The real sleep gives worker-thread replies time to arrive. waitFor with an
            // always-true condition then idles the main looper once by 200 ms, which runs the
            // callbacks those replies posted before the second screen is drawn.
            Thread.sleep(1000);
            AppHarness.waitFor(() -> true);
            show(over);
        }
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // An exact 480x800 measure and layout match the bitmap made below, so the whole laid-out
        // screen fits the image.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The return value of mkdirs is ignored. If the folder cannot be made, opening the stream
        // below throws instead.
        dir.mkdirs();
        // Files are named only by the activity's simple name, so each run overwrites the PNGs of
        // the run before.
        try (FileOutputStream out = new FileOutputStream(new File(dir, activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible skips its whole subtree, so text under a hidden parent is
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is a TextView, so filled-in fields are printed too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
