/*
 * Builds an intent from system properties and launches the host with it. It then steps the app's
 * clock in 100 ms slices and prints only changes: a dialog appearing or flipping between shown and
 * hidden, and every activity the app starts. The Host helpers drive the clock and search the view
 * tree.
 */
package com.pelranor.lobby;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.TextureView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.pelranor.common.MyWebView;
import com.pelranor.common.RTools;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: launches lobby with -Dstart.data (the intent's data URI) and -Dstart.extras
 * (name=value,...; a whole number goes in as an int) and prints, for 25 seconds of the app's time,
 * what shows and what reaches the game. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Last printed isShowing state per dialog, so report prints a dialog only when it is new or
     * its state has changed since the previous call.
     */
    private final Map<Dialog, Boolean> seen = new HashMap<>();

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // An empty or absent start.data keeps the ACTION_MAIN intent; otherwise the URI becomes
        // the data of an ACTION_VIEW intent.
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty())
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            // The limit of 2 keeps any further '=' in the value, so "a=b=c" gives name "a" and
            // value "b=c". A pair without '=', including the single empty string left when
            // start.extras is unset, is skipped.
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length < 2)
                continue;
            // "level=7" or "n=-3" go in as ints, while "7.5" or "x7" stay strings. A number
            // outside int range, such as 3000000000, matches the pattern and makes parseInt throw.
            if (nameValue[1].matches("-?\\d+"))
                intent.putExtra(nameValue[0], Integer.parseInt(nameValue[1]));
            else
                intent.putExtra(nameValue[0], nameValue[1]);
        }
        // Sends Robolectric's log output to stdout, so the app's own log lines print among the APP
        // lines.
        ShadowLog.stream = System.out;
        Host.launch(intent);
        // 250 steps of 100 ms make the 25 seconds. report runs before each step and once more
        // after the last, so the final state is printed too.
        for (int step = 0; step < 250; step++) {
            report();
            Host.pass(100);
        }
        report();
    }

    private void report() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Boolean was = seen.get(dialog);
            if (was != null && was == dialog.isShowing())
                continue;
            seen.put(dialog, dialog.isShowing());
            System.out.println("APP " + (dialog.isShowing() ? "shows " : "hides ") + describe(dialog));
        }
        Intent started;
        // getNextStartedActivity hands out each started intent once, so this loop drains the queue
        // and no start prints twice.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            System.out.println("APP starts " + started + (started.getExtras() == null ? "" : " " + started.getExtras()));
    }

    private static String describe(Dialog dialog) {
        // Any dialog with a TextureView under its decor view counts as the splash. This check
        // comes first, so it wins over the type checks below.
        if (Host.find(dialog.getWindow().getDecorView(), TextureView.class) != null)
            return "the splash";
        if (dialog instanceof MyWebView) {
            // The page title view is looked up by the resource name "title" through RTools.getID.
            TextView title = dialog.findViewById(RTools.getID("title"));
            return "the web page: url " + shadowOf(((MyWebView) dialog).GetWebView()).getLastLoadedUrl()
                    + ", title \"" + title.getText() + "\"";
        }
        if (dialog instanceof AlertDialog) {
            ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
            return "a dialog: \"" + alert.getTitle() + "\": \"" + alert.getMessage() + "\"";
        }
        return "a dialog";
    }
}
