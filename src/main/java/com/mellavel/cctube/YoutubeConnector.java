/*
 * Fetches YouTube video search results and caption-track details and maps them into VideoItem
 * objects for the app. A single YouTube Data API client is built in the constructor and reused.
 * Each search call builds a fresh request from stored preferences, runs it, and keeps the
 * response's next-page token in a field, so the next call continues where the last one stopped.
 * Items come back with placeholder caption fields, which updateCaptionInfo later fills by
 * downloading and parsing an XML track list for the video id. getWatchHistory uses the stored
 * OAuth token to list playlists and maps them the same way.
 */
package com.mellavel.cctube;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Wrapper around YouTube Data API. This class provides methods to get
 * the youtube search results and playlists.
 */
public class YoutubeConnector {
    /**
     * Shared API client, built by either constructor and used by both search and getWatchHistory.
     */
    private YouTube youtube;
    private YouTube.Search.List searchList;
    private YouTube.Playlists.List playlistList;
    /**
     * OAuth token, set only by the two-argument constructor; getWatchHistory passes it to the
     * playlist request, so with the one-argument constructor it stays null.
     */
    private String token;
    /**
     * Continuation token carried between search calls: each successful search overwrites it with
     * the response's next-page token, and a non-null value is sent with the following request.
     */
    private String pageToken;
    /**
     * Number of results requested per search page; because it is public and static, changing it
     * affects every instance.
     */
    public static long PRE_LOAD_NO = 20;

    /**
     * The request initializer leaves each HTTP request unchanged, so no credentials are attached
     * at the transport level; keys and tokens are set per request.
     */
    public YoutubeConnector(Context context, String token) {
        this.token = token;
        youtube = new YouTube.Builder(
                new NetHttpTransport(),
                new JacksonFactory(),
                new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest httpRequest) throws IOException {

                    }
                }
        ).setApplicationName("com.mellavel.cctube").build();
    }

    public YoutubeConnector(Context context) {
        youtube = new YouTube.Builder(
                new NetHttpTransport(),
                new JacksonFactory(),
                new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest httpRequest) throws IOException {

                    }
                }
        ).setApplicationName("com.mellavel.cctube").build();
    }

    /**
     * Returns up to PRE_LOAD_NO results for the keywords, or null when no network is active or the
     * request fails with IOException. Each call advances pageToken, so two calls with the same
     * keywords return the first page and then the second.
     */
    public List<VideoItem> search(Context context, String keywords, String API_KEY)
    {
        //judge if connected and set a flag.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when no network is active, so the null check has to
        // come before isConnectedOrConnecting.
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        if (!isConnected) {
            return null;
        }

        try{
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            searchList = youtube.search().list("id,snippet");

            searchList.setKey(API_KEY);
            searchList.setType("video");

            //Note that the closedCaption filter does not allow the search response to include
            //any videos that don't have captions.
            //As a result, specifying this parameter value is an easy way to filter out all videos
            //in the search results that do not have captions.
            boolean is_closed_caption = sp.getBoolean("search_colsed_caption", false);
            if(is_closed_caption)
                searchList.setVideoCaption("closedCaption");
            else
                searchList.setVideoCaption("any");
            searchList.setMaxResults(PRE_LOAD_NO);
            searchList.setVideoDefinition("any");
            searchList.setVideoLicense("any");
            searchList.setVideoType("any");
            searchList.setSafeSearch("none");
             searchList.setVideoEmbeddable("true");
            searchList.setVideoSyndicated("true");

            // These preference strings are passed straight to the API as the order and
            // videoDuration values; the defaults are relevance and any.
            String sort_order = sp.getString("search_sort_list", "relevance");
            String video_duration = sp.getString("video_duration_list", "any");
            searchList.setOrder(sort_order);
            searchList.setVideoDuration(video_duration);

            if(pageToken != null)
                searchList.setPageToken(pageToken);
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        searchList.setQ(keywords);

        try{
            SearchListResponse response = searchList.execute();
            // Stored before the items are mapped, so the next call fetches the following page;
            // when the response carries no next token this becomes null, and the next search
            // starts again at the first page.
            pageToken = response.getNextPageToken();

            List<SearchResult> searchResults = response.getItems();


            List<VideoItem> items = new ArrayList<VideoItem>();
            for(SearchResult result: searchResults){
                VideoItem item = new VideoItem();
                item.setTitle(result.getSnippet().getTitle());
                // The description field holds the publish timestamp text, not the video's
                // description.
                item.setDescription(result.getSnippet().getPublishedAt().toString());
                item.setThumbnailURL(result.getSnippet().getThumbnails().getMedium().getUrl());

                item.setId(result.getId().getVideoId());

                //show start loading subinfo
                item.setSubLanguage("loading...");
                item.setSubName("loading...");

                items.add(item);
            }
            return items;
        } catch(IOException e){
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Makes a blocking network call (OkHttp execute), so it must not run on Android's main thread.
     * Downloads the timedtext track list for the item's id, collects each track's lang_code and
     * name into parallel lists, then writes each list as a comma-terminated string. For example,
     * tracks en and fr give "en,fr,". With a null id, both fields become empty strings.
     */
    void updateCaptionInfo(VideoItem item) throws IOException {
        //update caption languages and names.
        String video_id = item.getId();
        String video_url = null;
        String sub_lang = "";
        String sub_name = "";

        ArrayList subLang = new ArrayList();
        ArrayList subName = new ArrayList();


        int index = 0;

        if(video_id != null) {
            video_url = "https://video.google.com/timedtext?type=list&v=" + video_id;
            OkHttpClient httpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(video_url)
                    .build();
            Response response = httpClient.newCall(request).execute();
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(response.body().charStream());
                int eventType = xpp.getEventType();
                boolean isDefault = false;
                int subIndex=0;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (xpp.getName().equals("track")) {
                            // attributes are scanned from last to first; once lang_default
                            // has been seen, the track's values go to the front of the lists
                            subIndex = xpp.getAttributeCount() -1;
                            isDefault = false;
                            while(subIndex>0) {
                                if ("lang_code".equalsIgnoreCase(xpp.getAttributeName(subIndex))) {
                                    if(isDefault) {
                                        subLang.add(0, xpp.getAttributeValue(subIndex));
                                    }
                                    else
                                        subLang.add(xpp.getAttributeValue(subIndex));
                                }
                                else if ("name".equalsIgnoreCase(xpp.getAttributeName(subIndex))) {
                                    if(isDefault) {
                                        // An empty name becomes "-", so each track still shows a
                                        // visible entry in the joined name string.
                                        if("".equals(xpp.getAttributeValue(subIndex))) {
                                            subName.add(0, "-");
                                        }
                                        else {
                                            subName.add(0, xpp.getAttributeValue(subIndex));
                                        }

                                    }
                                    else {
                                        if("".equals(xpp.getAttributeValue(subIndex))) {
                                            subName.add("-");
                                        }
                                        else {
                                            subName.add(xpp.getAttributeValue(subIndex));
                                        }
                                    }
                                }
                                else if("lang_default".equalsIgnoreCase(xpp.getAttributeName(subIndex))) {
                                    isDefault = true;
                                }
                                subIndex--;
                            }
                        }
                    }
                    // Advancing here for every event type keeps the loop moving until
                    // END_DOCUMENT.
                    eventType = xpp.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases the response even if parsing throws.
                response.close();
            }
        }
        // Loops over subLang's size and reads subName at the same index, which relies on every
        // track supplying both a lang_code and a name.
        while(index<subLang.size())
        {
            sub_lang += subLang.get(index) + ",";
            sub_name += subName.get(index) + ",";
            index++;
        }
        item.setSubLanguage(sub_lang);
        item.setSubName(sub_name);
    }

    /**
     * Lets callers restore or reset paging; setting null makes the next search start from the
     * first page.
     */
    public void setPageToken(String pageToken)
    {
        this.pageToken = pageToken;
    }

    public String getPageToken()
    {
        return pageToken;
    }

    /**
     * Requests up to 10 playlists using the stored OAuth token and maps each one's title,
     * description and default-size thumbnail to a VideoItem. If execute throws IOException, it
     * returns an empty list rather than null, unlike search.
     */
    public List<VideoItem> getWatchHistory(){
        try{
            playlistList = youtube.playlists().list("id,snippet");

            playlistList.setKey("YOUR_API_KEY");
            playlistList.setMaxResults(10L);

            playlistList.setId("qRwUHOvWFYM");
            playlistList.setOauthToken(token);
            playlistList.setId(playlistList.getId());

        } catch (IOException e)
        {
            e.printStackTrace();
        }

        try{
            PlaylistListResponse response = playlistList.execute();


            List<Playlist> playlistResults = response.getItems();


            List<VideoItem> items = new ArrayList<VideoItem>();
            for(Playlist result: playlistResults){
                VideoItem item = new VideoItem();
                item.setTitle(result.getSnippet().getTitle());
                item.setDescription(result.getSnippet().getDescription());
                item.setThumbnailURL(result.getSnippet().getThumbnails().getDefault().getUrl());

                items.add(item);
            }
            return items;
        } catch(IOException e){
            e.printStackTrace();
        }
        return new ArrayList<VideoItem>();
    }
}
