/*
 * Shows a video list filled from one YoutubeConnector that lives as long as the activity. The
 * search button saves the keywords, clears the connector's page token and the list, then loads a
 * page. The more button loads again with the saved keywords and appends to the list. Network calls
 * run on new threads and hand their results back through runOnUiThread, so the adapter's contents
 * are changed only on the main thread. History replaces the list with the signed-in account's
 * watch history.
 */
package com.mellavel.cctube;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

/** The main screen: search, settings and watch history. */
public class MainActivity extends Activity {
    // A placeholder, as in getWatchHistory: put the app's own API key here.
    private static final String API_KEY = "YOUR_API_KEY";
    private YoutubeConnector connector;
    private ArrayAdapter<VideoItem> adapter;
    private String keywords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        connector = new YoutubeConnector(this);
        // Each row shows the title in text1 and the description in text2. A caption line is added
        // only when subLanguage is set: language "en,de," and name "English,Deutsch," add the line
        // "en,de, English,Deutsch,".
        adapter = new ArrayAdapter<VideoItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                VideoItem item = getItem(position);
                String captions = item.getSubLanguage() == null ? "" : "\n" + item.getSubLanguage() + " " + item.getSubName();
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.getTitle());
                ((TextView) view.findViewById(android.R.id.text2)).setText(item.getDescription() + captions);
                return view;
            }
        };
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        findViewById(R.id.search).setOnClickListener(v -> {
            keywords = ((EditText) findViewById(R.id.keywords)).getText().toString();
            // Without this reset the new keywords would continue the previous search's paging
            // instead of starting from the first page.
            connector.setPageToken(null);
            adapter.clear();
            search();
        });
        findViewById(R.id.more).setOnClickListener(v -> search());
        findViewById(R.id.settings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.history).setOnClickListener(v -> new Thread(this::showWatchHistory).start());
    }

    // search and updateCaptionInfo block on the network, so they run off the main thread.
    private void search() {
        new Thread(() -> {
            // A null list means the search failed; it is reported as the search_failed toast and
            // ends the thread before any caption lookup.
            List<VideoItem> items = connector.search(this, keywords, API_KEY);
            runOnUiThread(() -> {
                if (items == null)
                    Toast.makeText(this, R.string.search_failed, Toast.LENGTH_LONG).show();
                else
                    adapter.addAll(items);
            });
            if (items == null)
                return;
            for (VideoItem item : items) {
                try {
                    // This fills in fields of an item the adapter already holds, so a refresh is
                    // enough to show them. A failure for one item is logged and the loop moves on
                    // to the next.
                    connector.updateCaptionInfo(item);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Refreshing after every item makes captions appear one row at a time, in list
                // order.
                runOnUiThread(adapter::notifyDataSetChanged);
            }
        }).start();
    }

    // With no account the token stays null, and getWatchHistory gives an empty list.
    private void showWatchHistory() {
        String token = null;
        AccountManager manager = AccountManager.get(this);
        // Only the first Google account is used. blockingGetAuthToken must not run on the main
        // thread, which is why the history button starts a thread.
        Account[] accounts = manager.getAccountsByType("com.google");
        try {
            if (accounts.length > 0)
                token = manager.blockingGetAuthToken(accounts[0],
                        "oauth2:https://www.googleapis.com/auth/youtube.readonly", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A separate connector carries the token, so the search connector and its page token are
        // left as they were.
        List<VideoItem> items = new YoutubeConnector(this, token).getWatchHistory();
        runOnUiThread(() -> {
            adapter.clear();
            adapter.addAll(items);
        });
    }
}
