/*
 * Shows the installed packages from the host activity's stop list in a scrollable list and lets
 * upgraded users release them. Creating the view calls initialSetup, which calls refresh; refresh
 * starts an AsyncTaskRunner that filters the stop list against installed packages in the
 * background. It then hands the result to the main thread, where a new RunningProcessesAdapter is
 * built and kept in currentAdapter. listSize and currentAdapter are shared between that task,
 * addItem and the label methods. The host must be a RunningAppsActivity that implements
 * OnListFragmentInteractionListener.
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
import android.widget.TextView;

import com.teldedex.batteryguru.R;
import com.teldedex.batteryguru.activity.RunningAppsActivity;
import com.teldedex.batteryguru.dummy.DummyContent;
import com.teldedex.batteryguru.manager.ProcessManager;
import com.teldedex.batteryguru.manager.RunningProcessesAdapter;
import com.teldedex.batteryguru.utility.BillingHelper;
import com.teldedex.batteryguru.utility.Enumeration;
import com.teldedex.batteryguru.utility.Helper;
import com.teldedex.batteryguru.utility.ViewHelper;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;

import java.util.ArrayList;
import java.util.Set;

public class StoppedAppsFragment extends Fragment {

    /**
     * Set to the simple class name in initialSetup before the first load starts, then used for
     * logging and passed to the adapter.
     */
    public String TAG = "";

    /**
     * -1 means no list has been loaded yet; after a load it holds the number of listed packages.
     */
    public int listSize = -1;

    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    /**
     * Reallocated on each load with one slot per listed package.
     */
    private boolean[] checkBoxes;

    /**
     * Stays null until the first load reaches the main thread, so addItem cannot be used before
     * then.
     */
    private RunningProcessesAdapter currentAdapter;

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;

    public static StoppedAppsFragment newInstance(int columnCount) {
        return new StoppedAppsFragment();
    }

    private RunningAppsActivity parentActivity;
    private ProgressBar progressBar;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public StoppedAppsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    /**
     * Kept so the click listeners can refresh the same root view later.
     */
    View fragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_stopped_apps, container, false);
        // The cast throws ClassCastException under any other activity; background work also reads
        // this field.
        parentActivity = ((RunningAppsActivity) getActivity());
        progressBar = (ProgressBar) view.findViewById(R.id.runningApps_progressBar);

        fragmentView = view;
        // The header is added after this call but still ahead of the adapter, because the adapter
        // is only set in a later main-thread callback, which cannot run before onCreateView
        // returns.
        initialSetup(view);

        final ObservableListView listView = (ObservableListView) view.findViewById(R.id.runningAppsListView);
        final View headerView = inflater.inflate(R.layout.padding, listView, false);
        listView.addHeaderView(headerView);

        // Scroll events are forwarded to the activity only when it implements the library's
        // callback interface.
        if (parentActivity instanceof ObservableScrollViewCallbacks) {
            listView.setTouchInterceptionViewGroup((ViewGroup) parentActivity.findViewById(R.id.main_content));

            listView.setScrollViewCallbacks(parentActivity);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to an activity without the listener fails at once rather than later on first
        // use.
        if (activity instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isVisible() && isResumed()) {
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
        }
    }


    private void initialSetup(View view) {

        TAG = this.getClass().getSimpleName();

        // Creates the shared ProcessManager lazily, on first setup only.
        if (ProcessManager.getInstance() == null) {
            ProcessManager.initInstance(parentActivity);
        }

        refresh(view, false);

        final TextView upgradeNotice = (TextView) fragmentView.findViewById(R.id.upgradeTextView);

        final Button releaseProcessesButton = (Button) fragmentView.findViewById(R.id.releaseStoppedProcessesButton);

        // Upgraded users get a working release button and no notice. Other users get a tappable
        // notice, and the button gets no click listener.
        if (BillingHelper.hasUserUpgraded(parentActivity)) {

            upgradeNotice.setVisibility(View.GONE);
            releaseProcessesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    parentActivity.releaseStoppedAppsAction();
                    // Passing true makes the reload also recount the label and show the activity
                    // header.
                    refresh(fragmentView, true);

                    Log.i(TAG, "Released processes!");
                }
            });
        } else {
            upgradeNotice.setVisibility(View.VISIBLE);
            upgradeNotice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    BillingHelper.askUserToUpgrade(parentActivity);

                }
            });
        }
    }

    /**
     * Each call starts a new background load, and the list is replaced when it finishes.
     */
    public void refresh(final View view, boolean refreshNoMonitoredAppsNow) {
        setUpListView(view, refreshNoMonitoredAppsNow);

    }

    private void setUpListView(final View view, boolean refreshNoMonitoredAppsNow) {
        // Set ListView adapter
        final ObservableListView listView = (ObservableListView) view.findViewById(R.id.runningAppsListView);

        // Registered on every refresh, not only when the view is created.
        listView.setScrollViewCallbacks(parentActivity);
        AsyncTaskRunner runner = new AsyncTaskRunner();
        runner.execute(listView, refreshNoMonitoredAppsNow);


    }

    /**
     * Reads the stop list size off the main thread, then posts the label changes back, since views
     * may only be changed on the main thread. Like listSize, this counts only installed entries.
     */
    public void refreshNoMonitoredApps() {


        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a plain thread because reading installed packages may be slow. The main
                // thread is only used to set the text.
                Set<String> installedPackageNames = Helper.getInstalledPackages(parentActivity);
                // Keeps the intersection. With a stop list of a, b and c where b is uninstalled,
                // the count is 2.
                installedPackageNames.retainAll(parentActivity.getStopList());
                final String number = String.valueOf(installedPackageNames.size());
                // Views may only be changed on the main thread, so the label update is posted
                // there.
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewHelper.setText(parentActivity, R.id.noRunningAppsTextView, number);
                        ViewHelper.setText(parentActivity, R.id.runningAppsLabelTexView, getResources().getString(R.string.appsScreen_stoppedApps));
                    }
                });
            }
        });

        newThread.start();
    }

    public void refreshNoAppsText() {

        // Uses the cached count when a load has finished. Otherwise it counts on a background
        // thread.
        if (listSize != -1) {
            ViewHelper.setText(parentActivity, R.id.noRunningAppsTextView, String.valueOf(listSize));
            ViewHelper.setText(parentActivity, R.id.runningAppsLabelTexView, getResources().getString(R.string.appsScreen_stoppedApps));
        } else {
            refreshNoMonitoredApps();
        }
    }

    /**
     * Requires currentAdapter to be set by a finished load. The new entry is appended and the
     * adapter's checkbox storage is resized to match.
     */
    public void addItem(String processName) {

        currentAdapter.add(processName);
        currentAdapter.notifyDataSetChanged();
        currentAdapter.refreshCheckboxesSize();
        // Keeps the cached count in step with the adapter. For example, 2 becomes 3, so
        // refreshNoAppsText shows the new size without reloading.
        listSize++;

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(DummyContent.DummyItem item);
    }

    /**
     * Builds the list in doInBackground, then calls publishProgress so onProgressUpdate installs
     * the adapter on the main thread. onPreExecute shows the progress bar and onPostExecute hides
     * it.
     */
    private class AsyncTaskRunner extends AsyncTask<Object, Void, String> {

        /**
         * Stays null after a successful load and holds the exception message after a failure.
         */
        private String resp;
        final ArrayList<String> list = new ArrayList<String>();
        ListView listView;
        Boolean refreshNoMonitoredAppsNow = false;

        @Override
        protected String doInBackground(Object... params) {

            try {

                listView = (ListView) params[0];

                try {
                    // If the second parameter is not a Boolean, the flag keeps its default of
                    // false and the load goes on.
                    refreshNoMonitoredAppsNow = (Boolean) params[1];
                } catch (Exception e) {
                    Log.e(TAG, "Could not cast boolean variable properly.");
                }

                // Each reload drops the activity's pending add and remove selections, since the
                // rebuilt list starts unchecked.
                parentActivity.appsToAddToKillList.clear();
                parentActivity.appsToRemoveFromKillList.clear();

                list.clear();

                if (refreshNoMonitoredAppsNow && parentActivity != null) {
                    // Starts a separate thread, so the label count runs in parallel with this
                    // load.
                    refreshNoMonitoredApps();
                }

                Set<String> installedPackageNames = Helper.getInstalledPackages(getContext());
                // Keeps stop list order and skips uninstalled packages. For a, b and c with b
                // missing, the list is a and c, and listSize is 2.
                for (String runningProcess : parentActivity.getStopList()) {

                    if (installedPackageNames.contains(runningProcess)) {
                        list.add(runningProcess);
                    }

                }

                listSize = list.size();

                checkBoxes = new boolean[list.size()];

                // Hands the list to the main thread before this method returns, which is before
                // onPostExecute hides the progress bar.
                publishProgress();

            } catch (Exception e) {
                e.printStackTrace();
                // An exception before publishProgress leaves the previous adapter in place. The
                // progress bar is still hidden.
                resp = e.getMessage();
            }

            return resp;
        }

        protected void onPostExecute(String result) {
            // Runs after success or failure, since doInBackground catches every exception.
            progressBar.setVisibility(View.GONE);
        }

        protected void onPreExecute() {
            //UI work here
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            // onProgressUpdate already runs on the main thread, so this runnable executes
            // immediately.
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //If we are here then done with background work

                    RunningProcessesAdapter adapter = new RunningProcessesAdapter(parentActivity, Enumeration.RunningAppsActivity.AppsToStop, getContext(), false, TAG, R.layout.fragment_runningprocess, R.id.appDisplayName, R.id.appProcessName,
                            R.id.checkBox, R.id.icon, R.id.listview_leftTextView, list, listView);

                    listView.setAdapter(adapter);

                    // From here on, addItem can append to this adapter.
                    currentAdapter = adapter;

                    if (refreshNoMonitoredAppsNow) {
                        // Only refreshes started by the release button pass true, so only they
                        // show the header.
                        parentActivity.showHeader();
                    }

                    // Restores the scroll position shared through the activity.
                    listView.setSelection(parentActivity.listViewInitialPosition);

                }
            });

        }
    }
}
