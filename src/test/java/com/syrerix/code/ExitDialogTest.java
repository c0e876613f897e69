/*
 * Checks BACK in the player. The first press closes the popup and shows the controls, and a BACK
 * key then opens an AppDialog with Ok and Cancel. Cancel dismisses it and keeps the activity. Ok
 * is pressed while a temporary SecurityManager turns System.exit into an exception. After that the
 * dismissal and the finish are verified.
 */
package com.syrerix.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppDialog;

public class ExitDialogTest extends AppTest
{
    // BACK steps back from the popup, then asks before leaving; Cancel stays
    @Test
    public void backAsksBeforeLeaving()
    {
        openPlayer();
        player.onBackPressed();
        assertEquals(View.GONE, player.popupLayout.getVisibility());
        assertEquals(View.VISIBLE, player.playerControls.getVisibility());

        // true means the player handled BACK itself instead of letting the activity close.
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Are you sure you want to exit?", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        LinearLayout buttons = dialog.findViewById(R.id.dialog_buttons);
        // Buttons appear in setButton order, since AlertController keeps insertion order: Ok
        // first, Cancel second.
        Button ok = (Button) buttons.getChildAt(0);
        Button cancel = (Button) buttons.getChildAt(1);
        assertEquals("Ok", ok.getText().toString());
        assertEquals("Cancel", cancel.getText().toString());

        cancel.performClick();
        assertFalse(dialog.isShowing());
        assertFalse(player.isFinishing());

        // Ok leaves: its System.exit is stopped before it ends the test JVM
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDialog again = (AppDialog) ShadowDialog.getLatestDialog();
        // checkPermission allows everything, so installing a manager blocks nothing else in the
        // test; only checkExit throws.
        System.setSecurityManager(new SecurityManager()
        {
            @Override
            public void checkPermission(Permission permission)
            {
            }

            @Override
            public void checkExit(int status)
            {
                throw new SecurityException("exit " + status);
            }
        });
        try
        {
            ((LinearLayout) again.findViewById(R.id.dialog_buttons)).getChildAt(0).performClick();
            // Reached only if no exit was attempted, since checkExit throws before the JVM can
            // stop.
            fail("Ok did not exit");
        } catch (SecurityException expected)
        {
        } finally
        {
            // Removed in finally, so later tests run without it whatever happened above.
            System.setSecurityManager(null);
        }
        // These pass only if Ok's handler dismisses the dialog and finishes the player before it
        // calls System.exit, because the exception stops the handler there.
        assertFalse(again.isShowing());
        assertTrue(player.isFinishing());
    }
}
