package com.app.exchangestation.launcher;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part of running the app (what Android and its launcher do), under Robolectric. Not a
 * test: started by {@link #main}, which runs this class through JUnit so Robolectric sets up the
 * Android sandbox, then System.exit()s.
 *
 * <p>It starts the manifest's launcher activity as the home screen does, follows every activity the
 * app starts or finishes (a back stack: the top one resumed, the ones below stopped), lets time pass
 * (the main looper's clock in 100 ms steps, while really sleeping so the app's background threads —
 * RxJava, OkHttp, timers — can finish and post back), and reads commands, one a line, from a file
 * (first argument, or -Dlauncher.commands) or standard input:
 *
 * <pre>
 *   show                          print the screen (activity, visible texts, dialogs, toasts) and save a PNG
 *   tap &lt;idName|text&gt;[@N]         tap a view by resource id name, else by the text it shows (N-th match)
 *   type &lt;idName&gt; &lt;text...&gt;       put text into an EditText ("@sms": the last SMS code the server printed)
 *   back                          the back key (closes a cancelable dialog, else the top activity's onBackPressed)
 *   wait &lt;seconds&gt;                let time pass
 *   start &lt;Activity&gt; [k=v ...]    start an activity (fully qualified, or short name in ...activity) with string extras
 *   allow | deny                  answer the system's runtime-permission request
 *   # comment, blank lines        ignored
 * </pre>
 *
 * System properties: launcher.commands (file), launcher.screens (PNG folder, default target/screens),
 * server.log (stub server output, for @sms), server.state (its state folder; sms.log there is the fallback).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    static final String APP_PACKAGE = "com.app.exchangestation";
    static final String ACTIVITY_PACKAGE = APP_PACKAGE + ".activity";
    static final String FALLBACK_LAUNCHER = ACTIVITY_PACKAGE + ".SplashActivity";
    static final long STEP_MS = 100;

    public static void main(String[] args) {
        if (args.length > 0 && !args[0].equals("-")) {
            System.setProperty("launcher.commands", args[0]);
        }
        final PrintStream out = utf8Out();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                if (System.getProperty("launcher.done") == null && System.getProperty("launcher.started") != null) {
                    out.println("[host] the app ended its own process (System.exit) — launcher stops here");
                    out.flush();
                }
            }
        }));
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure f : result.getFailures()) {
            out.println("[launcher] failed: " + f.getMessage());
            out.println(f.getTrace());
        }
        System.setProperty("launcher.done", "1");
        out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static PrintStream utf8Out() {
        try {
            return new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return System.out;
        }
    }

    @Test
    public void runApp() throws Exception {
        System.setProperty("launcher.started", "1");
        new Session().run();
    }

    // ------------------------------------------------------------------------------------------

    /** One activity on the back stack. */
    static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        final Intent intent;
        final Entry caller;        // who started it (for results)
        final int requestCode;     // >= 0: started for a result
        String state = "new";      // resumed | paused | stopped | destroyed

        Entry(ActivityController<? extends Activity> controller, Intent intent, Entry caller, int requestCode) {
            this.controller = controller;
            this.activity = controller.get();
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        String name() {
            return activity.getClass().getSimpleName();
        }
    }

    /** A view found by tap/type, with how to act on it. */
    static final class Hit {
        View view;
        int menuItemId = View.NO_ID;    // a BottomNavigationView item
        TabLayout.Tab tab;              // a TabLayout tab
        ClickableSpan span;             // a link inside a TextView's text
        String how;

        Hit(View view, String how) {
            this.view = view;
            this.how = how;
        }
    }

    static final class Session {
        final PrintStream out = utf8Out();
        final Application app = RuntimeEnvironment.getApplication();
        final ShadowApplication shadowApp = Shadows.shadowOf(app);
        final ShadowLooper mainLooper = Shadows.shadowOf(Looper.getMainLooper());
        final List<Entry> stack = new ArrayList<>();
        final File screens = new File(System.getProperty("launcher.screens", "target/screens"));
        int screenNo = 0;
        int toastsLogged = 0;      // toasts already printed after commands
        int toastsShown = 0;       // toasts already printed by `show`
        Object answeredPermissionRequest;

        void run() throws Exception {
            // what the app lets fall (e.g. RxJava's undeliverable errors): print it, as Android's log would
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    appError("uncaught in thread " + thread.getName() + " (on a phone the app would crash here)", e);
                }
            });
            prepareScreens();
            out.println("[host] " + app.getClass().getName() + " on Android SDK " + android.os.Build.VERSION.SDK_INT
                    + " (Robolectric), screen " + screenSize()[0] + "x" + screenSize()[1]);
            launch();
            settle(1000);

            String file = System.getProperty("launcher.commands");
            BufferedReader in;
            if (file != null && !file.isEmpty()) {
                out.println("[host] commands from " + file);
                in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            } else {
                out.println("[host] commands from standard input (show, tap X, type ID TEXT, back, wait N, start ACTIVITY, allow, deny)");
                in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            }
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                out.println();
                out.println("> " + line);
                try {
                    execute(line);
                } catch (Throwable t) {
                    appError("while doing '" + line + "'", t);
                }
            }
            out.println();
            out.println("> (end of commands)");
            show();
        }

        // ---------------------------------------------------------------- commands

        void execute(String line) throws Exception {
            String[] parts = line.split("\\s+", 2);
            String cmd = parts[0].toLowerCase(Locale.ROOT);
            String rest = parts.length > 1 ? parts[1].trim() : "";
            switch (cmd) {
                case "show":
                    idle();
                    show();
                    return;
                case "wait": {
                    double seconds;
                    try {
                        seconds = rest.isEmpty() ? 1 : Double.parseDouble(rest);
                    } catch (NumberFormatException e) {
                        out.println("wait needs a number of seconds, not '" + rest + "'");
                        return;
                    }
                    advance((long) (seconds * 1000));
                    logToasts();
                    out.println("(" + describeTop() + ")");
                    return;
                }
                case "tap":
                    tap(rest);
                    settle(1000);
                    return;
                case "type":
                    type(rest);
                    settle(300);
                    return;
                case "back":
                    back();
                    settle(1000);
                    return;
                case "start":
                    startCommand(rest);
                    settle(1000);
                    return;
                case "dump":
                    idle();
                    dump();
                    return;
                case "allow":
                case "deny":
                    answerPermissions(cmd.equals("allow"));
                    settle(1000);
                    return;
                default:
                    out.println("unknown command '" + cmd + "' (show, tap, type, back, wait, start, allow, deny, dump)");
            }
        }

        void tap(String arg) {
            if (arg.isEmpty()) {
                out.println("tap what? (an id name or a text)");
                return;
            }
            Entry top = top();
            if (top == null) {
                out.println("nothing on top");
                return;
            }
            if (permissionDialogUp(top)) {
                return;
            }
            int index = 1;
            Matcher m = Pattern.compile("^(.*)@(\\d+)$").matcher(arg);
            if (m.matches() && !m.group(1).isEmpty()) {
                arg = m.group(1);
                index = Integer.parseInt(m.group(2));
            }
            List<Window> windows = windows(top);
            Hit hit = null;
            for (Window w : windows) {
                hit = find(w.root, arg, index);
                if (hit != null) {
                    break;
                }
                if (w.dialog != null) {
                    // a modal dialog covers what is beneath it
                    for (Window below : windows.subList(windows.indexOf(w) + 1, windows.size())) {
                        if (find(below.root, arg, index) != null) {
                            out.println("'" + arg + "' is covered by the dialog " + w.title
                                    + " on " + top.name() + " (close it first: tap one of its buttons, or back)");
                            return;
                        }
                    }
                    break;
                }
            }
            if (hit == null) {
                out.println("no view '" + arg + "'" + (index > 1 ? " (match " + index + ")" : "") + " on " + describeTop());
                return;
            }
            click(hit, arg);
        }

        void click(Hit hit, String arg) {
            View v = hit.view;
            if (hit.menuItemId != View.NO_ID) {
                BottomNavigationView bnv = (BottomNavigationView) v;
                out.println("tapped tab '" + arg + "' of the bottom navigation");
                bnv.setSelectedItemId(hit.menuItemId);
                return;
            }
            if (hit.tab != null) {
                out.println("tapped tab '" + hit.tab.getText() + "'");
                hit.tab.select();
                return;
            }
            if (hit.span != null) {
                out.println("tapped link '" + arg + "' in " + describe(v));
                hit.span.onClick(v);
                return;
            }
            if (!v.isEnabled()) {
                out.println(describe(v) + " is disabled; tap ignored");
                return;
            }
            // the view that takes the click: itself, a clickable parent, or the list it is an item of
            View target = v;
            while (target != null) {
                if (target.isClickable() || target.hasOnClickListeners()) {
                    break;
                }
                ViewParent p = target.getParent();
                if (p instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) p;
                    int pos = list.getPositionForView(target);
                    if (pos != AdapterView.INVALID_POSITION) {
                        out.println("tapped item " + pos + " of " + describe(list) + " (" + hit.how + ")");
                        list.performItemClick(target, pos, list.getItemIdAtPosition(pos));
                        return;
                    }
                }
                target = p instanceof View ? (View) p : null;
            }
            if (target == null) {
                target = v;
            }
            out.println("tapped " + describe(target) + (target != v ? " (around " + describe(v) + ")" : "") + " (" + hit.how + ")");
            target.performClick();
        }

        void type(String rest) {
            String[] parts = rest.split("\\s+", 2);
            if (parts.length < 1 || parts[0].isEmpty()) {
                out.println("type needs an id name and a text");
                return;
            }
            String id = parts[0];
            String text = parts.length > 1 ? parts[1] : "";
            Entry top = top();
            if (top == null) {
                out.println("nothing on top");
                return;
            }
            if (permissionDialogUp(top)) {
                return;
            }
            EditText field = null;
            List<Window> windows = windows(top);
            for (Window w : windows) {
                field = findEditText(w.root, id);
                if (field != null) {
                    break;
                }
                if (w.dialog != null) {
                    for (Window below : windows.subList(windows.indexOf(w) + 1, windows.size())) {
                        if (findEditText(below.root, id) != null) {
                            out.println("'" + id + "' is covered by the dialog " + w.title
                                    + " on " + top.name() + " (close it first: tap one of its buttons, or back)");
                            return;
                        }
                    }
                    break;
                }
            }
            if (field == null) {
                out.println("no text field '" + id + "' on " + describeTop());
                return;
            }
            if (text.equals("@sms")) {
                String code = smsCode(top);
                if (code == null) {
                    return;
                }
                text = code;
            }
            field.requestFocus();
            field.setText(text);
            field.setSelection(field.getText().length());
            out.println("typed '" + text + "' into " + describe(field));
        }

        void back() {
            Entry top = top();
            if (top == null) {
                out.println("nothing on top");
                return;
            }
            if (pendingPermissions(top) != null) {
                out.println("back on Android's permission dialog: denied");
                answerPermissions(false);
                return;
            }
            List<Window> windows = windows(top);
            Window w = windows.get(0);
            if (w.dialog != null) {
                Dialog d = w.dialog;
                d.onBackPressed();
                idle();
                if (d.isShowing()) {
                    out.println("back: the dialog " + w.title + " can't be cancelled; it stays");
                } else {
                    out.println("back: closed the dialog " + w.title);
                }
                return;
            }
            out.println("back on " + top.name());
            top.activity.onBackPressed();
        }

        void startCommand(String rest) {
            if (rest.isEmpty()) {
                out.println("start what? (an activity class)");
                return;
            }
            String[] parts = rest.split("\\s+");
            String name = parts[0];
            if (name.startsWith(".")) {
                name = APP_PACKAGE + name;
            } else if (!name.contains(".")) {
                name = ACTIVITY_PACKAGE + "." + name;
            }
            Intent intent = new Intent();
            intent.setClassName(app.getPackageName(), name);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq <= 0) {
                    out.println("extra '" + parts[i] + "' is not key=value; ignored");
                    continue;
                }
                intent.putExtra(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
            out.println("[host] am start " + intent.getComponent().flattenToShortString()
                    + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
            startActivity(intent, -1, top());
            processActivities();
        }

        void answerPermissions(boolean allow) {
            Entry top = top();
            if (top == null) {
                out.println("nothing on top");
                return;
            }
            ShadowActivity.PermissionsRequest req = pendingPermissions(top);
            if (req == null) {
                out.println("no permission request is waiting on " + top.name());
                return;
            }
            answeredPermissionRequest = req;
            String[] perms = req.requestedPermissions;
            int[] results = new int[perms.length];
            if (allow) {
                shadowApp.grantPermissions(perms);
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            } else {
                shadowApp.denyPermissions(perms);
                for (String p : perms) {
                    Shadows.shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
                }
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            out.println("[host] " + (allow ? "allowed " : "denied ") + Arrays.toString(perms));
            top.activity.onRequestPermissionsResult(req.requestCode, perms, results);
        }

        boolean permissionDialogUp(Entry top) {
            ShadowActivity.PermissionsRequest req = pendingPermissions(top);
            if (req != null) {
                out.println("Android's permission dialog is on top (" + Arrays.toString(req.requestedPermissions)
                        + "): answer with allow / deny first");
                return true;
            }
            return false;
        }

        ShadowActivity.PermissionsRequest pendingPermissions(Entry e) {
            ShadowActivity.PermissionsRequest req = Shadows.shadowOf(e.activity).getLastRequestedPermission();
            return req != null && req != answeredPermissionRequest ? req : null;
        }

        // ---------------------------------------------------------------- SMS code from the server

        String smsCode(Entry top) {
            List<File> logs = new ArrayList<>();
            String log = System.getProperty("server.log");
            if (log != null) {
                logs.add(new File(log));
            }
            String state = System.getProperty("server.state");
            if (state != null) {
                logs.add(new File(state, "sms.log"));
            }
            Pattern p = Pattern.compile("SMS to (\\d+)\\D+(\\d{4,8})");
            // the number in a phone field on screen, if any, picks that number's code
            String phone = null;
            for (Window w : windows(top)) {
                phone = findPhoneNumber(w.root);
                if (phone != null) {
                    break;
                }
            }
            for (File f : logs) {
                if (!f.isFile()) {
                    continue;
                }
                List<String> lines;
                try {
                    lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    continue;
                }
                String any = null;
                for (int i = lines.size() - 1; i >= 0; i--) {
                    Matcher m = p.matcher(lines.get(i));
                    if (m.find()) {
                        if (phone == null || phone.equals(m.group(1))) {
                            out.println("(SMS code " + m.group(2) + " for " + m.group(1) + " from " + f + ")");
                            return m.group(2);
                        }
                        if (any == null) {
                            any = m.group(2);
                        }
                    }
                }
                if (any != null) {
                    out.println("(no SMS for " + phone + " in " + f + "; using the latest code " + any + ")");
                    return any;
                }
            }
            out.println("no SMS code found in " + logs + " (did 'get code' reach the server?)");
            return null;
        }

        String findPhoneNumber(View v) {
            if (v instanceof EditText) {
                String t = ((EditText) v).getText().toString().replace(" ", "");
                if (t.matches("1\\d{10}")) {
                    return t;
                }
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    String r = findPhoneNumber(g.getChildAt(i));
                    if (r != null) {
                        return r;
                    }
                }
            }
            return null;
        }

        // ---------------------------------------------------------------- activities

        void launch() {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(app.getPackageName());
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri != null && ri.activityInfo != null) {
                intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
            } else {
                out.println("[host] no MAIN/LAUNCHER activity in the manifest; starting " + FALLBACK_LAUNCHER);
                intent.setComponent(new ComponentName(app.getPackageName(), FALLBACK_LAUNCHER));
            }
            intent.setPackage(null);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            out.println("[host] launcher icon tapped: " + intent.getComponent().flattenToShortString());
            startActivity(intent, -1, null);
            processActivities();
        }

        Entry top() {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1);
        }

        String describeTop() {
            Entry top = top();
            return top == null ? "nothing on top" : top.name();
        }

        /** Follows what the app did: activities it started, activities it finished. */
        void processActivities() {
            for (int round = 0; round < 20; round++) {
                boolean changed = false;
                List<ShadowActivity.IntentForResult> started = new ArrayList<>();
                ShadowActivity.IntentForResult ifr;
                while ((ifr = shadowApp.getNextStartedActivityForResult()) != null) {
                    started.add(0, ifr);    // the shadow hands them out newest first
                }
                shadowApp.clearNextStartedActivities();
                for (ShadowActivity.IntentForResult s : started) {
                    Entry caller = top();
                    startActivity(s.intent, s.requestCode, caller);
                    changed = true;
                }
                for (int i = stack.size() - 1; i >= 0; i--) {
                    Entry e = stack.get(i);
                    if (e.activity.isFinishing() || e.activity.isDestroyed()) {
                        destroy(e);
                        changed = true;
                    }
                }
                Entry top = top();
                if (top != null && !top.state.equals("resumed")) {
                    bringToFront(top);
                    changed = true;
                }
                if (!changed) {
                    return;
                }
            }
        }

        void startActivity(Intent intent, int requestCode, Entry caller) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                String[] perms = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                out.println("[host] Android asks the user to allow " + (perms != null ? Arrays.toString(perms) : "permissions")
                        + " (answer: allow / deny)");
                return;
            }
            ComponentName cn = intent.getComponent();
            PackageManager pm = app.getPackageManager();
            if (cn == null) {
                ResolveInfo ri = pm.resolveActivity(intent, 0);
                if (ri != null && ri.activityInfo != null && app.getPackageName().equals(ri.activityInfo.packageName)) {
                    cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
                }
            }
            if (cn == null || !app.getPackageName().equals(cn.getPackageName())) {
                out.println("[host] the app asks Android to open " + describeIntent(intent)
                        + " — no such app on this host; nothing opens");
                if (requestCode >= 0 && caller != null) {
                    deliverResult(caller, intent, Activity.RESULT_CANCELED, null);
                }
                return;
            }
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(cn.getClassName(), true, app.getClassLoader()).asSubclass(Activity.class);
            } catch (ClassNotFoundException | ClassCastException e) {
                out.println("[host] no activity class " + cn.getClassName() + " in the app");
                return;
            }
            int launchMode = ActivityInfo.LAUNCH_MULTIPLE;
            try {
                launchMode = pm.getActivityInfo(cn, 0).launchMode;
            } catch (PackageManager.NameNotFoundException e) {
                out.println("[host] note: " + cn.getShortClassName() + " is not declared in the manifest");
            }
            int flags = intent.getFlags();
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                for (Entry e : stack) {
                    e.activity.finish();
                }
            } else {
                Entry existing = null;
                for (int i = stack.size() - 1; i >= 0; i--) {
                    if (stack.get(i).activity.getClass() == cls && !stack.get(i).activity.isFinishing()) {
                        existing = stack.get(i);
                        break;
                    }
                }
                boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                        || launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
                boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                        || launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                        || launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
                if (existing != null && (clearTop || (singleTop && existing == top()))) {
                    for (int i = stack.size() - 1; i >= 0 && stack.get(i) != existing; i--) {
                        stack.get(i).activity.finish();
                    }
                    boolean reuse = singleTop || launchMode != ActivityInfo.LAUNCH_MULTIPLE;
                    if (reuse) {
                        out.println("[host] " + existing.name() + " gets the new intent (" + describeIntent(intent) + ")");
                        for (int i = stack.size() - 1; i >= 0; i--) {
                            if (stack.get(i).activity.isFinishing()) {
                                destroy(stack.get(i));
                            }
                        }
                        try {
                            if (existing.state.equals("resumed")) {
                                existing.controller.pause();
                                existing.state = "paused";
                            }
                            existing.controller.newIntent(intent);
                        } catch (Throwable t) {
                            appError("in " + existing.name() + ".onNewIntent", t);
                        }
                        bringToFront(existing);
                        return;
                    }
                    existing.activity.finish();
                }
            }
            Entry below = top();
            if (below != null && below.state.equals("resumed")) {
                try {
                    below.controller.pause();
                } catch (Throwable t) {
                    appError("in " + below.name() + ".onPause", t);
                }
                below.state = "paused";
            }
            out.println("[host] -> " + cls.getSimpleName()
                    + (caller != null ? " (over " + caller.name() + (requestCode >= 0 ? ", for a result" : "") + ")" : "")
                    + extrasText(intent));
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            Entry entry = new Entry(controller, intent, caller, requestCode);
            stack.add(entry);
            try {
                controller.setup();
                entry.state = "resumed";
            } catch (Throwable t) {
                appError("while starting " + cls.getSimpleName(), t);
                stack.remove(entry);
                try {
                    controller.pause().stop().destroy();
                } catch (Throwable ignored) {
                    // it never came up
                }
                if (below != null) {
                    bringToFront(below);
                }
                return;
            }
            if (below != null && below.state.equals("paused")) {
                try {
                    below.controller.saveInstanceState(new android.os.Bundle()).stop();
                } catch (Throwable t) {
                    appError("in " + below.name() + ".onStop", t);
                }
                below.state = "stopped";
            }
        }

        void destroy(Entry e) {
            boolean wasTop = e == top();
            try {
                if (e.state.equals("resumed")) {
                    e.controller.pause();
                    e.state = "paused";
                }
                if (e.state.equals("paused") || e.state.equals("new")) {
                    e.controller.stop();
                    e.state = "stopped";
                }
                if (!e.activity.isDestroyed()) {
                    e.controller.destroy();
                }
            } catch (Throwable t) {
                appError("while closing " + e.name(), t);
            }
            e.state = "destroyed";
            stack.remove(e);
            out.println("[host] x " + e.name() + " finished" + (wasTop && top() != null ? "; back to " + top().name() : ""));
            if (e.requestCode >= 0 && e.caller != null && stack.contains(e.caller)) {
                ShadowActivity sa = Shadows.shadowOf(e.activity);
                deliverResult(e.caller, e.intent, sa.getResultCode(), sa.getResultIntent());
            }
            if (stack.isEmpty()) {
                out.println("[host] no activity left: the app is closed (start one with `start`)");
            }
        }

        void deliverResult(Entry caller, Intent requestIntent, int resultCode, Intent data) {
            try {
                Shadows.shadowOf(caller.activity).receiveResult(requestIntent, resultCode, data);
            } catch (Throwable t) {
                appError("while handing the result to " + caller.name(), t);
            }
        }

        void bringToFront(Entry e) {
            try {
                if (e.state.equals("stopped")) {
                    e.controller.restart();
                    e.state = "paused";
                }
                if (e.state.equals("paused") || e.state.equals("new")) {
                    e.controller.resume();
                    e.state = "resumed";
                    e.controller.topActivityResumed(true);
                }
            } catch (Throwable t) {
                appError("while bringing " + e.name() + " back", t);
                e.state = "resumed";
            }
        }

        // ---------------------------------------------------------------- time

        void idle() {
            try {
                mainLooper.idle();
            } catch (Throwable t) {
                appError("on the main thread", t);
            }
            processActivities();
        }

        /** Lets ms of time pass: the looper clock in steps, really sleeping each step for the app's threads. */
        void advance(long ms) {
            idle();
            long start = System.nanoTime();
            long done = 0;
            while (done < ms) {
                long step = Math.min(STEP_MS, ms - done);
                done += step;
                long due = start + TimeUnit.MILLISECONDS.toNanos(done);
                long sleep = TimeUnit.NANOSECONDS.toMillis(due - System.nanoTime());
                if (sleep > 0) {
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                try {
                    mainLooper.idleFor(step, TimeUnit.MILLISECONDS);
                } catch (Throwable t) {
                    appError("on the main thread", t);
                }
                processActivities();
            }
            idle();
        }

        void settle(long ms) {
            advance(ms);
            logToasts();
        }

        // ---------------------------------------------------------------- windows and views

        static final class Window {
            final View root;
            final Dialog dialog;
            final String title;

            Window(View root, Dialog dialog, String title) {
                this.root = root;
                this.dialog = dialog;
                this.title = title;
            }
        }

        /** The top activity's windows, topmost first: its showing dialogs (newest first), then its own. */
        List<Window> windows(Entry top) {
            List<Window> list = new ArrayList<>();
            List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
            Collections.reverse(dialogs);
            for (Dialog d : dialogs) {
                if (d.isShowing() && d.getWindow() != null && belongsTo(d, top.activity) && !containsDialog(list, d)) {
                    list.add(new Window(d.getWindow().getDecorView(), d, dialogName(d)));
                }
            }
            list.add(new Window(top.activity.getWindow().getDecorView(), null, top.name()));
            return list;
        }

        static boolean containsDialog(List<Window> list, Dialog d) {
            for (Window w : list) {
                if (w.dialog == d) {
                    return true;
                }
            }
            return false;
        }

        static boolean belongsTo(Dialog d, Activity activity) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper) {
                if (c instanceof Activity) {
                    return c == activity;
                }
                c = ((ContextWrapper) c).getBaseContext();
            }
            return d.getOwnerActivity() == null || d.getOwnerActivity() == activity;
        }

        String dialogName(Dialog d) {
            // a DialogFragment's dialog: name it after the fragment
            Entry top = top();
            if (top != null && top.activity instanceof androidx.fragment.app.FragmentActivity) {
                String n = fragmentFor(((androidx.fragment.app.FragmentActivity) top.activity).getSupportFragmentManager(), d);
                if (n != null) {
                    return n;
                }
            }
            return d.getClass().getSimpleName();
        }

        static String fragmentFor(androidx.fragment.app.FragmentManager fm, Dialog d) {
            for (androidx.fragment.app.Fragment f : fm.getFragments()) {
                if (f instanceof androidx.fragment.app.DialogFragment
                        && ((androidx.fragment.app.DialogFragment) f).getDialog() == d) {
                    return f.getClass().getSimpleName();
                }
                if (f.isAdded()) {
                    String n = fragmentFor(f.getChildFragmentManager(), d);
                    if (n != null) {
                        return n;
                    }
                }
            }
            return null;
        }

        int[] screenSize() {
            DisplayMetrics dm = app.getResources().getDisplayMetrics();
            return new int[] {dm.widthPixels, dm.heightPixels};
        }

        /** Shown, and (after layout) not wholly left or right of the window: off-screen ViewPager pages are not. */
        boolean onScreen(View v) {
            if (!v.isShown()) {
                return false;
            }
            if (v instanceof WebView) {
                return true;    // no page is drawn under Robolectric; the page's address still counts
            }
            View root = v.getRootView();
            if (root.getWidth() == 0) {
                return true;
            }
            if (v.getWidth() == 0 || v.getHeight() == 0) {
                return false;
            }
            int[] loc = new int[2];
            v.getLocationInWindow(loc);
            return loc[0] + v.getWidth() > 0 && loc[0] < root.getWidth();
        }

        String idName(View v) {
            int id = v.getId();
            if (id == View.NO_ID || (id >>> 24) == 0) {
                return null;
            }
            try {
                return v.getResources().getResourceEntryName(id);
            } catch (Exception e) {
                return null;
            }
        }

        String describe(View v) {
            String id = idName(v);
            String kind = v.getClass().getSimpleName();
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                return kind + (id != null ? " [" + id + "]" : "") + " '" + oneLine(((TextView) v).getText()) + "'";
            }
            return kind + (id != null ? " [" + id + "]" : "");
        }

        static String oneLine(CharSequence cs) {
            String s = cs.toString().replace("\r", "").replace('\n', ' ').trim();
            return s.length() > 200 ? s.substring(0, 200) + "…" : s;
        }

        /** tap: by id name, then equal text, then text containing it; the N-th such view that can be tapped first. */
        Hit find(View root, String arg, int index) {
            for (int level = 0; level < 3; level++) {
                List<Hit> hits = new ArrayList<>();
                collect(root, arg, level, hits);
                if (hits.isEmpty()) {
                    continue;
                }
                List<Hit> tappable = new ArrayList<>();
                for (Hit h : hits) {
                    if (h.menuItemId != View.NO_ID || h.tab != null || h.span != null || clickTarget(h.view) != null) {
                        tappable.add(h);
                    }
                }
                List<Hit> pool = tappable.isEmpty() ? hits : tappable;
                if (index <= pool.size()) {
                    return pool.get(index - 1);
                }
            }
            return null;
        }

        View clickTarget(View v) {
            View t = v;
            while (t != null) {
                if (t.isClickable() || t.hasOnClickListeners() || t.getParent() instanceof AdapterView) {
                    return t;
                }
                ViewParent p = t.getParent();
                t = p instanceof View ? (View) p : null;
            }
            return null;
        }

        void collect(View v, String arg, int level, List<Hit> hits) {
            if (!onScreen(v)) {
                return;
            }
            if (level == 0) {
                if (arg.equals(idName(v))) {
                    hits.add(new Hit(v, "id " + arg));
                }
            } else if (v instanceof BottomNavigationView) {
                Menu menu = ((BottomNavigationView) v).getMenu();
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.isVisible() && textMatches(item.getTitle(), arg, level)) {
                        Hit h = new Hit(v, "tab title");
                        h.menuItemId = item.getItemId();
                        hits.add(h);
                    }
                }
                return;
            } else if (v instanceof TabLayout) {
                TabLayout tl = (TabLayout) v;
                for (int i = 0; i < tl.getTabCount(); i++) {
                    TabLayout.Tab tab = tl.getTabAt(i);
                    if (tab != null && textMatches(tabText(tab), arg, level)) {
                        Hit h = new Hit(v, "tab");
                        h.tab = tab;
                        hits.add(h);
                    }
                }
                return;
            } else if (v instanceof TextView) {
                TextView tv = (TextView) v;
                CharSequence text = tv.getText();
                boolean link = false;
                if (text instanceof Spanned) {
                    // a link inside the text (ClickableSpan) is tapped rather than the whole text
                    Spanned sp = (Spanned) text;
                    for (ClickableSpan span : sp.getSpans(0, sp.length(), ClickableSpan.class)) {
                        CharSequence spanText = sp.subSequence(sp.getSpanStart(span), sp.getSpanEnd(span));
                        if (textMatches(spanText, arg, level)) {
                            Hit h = new Hit(v, "link");
                            h.span = span;
                            hits.add(h);
                            link = true;
                        }
                    }
                }
                if (!link && textMatches(text, arg, level)) {
                    hits.add(new Hit(v, "text"));
                }
            } else if (v.getContentDescription() != null && textMatches(v.getContentDescription(), arg, level)) {
                hits.add(new Hit(v, "description"));
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    collect(g.getChildAt(i), arg, level, hits);
                }
            }
        }

        static boolean textMatches(CharSequence cs, String arg, int level) {
            if (cs == null) {
                return false;
            }
            String s = cs.toString().trim();
            if (s.isEmpty()) {
                return false;
            }
            return level == 1 ? s.equals(arg) : s.contains(arg);
        }

        static CharSequence tabText(TabLayout.Tab tab) {
            if (tab.getText() != null && tab.getText().length() > 0) {
                return tab.getText();
            }
            View custom = tab.getCustomView();
            if (custom != null) {
                StringBuilder sb = new StringBuilder();
                appendTexts(custom, sb);
                return sb.toString().trim();
            }
            return null;
        }

        static void appendTexts(View v, StringBuilder sb) {
            if (v.getVisibility() != View.VISIBLE) {
                return;
            }
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(oneLine(((TextView) v).getText()));
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    appendTexts(g.getChildAt(i), sb);
                }
            }
        }

        EditText findEditText(View v, String arg) {
            List<EditText> fields = new ArrayList<>();
            collectEditTexts(v, fields);
            for (EditText e : fields) {
                if (arg.equals(idName(e))) {
                    return e;
                }
            }
            for (EditText e : fields) {
                if (e.getHint() != null && e.getHint().toString().contains(arg)) {
                    return e;
                }
            }
            return null;
        }

        void collectEditTexts(View v, List<EditText> out) {
            if (!onScreen(v)) {
                return;
            }
            if (v instanceof EditText) {
                out.add((EditText) v);
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    collectEditTexts(g.getChildAt(i), out);
                }
            }
        }

        // ---------------------------------------------------------------- show

        void show() {
            Entry top = top();
            if (top == null) {
                out.println("== nothing on top (no activity) ==");
                printToasts();
                return;
            }
            out.println("== " + top.name() + " (" + top.activity.getClass().getName() + ") ==");
            List<Window> windows = windows(top);
            for (int i = windows.size() - 1; i >= 0; i--) {
                Window w = windows.get(i);
                if (w.dialog != null) {
                    out.println("-- dialog " + w.title + " --");
                }
                List<String> lines = new ArrayList<>();
                listTexts(w.root, lines, "  ");
                if (lines.isEmpty()) {
                    out.println("  (no texts)");
                }
                for (String l : lines) {
                    out.println(l);
                }
            }
            ShadowActivity.PermissionsRequest req = pendingPermissions(top);
            if (req != null) {
                out.println("-- Android asks: allow " + top.name() + " " + Arrays.toString(req.requestedPermissions)
                        + "? (answer: allow / deny) --");
            }
            printToasts();
            String png = screenshot(top, windows);
            if (png != null) {
                out.println("screenshot: " + png);
            }
        }

        /** dump: every view of the top windows, shown or not, with its size and place (for finding out why a view is not listed). */
        void dump() {
            Entry top = top();
            if (top == null) {
                out.println("nothing on top");
                return;
            }
            List<Window> windows = windows(top);
            for (int i = windows.size() - 1; i >= 0; i--) {
                out.println("-- window " + windows.get(i).title + " --");
                dumpView(windows.get(i).root, "  ");
            }
        }

        void dumpView(View v, String indent) {
            int[] loc = new int[2];
            v.getLocationInWindow(loc);
            String vis = v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE";
            String text = v instanceof TextView ? " '" + oneLine(((TextView) v).getText()) + "'" : "";
            out.println(indent + v.getClass().getName() + (idName(v) != null ? " [" + idName(v) + "]" : "") + vis
                    + " " + v.getWidth() + "x" + v.getHeight() + "@" + loc[0] + "," + loc[1]
                    + (v.isClickable() ? " clickable" : "") + text);
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    dumpView(g.getChildAt(i), indent + "  ");
                }
            }
        }

        void listTexts(View v, List<String> lines, String indent) {
            if (!onScreen(v)) {
                return;
            }
            String id = idName(v);
            String idPart = id != null ? "[" + id + "] " : "";
            if (v instanceof BottomNavigationView) {
                BottomNavigationView bnv = (BottomNavigationView) v;
                Menu menu = bnv.getMenu();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (!item.isVisible()) {
                        continue;
                    }
                    if (sb.length() > 0) {
                        sb.append(" | ");
                    }
                    boolean sel = item.getItemId() == bnv.getSelectedItemId();
                    sb.append(sel ? "*" : "").append(item.getTitle()).append(sel ? "*" : "");
                }
                lines.add(indent + idPart + "bottom tabs: " + sb);
                return;
            }
            if (v instanceof TabLayout) {
                TabLayout tl = (TabLayout) v;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < tl.getTabCount(); i++) {
                    TabLayout.Tab tab = tl.getTabAt(i);
                    if (tab == null) {
                        continue;
                    }
                    if (sb.length() > 0) {
                        sb.append(" | ");
                    }
                    sb.append(tab.isSelected() ? "*" : "").append(tabText(tab)).append(tab.isSelected() ? "*" : "");
                }
                lines.add(indent + idPart + "tabs: " + sb);
                return;
            }
            if (v instanceof WebView) {
                WebView wv = (WebView) v;
                String url = Shadows.shadowOf(wv).getLastLoadedUrl();
                lines.add(indent + idPart + "web page: " + (url != null ? url : wv.getUrl())
                        + (wv.getTitle() != null && !wv.getTitle().isEmpty() && !wv.getTitle().equals(url)
                                ? " \"" + wv.getTitle() + "\"" : ""));
                return;
            }
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                String text = tv.getText().toString();
                String line = null;
                if (tv instanceof EditText) {
                    int cls = tv.getInputType() & InputType.TYPE_MASK_VARIATION;
                    boolean password = (tv.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
                            && (cls == InputType.TYPE_TEXT_VARIATION_PASSWORD || cls == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                            || (tv.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
                            && cls == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                    String shown = password ? text.replaceAll(".", "•") : oneLine(text);
                    line = "input: \"" + shown + "\""
                            + (text.isEmpty() && tv.getHint() != null ? " (hint: " + oneLine(tv.getHint()) + ")" : "");
                } else if (tv instanceof CompoundButton) {
                    line = (((CompoundButton) tv).isChecked() ? "[x] " : "[ ] ") + oneLine(text);
                } else if (!text.trim().isEmpty()) {
                    line = oneLine(text);
                }
                if (line != null) {
                    lines.add(indent + idPart + line + (tv.isEnabled() ? "" : "  (disabled)"));
                }
                return;
            }
            if (id != null && (v.isClickable() || v.hasOnClickListeners()) && !(v instanceof ViewGroup && hasText((ViewGroup) v))) {
                lines.add(indent + idPart + "(" + v.getClass().getSimpleName() + ", tappable)");
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    listTexts(g.getChildAt(i), lines, indent);
                }
            }
        }

        static boolean hasText(ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c instanceof TextView && ((TextView) c).getText().length() > 0) {
                    return true;
                }
                if (c instanceof ViewGroup && hasText((ViewGroup) c)) {
                    return true;
                }
            }
            return false;
        }

        // ---------------------------------------------------------------- toasts

        List<Toast> toasts() {
            return shadowApp.getShownToasts();
        }

        void logToasts() {
            List<Toast> list = toasts();
            for (int i = toastsLogged; i < list.size(); i++) {
                out.println("  toast: " + toastText(list.get(i)));
            }
            toastsLogged = list.size();
        }

        void printToasts() {
            List<Toast> list = toasts();
            if (toastsShown < list.size()) {
                StringBuilder sb = new StringBuilder();
                for (int i = toastsShown; i < list.size(); i++) {
                    sb.append(i > toastsShown ? " | " : "").append(toastText(list.get(i)));
                }
                out.println("-- toasts: " + sb);
            }
            toastsShown = list.size();
            toastsLogged = Math.max(toastsLogged, toastsShown);
        }

        @SuppressWarnings("deprecation")
        static String toastText(Toast t) {
            View view = null;
            try {
                view = t.getView();
            } catch (Throwable ignored) {
                // text toasts have no view on new SDKs
            }
            if (view != null) {
                StringBuilder sb = new StringBuilder();
                appendTexts(view, sb);
                if (sb.length() > 0) {
                    return sb.toString();
                }
            }
            // text toasts: Robolectric's shadow keeps the text (field "text"); the SDK's own field is mText
            Object[] holders = {Shadow.extract(t), t};
            for (Object holder : holders) {
                for (Class<?> c = holder.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                    for (String name : new String[] {"text", "mText"}) {
                        try {
                            Field f = c.getDeclaredField(name);
                            f.setAccessible(true);
                            Object text = f.get(holder);
                            if (text instanceof CharSequence) {
                                return oneLine((CharSequence) text);
                            }
                        } catch (Exception ignored) {
                            // not this one
                        }
                    }
                }
            }
            return "(toast)";
        }

        // ---------------------------------------------------------------- screenshots

        void prepareScreens() {
            if (!screens.isDirectory() && !screens.mkdirs()) {
                out.println("[host] can't make " + screens + "; no screenshots");
                return;
            }
            File[] old = screens.listFiles();
            if (old != null) {
                for (File f : old) {
                    if (f.getName().matches("\\d{3}-.*\\.png")) {
                        f.delete();
                    }
                }
            }
        }

        String screenshot(Entry top, List<Window> windows) {
            try {
                int[] size = screenSize();
                View decor = top.activity.getWindow().getDecorView();
                int w = decor.getWidth() > 0 ? decor.getWidth() : size[0];
                int h = decor.getHeight() > 0 ? decor.getHeight() : size[1];
                ensureLaidOut(decor, w, h, false);
                Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                canvas.drawColor(Color.WHITE);
                decor.draw(canvas);
                for (int i = windows.size() - 1; i >= 0; i--) {
                    Window win = windows.get(i);
                    if (win.dialog == null) {
                        continue;
                    }
                    WindowManager.LayoutParams lp = win.dialog.getWindow().getAttributes();
                    if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                        int alpha = (int) (255 * (lp.dimAmount > 0 ? lp.dimAmount : 0.5f));
                        canvas.drawColor(Color.argb(Math.min(255, alpha), 0, 0, 0));
                    }
                    View dv = win.root;
                    ensureLaidOut(dv, w, h, true);
                    int dw = dv.getWidth();
                    int dh = dv.getHeight();
                    int g = lp.gravity;
                    int x = (w - dw) / 2;
                    int y = (h - dh) / 2;
                    if ((g & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
                        y = 0;
                    } else if ((g & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
                        y = h - dh;
                    }
                    if ((g & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
                        x = 0;
                    } else if ((g & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
                        x = w - dw;
                    }
                    canvas.save();
                    canvas.translate(x + lp.x, y + lp.y);
                    dv.draw(canvas);
                    canvas.restore();
                }
                screenNo++;
                File f = new File(screens, String.format(Locale.ROOT, "%03d-%s.png", screenNo, top.name()));
                OutputStream os = new FileOutputStream(f);
                try {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                } finally {
                    os.close();
                }
                bmp.recycle();
                return f.getPath();
            } catch (Throwable t) {
                out.println("[host] no screenshot: " + t);
                return null;
            }
        }

        static void ensureLaidOut(View v, int w, int h, boolean wrap) {
            if (v.getWidth() > 0 && v.getHeight() > 0) {
                return;
            }
            int mode = wrap ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
            v.measure(View.MeasureSpec.makeMeasureSpec(w, mode), View.MeasureSpec.makeMeasureSpec(h, mode));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }

        // ---------------------------------------------------------------- messages

        void appError(String where, Throwable t) {
            // the exception and its causes; the stack of the innermost cause (where it really went wrong)
            out.println("[app error " + where + "] " + t);
            Throwable root = t;
            int depth = 0;
            while (root.getCause() != null && root.getCause() != root && depth++ < 10) {
                root = root.getCause();
                out.println("  caused by: " + root);
            }
            int n = 0;
            for (StackTraceElement el : root.getStackTrace()) {
                String c = el.getClassName();
                if (c.startsWith("org.robolectric") || c.startsWith("org.junit") || c.startsWith("sun.")
                        || c.startsWith("jdk.") || c.startsWith("java.lang.reflect")
                        || c.startsWith(AppLauncher.class.getName())) {
                    continue;
                }
                out.println("    at " + el);
                if (++n >= 15) {
                    out.println("    ...");
                    break;
                }
            }
        }

        static String describeIntent(Intent intent) {
            StringBuilder sb = new StringBuilder();
            if (intent.getAction() != null) {
                sb.append(intent.getAction());
            }
            if (intent.getData() != null) {
                sb.append(sb.length() > 0 ? " " : "").append(intent.getData());
            }
            if (intent.getType() != null) {
                sb.append(sb.length() > 0 ? " " : "").append("type ").append(intent.getType());
            }
            if (intent.getComponent() != null) {
                sb.append(sb.length() > 0 ? " " : "").append(intent.getComponent().flattenToShortString());
            }
            return sb.length() > 0 ? sb.toString() : intent.toString();
        }

        static String extrasText(Intent intent) {
            android.os.Bundle b = intent.getExtras();
            if (b == null || b.isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder(" {");
            for (String k : b.keySet()) {
                Object val = b.get(k);
                String s = String.valueOf(val);
                if (s.length() > 80) {
                    s = s.substring(0, 80) + "…";
                }
                sb.append(sb.length() > 2 ? ", " : "").append(k).append('=').append(s);
            }
            return sb.append('}').toString();
        }
    }
}
