/*
 * Lists the host activity's ignore-list entries that are still installed, with a count label and
 * an acknowledge button. onCreateView stores the host as parentActivity and calls initialSetup,
 * which makes sure a ProcessManager instance exists and starts a load. Each load is a new
 * AsyncTaskRunner that filters the ignore list against the installed packages off the main thread,
 * sets listSize, and then builds a RunningProcessesAdapter on the main thread. The task, addItem
 * and the count methods share listSize and currentAdapter, and every load empties the activity's
 * two kill-list collections.
 */
package com.teldedex.batteryguru.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.teldedex.batteryguru.R;
import com.teldedex.batteryguru.activity.RunningAppsActivity;
import com.teldedex.batteryguru.dummy.DummyContent;
import com.teldedex.batteryguru.manager.ProcessManager;
import com.teldedex.batteryguru.manager.RunningProcessesAdapter;
import com.teldedex.batteryguru.utility.Enumeration;
import com.teldedex.batteryguru.utility.Helper;
import com.teldedex.batteryguru.utility.ViewHelper;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class IgnoredAppsFragment extends Fragment
{

    /**
     * Read in onCreate, but newInstance sets no arguments, so a fragment made through it keeps
     * mColumnCount at its default of 1.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    private OnListFragmentInteractionListener mListener;
    private RunningAppsActivity parentActivity;
    public String TAG = "";
    /**
     * -1 means no load has finished yet; refreshNoAppsText then recounts instead of using this
     * value, and each addItem call after a load adds one.
     */
    public int listSize = -1;
    /**
     * Null until the first load's main-thread callback sets it, so addItem does nothing before
     * then.
     */
    private RunningProcessesAdapter currentAdapter;
    private boolean[] checkBoxes;
    View fragmentView;
    private int mColumnCount = 1;
    private ProgressBar progressBar;

    public IgnoredAppsFragment()
    {
    }

    public static IgnoredAppsFragment newInstance(int columnCount)
    {
        return new IgnoredAppsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_ignored_apps, container, false);

        // Must be assigned before initialSetup, because the load it starts and the button handler
        // both use parentActivity; a host that is not a RunningAppsActivity fails this cast.
        parentActivity = (RunningAppsActivity) getActivity();

        progressBar = (ProgressBar) view.findViewById(R.id.runningApps_progressBar);

        fragmentView = view;

        // The load started here sets the adapter only in a later main-thread callback, so the
        // header added below is already in place when the adapter arrives.
        initialSetup(view);

        ObservableListView listView = (ObservableListView) view.findViewById(R.id.runningAppsListView);

        // Inflated against the list for its layout params but not attached; as a header it takes
        // list position 0 above the first app row.
        View paddingView = inflater.inflate(R.layout.padding, listView, false);

        listView.addHeaderView(paddingView);

        // Touch Interception
        if (parentActivity instanceof ObservableScrollViewCallbacks)
        {
            // Only when the host implements the scroll callbacks are touches shared with
            // main_content and scroll events sent to the activity.
            listView.setTouchInterceptionViewGroup((ViewGroup) parentActivity.findViewById(R.id.main_content));
            listView.setScrollViewCallbacks(parentActivity);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host must implement the listener; attaching to any other activity throws, so the
        // fragment cannot run without it.
        if (activity instanceof OnListFragmentInteractionListener)
        {
            mListener = (OnListFragmentInteractionListener) activity;
        } else
        {
            throw new RuntimeException(activity.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Drops the host reference so that a detached fragment does not hold the activity.
        mListener = null;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (isVisible() && isResumed())
        {
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && isResumed())
        {
        }
    }

    private void initialSetup(final View view)
    {
        // TAG is an empty string until this runs, and log calls and the adapter receive whatever
        // value it holds.
        TAG = this.getClass().getSimpleName();

        // if processManager static object, for some reason, isn't running, run it
        if (ProcessManager.getInstance() == null)
        {
            ProcessManager.initInstance(parentActivity);
        }

        // The first load passes false, so neither the count text nor the header is touched.
        refresh(view, false);

        Button acknowledgeProcessesButton = (Button) fragmentView.findViewById(R.id.acknowledgeProcessesButton);

        acknowledgeProcessesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                parentActivity.acknowledgeAppsAction();
                // Runs after the activity's action so the reload reads the ignore list as that
                // action left it, and passes true so the count text and header are refreshed too.
                refresh(fragmentView, true);

                Log.i(TAG, "Acknowledged processes!");

            }
        });
    }

    public void refresh(View view, boolean refreshNoMonitoredAppsNow)
    {
        setUpListView(view, refreshNoMonitoredAppsNow);
    }

    private void setUpListView(View view, boolean refreshNoMonitoredAppsNow)
    {
        ObservableListView listView = (ObservableListView) view.findViewById(R.id.runningAppsListView);

        listView.setScrollViewCallbacks(parentActivity);

        // A new task is needed for every refresh, since an AsyncTask instance can be executed only
        // once.
        AsyncTaskRunner runner = new AsyncTaskRunner();

        // params[0] is the list view and params[1] the autoboxed flag, which doInBackground casts
        // back in that order.
        runner.execute(listView, refreshNoMonitoredAppsNow);
    }

    public void refreshNoMonitoredApps()
    {
        // Counts on its own thread and posts the text to the UI thread; for example, installed {a,
        // b, c} and ignore list {b, d} keep only b and show "1".
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                LinkedHashSet<String> installedPackageNames = Helper.getInstalledPackages(parentActivity);
                // Intersects in place on the local set, so only ignore-list entries that are
                // installed are counted.
                installedPackageNames.retainAll(parentActivity.getIgnoreList());
                final String number = String.valueOf(installedPackageNames.size());

                parentActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ViewHelper.setText(parentActivity, R.id.noRunningAppsTextView, number);

                        ViewHelper.setText(parentActivity, R.id.runningAppsLabelTexView, getResources().getString(R.string.appsScreen_ignoredApps));
                    }
                });
            }
        }).start();

    }

    /**
     * The cached listSize and the fallback both count only installed entries.
     */
    public void refreshNoAppsText()
    {
        // A finished load has already counted the list, so its cached size is shown without
        // scanning the packages again.
        if (listSize != -1)
        {
            ViewHelper.setText(parentActivity, R.id.noRunningAppsTextView, String.valueOf(listSize));

            ViewHelper.setText(parentActivity, R.id.runningAppsLabelTexView, getResources().getString(R.string.appsScreen_ignoredApps));
        } else
        {
            refreshNoMonitoredApps();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener
    {
        void onListFragmentInteraction(DummyContent.DummyItem item);
    }

    /**
     * Appends to the list shown now, resizes the adapter's checkbox state to match, and counts the
     * new row; before the first load the adapter is null and nothing changes.
     */
    public void addItem(String processName)
    {
        if (currentAdapter != null)
        {
            currentAdapter.add(processName);
            currentAdapter.notifyDataSetChanged();
            currentAdapter.refreshCheckboxesSize();
            listSize++;
        }
    }

    /**
     * The background half builds the filtered list and calls publishProgress, and the main-thread
     * half turns it into an adapter; doInBackground returns null on success or the exception's
     * message on failure.
     */
    private class AsyncTaskRunner extends AsyncTask<Object, Void, String>
    {
        /**
         * The same list instance is handed to the adapter, so later adds through the adapter may
         * change it.
         */
        final ArrayList<String> list = new ArrayList<>();
        private String resp;
        ListView listView;
        Boolean refreshNoMonitoredAppsNow = false;

        @Override
        protected String doInBackground(Object... params)
        {
            try
            {
                listView = (ListView) params[0];

                try
                {
                    // A missing or non-Boolean second parameter is caught here and leaves the flag
                    // false, so the load still runs without refreshing the count.
                    refreshNoMonitoredAppsNow = (Boolean) params[1];
                } catch (Exception e)
                {
                    Log.e(TAG, "Could not cast boolean variable properly.");
                }

                // Both collections are emptied on every reload, so choices made on the previous
                // list do not carry over.
                parentActivity.appsToAddToKillList.clear();
                parentActivity.appsToRemoveFromKillList.clear();

                list.clear();

                if (refreshNoMonitoredAppsNow)
                {
                    if (parentActivity != null)
                    {
                        // Starts a separate counting thread, so the count text may update before
                        // or after this list is shown.
                        refreshNoMonitoredApps();
                    }
                }

                LinkedHashSet<String> installedPackageNames = Helper.getInstalledPackages(getContext());

                // Keeps the ignore list's order and drops what is not installed; for example,
                // ignore list [x, y, z] with only y and z installed gives [y, z] and listSize 2.
                for (String item : parentActivity.getIgnoreList())
                {
                    if (installedPackageNames.contains(item))
                    {
                        list.add(item);
                    }
                }

                // Written on the background thread and read later on the main thread by
                // refreshNoAppsText and addItem.
                listSize = list.size();

                // reinitialize array size
                checkBoxes = new boolean[list.size()];

                // Reached only when every step above succeeds; an exception skips the adapter
                // update and leaves the old list on screen.
                publishProgress();

            } catch (Exception e)
            {
                e.printStackTrace();

                resp = e.getMessage();
            }

            return resp;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Hides the spinner whether the load succeeded or failed.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute()
        {
            progressBar.setVisibility(View.VISIBLE);
        }


        @Override
        protected void onProgressUpdate(Void... nothing)
        {
            parentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // A new adapter is built for each load over the list filled in doInBackground,
                    // and the AppsToIgnore value ties it to this screen.
                    RunningProcessesAdapter adapter = new RunningProcessesAdapter(parentActivity, Enumeration.RunningAppsActivity.AppsToIgnore, getContext(), false, TAG, R.layout.fragment_runningprocess, R.id.appDisplayName, R.id.appProcessName, R.id.checkBox, R.id.icon, R.id.listview_leftTextView, list, listView);
                    listView.setAdapter(adapter);

                    currentAdapter = adapter;

                    if (refreshNoMonitoredAppsNow)
                    {
                        // The header is shown again only on loads that asked for the count
                        // refresh, such as after the acknowledge button.
                        parentActivity.showHeader();
                    }

                    // Restores the activity's stored position; the padding header counts as
                    // position 0.
                    listView.setSelection(parentActivity.listViewInitialPosition);
                }
            });
        }
    }

}
