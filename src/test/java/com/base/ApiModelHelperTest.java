/*
 * Robolectric tests for ApiModelHelper: each factory must return the object it names with the
 * arguments carried through, and each setter must write the matching public field of
 * WindowManager.LayoutParams.
 */
package com.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.WindowManager;

import java.util.Collections;
import java.util.PriorityQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiModelHelperTest {
    @Test
    public void factoriesBuildWhatTheyName() {
        assertNotNull(ApiModelHelper.newDeletionRequestBuilder().build());
        assertNotNull(ApiModelHelper.newGetTopicsRequestBuilder().build());
        // The alias and the purpose flags given to the builder must come back from the built spec.
        KeyGenParameterSpec spec = ApiModelHelper.newKeyGenParameterSpecBuilder("alias", KeyProperties.PURPOSE_SIGN).build();
        assertEquals("alias", spec.getKeystoreAlias());
        assertEquals(KeyProperties.PURPOSE_SIGN, spec.getPurposes());
        ClassLoader parent = getClass().getClassLoader();
        // With an empty search path, the loader must still keep the given parent.
        assertSame(parent, ApiModelHelper.newDelegateLastClassLoader("", parent).getParent());
        // With a reversed comparator the queue puts the largest first, so after adding 1, 3 and 2,
        // poll returns 3.
        PriorityQueue<Integer> queue = ApiModelHelper.newPriorityQueue(Collections.reverseOrder());
        queue.add(1);
        queue.add(3);
        queue.add(2);
        assertEquals(3, (int) queue.poll());
        // A freshly made future has not been completed.
        assertFalse(ApiModelHelper.newCompletableFuture().isDone());
    }

    @Test
    public void settersSetTheFieldTheyName() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Both values are read back from the fields on lp that these setters are named after.
        ApiModelHelper.setLayoutInDisplayCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS);
        ApiModelHelper.setPreferredDisplayModeId(lp, 7);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, lp.layoutInDisplayCutoutMode);
        assertEquals(7, lp.preferredDisplayModeId);
    }
}
