/*
 * The README's start command (mvn -q test -Dtest=Launch): launches MainActivity under Robolectric as
 * the launcher does, with the stand-ins in place, lets the page load so that the first update check
 * runs against UpdateServer, and prints each message the page receives.
 */
package com.solsavex.sunshot.stubs;

import android.content.Intent;

import com.solsavex.sunshot.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        StandIns.install();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity app = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        StandIns.await(app, 0, message -> message[0].equals("updateState"));
        List<String[]> messages = StandIns.messages(app);
        for (String[] message : messages) System.out.println("page <- " + message[0] + ": " + message[1]);
        if (messages.isEmpty()) System.out.println("page <- (nothing yet)");
    }
}
