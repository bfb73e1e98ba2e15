package com.pelranor.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs in a JVM of its own, where the game's library is out of reach. */
@RunWith(RobolectricTestRunner.class)
public class NoLibraryTest {
    @Test
    public void withoutTheLibraryTheErrorDialogSendsTheUserToGooglePlay() throws Exception {
        lobby app = Host.start(new Intent(Intent.ACTION_MAIN));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(error).getTitle());
        assertFalse(Host.game().contains("game:"));

        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pass(50);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.ixlanor.classic", store.getDataString());
    }
}
