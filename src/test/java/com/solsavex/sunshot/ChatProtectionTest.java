/*
 * Drives chat locking through the bridge the way the page does. A lockChat or unlockChat call that
 * passes its checks opens the device credential screen. The test answers that screen through
 * Robolectric's ShadowActivity, and the outcome comes back as a chatProtection message whose JSON
 * holds id, state and value. The first test locks a text, unlocks it again, and shows that the
 * stored value is tied to its chat id. The second covers the refusals: no screen lock, malformed
 * ids, an oversized text, and a second request made while one is still pending.
 */
package com.solsavex.sunshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ChatProtectionTest extends AppTest {
    /**
     * Whether a PIN, password or pattern exists; the first refusal below relies on it being unset
     * at launch.
     */
    private void screenLock(boolean set) { shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(set); }

    /** The credential screen the chat asked for answers with this result. */
    private void answerScreen(int result) {
        // Taking the next started activity also removes it, so each call answers one screen; the
        // request code shows the chat part started it.
        ShadowActivity.IntentForResult screen = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(ChatProtection.REQUEST, screen.requestCode);
        shadowOf(app).receiveResult(screen.intent, result, null);
    }

    @Test public void locksAndUnlocksAChatBehindTheScreenLock() throws Exception {
        screenLock(true);
        page.lockChat("ab12-c3", "meet at noon");
        answerScreen(Activity.RESULT_OK);
        JSONObject locked = awaitJson("chatProtection", "\"locked\"");
        assertEquals("ab12-c3", locked.getString("id"));
        String stored = locked.getString("value");
        // The stored value is two Base64 parts joined by one colon, and the page keeps it for
        // unlockChat.
        assertTrue(stored, stored.matches("[A-Za-z0-9+/]+=*:[A-Za-z0-9+/]+=*"));

        page.unlockChat("ab12-c3", stored);
        answerScreen(Activity.RESULT_OK);
        assertEquals("meet at noon", awaitJson("chatProtection", "\"unlocked\"").getString("value"));

        // The chat id is bound to the value: another chat cannot unlock it.
        page.unlockChat("zz99-c3", stored);
        answerScreen(Activity.RESULT_OK);
        // Another id still goes through the screen and fails afterwards, and the error message
        // names the id that asked.
        assertTrue(await("chatProtection", "zz99-c3").contains("Could not unlock this chat"));
    }

    @Test public void refusals() throws Exception {
        page.lockChat("ab12-c3", "x");
        await("chatProtection", "Set a PIN, password or pattern in Android Settings first.");
        screenLock(true);
        // Refused ids: an uppercase letter, three segments, an empty second segment. The accepted
        // ids are "ab12-c3" and "ab-cd".
        for (String bad : new String[]{"Ab-1", "a-b-c", "ab-"}) {
            page.lockChat(bad, "x");
            assertEquals("This chat could not be protected. Try again.", awaitJson("chatProtection", bad).getString("value"));
        }
        // 2 * 1024 * 1024 + 1 = 2,097,153 characters, one past the largest text that can be
        // protected.
        page.lockChat("ab-cd", "x".repeat(2 * 1024 * 1024 + 1));
        await("chatProtection", "could not be protected");

        page.lockChat("ab-cd", "first");
        page.lockChat("ef-gh", "second");
        // While ab-cd waits on its screen, ef-gh is refused at once with state error; it is not
        // queued.
        assertEquals("error", awaitJson("chatProtection", "ef-gh").getString("state"));
        answerScreen(Activity.RESULT_CANCELED);
        JSONObject cancelled = awaitJson("chatProtection", "ab-cd");
        assertEquals("Screen lock verification cancelled.", cancelled.getString("value"));
        // The pending request is over: a new one starts.
        page.lockChat("ef-gh", "second");
        answerScreen(Activity.RESULT_OK);
        awaitJson("chatProtection", "\"locked\"");
    }
}
