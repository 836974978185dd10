/*
 * Runs a channel search on a background thread and sends the server's JSON reply to one of two
 * places, chosen by the request. An empty name means the channel store is loading its initial
 * list, so the data goes to ChannelStore.init. A non-empty name appends results to the shared
 * channels list and refreshes the adapter. Callers build the first request with query and may pass
 * a second flag set whose "loading" key hides the view after a successful reply.
 */
package network.search;

import activities.channelStore.ChannelStore;
import activities.channelStore.zcomponents.SearchChannelListAdapter;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import common.MyMethods;

import java.util.ArrayList;
import java.util.Comparator;

import network.NetworkSetup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends AsyncTask<ContentValues, Void, String> {
    public static String serverURL = "search/";
    ContentValues[] request;
    Context context;
    ChannelStore store;
    public SearchChannelListAdapter adapter;
    public ArrayList<ContentValues> channels;

    public View view;

    // Orders channels by follower count, highest first
    private class MyComparator implements Comparator<ContentValues> {
        @Override
        public int compare(ContentValues lhs, ContentValues rhs) {
            long l = lhs.getAsLong("followers");
            long r = rhs.getAsLong("followers");
            // The reversed comparison gives descending order: followers 10 against 3 returns -1,
            // so the 10 sorts first, and equal counts return 0.
            return l > r ? -1 : l == r ? 0 : 1;
        }
    }

    MyComparator comparator = new MyComparator();

    public Search(Context context) {
        this.context = context;
        // Only this constructor sets store, and it needs the context to be a ChannelStore
        // activity, since the cast throws ClassCastException otherwise.
        store = (ChannelStore) context;
    }

    public Search(Context context, SearchChannelListAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    public Search(Context context, SearchChannelListAdapter adapter, ArrayList<ContentValues> channels) {
        this.context = context;
        this.adapter = adapter;
        this.channels = channels;
    }

    /**
     * Builds the main request, where offset pages through results; query("", 0) asks for the first
     * page with no name filter.
     */
    public static ContentValues query(String name, int offset) {
        ContentValues values = new ContentValues();
        values.put("cName", name);

        values.put("offset", offset);
        return values;
    }

    public static ContentValues flag(String key, int val) {
        ContentValues values = new ContentValues();
        values.put(key, val);
        return values;
    }

    @Override
    protected void onPreExecute() {
    }

    protected String doInBackground(ContentValues... args) {
        // Kept so onPostExecute can read the name, offset and optional flags of the request this
        // reply answers.
        request = args;
        NetworkSetup net = new NetworkSetup(context);
        String channelList = null;
        try {
            // Any exception leaves channelList null, which onPostExecute reports as a bad
            // connection.
            channelList = net.sendReceive(request[0], serverURL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channelList;
    }

    @Override
    protected void onPostExecute(String response) {
        try {
            if (response == null)
                markPending();
            else {
                MyMethods.log("updateReceived", response);
                responseHandler(response);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void responseHandler(String response) throws JSONException {
        JSONObject respObject = new JSONObject(response);

        // Any value other than "yes" shows the server's "error" text and changes nothing else.
        if (!respObject.getString("response").equals("yes")) {
            MyMethods.toast(context, respObject.getString("error"));
        } else {
            JSONArray jArray = respObject.getJSONArray("data");

            // An empty name marks the initial load, so the whole array initialises the store.
            if (request[0].getAsString("cName").length() == 0)
                store.init(jArray);
            else if (jArray.length() > 0) {
                ArrayList<ContentValues> cvList = MyMethods.jsonlist2cvlist(jArray);
                channels.addAll(cvList);
                adapter.notifyDataSetChanged();
            } else {
                // An empty page at offset 0 means nothing matched; at a later offset the list is
                // exhausted, so the view is hidden.
                if (request[0].getAsInteger("offset") == 0)
                    MyMethods.toast(context, "No channels found");
                else
                    view.setVisibility(View.GONE);
            }

            // The optional second element carries flags such as flag("loading", 1).
            if (request.length > 1) {
                if (request[1].containsKey("loading") && view != null)
                    view.setVisibility(View.GONE);
            }
        }
    }

    private void markPending() throws JSONException {
        MyMethods.toast(context, "Bad network connection!!!");
        // On the initial load an empty array still initialises the store, so it is set up even
        // when no data arrived.
        if (request[0].getAsString("cName").length() == 0)
            store.init(new JSONArray());
    }
}
