/*
 * Drives MainActivity under Robolectric against a local HTTPS server that runs from
 * stubs/YouTubeStub.java as a separate Java process, started once for the class. Tests then check
 * list titles, row details and toasts. The activity does its network work on its own threads, so
 * every check polls through waitFor, which also runs queued main-looper tasks so that
 * runOnUiThread posts reach the adapter. Each test gets a new activity, but the server process and
 * the static PRE_LOAD_NO are shared across tests.
 */
package com.mellavel.cctube;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Runs the app against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static Process stub;
    /**
     * JUnit builds a new test instance for each test method, so every test starts with a fresh
     * activity and an empty list.
     */
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    private final ListView list = activity.findViewById(R.id.list);

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/YouTubeStub.java").inheritIO().start();
        // Retries every 100 ms until port 443 accepts a connection. If the server process has
        // already exited, the assertion fails instead of looping forever.
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException e) {
                assertTrue(stub.isAlive());
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
        // Waits for the process to end, so the port is free before the JVM moves on.
        stub.onExit().join();
    }

    private void tap(int button, String keywords) {
        ((EditText) activity.findViewById(R.id.keywords)).setText(keywords);
        activity.findViewById(button).performClick();
    }

    /**
     * Joins the titles, each followed by a comma, for example "Guitar lesson,"; an empty list
     * gives "".
     */
    private String titles() {
        String titles = "";
        for (int i = 0; i < list.getCount(); i++)
            titles += ((VideoItem) list.getItemAtPosition(i)).getTitle() + ",";
        return titles;
    }

    private String details(int position) {
        // Builds a fresh row view through the adapter, so the text reflects the item's current
        // caption fields.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text2)).getText().toString();
    }

    private void waitFor(BooleanSupplier done) {
        // Tries up to 200 times at 50 ms each, about ten seconds, before the final assertion
        // fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(50_000_000);
            // Runs the Runnables posted to the main looper; without this call the activity's
            // runOnUiThread updates would never be applied.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void searchListsResultsThenTheirCaptionTracks() {
        tap(R.id.search, "cooking");
        waitFor(() -> titles().equals("Pasta cooking,Bread cooking,Cooking kids,Street cooking,Soup cooking,"));
        // Captions are filled in list order, so once row 1 has them row 0 already has its own,
        // where "-" is the name given for the fr track.
        waitFor(() -> details(1).equals("2021-06-10T08:30:00.000Z\nen,de, English,Deutsch,"));
        assertEquals("2019-03-01T10:00:00.000Z\nen,fr, English,-,", details(0));
    }

    @Test
    public void moreAddsTheNextPagesThenTheFirstAgainAndNewKeywordsStartAgain() {
        // With 2 per page, the five results come as pages of 2, 2 and 1, and a further tap on more
        // brings back the first page.
        YoutubeConnector.PRE_LOAD_NO = 2;
        try {
            tap(R.id.search, "cooking");
            waitFor(() -> titles().equals("Pasta cooking,Bread cooking,"));
            for (String more : new String[] {"Cooking kids,Street cooking,", "Soup cooking,", "Pasta cooking,Bread cooking,"}) {
                String expected = titles() + more;
                tap(R.id.more, "");
                waitFor(() -> titles().equals(expected));
            }
            tap(R.id.search, "guitar");
            waitFor(() -> titles().equals("Guitar lesson,"));
        } finally {
            // Restored in finally because the field is static and the other tests expect 20.
            YoutubeConnector.PRE_LOAD_NO = 20;
        }
    }

    @Test
    public void searchLeavesCaptionsLoadingAndFailsWithoutNetworkOrKey() {
        // Called directly, the search returns before captions are looked up. With a null key it
        // returns null.
        assertEquals("loading...", new YoutubeConnector(activity).search(activity, "guitar", "key").get(0).getSubName());
        assertNull(new YoutubeConnector(activity).search(activity, "guitar", null));
        // With no active network the search fails and shows the no-network toast text.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(R.id.search, "cooking");
        waitFor(() -> "Search failed: no network".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void settingsFilterAndSortTheSearch() {
        tap(R.id.settings, "");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get();
        ((CheckBoxPreference) settings.findPreference("search_colsed_caption")).setChecked(true);
        tap(R.id.search, "cooking");
        waitFor(() -> titles().equals("Pasta cooking,Bread cooking,Street cooking,"));
        ((ListPreference) settings.findPreference("search_sort_list")).setValue("date");
        ((ListPreference) settings.findPreference("video_duration_list")).setValue("medium");
        tap(R.id.search, "cooking");
        // Date order with medium duration leaves two videos, newest first.
        waitFor(() -> titles().equals("Street cooking,Bread cooking,"));
    }

    @Test
    public void historyListsTheAccountsPlaylistAndNothingWithoutAnAccount() {
        tap(R.id.search, "guitar");
        waitFor(() -> titles().equals("Guitar lesson,"));
        tap(R.id.history, "");
        // Without an account the list is still replaced, so the earlier guitar result disappears
        // and nothing is shown.
        waitFor(() -> titles().isEmpty());
        Account account = new Account("me@example.com", "com.google");
        AccountManager manager = AccountManager.get(activity);
        shadowOf(manager).addAccount(account);
        // Stores the token so that the activity's token request for this account and scope finds
        // it.
        manager.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/youtube.readonly", "token");
        tap(R.id.history, "");
        waitFor(() -> titles().equals("Watch history,"));
        assertEquals("Videos you watched", details(0));
    }
}
