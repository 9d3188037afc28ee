package run;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.provider.CalendarProvider;
import stubs.provider.ContactsProvider;
import stubs.provider.SmsProvider;
import stubs.server.StandInServers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a phone does, with Robolectric as the host: the Application named in the
 * manifest (Robolectric creates it), then the activity of the manifest's MAIN/LAUNCHER entry, with
 * the host's stand-ins running (contacts, calendar and SMS providers; the account and SyncML servers
 * on 127.0.0.1:18080). It grants what the app asks the user for, accepts the terms, prints what each
 * screen shows and saves a picture of it under target/app-start/. The steps after the start screen
 * (register, log in, sync) are left to the jobs' own tests. Not part of the default test run; run it
 * with {@code mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /**
     * Relative to the working directory.
     */
    private static final File OUT = new File("target/app-start");
    /**
     * Incremented only by show; pictures are named 1-, 2- and so on, in the order the screens were
     * shown.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        // Started before the try, so the finally stops them even if a provider install or a launch
        // throws.
        StandInServers servers = StandInServers.start(StandInServers.DEFAULT_PORT);
        try {
            ContactsProvider.install();
            CalendarProvider.install();
            SmsProvider.install();
            Application app = RuntimeEnvironment.getApplication();
            PackageManager pm = app.getPackageManager();
            // Prints the manifest's Application class next to the class actually running, so a
            // mismatch shows in the output.
            System.out.println("Application (manifest): "
                    + pm.getApplicationInfo(app.getPackageName(), 0).className + ", running: " + app.getClass().getName());

            Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
            System.out.println("Launcher (MAIN/LAUNCHER): " + launch.getComponent().getClassName());
            ActivityController<? extends Activity> launcher = launch(launch);
            Activity activity = launcher.get();
            show(activity);

            // The user grants what the app asks for; the activity gets the answer as it resumes.
            Intent next = shadowOf(activity).getNextStartedActivity();
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                System.out.println("Permission request (the system's screen): "
                        + Arrays.toString(request.requestedPermissions) + " -> the user allows them");
                // Paused before the answer and resumed after it, as happens while the system's
                // permission screen covers the activity.
                launcher.pause();
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // A new int array is all zeros and PERMISSION_GRANTED is 0, so every requested
                // permission reads as granted.
                int[] granted = new int[request.requestedPermissions.length];
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                launcher.resume();
                // Work posted on resume runs; then the next started activity is read again, since
                // the grant can lead on to it.
                ShadowLooper.idleMainLooper();
                next = shadowOf(activity).getNextStartedActivity();
            }
            System.out.println(activity.getClass().getSimpleName() + (activity.isFinishing() ? " finished" : "")
                    + ", started: " + (next == null ? "nothing" : next.getComponent().getClassName()));
            // Nothing was started, so only the launcher screen was shown.
            if (next == null) {
                return;
            }
            activity = launch(next).get();
            show(activity);

            // The terms of service, if asked: the user accepts them.
            Dialog terms = topDialog();
            // instanceof is also false for null, when no dialog is showing.
            if (terms instanceof android.app.AlertDialog) {
                Button accept = ((android.app.AlertDialog) terms).getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                System.out.println("Tap \"" + accept.getText() + "\"");
                accept.performClick();
                // Lets the click's posted work run before the screen is shown again.
                ShadowLooper.idleMainLooper();
                show(activity);
            }
            System.out.println("Next steps (Register, Login, sync) are the jobs' own tests.");
        } finally {
            servers.stop();
        }
    }

    private static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        // Needs an explicit component; asSubclass throws ClassCastException for a class that is
        // not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // Drains the main looper so that work posted during startup has run before the caller
        // inspects the activity.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static Dialog topDialog() {
        List<Dialog> shown = showingDialogs();
        // The last dialog still showing, in show order, or null when none is.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private static List<Dialog> showingDialogs() {
        List<Dialog> shown = new ArrayList<Dialog>();
        // The shadow's list keeps dialogs that have since been dismissed; only those still showing
        // are printed or drawn.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                shown.add(d);
            }
        }
        return shown;
    }

    /** Prints the screen's visible texts and controls, its dialogs included, and saves its picture. */
    private void show(Activity activity) throws Exception {
        // For example, the second screen shown, for an activity X, becomes "2-X".
        String name = ++screens + "-" + activity.getClass().getSimpleName();
        System.out.println("=== Screen " + name + " (" + activity.getClass().getName() + ")");
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        // Sized to the laid-out decor view, which the @Config qualifiers set: 360dp at xhdpi's
        // factor of 2 gives 720 pixels across.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        // Filled white first, so areas no view paints are not left transparent in the PNG.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        for (Dialog dialog : showingDialogs()) {
            View dv = dialog.getWindow().getDecorView();
            System.out.println("  Dialog:");
            print(dv, "    ");
            // A translucent black wash (alpha 0x99 of 0xFF) dims everything beneath each dialog.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centres the dialog; save and restore undo the translation, so each dialog is placed
            // from the same origin.
            canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        OUT.mkdirs();
        File png = new File(OUT, name + ".png");
        FileOutputStream out = new FileOutputStream(png);
        // The stream is closed in finally even when compress throws.
        try {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("  Picture: " + png.getPath() + " (" + picture.getWidth() + "x" + picture.getHeight() + ")");
    }

    private static void print(View v, String indent) {
        // A view that is not VISIBLE hides its whole subtree, so nothing below it is printed.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = describe(v);
        if (line != null) {
            System.out.println(indent + line);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Children keep the parent's indent, so a screen prints as a flat list rather than
                // a tree.
                print(g.getChildAt(i), indent);
            }
        }
    }

    private static String describe(View v) {
        // Order matters: an EditText is a TextView and a CompoundButton is a Button, so the
        // narrower checks come first, or fields would print as plain text and checkboxes as
        // buttons.
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            return "[field " + e.getText() + (e.getHint() != null ? " (hint: " + e.getHint() + ")" : "") + "]";
        }
        if (v instanceof CompoundButton) {
            CompoundButton c = (CompoundButton) v;
            return (c.isChecked() ? "[x] " : "[ ] ") + c.getText();
        }
        if (v instanceof Button) {
            return "[button " + ((Button) v).getText() + (v.isEnabled() ? "" : ", disabled") + "]";
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            // Empty texts, and views matched by no check, return null, and print skips them.
            return text.length() == 0 ? null : text.toString();
        }
        // Only an ImageView with a drawable counts; clickable ones are reported as image buttons.
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            return v.isClickable() ? "[image button]" : "[image]";
        }
        if (v instanceof ProgressBar) {
            return "[progress]";
        }
        return null;
    }
}
