/*
 * Shows running apps in four swipeable tabs (rogue, subdued, ignored and stopped), each backed by
 * a list fragment, and slides a shared header out of view as those lists are scrolled. A fragment
 * pager adapter creates the tab fragments and records the live ones by position, so the activity
 * can refresh a tab or add items to it. Four sets of process names (kill, ignore, stop and
 * permanent ignore) are loaded from saved string lists when the activity is created, and each
 * change writes the whole set back. Public pending sets collect names that the action methods at
 * the end apply to these lists in bulk and then clear.
 */
package com.teldedex.batteryguru.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.teldedex.batteryguru.R;
import com.teldedex.batteryguru.dummy.DummyContent;
import com.teldedex.batteryguru.fragment.IgnoredAppsFragment;
import com.teldedex.batteryguru.fragment.RogueAppsFragment;
import com.teldedex.batteryguru.fragment.StoppedAppsFragment;
import com.teldedex.batteryguru.fragment.SubduedAppsFragment;
import com.teldedex.batteryguru.manager.ProcessManager;
import com.teldedex.batteryguru.utility.BillingHelper;
import com.teldedex.batteryguru.utility.Enumeration;
import com.teldedex.batteryguru.utility.Helper;
import com.teldedex.batteryguru.utility.ViewHelper;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class RunningAppsActivity extends AppCompatActivity implements IgnoredAppsFragment.OnListFragmentInteractionListener,
        RogueAppsFragment.OnListFragmentInteractionListener, StoppedAppsFragment.OnListFragmentInteractionListener, SubduedAppsFragment.OnListFragmentInteractionListener,
        ObservableScrollViewCallbacks {
    /**
     * Set only in propagateToolbarState: 0 while the header is shown and 1 while it is hidden.
     */
    public int listViewInitialPosition = 0;
    /**
     * Request code checked in onActivityResult; results for it are only logged.
     */
    public static int STOP_APP_REQUEST = 1;
    private View mHeaderView;
    private ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private Toolbar toolbar;
    /**
     * Toolbar height plus top layout height. It can be 0 when read before layout, so each method
     * that needs it re-measures first while it is still 0.
     */
    private int headerHeight;
    /**
     * The scrollY at which the current drag began moving the header; onUpOrCancelMotionEvent
     * resets it to 0.
     */
    private int mBaseTranslationY;
    /**
     * These four pending sets are public and are created only in initialSetup. The matching action
     * method drains each one, so they stay null until onCreate has run.
     */
    public  Set<String> appsToAddToKillList;
    public  Set<String> appsToRemoveFromKillList;
    public  Set<String> appsToRemoveFromIgnoreList;
    public  Set<String> appsToRemoveFromStoppedList;
    /**
     * In-memory copies of the saved lists. Every add or remove below rewrites the whole list to
     * storage.
     */
    private Set<String> appProcessesToKill;
    private Set<String> appProcessesToIgnore;
    private Set<String> appProcessesToStop;
    private Set<String> appProcessesToPermanentlyIgnore;
    private String TAG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_running_apps);
        toolbar = ViewHelper.setUpToolbar(this);
        // Create the adapter that will return a fragment for each of the sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mHeaderView = findViewById(R.id.app_bar);

        final SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(mViewPager);

        Bundle bundle = getIntent().getExtras();
        // With no extras the first tab index is 0. Bundle.getInt also returns 0 when the key is
        // absent.
        final int initialTab = (bundle != null) ? bundle.getInt(Enumeration.IntentParameters.INITIAL_TAB_RUNNING_APPS) : 0;

        // Posting delays the tab switch until the pager has been attached and laid out. The rogue
        // tab is skipped here; the listener's onPageScrolled refreshes it instead.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                if(initialTab != Enumeration.RunningAppsActivity.ROGUE_APPS_TAB)
                    mViewPager.setCurrentItem(initialTab);
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // True only when starting on the rogue tab. ViewPager does not call onPageSelected for
            // the initial page, so the first scroll callback with zero offset (the page at rest)
            // triggers a single rogue refresh and then clears the flag.
            boolean first = initialTab == Enumeration.RunningAppsActivity.ROGUE_APPS_TAB;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (first && positionOffset == 0 && positionOffsetPixels == 0) {
                    ((RogueAppsFragment)getCurrentFragment()).refresh(getCurrentFragment().getView(), true);
                    first = false;
                }
            }
            @Override
            public void onPageSelected(int position) {
                // Each tab refreshes when it is selected. The casts rely on getItem mapping each
                // position to exactly that fragment class. The stopped case falls into default,
                // which does nothing more.
                switch(position){
                    case Enumeration.RunningAppsActivity.ROGUE_APPS_TAB:
                        ((RogueAppsFragment) getCurrentFragment()).refresh(getCurrentFragment().getView(), true);
                        break;
                    case Enumeration.RunningAppsActivity.SUBDUED_APPS_TAB:
                        ((SubduedAppsFragment)getCurrentFragment()).refreshNoMonitoredApps();
                        break;
                    case Enumeration.RunningAppsActivity.IGNORED_APPS_TAB:
                        ((IgnoredAppsFragment)getCurrentFragment()).refreshNoMonitoredApps();
                        break;
                    case Enumeration.RunningAppsActivity.STOPPED_APPS_TAB:
                        ((StoppedAppsFragment)getCurrentFragment()).refreshNoMonitoredApps();
                    default:
                        break;
                }
            }
        });

        // Views are usually not yet measured in onCreate, so this sum is often 0. That is why
        // later methods call refreshHeaderHeight lazily.
        headerHeight = toolbar.getHeight() + findViewById(R.id.topLinearLayout).getHeight();
        initialSetup();

        // The billing service is connected only for users who have not upgraded. onDestroy calls
        // unbindService in every case.
        if (!BillingHelper.hasUserUpgraded(this)) { //app is NOT upgraded, prep for upgrade
            BillingHelper.initiateServiceConnection(this);
            BillingHelper.bindBillingService(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.d(TAG, "onActivityResult");

        // STOP_APP_REQUEST results are only logged. Request code 3 is handed to BillingHelper, and
        // any other code goes to the superclass.
        if (requestCode == STOP_APP_REQUEST) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "Result OK: ");
            } else if (resultCode == RESULT_CANCELED) {
                Log.d(TAG, "Result Cancelled: ");
            }
        } else if (requestCode == 3){
            BillingHelper.onActivityResult(requestCode, resultCode, data, this);
        }  else{
            super.onActivityResult(requestCode,resultCode, data);
        }
    }

    private void refreshHeaderHeight() {
        headerHeight = toolbar.getHeight() + findViewById(R.id.topLinearLayout).getHeight();
    }

    @Override
    public void onDestroy() { // disconnect from google play billing service
        super.onDestroy();
        BillingHelper.unbindService(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_running_apps, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                Helper.startNewIntent(this, Preferences.class);
                return true;
            case R.id.action_wifi_locations:
                Helper.startNewIntent(this, WifiLocationsActivity.class);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * for hiding and showing the tool bar
     */

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Worked example with headerHeight 200: a drag starting at scrollY 50 with the header at 0
        // sets the base to 50. At scrollY 130 the translation is -(130-50) = -80. At 300 it is
        // -250, clamped to -200. Back at 20 it is +30, clamped to 0.
        if (headerHeight == 0)
            refreshHeaderHeight();
        if (dragging) {
            float currentHeaderTranslationY = com.nineoldandroids.view.ViewHelper.getTranslationY(mHeaderView);
            if (firstScroll) {
                // The base resets only if some of the header is still visible. If the header is
                // already fully hidden, the old base (0 after the last up event) is kept.
                if (-headerHeight < currentHeaderTranslationY) {
                    mBaseTranslationY = scrollY;
                }
            }
            float headerTranslationY = ScrollUtils.getFloat(-(scrollY - mBaseTranslationY), -headerHeight, 0);
            // Cancels any running show or hide animation so it cannot overwrite the translation
            // set by hand on the next line.
            ViewPropertyAnimator.animate(mHeaderView).cancel();
            com.nineoldandroids.view.ViewHelper.setTranslationY(mHeaderView, headerTranslationY);
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Each drag starts again from base 0, so the next first scroll computes a fresh base.
        mBaseTranslationY = 0;
        if (headerHeight == 0)
            refreshHeaderHeight();

        // Each lookup below can fail if the page is not instantiated, its view is gone, or the
        // list is missing; in any of these cases the header stays where it is.
        Fragment fragment = getCurrentFragment();
        if (fragment == null) {
            return;
        }
        View view = fragment.getView();
        if (view == null) {
            return;
        }
        ObservableListView scrollView = (ObservableListView) view.findViewById(R.id.runningAppsListView);

        if (scrollView == null) {
            return;
        }
        int scrollY = scrollView.getCurrentScrollY();

        /**
         * sense the fling and hide or display header
         */
        if (scrollState == ScrollState.DOWN) {
            showHeader();
        } else if(headerHeight <= scrollY) {
            hideHeader();
        } else {
            showHeader();
        }
    }

    private Fragment getCurrentFragment() {
        // Returns null when the current page has no registered fragment.
        return mSectionsPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
    }
    public Fragment getFragmentAt(int position) {
        return mSectionsPagerAdapter.getRegisteredFragment(position);
    }

    /**
     * The adapter keeps the new offset so that fragments created later start at position 1 when
     * hidden. Existing non-current pages are scrolled to match: selection 0 when showing (if they
     * are scrolled at all), and selection 2 when hiding (if they are scrolled less than
     * headerHeight).
     */
    private void propagateToolbarState(boolean isShown) {
        if (headerHeight == 0)
            refreshHeaderHeight();
        // mScrollY becomes 0 when shown and headerHeight when hidden; getItem only checks whether
        // it is positive.
        mSectionsPagerAdapter.setScrollY(isShown ? 0 : headerHeight);
        listViewInitialPosition = (isShown)? 0: 1;

        // Set scrollY for the fragments that are not created yet
        // Set scrollY for the active fragments
        for (int i = 0; i<mSectionsPagerAdapter.getCount(); i++) {
            // The current page is skipped because the user's own scroll already sets its position.
            if (i == mViewPager.getCurrentItem()) {
                // Skip current item
                continue;
            }

            // Skip destroyed or not created item
            Fragment f = mSectionsPagerAdapter.getRegisteredFragment(i);
            if (f == null)
                continue;

            View view = f.getView();
            if (view == null) {
                continue;
            }
            ObservableListView scrollView = (ObservableListView) view.findViewById(R.id.runningAppsListView);
            if (isShown) {
                // Scroll up
                if (0 < scrollView.getCurrentScrollY()) {
                    scrollView.setSelection(0);
                }
            } else {
                // Scroll down (to hide padding)
                if (scrollView.getCurrentScrollY() < headerHeight) {
                    scrollView.setSelection(2);
                }
            }
        }
    }

    private boolean toolbarIsShown() {
        // Compares for exact equality, so a header caught mid-animation counts as neither shown
        // nor hidden.
        return com.nineoldandroids.view.ViewHelper.getTranslationY(mHeaderView) == 0;
    }

    private boolean toolbarIsHidden() {
        // This compares against the toolbar height alone, not headerHeight.
        return com.nineoldandroids.view.ViewHelper.getTranslationY(mHeaderView) == -toolbar.getHeight();
    }

    /**
     * Animates the header to translation 0 over 200 ms, but only if it is not already there. The
     * state is propagated to the other pages either way.
     */
    public void showHeader() {
        if (headerHeight == 0)
            refreshHeaderHeight();
        float headerTranslationY = com.nineoldandroids.view.ViewHelper.getTranslationY(mHeaderView);

        if (headerTranslationY != 0) {
            ViewPropertyAnimator.animate(mHeaderView).cancel();
            ViewPropertyAnimator.animate(mHeaderView).translationY(0).setDuration(200).start();
        }

        propagateToolbarState(true);
    }

    /**
     * The mirror of showHeader: animates to -headerHeight over 200 ms when not already there, then
     * propagates the hidden state.
     */
    public void hideHeader() {
        if (headerHeight == 0)
            refreshHeaderHeight();
        float headerTranslationY = com.nineoldandroids.view.ViewHelper.getTranslationY(mHeaderView);

        if (headerTranslationY != -headerHeight) {
            ViewPropertyAnimator.animate(mHeaderView).cancel();
            ViewPropertyAnimator.animate(mHeaderView).translationY(-headerHeight).setDuration(200).start();
        }
        propagateToolbarState(false);
    }

    /**
     * Required by the four fragments' listener interfaces; item interactions are ignored here.
     */
    @Override
    public void onListFragmentInteraction(DummyContent.DummyItem item) {

    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding
     * to one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Any positive value makes getItem pass ARG_INITIAL_POSITION 1 to the new fragment, so it
         * opens with the header already hidden.
         */
        private int mScrollY;
        /**
         * Maps position to live fragment. Entries are added in instantiateItem and removed in
         * destroyItem, so lookups return null for pages that are not instantiated.
         */
        SparseArray<Fragment> registeredFragments;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            registeredFragments = new SparseArray<Fragment>();
        }

        public void setScrollY(int scrollY) {
            mScrollY = scrollY;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the FragmentManager has no fragment for
            // the position yet. When mScrollY is positive, a new Bundle holding
            // ARG_INITIAL_POSITION 1 is passed to setArguments.
            Fragment f = null;
            switch (position)
            {
                case Enumeration.RunningAppsActivity.SUBDUED_APPS_TAB:
                    f = SubduedAppsFragment.newInstance(1);
                    if (0 < mScrollY) {
                        Bundle args = new Bundle();
                        args.putInt(SubduedAppsFragment.ARG_INITIAL_POSITION, 1);
                        f.setArguments(args);
                    }
                    break;
                case Enumeration.RunningAppsActivity.IGNORED_APPS_TAB:
                    f = IgnoredAppsFragment.newInstance(1);
                    if (0 < mScrollY) {
                        Bundle args = new Bundle();
                        args.putInt(IgnoredAppsFragment.ARG_INITIAL_POSITION, 1);
                        f.setArguments(args);
                    }
                    break;
                case Enumeration.RunningAppsActivity.STOPPED_APPS_TAB:
                    f = StoppedAppsFragment.newInstance(1);
                    if (0 < mScrollY) {
                        Bundle args = new Bundle();
                        args.putInt(StoppedAppsFragment.ARG_INITIAL_POSITION, 1);
                        f.setArguments(args);
                    }
                    break;
                // Covers the rogue tab and any position not matched above.
                default:
                    f = RogueAppsFragment.newInstance(1);
                    if (0 < mScrollY) {
                        Bundle args = new Bundle();
                        args.putInt(RogueAppsFragment.ARG_INITIAL_POSITION, 1);
                        f.setArguments(args);
                    }
                    break;
            }
            return f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return a fragment restored by the FragmentManager instead of one from
            // getItem. Registering here records both new and restored fragments.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the entry first means getRegisteredFragment never returns a page that is
            // being destroyed.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        /**
         * Must match the four tab constants handled in getItem and getPageTitle.
         */
        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position)
            {
                case Enumeration.RunningAppsActivity.ROGUE_APPS_TAB:
                    return getString(R.string.appsScreen_rogueApps);
                case Enumeration.RunningAppsActivity.SUBDUED_APPS_TAB:
                    return getString(R.string.appsScreen_subduedApps);
                case Enumeration.RunningAppsActivity.IGNORED_APPS_TAB:
                    return getString(R.string.appsScreen_ignoredApps);
                case Enumeration.RunningAppsActivity.STOPPED_APPS_TAB:
                    return getString(R.string.appsScreen_stoppedApps);
            }
            // Positions outside the four tabs have no title.
            return null;
        }

    }

    /**
     * These typed lookups return null when the tab is not instantiated. The casts hold because
     * getItem creates that fragment class for that position.
     */
    private SubduedAppsFragment getSubduedFragment() {
        return (SubduedAppsFragment) mSectionsPagerAdapter.getRegisteredFragment(Enumeration.RunningAppsActivity.SUBDUED_APPS_TAB);
    }
    private IgnoredAppsFragment getIgnoredFragment() {
        return (IgnoredAppsFragment) mSectionsPagerAdapter.getRegisteredFragment(Enumeration.RunningAppsActivity.IGNORED_APPS_TAB);
    }
    private StoppedAppsFragment getStoppedFragment() {
        return (StoppedAppsFragment) mSectionsPagerAdapter.getRegisteredFragment(Enumeration.RunningAppsActivity.STOPPED_APPS_TAB);
    }

    /**
     *
     * INTERACTIONS WITH APP FRAGMENTS
     *
     */

    public void refreshSubduedAppsList(){
        // Each forwarding method here acts only when the target fragment is registered; otherwise
        // the call is dropped without effect. Refreshes pass false, while onPageSelected passes
        // true for the rogue tab.
        SubduedAppsFragment subduedAppsFragment = getSubduedFragment();
        if(subduedAppsFragment != null){
            subduedAppsFragment.refresh(subduedAppsFragment.getView(), false);
        }
    }
    public void refreshIgnoredAppsList(){
        IgnoredAppsFragment ignoredAppsFragment = getIgnoredFragment();
        if(ignoredAppsFragment != null){
            ignoredAppsFragment.refresh(ignoredAppsFragment.getView(), false);
        }
    }

    /**
     * The name goes straight to the fragment's list; the saved lists are not touched here.
     */
    public void addItemToSubduedAppsList(String processName){
        SubduedAppsFragment subduedAppsFragment = getSubduedFragment();
        if(subduedAppsFragment != null){
            subduedAppsFragment.addItem(processName);
        }
    }
    public void addItemToIgnoredAppsList(String processName){
        IgnoredAppsFragment ignoredAppsFragment = getIgnoredFragment();
        if(ignoredAppsFragment != null){
            ignoredAppsFragment.addItem(processName);
        }
    }
    public void addItemToStoppedAppsList(String processName){
        StoppedAppsFragment stoppedAppsFragment = getStoppedFragment();
        if(stoppedAppsFragment != null){
            stoppedAppsFragment.addItem(processName);
        }
    }

    /**
     *
     * INTERACTIONS WITH PREFERENCES AND SERVICE
     *
     *
     */

    public void initialSetup(){
        // TAG is first assigned here, so the list helpers below log with a null tag if they are
        // called before onCreate.
        TAG = this.getClass().getSimpleName();
        // getStopList below reads the running apps through ProcessManager before API 22.
        if (ProcessManager.getInstance() == null)
            ProcessManager.initInstance(this);
        // Pending sets start empty on each setup and keep insertion order for the action loops.
        appsToAddToKillList = new LinkedHashSet<>();
        appsToRemoveFromKillList =  new LinkedHashSet<>();
        appsToRemoveFromIgnoreList =  new LinkedHashSet<>();
        appsToRemoveFromStoppedList =  new LinkedHashSet<>();

        setUpRunningApps();
    }

    /**
     * Reloads all four saved lists into the in-memory sets, replacing any unsaved state. The
     * permanent ignore list is copied into a new LinkedHashSet so that the launcher package can be
     * added to it.
     */
    public void setUpRunningApps(){

        appProcessesToKill = getKillList();
        appProcessesToIgnore = getIgnoreList();
        appProcessesToStop = getStopList();
        appProcessesToPermanentlyIgnore = new LinkedHashSet<String>(getPermIgnoreList());

        // The default home launcher is always placed on the permanent ignore list. If nothing
        // resolves, the null result throws inside the try and only an error is logged.
        try {
            // get default launcher
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // MATCH_DEFAULT_ONLY limits the match to activities that accept the default category,
            // which is the launcher chosen for Home.
            ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            final String currentHomePackage = resolveInfo.activityInfo.packageName;
            Log.i(TAG, "Current home package: " + currentHomePackage);
            // A repeated name leaves the set unchanged, but the whole list is still saved again on
            // every setup.
            addToPermIgnoreList(currentHomePackage);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Methods for adding, removing and reading items from lists
     *
     */
    public void addToKillList(String processName) {
        // Each add and remove saves at once. Adding a duplicate or removing an absent name leaves
        // the set unchanged but still rewrites storage.
        appProcessesToKill.add(processName);
        saveKillList();
    }
    public void removeFromKillList(String processName) {
        appProcessesToKill.remove(processName);
        saveKillList();
    }

    public void addToStopList(String processName) {
        appProcessesToStop.add(processName);
        saveStopList();
    }
    public void removeFromStoppedList(String processName) {
        appProcessesToStop.remove(processName);
        saveStopList();
    }

    public void addToIgnoreList(String processName) {
        appProcessesToIgnore.add(processName);
        saveIgnoreList();
    }
    public void removeFromIgnoreList(String processName) {
        appProcessesToIgnore.remove(processName);
        saveIgnoreList();
    }

    /**
     * The permanent ignore list has no removal method here; names are only added to it.
     */
    public void addToPermIgnoreList(String processName) {
        appProcessesToPermanentlyIgnore.add(processName);
        savePermIgnoreList();
    }

    /**
     *
     * Methods used for reading and writing lists to shared preferences
     *
     * The lists saved include Kill List, Ignore List, Stop List and Permanent Ignore List
     */

    public void saveKillList(){
        // The set is copied to an ArrayList in its iteration order before saving; getKillList
        // reads the same named list back.
        Helper.saveStringList(TAG, this, Enumeration.AppMonitorService.KILL_LIST_FILE_NAME, new ArrayList<String>(appProcessesToKill));
    }
    public Set<String> getKillList(){
        return Helper.getStringList(TAG, this, Enumeration.AppMonitorService.KILL_LIST_FILE_NAME);
    }

    public void saveIgnoreList(){
        Helper.saveStringList(TAG, this, Enumeration.AppMonitorService.IGNORE_LIST_FILE_NAME, new ArrayList<String>(appProcessesToIgnore));
    }
    public Set<String> getIgnoreList(){
        return Helper.getStringList(TAG, this, Enumeration.AppMonitorService.IGNORE_LIST_FILE_NAME);
    }

    public void saveStopList(){
        Helper.saveStringList(TAG, this, Enumeration.AppMonitorService.STOP_LIST_FILE_NAME, new ArrayList<String>(appProcessesToStop));
    }

    /**
     * Any app that Helper.getRogueApps reports is dropped from the loaded stop list. Example:
     * saved {a, b} with rogue {b} gives {a}. The removal is not saved unless the list is written
     * again.
     */
    public Set<String> getStopList(){
        Set<String> stopList =  Helper.getStringList(TAG, this, Enumeration.AppMonitorService.STOP_LIST_FILE_NAME);
        stopList.removeAll(Helper.getRogueApps(TAG, this));
        return stopList;
    }

    public void savePermIgnoreList(){
        Helper.saveStringList(TAG, this, Enumeration.AppMonitorService.PERMANENT_IGNORE_LIST_FILE_NAME, new ArrayList<String>(appProcessesToPermanentlyIgnore));
    }
    public Set<String> getPermIgnoreList(){
        return Helper.getStringList(TAG, this, Enumeration.AppMonitorService.PERMANENT_IGNORE_LIST_FILE_NAME);
    }

    /***
     *
     * Methods applying the pending kill, restore, acknowledge and release actions
     *
     */
    public void killAppsAction(){
        // Each pending name is added and saved one at a time, then the pending set is cleared.
        // Example: pending {a, b} gives two saves, the kill list gains a and b, and a second call
        // does nothing.
        for(String currentProcess: appsToAddToKillList){
            addToKillList(currentProcess);
            Log.i(TAG, "Added " + currentProcess + " to kill list!");
        }
        appsToAddToKillList.clear();
    }
    public void restoreAppsAction(){
        // Works like killAppsAction but removes the names. A name not on the kill list still
        // causes a save.
        for(String currentProcess: appsToRemoveFromKillList){
            removeFromKillList(currentProcess);
            Log.i(TAG, "Removed " + currentProcess + " from kill list!");
        }
        appsToRemoveFromKillList.clear();
    }
    public void acknowledgeAppsAction(){
        // Drains the ignore-removal pending set into the ignore list, saving once per name.
        for(String currentProcess: appsToRemoveFromIgnoreList){
            removeFromIgnoreList(currentProcess);
            Log.i(TAG, "Removed " + currentProcess + " from ignore list!");
        }
        appsToRemoveFromIgnoreList.clear();
    }
    public void releaseStoppedAppsAction(){
        // Drains the stopped-removal pending set into the stop list, saving once per name before
        // clearing.
        for(String currentProcess: appsToRemoveFromStoppedList){
            removeFromStoppedList(currentProcess);
            Log.i(TAG, "Removed " + currentProcess + " from kill list!");
        }
        appsToRemoveFromStoppedList.clear();
    }

}
