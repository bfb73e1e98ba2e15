/*
 * Checks the start-up path when the game's library cannot be loaded: a plain main-intent start
 * must end in an alert dialog titled "Error" whose message mentions Google Play, and no call may
 * reach the game.
 */
package com.pelranor.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs in a JVM of its own, where the game's library is out of reach. */
@RunWith(RobolectricTestRunner.class)
public class NoLibraryTest {
    @Test
    public void withoutTheLibraryTheErrorDialogShows() throws Exception {
        Host.start(new Intent(Intent.ACTION_MAIN));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(error).getTitle());
        // Calls that reach the game show up in Host.game() as "game: ..." entries, so finding none
        // means nothing got through before the error.
        assertFalse(Host.game().contains("game:"));
        assertTrue(shadowOf(error).getMessage().toString().contains("Google Play"));
    }
}
