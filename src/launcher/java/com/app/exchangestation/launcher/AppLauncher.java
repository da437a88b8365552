/*
 * Runs the app under Robolectric inside a single JUnit test that main() starts, then drives it
 * from text commands read from a file or standard input. The launcher keeps its own back stack of
 * Entry objects and moves each activity's ActivityController through its lifecycle, pausing and
 * stopping the one below when another starts. After each command, settle advances the main looper
 * clock while sleeping in real time, then processActivities follows every activity the app started
 * or finished. Finding a view for tap or type searches only the topmost window of the top
 * activity. show prints the visible texts and saves a numbered PNG. App exceptions go through
 * attempt, which prints them so the run goes on.
 */
package com.app.exchangestation.launcher;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.os.*;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import org.junit.Test;
import org.junit.runner.*;
import org.junit.runner.notification.Failure;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.*;

/**
 * The host's part of running the app under Robolectric (README, "Start the app"): starts the manifest's
 * launcher activity, follows the activities the app starts and finishes, lets time pass and runs the
 * commands of a file (first argument) or standard input. Not a test: main() runs it through JUnit so
 * that Robolectric sets up the Android sandbox. The app's classes are only loaded by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    /**
     * Printed in help and error messages. execute checks command names with its own regex, so a
     * new command needs both.
     */
    static final String COMMANDS = "show, tap X, type ID TEXT, back, wait N, start ACTIVITY [k=v ...], allow, deny, photo FILE";

    /**
     * The command file travels as a system property because JUnit, not main, creates the test
     * instance. The exit code is 0 only when the JUnit run succeeded.
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 0) System.setProperty("launcher.commands", args[0]);
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        // launcher.done is set only after JUnit returns. If the hook runs while it is still unset,
        // the process was ended by a System.exit call made during the run.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (System.getProperty("launcher.done") == null) out.println("[host] the app ended its own process (System.exit)");
        }));
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure f : result.getFailures()) out.println("[launcher] failed: " + f.getTrace());
        // Set before System.exit so the shutdown hook stays silent on a normal end.
        System.setProperty("launcher.done", "1");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** One activity on the back stack: the top one resumed, those below stopped. */
    static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        final Intent intent;
        final Entry caller;
        /**
         * startActivity is given -1 for the launcher intent and for `start`, so those entries
         * never send a result back.
         */
        final int requestCode;     // >= 0: the caller waits for a result
        /**
         * True once setup or bringToFront has resumed the activity. startActivity sets it false
         * after stopping the entry, which is what lets processActivities bring that entry back
         * later.
         */
        boolean resumed;

        /**
         * Only builds the controller. The lifecycle calls (setup, pause, stop) are made by
         * startActivity, destroy and bringToFront.
         */
        Entry(Class<? extends Activity> cls, Intent intent, Entry caller, int requestCode) {
            controller = Robolectric.buildActivity(cls, intent);
            activity = controller.get();
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        String name() {
            return activity.getClass().getSimpleName();
        }
    }

    /** A view tap found, and what taps it when it is not clicked (a tab, a link). */
    static final class Hit {
        final View view;
        /**
         * Shown in the tap message. For tab hits it holds the title, with *stars* when tabs()
         * marked it, and listTexts prints that.
         */
        final String how;
        /**
         * When non-null, tap runs this instead of performClick.
         */
        final Runnable action;

        Hit(View view, String how, Runnable action) {
            this.view = view;
            this.how = how;
            this.action = action;
        }
    }

    /**
     * Like Runnable, but may throw any Throwable so that attempt can catch and report app
     * failures.
     */
    interface Step {
        void run() throws Throwable;
    }

    PrintStream out;
    Application app;
    ShadowApplication shadowApp;
    /**
     * The last element is the top activity. Only startActivity adds entries, and only destroy and
     * a failed setup remove them.
     */
    final List<Entry> stack = new ArrayList<>();
    final File screens = new File(System.getProperty("launcher.screens", "target/screens"));
    /**
     * settle prints toasts from toastsLogged on, and show prints from toastsShown on. So show
     * repeats the toasts already printed after commands since the previous show, and then resets
     * both counters.
     */
    int screenNo, toastsLogged, toastsShown;   // toasts already printed after commands, and by show
    /**
     * The shadow keeps returning the last permission request. Remembering the answered one by
     * identity lets pending treat it as done until the app makes a new request.
     */
    PermissionsRequest answered;

    @Test
    public void runApp() throws Exception {
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        app = RuntimeEnvironment.getApplication();
        shadowApp = Shadows.shadowOf(app);
        screens.mkdirs();
        // Only names shaped like screenshot's "%03d-NAME.png" are deleted, so other files in the
        // folder stay.
        for (File f : screens.listFiles((dir, name) -> name.matches("\\d{3}-.*\\.png"))) f.delete();
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        out.println("[host] " + app.getClass().getName() + " on Android SDK " + Build.VERSION.SDK_INT
                + " (Robolectric), screen " + dm.widthPixels + "x" + dm.heightPixels);
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());    // MAIN, LAUNCHER
        out.println("[host] launcher icon tapped: " + main.getComponent().flattenToShortString());
        // No caller and request code -1: this becomes the bottom entry of the stack.
        startActivity(main, -1, null);
        settle(1000);

        String file = System.getProperty("launcher.commands");
        out.println("[host] commands from " + (file != null ? file : "standard input (" + COMMANDS + ")"));
        BufferedReader in = new BufferedReader(new InputStreamReader(
                file != null ? new FileInputStream(file) : System.in, StandardCharsets.UTF_8));
        // Blank lines and lines starting with # are skipped. Each command runs inside attempt, so
        // an app exception is printed and the next line still runs.
        for (String line; (line = in.readLine()) != null; ) {
            String command = line.trim();
            if (command.isEmpty() || command.startsWith("#")) continue;
            out.println("\n> " + command);
            attempt("while doing '" + command + "'", () -> execute(command));
        }
        out.println("\n> (end of commands)");
        show();
    }

    /**
     * The checks run in order and the first failing one prints its message. A tap or type is
     * refused while a permission request is pending, but back is let through because back answers
     * it as a denial. "wait" alone or "wait ." waits 1 s. "wait 2.5" gives 2.5 × 1000 = 2500 ms.
     */
    void execute(String line) throws InterruptedException {
        // The split limit of 2 keeps the spaces inside rest, which type needs for its text.
        String[] parts = line.split("\\s+", 2);
        String cmd = parts[0].toLowerCase(Locale.ROOT), rest = parts.length > 1 ? parts[1].trim() : "";
        Entry top = top();
        if (!cmd.matches("show|wait|tap|type|back|start|allow|deny|photo")) out.println("unknown command '" + cmd + "' (" + COMMANDS + ")");
        else if (rest.isEmpty() && cmd.matches("tap|type|start|photo")) out.println(cmd + " what? (" + COMMANDS + ")");
        else if (cmd.equals("wait") && !rest.matches("\\d*\\.?\\d*")) out.println("wait needs a number of seconds, not '" + rest + "'");
        else if (top == null && cmd.matches("tap|type|back|allow|deny")) out.println("nothing on top");
        else if (cmd.matches("tap|type") && pending(top) != null) out.println("Android's permission dialog is on top ("
                + Arrays.toString(pending(top).requestedPermissions) + "): answer with allow / deny first");
        else switch (cmd) {
            case "show": idle(); show(); break;
            case "wait":
                settle((long) ((rest.matches("\\.?") ? 1 : Double.parseDouble(rest)) * 1000));
                // top() is read again because the wait may have started or finished activities.
                out.println("(" + (top() == null ? "nothing on top" : top().name()) + ")");
                break;
            case "tap": tap(top, rest); settle(1000); break;
            case "type": type(top, rest); settle(300); break;
            case "back": back(top); settle(1000); break;
            case "start": start(rest); settle(1000); break;
            case "photo": photo(rest); break;
            // Only allow and deny can reach here, since the name regex above filtered out every
            // other command.
            default: answerPermissions(top, cmd.equals("allow")); settle(1000);
        }
    }

    void tap(Entry top, String arg) {
        Matcher m = Pattern.compile("(.+)@(\\d+)").matcher(arg);
        String what = m.matches() ? m.group(1) : arg;
        int index = m.matches() ? Integer.parseInt(m.group(2)) : 1;
        Hit hit = inWindows(top, "view '" + what + "'" + (index > 1 ? " (match " + index + ")" : ""), root -> find(root, what, index));
        if (hit == null) return;
        if (hit.action != null) {
            hit.action.run();
            return;
        }
        // The found view may be a label inside a clickable parent. The tap goes to the nearest
        // clickable ancestor, or to a list row, or else to the view itself.
        View v = hit.view, target = clickTarget(v) != null ? clickTarget(v) : v;
        // A row that is neither clickable nor has listeners but sits directly in an AdapterView is
        // tapped through performItemClick. That way the list's item listener receives the position
        // and id. getPositionForView answers INVALID_POSITION when the row isn't one of its items.
        AdapterView<?> list = !target.isClickable() && !target.hasOnClickListeners() && target.getParent() instanceof AdapterView
                ? (AdapterView<?>) target.getParent() : null;
        int pos = list != null ? list.getPositionForView(target) : AdapterView.INVALID_POSITION;
        // The enabled check is made on the matched view, not on the click target.
        if (!v.isEnabled()) {
            out.println(describe(v) + " is disabled; tap ignored");
        } else if (pos != AdapterView.INVALID_POSITION) {
            out.println("tapped item " + pos + " of " + describe(list) + " (" + hit.how + ")");
            list.performItemClick(target, pos, list.getItemIdAtPosition(pos));
        } else {
            out.println("tapped " + describe(target) + (target != v ? " (around " + describe(v) + ")" : "") + " (" + hit.how + ")");
            target.performClick();
        }
    }

    /**
     * "type name Alice Smith" types "Alice Smith" into the field with id name "name". With no text
     * the field is cleared. Only id matches (level 0) are used, and only the first one, and only
     * if it is an EditText.
     */
    void type(Entry top, String rest) {
        String[] parts = rest.split("\\s+", 2);
        String text = parts.length > 1 ? parts[1] : "";
        EditText field = inWindows(top, "text field '" + parts[0] + "'", root -> {
            List<Hit> hits = new ArrayList<>();
            collect(root, parts[0], 0, hits);
            return hits.isEmpty() || !(hits.get(0).view instanceof EditText) ? null : (EditText) hits.get(0).view;
        });
        // && binds tighter than ||. So smsCode runs only for the text "@sms", and when it finds no
        // code nothing is typed.
        if (field == null || text.equals("@sms") && (text = smsCode()) == null) return;
        field.requestFocus();
        field.setText(text);
        // Puts the cursor after the new text.
        field.setSelection(field.length());
        out.println("typed '" + text + "' into " + describe(field));
    }

    /** The last code the stub server printed ("SMS to <number>: <code>"). */
    String smsCode() {
        String log = System.getProperty("server.log", "target/server.log");
        Matcher last = null;
        try {
            for (String line : Files.readAllLines(Paths.get(log), StandardCharsets.UTF_8)) {
                Matcher m = Pattern.compile("SMS to (\\d+)\\D+(\\d{4,8})").matcher(line);
                if (m.find()) last = m;
            }
        } catch (IOException e) {
            // said below
        }
        out.println(last != null ? "(SMS code " + last.group(2) + " for " + last.group(1) + " from " + log + ")"
                : "no SMS code found in " + log + " (did 'get code' reach the server?)");
        return last != null ? last.group(2) : null;
    }

    void back(Entry top) {
        // windows always ends with null, so this is the topmost dialog, or null when no dialog is
        // showing.
        Dialog d = windows(top).get(0);
        // Checked first because the permission dialog sits above the app's own windows.
        if (pending(top) != null) {
            out.println("back on Android's permission dialog: denied");
            answerPermissions(top, false);
        } else if (d == null) {
            out.println("back on " + top.name());
            top.activity.onBackPressed();
        } else {
            d.onBackPressed();
            // Lets a dismiss posted by the dialog run, so isShowing reflects the result of the
            // back press.
            idle();
            out.println(d.isShowing() ? "back: the dialog " + title(top, d) + " can't be cancelled; it stays"
                    : "back: closed the dialog " + title(top, d));
        }
    }

    /** As Android's `am start`: an activity of the app (short names are in ...activity), with string extras. */
    void start(String rest) {
        String[] parts = rest.split("\\s+");
        String name = parts[0].contains(".") ? parts[0] : "com.app.exchangestation.activity." + parts[0];
        Intent intent = new Intent().setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (String extra : Arrays.copyOfRange(parts, 1, parts.length)) {
            String[] kv = extra.split("=", 2);
            if (kv.length == 2 && !kv[0].isEmpty()) intent.putExtra(kv[0], kv[1]);
            else out.println("extra '" + extra + "' is not key=value; ignored");
        }
        out.println("[host] am start " + intent.getComponent().flattenToShortString() + extrasText(intent.getExtras()));
        // The current top becomes the caller, but request code -1 means no result is sent back.
        startActivity(intent, -1, top());
    }

    /** A picture of this machine copied into the device's DCIM folder, as a photo already on the phone. */
    void photo(String path) {
        File from = new File(path);
        if (!from.isFile()) {
            out.println("photo: not a file: " + from.getAbsolutePath());
            return;
        }
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File to = new File(dcim, from.getName());
        try {
            dcim.mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            out.println("[host] photo on the phone: " + to.getPath() + " (" + to.length() + " bytes)");
        } catch (IOException e) {
            out.println("photo: can't copy " + from + ": " + e.getMessage());
        }
    }

    /**
     * The request is recorded in answered so that pending returns null afterwards. The grant or
     * denial is applied to the shadow app so permission checks agree. The rationale flag is true
     * only after a denial. The activity then gets every permission with the same result, under the
     * request code it used.
     */
    void answerPermissions(Entry top, boolean allow) {
        PermissionsRequest req = pending(top);
        if (req == null) {
            out.println("no permission request is waiting on " + top.name());
            return;
        }
        answered = req;
        String[] perms = req.requestedPermissions;
        int[] results = new int[perms.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowApp.grantPermissions(perms);
        else shadowApp.denyPermissions(perms);
        for (String p : perms) Shadows.shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, !allow);
        out.println("[host] " + (allow ? "allowed " : "denied ") + Arrays.toString(perms));
        top.activity.onRequestPermissionsResult(req.requestCode, perms, results);
    }

    /**
     * Returns null when nothing was requested, or when the last request is the one already
     * answered.
     */
    PermissionsRequest pending(Entry e) {
        PermissionsRequest req = Shadows.shadowOf(e.activity).getLastRequestedPermission();
        return req != answered ? req : null;
    }

    Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Follows what the app did: starts the activities it started, closes those it finished, resumes the top one. */
    void processActivities() {
        for (int round = 0; round < 20; round++) {
            List<IntentForResult> started = new ArrayList<>();
            // Inserting at index 0 reverses the order the shadow hands intents out, and they are
            // started in that reversed order.
            for (IntentForResult s; (s = shadowApp.getNextStartedActivityForResult()) != null; ) started.add(0, s); // newest first
            shadowApp.clearNextStartedActivities();
            for (IntentForResult s : started) startActivity(s.intent, s.requestCode, top());
            int size = stack.size();
            // Walking down from the top keeps indices of unvisited entries valid as destroy
            // removes entries.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity.isFinishing() || stack.get(i).activity.isDestroyed()) destroy(stack.get(i));
            }
            // A stopped top appears when the top entry finished or a new one failed setup.
            // Resuming it counts as a change, so the loop runs again.
            if (top() != null && !top().resumed) bringToFront(top());
            else if (started.isEmpty() && stack.size() == size) return;
        }
    }

    void startActivity(Intent intent, int requestCode, Entry caller) {
        ComponentName cn = intent.getComponent();
        // Permission requests open a system dialog, not an app activity. Only a message is
        // printed, and pending() plus allow or deny handle the answer.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            out.println("[host] Android asks the user to allow " + Arrays.toString(intent.getStringArrayExtra(
                    "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) + " (answer: allow / deny)");
            return;
        }
        Class<? extends Activity> cls = null;
        try {
            // Only classes of the app's own package are loaded. Anything else is reported, and a
            // caller waiting for a result gets RESULT_CANCELED.
            if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
                cls = Class.forName(cn.getClassName(), true, app.getClassLoader()).asSubclass(Activity.class);
            }
        } catch (ClassNotFoundException | ClassCastException e) {
            // not one of the app's activities
        }
        if (cls == null) {
            out.println("[host] nothing on this host opens " + intent);
            if (requestCode >= 0 && caller != null) deliverResult(caller, intent, Activity.RESULT_CANCELED, null);
            return;
        }
        Entry below = top();
        // Pause the old top, set up the new one, then save state and stop the old one: Android's
        // order for an activity opening over another.
        if (below != null && below.resumed) attempt("pausing " + below.name(), () -> below.controller.pause());
        out.println("[host] -> " + cls.getSimpleName()
                + (caller != null ? " (over " + caller.name() + (requestCode >= 0 ? ", for a result" : "") + ")" : "")
                + extrasText(intent.getExtras()));
        Entry entry = new Entry(cls, intent, caller, requestCode);
        stack.add(entry);
        entry.resumed = attempt("while starting " + entry.name(), () -> entry.controller.setup());
        // The entry below is still stopped just after this, which leaves it not resumed so that
        // processActivities resumes it again.
        if (!entry.resumed) stack.remove(entry);    // the one below comes back with processActivities
        if (below != null && below.resumed) {
            attempt("stopping " + below.name(), () -> below.controller.saveInstanceState(new Bundle()).stop());
            below.resumed = false;
        }
    }

    /**
     * wasTop is taken before removal so the message can name the entry that is now on top. A
     * result goes back only if the caller is still on the stack, using the code and data the
     * finished activity set through its shadow.
     */
    void destroy(Entry e) {
        boolean wasTop = e == top();
        attempt("while closing " + e.name(), () -> {
            // Only a resumed entry needs pause and stop, since startActivity already stopped the
            // ones below the top.
            if (e.resumed) e.controller.pause().stop();
            if (!e.activity.isDestroyed()) e.controller.destroy();
        });
        stack.remove(e);
        out.println("[host] x " + e.name() + " finished" + (wasTop && top() != null ? "; back to " + top().name() : ""));
        if (e.requestCode >= 0 && e.caller != null && stack.contains(e.caller)) {
            ShadowActivity sa = Shadows.shadowOf(e.activity);
            deliverResult(e.caller, e.intent, sa.getResultCode(), sa.getResultIntent());
        }
        if (stack.isEmpty()) out.println("[host] no activity left: the app is closed (start one with `start`)");
    }

    void deliverResult(Entry caller, Intent request, int resultCode, Intent data) {
        // The original request intent is passed so the shadow can pair it with the request code
        // the caller used.
        attempt("while handing the result to " + caller.name(),
                () -> Shadows.shadowOf(caller.activity).receiveResult(request, resultCode, data));
    }

    /**
     * restart, resume and topActivityResumed bring a stopped activity back as the top. resumed is
     * set even if that throws, so processActivities does not try again on every round.
     */
    void bringToFront(Entry e) {
        attempt("while bringing " + e.name() + " back", () -> e.controller.restart().resume().topActivityResumed(true));
        e.resumed = true;
    }

    /**
     * Runs every main-looper task that is due, then follows any activity starts and finishes those
     * tasks caused.
     */
    void idle() {
        attempt("on the main thread", () -> Shadows.shadowOf(Looper.getMainLooper()).idle());
        processActivities();
    }

    /** Lets ms pass (the main looper's clock in 100 ms steps, really sleeping so the app's threads run), prints new toasts. */
    void settle(long ms) throws InterruptedException {
        idle();
        long start = System.currentTimeMillis();
        for (long done = 0; done < ms; ) {
            long step = Math.min(100, ms - done);
            done += step;
            Thread.sleep(Math.max(0, start + done - System.currentTimeMillis()));
            attempt("on the main thread", () -> Shadows.shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS));
            processActivities();
        }
        idle();
        for (String t : toastsFrom(toastsLogged)) out.println("  toast: " + t);
        toastsLogged = shadowApp.getShownToasts().size();
    }

    /** The top activity's windows, topmost first: its showing dialogs, newest first, then its own (null). */
    List<Dialog> windows(Entry top) {
        List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs()), list = new ArrayList<>();
        Collections.reverse(shown);
        for (Dialog d : shown) {
            if (d.isShowing() && d.getWindow() != null && belongsTo(d, top.activity) && !list.contains(d)) list.add(d);
        }
        list.add(null);
        return list;
    }

    static View root(Entry top, Dialog d) {
        // A null dialog means the activity's own window.
        return (d != null ? d.getWindow() : top.activity.getWindow()).getDecorView();
    }

    /**
     * Follows the wrapped contexts until an Activity turns up. When none does, a dialog with no
     * owner counts as belonging to every activity.
     */
    static boolean belongsTo(Dialog d, Activity activity) {
        for (Context c = d.getContext(); c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext()) {
            if (c instanceof Activity) return c == activity;
        }
        return d.getOwnerActivity() == null || d.getOwnerActivity() == activity;
    }

    /** A dialog's name: its DialogFragment's class, else its own. */
    static String title(Entry top, Dialog d) {
        String fragment = top.activity instanceof FragmentActivity
                ? fragmentFor(((FragmentActivity) top.activity).getSupportFragmentManager(), d) : null;
        return fragment != null ? fragment : d.getClass().getSimpleName();
    }

    /**
     * Searches the manager's fragments and, for added ones, their child managers recursively. The
     * first DialogFragment holding d gives the name.
     */
    static String fragmentFor(FragmentManager fm, Dialog d) {
        for (Fragment f : fm.getFragments()) {
            String name = f instanceof DialogFragment && ((DialogFragment) f).getDialog() == d ? f.getClass().getSimpleName()
                    : f.isAdded() ? fragmentFor(f.getChildFragmentManager(), d) : null;
            if (name != null) return name;
        }
        return null;
    }

    /** The first match in the top activity's windows, topmost first; else null, saying why (none, or under a dialog). */
    <T> T inWindows(Entry top, String what, Function<View, T> finder) {
        List<Dialog> windows = windows(top);
        for (Dialog d : windows) {
            T found = finder.apply(root(top, d));
            if (found != null) return found;
            if (d == null) break;
            for (Dialog below : windows.subList(windows.indexOf(d) + 1, windows.size())) {
                if (finder.apply(root(top, below)) != null) {
                    out.println(what + " is covered by the dialog " + title(top, d) + " on " + top.name()
                            + " (close it first: tap one of its buttons, or back)");
                    return null;
                }
            }
            break;
        }
        out.println("no " + what + " on " + top.name());
        return null;
    }

    /** Shown, and (once laid out) not wholly left or right of the window, as off-screen ViewPager pages are. */
    static boolean onScreen(View v) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        int w = v.getRootView().getWidth();
        return v.isShown() && (v instanceof WebView || w == 0   // a WebView draws nothing here; its address counts
                || v.getWidth() > 0 && v.getHeight() > 0 && loc[0] + v.getWidth() > 0 && loc[0] < w);
    }

    /**
     * Ids whose top byte is 0 are not resource ids and have no entry name. getResourceEntryName
     * throws a RuntimeException for unknown ids, which is turned into null.
     */
    static String idName(View v) {
        try {
            return v.getId() != View.NO_ID && (v.getId() >>> 24) != 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String describe(View v) {
        String id = idName(v);
        // For example "Button [ok] 'OK'": the class, then the id name, then any text.
        return v.getClass().getSimpleName() + (id != null ? " [" + id + "]" : "")
                + (v instanceof TextView && ((TextView) v).length() > 0 ? " '" + oneLine(((TextView) v).getText()) + "'" : "");
    }

    /**
     * Line breaks become spaces, and anything over 200 characters is cut with an ellipsis.
     */
    static String oneLine(CharSequence cs) {
        String s = cs.toString().replace("\r", "").replace('\n', ' ').trim();
        return s.length() > 200 ? s.substring(0, 200) + "…" : s;
    }

    /** tap: by id name, then equal text, then text containing it; the N-th such view, tappable ones first. */
    Hit find(View root, String arg, int index) {
        for (int level = 0; level < 3; level++) {
            List<Hit> hits = new ArrayList<>(), tappable = new ArrayList<>();
            collect(root, arg, level, hits);
            for (Hit h : hits) if (h.action != null || clickTarget(h.view) != null) tappable.add(h);
            List<Hit> pool = tappable.isEmpty() ? hits : tappable;
            if (index <= pool.size()) return pool.get(index - 1);
        }
        return null;
    }

    /** The view that takes a tap: v or a clickable ancestor, or the item of a list (AdapterView) it is in. */
    static View clickTarget(View v) {
        for (View t = v; t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
            if (t.isClickable() || t.hasOnClickListeners() || t.getParent() instanceof AdapterView) return t;
        }
        return null;
    }

    /** Level 0: the views with that id name; 1: with that text; 2: with a text containing it (tabs and links too). */
    void collect(View v, String arg, int level, List<Hit> hits) {
        if (!onScreen(v)) return;
        List<Hit> tabs = tabs(v, false);
        if (level == 0) {
            if (arg.equals(idName(v))) hits.add(new Hit(v, "id " + arg, null));
        } else if (tabs != null) {
            for (Hit tab : tabs) if (matches(tab.how, arg, level)) hits.add(tab);
            return;
        } else if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            int before = hits.size();
            // When any link in the text matches, only the links are hits and the whole text is
            // not.
            if (text instanceof Spanned) {    // a link in the text is tapped rather than the whole text
                Spanned sp = (Spanned) text;
                for (ClickableSpan span : sp.getSpans(0, sp.length(), ClickableSpan.class)) {
                    CharSequence link = sp.subSequence(sp.getSpanStart(span), sp.getSpanEnd(span));
                    if (matches(link, arg, level)) hits.add(new Hit(v, "link", () -> {
                        out.println("tapped link '" + link + "' in " + describe(v));
                        span.onClick(v);
                    }));
                }
            }
            if (hits.size() == before && matches(text, arg, level)) hits.add(new Hit(v, "text", null));
        } else if (matches(v.getContentDescription(), arg, level)) {
            hits.add(new Hit(v, "description", null));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), arg, level, hits);
        }
    }

    /** The tabs of a bottom navigation or a TabLayout (how: the title, *marked* if selected when mark), else null. */
    List<Hit> tabs(View v, boolean mark) {
        List<Hit> tabs = new ArrayList<>();
        if (v instanceof BottomNavigationView) {
            BottomNavigationView bnv = (BottomNavigationView) v;
            for (int i = 0; i < bnv.getMenu().size(); i++) {
                MenuItem item = bnv.getMenu().getItem(i);
                // Hidden menu items are skipped. setSelectedItemId selects the item the way a tap
                // on it does.
                if (item.isVisible()) tabs.add(new Hit(v, marked(item.getTitle(), mark && item.getItemId() == bnv.getSelectedItemId()), () -> {
                    out.println("tapped tab '" + item.getTitle() + "' of the bottom navigation");
                    bnv.setSelectedItemId(item.getItemId());
                }));
            }
        } else if (v instanceof TabLayout) {
            for (int i = 0; i < ((TabLayout) v).getTabCount(); i++) {
                TabLayout.Tab tab = ((TabLayout) v).getTabAt(i);
                String title = tab.getText() != null && tab.getText().length() > 0 ? tab.getText().toString()
                        : tab.getCustomView() != null ? texts(tab.getCustomView(), new StringBuilder()).toString() : "";
                tabs.add(new Hit(v, marked(title, mark && tab.isSelected()), () -> {
                    out.println("tapped tab '" + title + "'");
                    tab.select();
                }));
            }
        }
        return v instanceof BottomNavigationView || v instanceof TabLayout ? tabs : null;
    }

    /**
     * A selected "Home" becomes "*Home*".
     */
    static String marked(CharSequence title, boolean selected) {
        return selected ? "*" + title + "*" : String.valueOf(title);
    }

    /**
     * Level 1 compares the trimmed text for equality, and other levels look for it as a part. Null
     * or blank text never matches.
     */
    static boolean matches(CharSequence cs, String arg, int level) {
        String s = cs == null ? "" : cs.toString().trim();
        return !s.isEmpty() && (level == 1 ? s.equals(arg) : s.contains(arg));
    }

    /** The visible texts under v, space-separated. */
    static StringBuilder texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return sb;
        if (v instanceof TextView && ((TextView) v).length() > 0) {
            sb.append(sb.length() > 0 ? " " : "").append(oneLine(((TextView) v).getText()));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        return sb;
    }

    void show() {
        Entry top = top();
        if (top == null) {
            out.println("== nothing on top (no activity) ==");
            printToasts();
            return;
        }
        out.println("== " + top.name() + " (" + top.activity.getClass().getName() + ") ==");
        List<Dialog> windows = windows(top);
        // Walks from the end so the activity's window (the trailing null) prints first and the
        // newest dialog last.
        for (int i = windows.size() - 1; i >= 0; i--) {
            Dialog d = windows.get(i);
            if (d != null) out.println("-- dialog " + title(top, d) + " --");
            List<String> lines = new ArrayList<>();
            listTexts(root(top, d), lines);
            out.println(lines.isEmpty() ? "  (no texts)" : String.join("\n", lines));
        }
        if (pending(top) != null) {
            out.println("-- Android asks: allow " + top.name() + " " + Arrays.toString(pending(top).requestedPermissions)
                    + "? (answer: allow / deny) --");
        }
        printToasts();
        screenshot(top, windows);
    }

    /**
     * Tab bars and WebViews get one line each and their children are not listed. A view with an id
     * that takes clicks but shows no text is still listed, so it can be tapped by id.
     */
    void listTexts(View v, List<String> lines) {
        if (!onScreen(v)) return;
        String id = idName(v), prefix = "  " + (id != null ? "[" + id + "] " : "");
        List<Hit> tabs = tabs(v, true);
        if (tabs != null) {
            List<String> titles = new ArrayList<>();
            for (Hit tab : tabs) titles.add(tab.how);
            lines.add(prefix + (v instanceof TabLayout ? "tabs: " : "bottom tabs: ") + String.join(" | ", titles));
        } else if (v instanceof WebView) {
            String url = Shadows.shadowOf((WebView) v).getLastLoadedUrl();
            lines.add(prefix + "web page: " + (url != null ? url : ((WebView) v).getUrl()));
        } else if (v instanceof TextView) {
            TextView tv = (TextView) v;
            String text = oneLine(tv.getText());
            boolean password = tv.getTransformationMethod() instanceof PasswordTransformationMethod;
            String hint = text.isEmpty() && tv.getHint() != null ? " (hint: " + oneLine(tv.getHint()) + ")" : "";
            // A password field shows one • per character, keeping its length. Checkable buttons
            // show [x] or [ ] for their state, and an empty plain text gives no line.
            String line = tv instanceof EditText ? "input: \"" + (password ? text.replaceAll(".", "•") : text) + "\"" + hint
                    : tv instanceof CompoundButton ? (((CompoundButton) tv).isChecked() ? "[x] " : "[ ] ") + text
                    : text.isEmpty() ? null : text;
            if (line != null) lines.add(prefix + line + (tv.isEnabled() ? "" : "  (disabled)"));
        } else {
            if (id != null && (v.isClickable() || v.hasOnClickListeners()) && texts(v, new StringBuilder()).length() == 0) {
                lines.add(prefix + "(" + v.getClass().getSimpleName() + ", tappable)");
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                listTexts(((ViewGroup) v).getChildAt(i), lines);
            }
        }
    }

    /**
     * Math.min keeps the start inside the list if it has fewer toasts than the counter. A toast
     * with a custom view is read from its texts, otherwise the shadow's "text" field is read by
     * reflection.
     */
    List<String> toastsFrom(int from) {
        List<Toast> all = shadowApp.getShownToasts();
        List<String> texts = new ArrayList<>();
        for (Toast t : all.subList(Math.min(from, all.size()), all.size())) {
            @SuppressWarnings("deprecation")
            View view = t.getView();
            CharSequence text = view != null ? texts(view, new StringBuilder()) : ReflectionHelpers.getField(Shadow.extract(t), "text");
            texts.add(text != null ? oneLine(text) : "(toast)");
        }
        return texts;
    }

    void printToasts() {
        List<String> texts = toastsFrom(toastsShown);
        if (!texts.isEmpty()) out.println("-- toasts: " + String.join(" | ", texts));
        // Moving both counters keeps settle from printing these toasts again.
        toastsShown = toastsLogged = shadowApp.getShownToasts().size();
    }

    /** Draws the activity, then its dialogs (dimming what is behind, placed by gravity), into the next PNG. */
    void screenshot(Entry top, List<Dialog> windows) {
        attempt("while taking a screenshot", () -> {
            View decor = root(top, null);
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.WHITE);
            decor.draw(canvas);
            for (int i = windows.size() - 2; i >= 0; i--) {
                WindowManager.LayoutParams lp = windows.get(i).getWindow().getAttributes();
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (255 * lp.dimAmount), 0, 0, 0));
                View dv = root(top, windows.get(i));
                // A dialog window without a size is measured at most as large as the screen before
                // it is placed.
                if (dv.getWidth() == 0 || dv.getHeight() == 0) {
                    dv.measure(View.MeasureSpec.makeMeasureSpec(bmp.getWidth(), View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(bmp.getHeight(), View.MeasureSpec.AT_MOST));
                    dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
                }
                Rect at = new Rect();
                // Gravity 0 is taken as centered, and lp.x and lp.y shift the placed dialog.
                Gravity.apply(lp.gravity != 0 ? lp.gravity : Gravity.CENTER, dv.getWidth(), dv.getHeight(),
                        new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), lp.x, lp.y, at);
                canvas.save();
                canvas.translate(at.left, at.top);
                dv.draw(canvas);
                canvas.restore();
            }
            // The third picture of MainActivity is "003-MainActivity.png", a name that runApp's
            // delete pattern matches on the next run.
            File f = new File(screens, String.format(Locale.ROOT, "%03d-%s.png", ++screenNo, top.name()));
            try (OutputStream os = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            out.println("screenshot: " + f.getPath());
        });
    }

    /**
     * Catches Errors as well as exceptions. The result tells startActivity whether setup
     * succeeded.
     */
    boolean attempt(String where, Step step) {
        try {
            step.run();
            return true;
        } catch (Throwable t) {
            appError(where, t);
            return false;
        }
    }

    /** The exception and its causes, and the innermost cause's stack without the host's frames. */
    void appError(String where, Throwable t) {
        out.println("[app error " + where + "] " + t);
        Throwable root = t;
        for (int depth = 0; root.getCause() != null && root.getCause() != root && depth < 10; depth++) {
            root = root.getCause();
            out.println("  caused by: " + root);
        }
        int n = 0;
        for (StackTraceElement el : root.getStackTrace()) {
            if (!el.getClassName().matches("(org\\.robolectric|org\\.junit|sun\\.|jdk\\.|java\\.lang\\.reflect|"
                    + AppLauncher.class.getName() + ").*") && n++ < 15) out.println("    at " + el);
        }
    }

    /**
     * Empty for no extras, otherwise the bundle's text on one line after a space.
     */
    static String extrasText(Bundle extras) {
        return extras == null ? "" : " " + oneLine(extras.toString());
    }
}
