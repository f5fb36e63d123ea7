package cn.com.fenvolio.mlkcpancun;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Deque;

import appserver.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the device's and the user's part around the app under Robolectric: starts the app-server
 * stand-in and points APPSERVER at it, launches the manifest's launcher activity, types, taps,
 * sends the scanner gun's broadcast, returns a camera scan, answers the permission request and goes
 * back. Activities that the app starts are started, and their results handed back, as Android
 * would; after each action it waits while the app shows it is busy.
 */
public class AppDriver {

    static AppServer server;

    static {
        try {
            server = new AppServer(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("mlkcpancun.appserver", server.url());
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    private int toastsSeen;
    /** Everything that print() and the opening and closing of activities told. */
    final StringBuilder log = new StringBuilder();

    public AppDriver launch() {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        settle();
        return this;
    }

    /** The activity on top, or null once the app is closed. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    public void type(String id, String text) {
        ((EditText) view(id)).setText(text);
    }

    public void tap(String id) {
        view(id).performClick();
        settle();
    }

    public void gun(String barcode) {
        byte[] bytes = barcode.getBytes();
        app.sendBroadcast(new Intent("scan.rcv.message").putExtra("barocode", bytes).putExtra("length", bytes.length));
        settle();
    }

    /** The camera reads a code: the scanner screen on top returns it. */
    public void camera(String code) {
        top().setResult(Activity.RESULT_OK, new Intent().putExtra("result", code));
        top().finish();
        settle();
    }

    /** The user answers the permission request on screen. */
    public void permissions(boolean grant) {
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** Taps the open dialog's 确定. */
    public void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    public void back() {
        top().onBackPressed();
        settle();
    }

    /** The latest toast's text. */
    public String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** The open dialog's title and message, "title | message", or null. */
    public String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : text(dialog.findViewById(androidx.appcompat.R.id.alertTitle))
                + " | " + text(dialog.findViewById(android.R.id.message));
    }

    /** The text of a view of the activity on top. */
    public String text(String id) {
        return text(view(id));
    }

    /** Prints what the screen shows: activity, field texts, a new toast, the open dialog. */
    public void print() {
        if (top() == null) {
            say("  (the app is closed)");
            return;
        }
        say("  screen: " + top().getClass().getSimpleName());
        printFields(top().findViewById(android.R.id.content));
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            say("  toast: " + toast());
        }
        if (dialog() != null) {
            say("  dialog: " + dialog());
        }
    }

    private void say(String line) {
        System.out.println(line);
        log.append(line).append('\n');
    }

    private View view(String id) {
        return top().findViewById(top().getResources().getIdentifier(id, "id", top().getPackageName()));
    }

    private void printFields(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printFields(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && !(view instanceof Button) && view.getId() != View.NO_ID) {
            say("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + text(view));
        }
    }

    private static String text(View view) {
        return view != null && view.getVisibility() == View.VISIBLE ? String.valueOf(((TextView) view).getText()) : "";
    }

    /** Runs the app's pending work, then starts what it started and closes what it finished. */
    private void settle() {
        while (top() != null) {
            waitWhileBusy();
            ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() == null) {
                continue; // the system's permission dialog, answered by permissions()
            } else if (started != null) {
                stack.peek().pause();
                open(started.intent, started.requestCode);
            } else if (top().isFinishing()) {
                close();
            } else {
                return;
            }
        }
    }

    private void waitWhileBusy() {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            View loading = top().findViewById(R.id.progress_loading);
            View createExcel = top().findViewById(R.id.btnCreateExcel);
            boolean busy = loading != null && loading.getVisibility() == View.VISIBLE
                    || createExcel != null && !createExcel.isEnabled();
            if (!busy || System.currentTimeMillis() > end) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void open(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.push(Robolectric.buildActivity(type, intent).setup());
            requestCodes.push(requestCode);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        say("  opened: " + top().getClass().getSimpleName());
        ListView list = top().findViewById(R.id.list_detail);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            ListModel row = (ListModel) list.getAdapter().getItem(i);
            say("    " + row.getName() + " = " + row.getValue());
        }
    }

    private void close() {
        ActivityController<? extends Activity> closing = stack.pop();
        int requestCode = requestCodes.pop();
        closing.pause().stop().destroy();
        say("  closed: " + closing.get().getClass().getSimpleName());
        if (top() == null) {
            return;
        }
        if (requestCode >= 0) {
            ShadowActivity result = shadowOf(closing.get());
            shadowOf(top()).callOnActivityResult(requestCode, result.getResultCode(), result.getResultIntent());
        }
        if (!top().isFinishing()) {
            stack.peek().resume();
        }
    }
}
