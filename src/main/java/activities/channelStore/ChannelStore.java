/*
 * Pages through the server's channels in a ListView. onCreate starts the first unfiltered listing,
 * search() starts a fresh one for submitted text, and the footer's loadMore() asks for the next
 * page of whatever was last submitted. All three paths share the channels list, its adapter and
 * query. An empty query uses the Search built with only this activity, and other text uses the one
 * that is also handed the adapter and list.
 */
package activities.channelStore;

import activities.channelStore.zcomponents.SearchChannelListAdapter;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import common.MyMethods;

import java.util.ArrayList;

import me.almetia.R;

import network.search.Search;

import org.json.JSONArray;

/**
 * Lists the channels on the server: the first listing when the search text is empty, else the
 * channels matching it. The footer loads the next page of whichever is shown.
 */
public class ChannelStore extends Activity {

	/**
	 * The adapter's backing rows. It is cleared on every new search, and its size is the offset of
	 * the next page.
	 */
	private ArrayList<ContentValues> channels = new ArrayList<ContentValues>();
	private SearchChannelListAdapter adapter;
	private View progress;
	/**
	 * The last submitted text, or empty for the plain listing. loadMore pages with it, so editing
	 * the field without submitting keeps paging the old results.
	 */
	private String query = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel_store);

		ListView list = (ListView) findViewById(R.id.list);
		View footer = getLayoutInflater().inflate(R.layout.load_more, null);
		((TextView) footer.findViewById(R.id.text)).setText("Load More Channels");
		progress = footer.findViewById(R.id.progress);
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		// The footer is added before setAdapter, which older ListView versions require.
		list.addFooterView(footer);
		adapter = new SearchChannelListAdapter(this, channels);
		list.setAdapter(adapter);

		final EditText searchField = (EditText) findViewById(R.id.search);
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware Enter comes as a down and an up event: search once.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
					search(searchField.getText().toString().trim());
				// Returning true consumes the action, so the keyboard's default action does not
				// also run.
				return true;
			}
		});

		new Search(this).execute(Search.query("", 0));
	}

	/** Shows the rows of the first listing, or appends its next page. */
	public void init(JSONArray jArray) {
		channels.addAll(MyMethods.jsonlist2cvlist(jArray));
		adapter.notifyDataSetChanged();
	}

	private void search(String text) {
		MyMethods.collapseKeypad(this);
		query = text;
		// Clearing first makes the new results start at offset 0, and notifying at once removes
		// the old rows before any reply arrives.
		channels.clear();
		adapter.notifyDataSetChanged();
		if (text.length() == 0)
			new Search(this).execute(Search.query("", 0));
		else
			new Search(this, adapter, channels).execute(Search.query(text, 0));
	}

	private void loadMore() {
		progress.setVisibility(View.VISIBLE);
		Search search = query.length() == 0 ? new Search(this) : new Search(this, adapter, channels);
		search.view = progress;
		// The offset is the number of rows already shown. With 20 rows the request is
		// Search.query(query, 20). The progress view made visible above is handed to the task,
		// with the loading flag.
		search.execute(Search.query(query, channels.size()), Search.flag("loading", 1));
	}
}
