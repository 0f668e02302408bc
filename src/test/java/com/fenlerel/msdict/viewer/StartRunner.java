/*
 * Launches the app as a home screen would and saves a PNG of each screen along the way. launch
 * resolves the manifest's MAIN/LAUNCHER activity and hands it to start, which builds it with
 * Robolectric; follow picks up whatever activity the previous one asked to start; report draws the
 * window into a file under OUT and prints the visible fragments. The single test accepts the
 * licence, follows to the next activity, and opens the drawer if that screen has one. Native
 * graphics mode is set so that drawing produces real pixels.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does: resolves the manifest's MAIN/LAUNCHER activity, starts it,
 * follows the activities it starts, and saves a picture of each screen under target/start/
 * (eula.png, home.png, drawer.png). It prints which screen is up. Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    /**
     * A relative path, resolved against the working directory of the test run.
     */
    static final File OUT = new File("target/start");

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        report("first run", activity, "eula.png");

        // Accept the licence the way a user does: tick the box, tap Accept.
        ((CheckBox) activity.findViewById(R.id.checkAccept)).performClick();
        ((Button) activity.findViewById(R.id.buttonAccept)).performClick();
        // The clicks only record the next activity start; follow drains the looper and builds that
        // activity.
        activity = follow(activity);
        report("after accepting", activity, "home.png");

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Null when the screen reached after accepting has no drawer layout; the drawer picture is
        // then skipped.
        if (drawer != null) {
            // false opens the drawer without animation, so it is fully open without advancing the
            // clock.
            drawer.openDrawer(GravityCompat.START, false);
            idle();
            report("drawer opened", activity, "drawer.png");
        }
    }

    /** Resolves and starts the launcher activity as the system would. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Limited to this package; if several activities match, the first one is used.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty())
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        // Sets an explicit component so that start can load the class by name.
        main.setClassName(app.getPackageName(), found.get(0).activityInfo.name);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return start(main);
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws Exception {
        // Needs an explicit component: an intent without one throws a NullPointerException here.
        // The unchecked cast is not verified until buildActivity uses the class.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity the given one started, if any; stays on it otherwise. */
    static Activity follow(Activity from) throws Exception {
        idle();
        // getNextStartedActivity removes the entry it returns, so calling follow twice on the same
        // activity stays on it unless it started another.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? from : start(next);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void report(String step, Activity activity, String picture) throws Exception {
        String screen = activity.getClass().getSimpleName();
        // Appends each visible fragment's simple name, giving for example "MainActivity /
        // HomeFragment".
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
                if (fragment.isVisible())
                    screen += " / " + fragment.getClass().getSimpleName();
        }
        File file = new File(OUT, picture);
        save(activity.getWindow().getDecorView(), file);
        // "(finishing)" marks an activity that has called finish, as the licence screen does after
        // Accept.
        System.out.println("START " + step + ": " + screen + (activity.isFinishing() ? " (finishing)" : "") + " -> " + file);
    }

    static void save(View root, File file) throws Exception {
        // A view not yet laid out reports 0; createBitmap rejects zero sizes, so 1080 by 1920 is
        // used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/start the first time a picture is saved; an existing directory is left as
        // it is.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality argument of 100 does not affect it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
