/*
 * Runs the Firebase bridge calls against StandIns.FIREBASE, whose token lifetime in seconds a test
 * may change. signIn, resetPassword and refreshSession run on MainActivity.network's worker
 * thread, so their results are read from session, notice or authError messages. token() and
 * signOut answer synchronously on the calling thread. The tests cover account creation followed by
 * sign-in to the same uid, refresh, sign-out with the held token only, password reset, a refused
 * login told apart from an unreachable host, and a token withheld near its expiry.
 */
package com.solsavex.sunshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.solsavex.sunshot.stubs.StandIns;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class FirebaseSessionTest extends AppTest {
    static final String KEY = "AIzaSyStandInKey_0123456789abcdefgh";

    /**
     * Puts the lifetime back to 3600 seconds so a short value set by one test does not reach the
     * next.
     */
    @After public void restore() { StandIns.FIREBASE.seconds = 3600; }

    @Test public void createsAccountSignsInRefreshesAndSignsOut() throws Exception {
        page.signIn(KEY, "ana@example.com", "sunny-day", true);
        JSONObject created = awaitJson("session", "ana@example.com");
        page.signIn(KEY, "ana@example.com", "sunny-day", false);
        JSONObject session = awaitJson("session", "ana@example.com");
        assertEquals(created.getString("uid"), session.getString("uid"));
        assertEquals(KEY, session.getString("key"));
        String token = page.token();
        assertFalse(token.isEmpty());

        page.refreshSession(session.toString());
        // The refreshed session is matched by the refresh value the page sent, so that value
        // appears in the new message.
        JSONObject refreshed = awaitJson("session", session.getString("refresh"));
        assertEquals(session.getString("uid"), refreshed.getString("uid"));
        assertEquals("ana@example.com", refreshed.getString("email"));

        assertFalse(page.signOut("not-the-token"));
        // An empty string is refused even while a session is signed in.
        assertFalse(page.signOut(""));
        assertTrue(page.signOut(page.token()));
        assertEquals("", page.token());
        // After sign-out token() is "", yet signOut("") is still false, so an empty token never
        // matches.
        assertFalse(page.signOut(""));
    }

    @Test public void passwordResetMailIsSentWithAValidKeyOnly() throws Exception {
        page.signIn(KEY, "ben@example.com", "sunny-day", true);
        awaitJson("session", "ben@example.com");
        page.resetPassword(KEY, "ben@example.com");
        await("notice", "Password reset email sent.");
        assertTrue(StandIns.FIREBASE.outbox.contains("ben@example.com"));
        // The key "short" gets the outage message, not the refusal message, and no notice is
        // posted for it.
        page.resetPassword("short", "ben@example.com");
        await("authError", "Firebase is unavailable. Try again.");
    }

    @Test public void refusalIsToldApartFromAnOutage() throws Exception {
        page.signIn(KEY, "cy@example.com", "sunny-day", true);
        awaitJson("session", "cy@example.com");
        page.signIn(KEY, "cy@example.com", "wrong-pass", false);
        await("authError", "Firebase did not accept these details.");

        // hostsDown makes the connection fail, and network turns that failure into the outage text
        // rather than the refusal text.
        hostsDown();
        page.signIn(KEY, "cy@example.com", "sunny-day", false);
        await("authError", "Firebase is unavailable. Try again.");
    }

    @Test public void tokenIsWithheldInItsLastMinute() throws Exception {
        // A 60-second token is withheld, while a 120-second one is returned, so a token with a
        // minute or less left reads as "".
        StandIns.FIREBASE.seconds = 60;
        page.signIn(KEY, "di@example.com", "sunny-day", true);
        awaitJson("session", "di@example.com");
        assertEquals("", page.token());
        StandIns.FIREBASE.seconds = 120;
        page.signIn(KEY, "di@example.com", "sunny-day", false);
        awaitJson("session", "di@example.com");
        assertNotEquals("", page.token());
    }
}
