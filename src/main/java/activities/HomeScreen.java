/*
 * Hosts the main screen: after checking for exactly one signed-in account it builds a navigation
 * drawer, moves it over the action bar, and shows a list fragment whose query depends on the
 * chosen drawer entry. Drawer clicks set the static navIndex and sort, then swap in a fresh
 * PlaceholderFragment, whose onViewCreated reads those statics, runs a raw SQL query on the
 * provider's database and binds the shared static cursor to a channel or post adapter. Menu
 * actions, stopRefresh and onRestart all call refreshView, which detaches and reattaches the
 * fragment so the same query reruns. Post lists page through a footer button that raises the
 * query's LIMIT and requeries.
 */
package activities;

import activities.channelStore.ChannelStore;
import activities.settings.EditProfile;
import activities.settings.SettingsActivity;
import activities.signIn.SignIn;
import activities.selectedChannel.SelectedChannel;
import activities.viewPost.ViewPost;
import activities.zcomponents.ChannelListAdapter;
import activities.zcomponents.DrawerItem;
import activities.zcomponents.DrawerListAdapter;
import activities.zcomponents.PostListAdapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.MyMethods;

import database.DBUtils;
import database.DBmodel;
import database.DataProvider;
import database.MyCo;

import java.lang.reflect.Field;
import java.util.ArrayList;

import me.almetia.R;

import network.background.SyncOperator;

/**
 * Registered as the drawer list's click listener in initDrawer; init also calls onItemClick
 * directly to open the saved section.
 */
public class HomeScreen extends Activity implements AdapterView.OnItemClickListener {
    private ActionBar actionBar;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private AccountManager mAccountManager;
    /**
     * Shown as the profile entry's title in the drawer; set in init before initDrawer reads it.
     */
    private String myID;

    /**
     * Drawer entries in display order, indexed directly by navIndex; the fragment reads it through
     * this static field, so initDrawer must run before any fragment view is created.
     */
    private static ArrayList<DrawerItem> items;
    /**
     * Single cursor shared by the fragment's query, its adapters and their click handlers; each
     * requery closes and replaces it.
     */
    static Cursor cursor;
    /**
     * Name order when true, newest first when false; toggled by the sort menu item, reset on each
     * drawer selection and passed on to ViewPost.
     */
    private static boolean sort = false;
    /**
     * Footer view for paged post lists, inflated once in init and reused; retreiveData removes it
     * before deciding whether to add it back, so it is not attached twice.
     */
    private static RelativeLayout loadMoreButton;
    /**
     * Set by each fragment's onViewCreated so stopRefresh on the activity can turn the spinner
     * off.
     */
    static SwipeRefreshLayout swipeContainer;
    /**
     * Position in items of the selected drawer entry; init overwrites it from the saved
     * preference.
     */
    static int navIndex = DrawerItem.ALL_CHANNELS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        Account availableAccounts[] = mAccountManager.getAccountsByType("almetia.in");
        // With no account of this type the user is sent to sign-in and this activity closes.
        if (availableAccounts.length == 0) {
            Intent intent = new Intent(this, SignIn.class);
            startActivity(intent);
            finish();
        } else {
            // With more than one account only a toast appears; no layout is set and init does not
            // run.
            if (availableAccounts.length > 1) {
                MyMethods.toast(this, "More than 1 account");
            } else {
                DBUtils.createFileStorage(this);
                setContentView(R.layout.drawer);
                Intent intent = getIntent();
                // Without a flags extra the screen is built at once; a flags value of new starts a
                // sign-in sync instead and init is not called here. Any other flags value does
                // nothing further.
                if (!intent.hasExtra("flags")) {
                    init();
                } else if (intent.getStringExtra("flags").equals("new")) {
                    new SyncOperator(this).refresh(MyCo.SIGN_IN);
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds the list from the database each time the activity comes back to the foreground.
        refreshView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Force the overflow menu to show even on devices with a hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ignored) {
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // mDrawerToggle is null until init has run; syncState matches the drawer indicator to the
        // restored open state.
        if (mDrawerToggle != null) mDrawerToggle.syncState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // The drawer toggle gets the item first so the home button opens or closes the drawer. It
        // exists only after init.
        if (mDrawerToggle != null) mDrawerToggle.syncState();
        if (mDrawerToggle == null || !mDrawerToggle.onOptionsItemSelected(item)) {
            int id = item.getItemId();
            switch (id) {
                case R.id.store:
                    Intent intent = new Intent(this, ChannelStore.class);
                    startActivity(intent);
                    break;
                case R.id.mark_all_read:
                    // Marks every unread post as read, then zeroes the unread count on each
                    // channel that had one; both updates go through the content provider, not the
                    // raw database handle used for queries.
                    Uri provider = Uri.withAppendedPath(DataProvider.CONTENT_URI, "posts");
                    ContentValues values = new ContentValues();
                    values.put("is_read", DBmodel.READ);
                    String where = "is_read=0";
                    getContentResolver().update(provider, values, where, null);
                    provider = Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels");
                    values = new ContentValues();
                    values.put("totalUnreadPosts", "0");
                    where = "totalUnreadPosts>0";
                    getContentResolver().update(provider, values, where, null);
                    refreshView();
                    break;
                case R.id.sort:
                    // refreshView reruns the fragment's query, which reads this flag to choose the
                    // ORDER BY.
                    sort = !sort;
                    refreshView();
                    break;
                default:
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is the list position; init passes its saved navIndex here with a null parent
        // and view, so neither may be used.
        DrawerItem item = items.get(position);
        // Drawer item types: 0 profile, 1 channels, 2 posts, 3 settings, 4 separator, 5 header
        switch(item.type) {
            case DrawerItem.CHANNEL:
                // Titles combine the entry label and section, for example Subscribed Channels.
                setTitle(item.title + " Channels");
                break;
            case DrawerItem.POST:
                setTitle(item.title + " Posts");
                break;
            case DrawerItem.PROFILE:
                openActivity(EditProfile.class);
                return;
            case DrawerItem.SETTINGS:
                openActivity(SettingsActivity.class);
                return;
            case DrawerItem.SEPARATOR:
            // Non-selectable rows leave navIndex and the list unchanged.
            case DrawerItem.HEADING:
                return;
            default:
                break;
        }
        // A new section always starts in default order.
        sort = false;
        navIndex = position;
        invalidateOptionsMenu();
        mDrawerLayout.closeDrawer(mDrawerList);
        // Swap the content after the drawer has finished closing
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction ftx = fragmentManager.beginTransaction();
                // A new fragment instance resets currentPage to 1 and reads navIndex in
                // onViewCreated; when called from init, the 400 ms delay means loadMoreButton has
                // been inflated by the time the query runs.
                ftx.replace(R.id.main_content, HomeScreen.PlaceholderFragment.newInstance());
                ftx.commit();
            }
        }, 400);
    }

    @Override
    public void onBackPressed() {
        // mDrawerLayout is null when init never ran.
        if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * List fragment for the current section; it takes no arguments and gets its section, sort
     * order and cursor from HomeScreen's statics.
     */
    public static class PlaceholderFragment extends Fragment {
        ListView listView;
        /**
         * Page count for post lists; it survives refreshView, which keeps the same instance, but a
         * drawer selection creates a new fragment starting again at 1.
         */
        int currentPage = 1;
        /**
         * Static, so every instance shares the entry last read in onViewCreated.
         */
        private static DrawerItem item;

        public static PlaceholderFragment newInstance() {
            return new PlaceholderFragment();
        }

        public PlaceholderFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_home_screen, container, false);
        }

        @Override
        public void onViewCreated(View rootView, Bundle savedInstanceState) {
            super.onViewCreated(rootView, savedInstanceState);

            swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Without a network the spinner is stopped at once; otherwise it keeps
                    // spinning until stopRefresh turns it off.
                    if (!MyMethods.isNetworkAvailable(getActivity())) {
                        swipeContainer.setRefreshing(false);
                    } else {
                        new SyncOperator(getActivity()).refresh(MyCo.REFRESHED);
                    }
                }
            });

            listView = (ListView) rootView.findViewById(R.id.mainList);
            // items and navIndex must be set by the activity before this runs.
            item = items.get(navIndex);
            setupList();
        }

        final void setupList() {
            // Query first: the adapters are built on the cursor this call replaces.
            retreiveData(navIndex);
            if (item.type == DrawerItem.CHANNEL) setupChannels();
            else if (item.type == DrawerItem.POST) setupPosts();
        }

        private void setupChannels() {
            ChannelListAdapter adapter = new ChannelListAdapter(getActivity(), cursor, getResources());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    view.setSelected(true);
                    // The adapter's item is the cursor row as an Integer; the cast fails if the
                    // adapter returns anything else.
                    int p = (Integer) listView.getItemAtPosition(position);
                    cursor.moveToPosition(p);
                    String cid = cursor.getString(cursor.getColumnIndex("cid"));
                    // The channel id and its priv value travel in the intent to SelectedChannel.
                    int type = cursor.getInt(cursor.getColumnIndex("priv"));
                    Intent intent = new Intent(getActivity(), SelectedChannel.class);
                    intent.putExtra("cid", cid);
                    intent.putExtra("priv", type);
                    startActivity(intent);
                }
            });
        }

        private void setupPosts() {
            PostListAdapter adapter = new PostListAdapter(getActivity(), HomeScreen.cursor, getResources());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    parent.setSelected(true);
                    // The cursor is moved to the row, but ViewPost receives the section, sort flag
                    // and list position rather than the row.
                    int p = (Integer) listView.getItemAtPosition(position);
                    cursor.moveToPosition(p);
                    Intent intent = new Intent(getActivity(), ViewPost.class);
                    intent.putExtra("section", navIndex);
                    intent.putExtra("sort", sort);
                    intent.putExtra("pos", position);
                    startActivity(intent);
                }
            });
        }

        private void retreiveData(int choice) {
            String query = null;
            // Channel filters all start from this clause; only the all-posts case drops it.
            String where = " WHERE cName IS NOT NULL ";

            // choice is the position of the selected drawer item
            switch (choice) {
                case DrawerItem.ALL_CHANNELS:
                    where += "";
                    break;
                case DrawerItem.SUBSCRIBED_CHANNELS:
                    where += " AND priv=-1";
                    break;
                case DrawerItem.MANAGED_CHANNELS:
                    where += " AND priv>-1";
                    break;
                case DrawerItem.IMP_CHANNELS:
                    where += " AND pinned_status=1";
                    break;
                // All posts uses no WHERE at all; the inner join already keeps only posts with a
                // matching channel.
                case DrawerItem.ALL_POSTS:
                    where = "";
                    break;
                case DrawerItem.SUBSCRIBED_POSTS:
                    where += " AND priv=-1";
                    break;
                case DrawerItem.MANAGED_POSTS:
                    where += " AND priv>-1";
                    break;
                case DrawerItem.STAR_POSTS:
                    where += " AND is_marked=1";
                    break;
                case DrawerItem.EVENTS:
                    where += " AND LENGTH(event)>0";
                    break;
                default:
                    break;
            }
            // The entry type selects the join: channels use a left join to the post their pid
            // points to, so channels without posts still appear, while posts use an inner join to
            // their channel.
            if (item.type == DrawerItem.CHANNEL) {
                query = "SELECT channels.cid, priv, pinned_status, channels.icon, totalUnreadPosts, posts.pid, title, cName, posts.timestamp, is_read, event FROM channels LEFT OUTER JOIN posts ON channels.pid=posts.pid" + where + " ORDER BY ";
                String orderBy;
                if (!sort) orderBy = "posts.timestamp DESC ";
                else orderBy = "cName";
                query += orderBy;
            } else if (item.type == DrawerItem.POST) {
                query = "SELECT posts.pid, title, cName, priv, channels.icon, posts.timestamp, is_read, is_marked, event FROM channels INNER JOIN posts ON channels.cid=posts.cid" + where + " ORDER BY ";
                String orderBy;
                // Only unsorted post lists are paged: page 3 gives a LIMIT of three chunks, while
                // name order returns every row with no LIMIT.
                if (!sort) orderBy = "posts.timestamp DESC LIMIT " + (currentPage * MyCo.CHUNK);
                else orderBy = "cName";
                query += orderBy;
            }
            // getLocalContentProvider gives the provider object only when it runs in this process;
            // the client is released right after the database handle is fetched, and that handle
            // is then used directly.
            ContentProviderClient client = getActivity().getContentResolver().acquireContentProviderClient("in.almetia.android.datasync.provider");
            SQLiteDatabase db = ((DataProvider)client.getLocalContentProvider()).getDatabase();
            client.release();
            // If item is neither a channel nor a post type, query stays null and the previous
            // cursor is kept.
            if (db != null && query != null) {
                // The list is given the new cursor right after, so the one it replaces is closed.
                if (cursor != null) cursor.close();
                cursor = db.rawQuery(query, null);
                // loadMoreButton is shared across requeries, so it is removed first; removing a
                // footer that is not attached has no effect.
                listView.removeFooterView(loadMoreButton);
                // The footer appears when a paged post list came back full: with page 2, only
                // 100 rows keep it visible.
                if (item.type == DrawerItem.POST && !sort && cursor.getCount() >= currentPage * MyCo.CHUNK) {
                    listView.addFooterView(loadMoreButton);
                    // A new listener is set on each requery and replaces the previous one.
                    loadMoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new LoadMoreItems().execute();
                        }
                    });
                }
            }
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        /**
         * Shows a loading state on the footer, then on the UI thread bumps the page, reruns the
         * query with the larger LIMIT and rebinds the list.
         */
        class LoadMoreItems extends AsyncTask< Void, Void, String > {
            private ProgressBar progressBar;
            private TextView textView;

            @Override
            protected void onPreExecute() {
                textView = (TextView) loadMoreButton.findViewById(R.id.text);
                textView.setText("Loading ...");
                progressBar = (ProgressBar) loadMoreButton.findViewById(R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                // The work touches views and the shared cursor, so it is posted to the UI thread;
                // doInBackground returns as soon as the runnable is queued.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        currentPage++;
                        // setupList sets a new adapter, which resets scrolling, so the first
                        // visible row is noted and restored one row further down.
                        int currentPosition = listView.getFirstVisiblePosition();
                        setupList();
                        listView.setSelectionFromTop(currentPosition + 1, 0);
                    }
                });
                return null;
            }

            @Override
            protected void onPostExecute(String response) {
                // Restores the footer's idle label.
                progressBar.setVisibility(View.GONE);
                textView.setText("Load More Posts");
            }
        }
    }

    /**
     * Stops the pull spinner if a fragment view has set swipeContainer, then requeries.
     */
    public void stopRefresh() {
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(false);
        }
        refreshView();
    }

    public void init() {
        // init runs only after the account check passed; it hides the loading indicator first.
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.loadingPanel);
        progressBar.setVisibility(View.GONE);

        myID = MyMethods.getMyID(this);
        // Order matters: moveDrawerToTop places the drawer layout in the window before initDrawer
        // looks it up, and initDrawer fills items before onItemClick reads from it.
        moveDrawerToTop();
        initActionBar();
        initDrawer();

        // The preference is stored as a string; the default 2 is the position of the All channels
        // entry built in initDrawer, and a non-numeric value would throw NumberFormatException.
        navIndex = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("navIndex", "2"));
        // Reuses the click path to set the title and add the first fragment after its delay.
        onItemClick(null, null, navIndex, 0);

        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated after onItemClick, which works only because that fragment swap is delayed.
        loadMoreButton = (RelativeLayout)layoutInflater.inflate(R.layout.load_more, null);
    }

    /**
     * Detach and attach recreate the fragment's view, so onViewCreated reruns the query with the
     * current sort and navIndex. A sync may end after the state is saved; the transaction
     * changes no saved state, and onRestart requeries on return.
     */
    public void refreshView() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.main_content);
        // Before init has added the list there is nothing to requery.
        if (fragment == null) return;
        FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
        // Without reordering, the detach and attach run as written and the view is torn down and
        // rebuilt; an optimized transaction could cancel the pair out.
        fragTransaction.setReorderingAllowed(false);
        fragTransaction.detach(fragment);
        fragTransaction.attach(fragment);
        fragTransaction.commitAllowingStateLoss();
    }

    public void openActivity(final Class<?> cls) {
        // Same close-then-delay pattern as section changes, with 200 ms instead of 400, so the
        // drawer animates shut before the new screen starts.
        mDrawerLayout.closeDrawer(mDrawerList);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), cls);
                startActivity(intent);
            }
        }, 200);
    }

    // Re-parents the window content into a drawer layout so the drawer overlaps the action bar
    private void moveDrawerToTop() {
        // R.layout.decor must contain the drawer_cont container and the drawer list.
        DrawerLayout drawer = (DrawerLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.decor, null);
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        // The decor view's first child holds the action bar and content; moving it into the drawer
        // layout places the drawer above both.
        View child = decor.getChildAt(0);
        decor.removeView(child);
        LinearLayout container = (LinearLayout) drawer.findViewById(R.id.drawer_cont);
        container.addView(child, 0);
        int statusBarHeight = 0;
        // The status bar height comes from the system dimension; if the lookup fails the id is 0
        // and no padding is added.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        drawer.findViewById(R.id.drawer).setPadding(0, statusBarHeight, 0, 0);
        decor.addView(drawer);
    }

    private DrawerLayout.DrawerListener createDrawerToggle() {
        // The toggle is stored in mDrawerToggle as well as returned, because onPostCreate and
        // onOptionsItemSelected use the field.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.drawer, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        };
        return mDrawerToggle;
    }

    private void initActionBar() {
        // Same reflection as in onStart; here it runs before the action bar is set up.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ignored) {
        }

        actionBar = getActionBar();
        // The home button shows the drawer icon, and the toggle handles its taps in
        // onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    private void initDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer);
        mDrawerLayout.setDrawerListener(createDrawerToggle());

        // The build order fixes each entry's position: profile 0, channel entries 2 to 5, post
        // entries 8 to 12, settings 14. retreiveData compares positions with DrawerItem constants,
        // so moving an entry changes which filter it gets.
        items = new ArrayList<DrawerItem>();
        DrawerItem profile = new DrawerItem(myID, DrawerItem.PROFILE);
        items.add(profile);
        DrawerItem ch = new DrawerItem("CHANNELS", DrawerItem.HEADING);
        ch.btnRes = R.drawable.ic_action_new;
        items.add(ch);
        DrawerItem allch = new DrawerItem("All", DrawerItem.CHANNEL);
        allch.iconRes = R.drawable.dummy_channel;
        items.add(allch);
        DrawerItem sch = new DrawerItem("Subscribed", DrawerItem.CHANNEL);
        sch.iconRes = R.drawable.green_cir;
        items.add(sch);
        DrawerItem mch = new DrawerItem("Managed", DrawerItem.CHANNEL);
        mch.iconRes = R.drawable.red_cir;
        items.add(mch);
        DrawerItem pin = new DrawerItem("Important", DrawerItem.CHANNEL);
        pin.iconRes = R.drawable.ic_pin;
        items.add(pin);
        DrawerItem sep = new DrawerItem(DrawerItem.SEPARATOR);
        sep.btnRes = 10;
        sep.iconRes = 10;
        items.add(sep);
        DrawerItem post = new DrawerItem("POSTS", DrawerItem.HEADING);
        items.add(post);
        DrawerItem apost = new DrawerItem("All", DrawerItem.POST);
        apost.iconRes = R.drawable.ic_action_post;
        items.add(apost);
        DrawerItem posts = new DrawerItem("Subscribed", DrawerItem.POST);
        posts.iconRes = R.drawable.green_cir;
        items.add(posts);
        DrawerItem mposts = new DrawerItem("Managed", DrawerItem.POST);
        mposts.iconRes = R.drawable.red_cir;
        items.add(mposts);
        DrawerItem stpost = new DrawerItem("Starred", DrawerItem.POST);
        stpost.iconRes = R.drawable.star_on;
        items.add(stpost);
        DrawerItem eve = new DrawerItem("Events", DrawerItem.POST);
        eve.iconRes = android.R.drawable.ic_menu_my_calendar;
        items.add(eve);
        DrawerItem sep1 = new DrawerItem(DrawerItem.SEPARATOR);
        sep1.btnRes = 10;
        sep1.iconRes = 10;
        items.add(sep1);
        DrawerItem st = new DrawerItem("SETTINGS", DrawerItem.SETTINGS);
        st.iconRes = R.drawable.ic_action_settings;
        items.add(st);

        DrawerListAdapter adapter = new DrawerListAdapter(this, items);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(this);
    }
}
