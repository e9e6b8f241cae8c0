/*
 * Runs the app under Robolectric the way a device would. It grants the manifest's install-time
 * permissions, starts the launch activity, and builds UnityPlayerActivity directly when no
 * RenraTiaGameActivity was reached. It then replays the NativeBridge calls given in start.args,
 * and ends by printing the current screen's view tree and saving a PNG of it. After every launch
 * and call, settle() drains the main looper and answers dialogs, permission requests, started
 * activities and started services until a pass finds nothing new. The field current is always the
 * most recently built activity; settle() and screen() both read it.
 */
package com.renratia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.tocatrain.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric the way Android launches it, then makes the calls the game's
 * scripts make through Unity: `-Dstart.args="GetSdkLevel ToggleSettings true"`. This is the host's
 * part (Android and Unity), not the app's; it prints each step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /** Android's runtime ("dangerous") permissions that an app may ask for; others are granted at install. */
    private static final Set<String> RUNTIME_PERMISSIONS = new HashSet<>(Arrays.asList(
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.CAMERA", "android.permission.RECORD_AUDIO",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.READ_CONTACTS", "android.permission.READ_PHONE_STATE"));

    /**
     * The Robolectric application that every permission grant, package lookup and started-intent
     * queue below goes through.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds dialogs and permission requests already reported. The shadows keep returning the same
     * latest one on every pass, so add() returning false stops a repeat.
     */
    private final Set<Object> seen = new HashSet<>();
    /**
     * Replaced on each startActivity; permission requests are read from it and the final screen is
     * drawn from it.
     */
    private Activity current;
    /**
     * Index into ShadowLog's cumulative list for UnityPlayer.TAG; each settle pass prints only the
     * items past it.
     */
    private int unityLogs;

    private static void step(String text) {
        System.out.println("[start] " + text);
    }

    @Test
    public void start() throws Exception {
        PackageManager pm = app.getPackageManager();
        // GET_PERMISSIONS is what fills requestedPermissions with the manifest's uses-permission
        // entries.
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        List<String> installTime = new ArrayList<>();
        for (String permission : info.requestedPermissions) {
            // Anything outside RUNTIME_PERMISSIONS is granted up front, as an installer would;
            // runtime ones are left for the app to request and settle() to allow.
            if (!RUNTIME_PERMISSIONS.contains(permission)) installTime.add(permission);
        }
        step("Installed " + app.getPackageName() + "; install-time permissions granted: " + installTime);
        shadowOf(app).grantPermissions(installTime.toArray(new String[0]));

        // Resolves the manifest's MAIN/LAUNCHER activity for this package.
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        step("Launching " + launch.getComponent().getClassName());
        startActivity(launch);
        settle();

        // The launcher can stop short of the game, for instance at a dialog. Building
        // UnityPlayerActivity then gives the bridge calls a game activity to act on.
        if (!(current instanceof RenraTiaGameActivity)) {
            step("The game was not started; the calls begin behind the check, at the game activity started directly");
            startActivity(new Intent(app, UnityPlayerActivity.class));
            settle();
        }

        // For example, "GetSdkLevel ToggleSettings true" gives [GetSdkLevel, ToggleSettings,
        // true]. An unset property gives [""], which the loop's isEmpty test stops at once.
        String[] args = System.getProperty("start.args", "").trim().split("\\s+");
        // Each token that names a NativeBridge method starts a call, and the tokens up to the next
        // method name are its arguments. In the example, i=0 finds end=1, so GetSdkLevel is called
        // with no arguments; then i=1 runs end to 3, so ToggleSettings gets ["true"]. An argument
        // spelled like a method name would start a new call.
        for (int i = 0; i < args.length && !args[i].isEmpty(); ) {
            int end = i + 1;
            while (end < args.length && !isBridgeMethod(args[end])) end++;
            call(args[i], Arrays.copyOfRange(args, i + 1, end));
            i = end;
        }
        screen();
    }

    private static boolean isBridgeMethod(String name) {
        // getMethods includes public methods inherited from Object, so a name such as toString
        // also counts as a call start.
        for (Method m : NativeBridge.class.getMethods()) if (m.getName().equals(name)) return true;
        return false;
    }

    private void call(String name, String[] args) throws Exception {
        for (Method m : NativeBridge.class.getMethods()) {
            // Overloads are told apart only by argument count; the first method with a matching
            // name and count is used.
            if (!m.getName().equals(name) || m.getParameterTypes().length != args.length) continue;
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) values[i] = convert(m.getParameterTypes()[i], args[i]);
            step("Unity calls NativeBridge." + name + Arrays.toString(args));
            // Invoked on the singleton. An exception thrown inside arrives wrapped in
            // InvocationTargetException and ends the run.
            Object result = m.invoke(NativeBridge.INSTANCE, values);
            if (m.getReturnType() != void.class) step("  returns " + result);
            // Settling after each call lets its dialogs, activities and services be reported
            // before the next call runs.
            settle();
            return;
        }
        throw new IllegalArgumentException("NativeBridge has no " + name + " taking " + args.length + " arguments");
    }

    /**
     * Only boolean, int and float are parsed; any other parameter type gets the raw string.
     * parseBoolean yields false for anything but "true" in any case, and parseInt throws on
     * non-digits.
     */
    private static Object convert(Class<?> type, String value) {
        if (type == boolean.class) return Boolean.parseBoolean(value);
        if (type == int.class) return Integer.parseInt(value);
        if (type == float.class) return Float.parseFloat(value);
        return value;
    }

    private void startActivity(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        // setup() drives create, start, post-create, resume and visible, so the activity is laid
        // out and in the foreground.
        current = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
        step("Activity " + type.getSimpleName() + " created and resumed");
    }

    /** Runs the main looper and answers what the app asked of Android until nothing new happens. */
    private void settle() throws Exception {
        // Only permission answers and started activities or services set busy. Logs and dialogs
        // alone do not force another pass.
        for (boolean busy = true; busy; ) {
            // Runs every task now due on the main looper, including those posted by the steps of
            // the previous pass.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
            for (; unityLogs < logs.size(); unityLogs++) step("Unity stand-in: " + logs.get(unityLogs).msg);

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only a dialog still showing and not yet printed is reported; nothing clicks it, so
            // it stays for the screen dump.
            if (dialog != null && dialog.isShowing() && seen.add(dialog)) {
                ShadowAlertDialog shadow = shadowOf(dialog);
                step("Dialog: \"" + shadow.getTitle() + "\" - \"" + shadow.getMessage() + "\" buttons: "
                        + label(dialog.getButton(AlertDialog.BUTTON_POSITIVE)) + label(dialog.getButton(AlertDialog.BUTTON_NEUTRAL))
                        + label(dialog.getButton(AlertDialog.BUTTON_NEGATIVE)));
            }

            // Read from current, so a request made by an activity that has since been replaced is
            // not seen.
            ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
            if (request != null && seen.add(request)) {
                step("Asks for " + Arrays.toString(request.requestedPermissions) + "; the player allows");
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // A new int array is all zeros, which is PERMISSION_GRANTED, so every requested
                // permission is reported back as allowed.
                int[] granted = new int[request.requestedPermissions.length];
                // Robolectric does not deliver permission results itself, so the callback is
                // called directly with the request's own code.
                current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                busy = true;
            }

            // Each pass takes one intent off the queue; busy makes the loop come back for the next
            // one.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                busy = true;
                // Only activities of this package are built; the earlier activity's isFinishing is
                // checked afterwards, so a launcher that finishes after starting the game is
                // reported.
                if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                    Activity from = current;
                    startActivity(started);
                    if (from.isFinishing()) step("Activity " + from.getClass().getSimpleName() + " finished");
                } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                    step("Started outside the app: " + started);
                }
            }

            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                busy = true;
                Class<?> type = Class.forName(service.getComponent().getClassName());
                // The service is created, then given one start command with flags 0 and start id
                // 1.
                Robolectric.buildService(type.asSubclass(Service.class), service).create().startCommand(0, 1);
                step("Service " + type.getSimpleName() + " started");
            }
        }
    }

    private static String label(Button button) {
        // Hidden or absent buttons add nothing; visible ones give text such as "[OK] " with a
        // trailing space to separate them.
        return button != null && button.getVisibility() == View.VISIBLE ? "[" + button.getText() + "] " : "";
    }

    /** Prints the views on the current screen and saves a picture of it to target/start-screen.png. */
    private void screen() throws Exception {
        step("Screen of " + current.getClass().getSimpleName() + ":");
        View decor = current.getWindow().getDecorView();
        // Starts the tree at the activity's content frame, leaving out the window decor around it.
        describe(decor.findViewById(android.R.id.content), "  ");
        // The size comes from the layout done in setup(); createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        step("Picture of the screen: target/start-screen.png");
    }

    private void describe(View view, String indent) {
        // getResourceEntryName throws for an id that has no resource entry, such as one from
        // View.generateViewId.
        String id = view.getId() == View.NO_ID ? "" : " id=" + app.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Positions are relative to the parent and truncated to whole pixels.
        step(indent + view.getClass().getSimpleName() + id + text + " at " + (int) view.getX() + "," + (int) view.getY()
                + " size " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)") + (view.isEnabled() ? "" : " (disabled)"));
        if (view instanceof ViewGroup) {
            // Depth-first, with each level indented two spaces more than its parent.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
