/*
 * Shows the installed packages from the host activity's kill list and lets the user restore them
 * with a button. Creating the view calls initialSetup, which calls refresh; refresh starts an
 * AsyncTaskRunner that filters the kill list against installed packages off the main thread. The
 * task then builds a RunningProcessesAdapter on the main thread and stores it in currentAdapter.
 * listSize and currentAdapter are shared by that task, addItem and the label methods. The host
 * must be a RunningAppsActivity that implements OnListFragmentInteractionListener.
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

public class SubduedAppsFragment extends Fragment {

    /**
     * Replaced by the simple class name in initialSetup, then used for logging and handed to the
     * adapter.
     */
    public String TAG = "";

    /**
     * -1 until the first load finishes, then the number of listed packages.
     */
    public int listSize = -1;

    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    /**
     * Resized on each load to one entry per listed package.
     */
    private boolean[] checkBoxes;

    /**
     * Null until a load has reached the main thread.
     */
    private RunningProcessesAdapter currentAdapter;

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;

    public static SubduedAppsFragment newInstance(int columnCount) {
        return new SubduedAppsFragment();
    }

    private RunningAppsActivity parentActivity;
    private ProgressBar progressBar;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SubduedAppsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    /**
     * Lets the restore listener refresh the same root view later.
     */
    View fragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_subdued_apps, container, false);
        // Throws ClassCastException under any other activity type.
        parentActivity = ((RunningAppsActivity) getActivity());
        progressBar = (ProgressBar) view.findViewById(R.id.runningApps_progressBar);

        fragmentView = view;
        // The adapter is set only in a later main-thread callback, so the header added below is in
        // place before it.
        initialSetup(view);

        final ObservableListView listView = (ObservableListView) view.findViewById(R.id.runningAppsListView);
        final View headerView = inflater.inflate(R.layout.padding, listView, false);
        listView.addHeaderView(headerView);

        // Scroll events reach the activity only if it implements the library callback interface.
        if (parentActivity instanceof ObservableScrollViewCallbacks) {
            listView.setTouchInterceptionViewGroup((ViewGroup) parentActivity.findViewById(R.id.main_content));

            listView.setScrollViewCallbacks(parentActivity);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time if the host lacks the listener.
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

        // Initializes the shared ProcessManager only when none exists yet.
        if (ProcessManager.getInstance() == null) {
            ProcessManager.initInstance(parentActivity);
        }

        refresh(view, false);

        final Button restoreProcessesButton = (Button) fragmentView.findViewById(R.id.restoreProcessesButton);

        // Unlike the stopped apps screen, the restore button is wired for every user.
        restoreProcessesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                parentActivity.restoreAppsAction();
                // true also recounts the label and shows the activity header.
                refresh(fragmentView, true);

                Log.i(TAG, "Restored processes!");
            }
        });
    }

    /**
     * Each call starts a fresh background load that replaces the adapter.
     */
    public void refresh(final View view, boolean refreshNoMonitoredAppsNow) {
        setUpListView(view, refreshNoMonitoredAppsNow);

    }

    private void setUpListView(final View view, boolean refreshNoMonitoredAppsNow) {
        // Set ListView adapter
        final ObservableListView listView = (ObservableListView) view.findViewById(R.id.runningAppsListView);

        listView.setScrollViewCallbacks(parentActivity);
        AsyncTaskRunner runner = new AsyncTaskRunner();
        runner.execute(listView, refreshNoMonitoredAppsNow);


    }

    /**
     * Reads the kill list size off the main thread, then posts the label changes back. Like
     * listSize, the count leaves out uninstalled packages.
     */
    public void refreshNoMonitoredApps() {

        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LinkedHashSet<String> installedPackageNames = Helper.getInstalledPackages(parentActivity);
                // Counts each installed package on the kill list once. With a kill list of x and y
                // where y is uninstalled, the label shows 1.
                installedPackageNames.retainAll(parentActivity.getKillList());
                final String number = String.valueOf(installedPackageNames.size());
                // Label changes must be posted to the main thread.
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewHelper.setText(parentActivity, R.id.noRunningAppsTextView, number);
                        ViewHelper.setText(parentActivity, R.id.runningAppsLabelTexView, getResources().getString(R.string.appsScreen_subduedApps));
                    }
                });
            }
        });

        newThread.start();
    }

    public void refreshNoAppsText() {

        // A finished load leaves a cached count. Otherwise the count is read on a background
        // thread.
        if (listSize != -1) {
            ViewHelper.setText(parentActivity, R.id.noRunningAppsTextView, String.valueOf(listSize));
            ViewHelper.setText(parentActivity, R.id.runningAppsLabelTexView, getResources().getString(R.string.appsScreen_subduedApps));
        } else {
            refreshNoMonitoredApps();
        }
    }

    /**
     * Needs currentAdapter from a completed load. The adapter's checkbox storage is resized after
     * the add.
     */
    public void addItem(String processName) {

        currentAdapter.add(processName);
        currentAdapter.notifyDataSetChanged();
        currentAdapter.refreshCheckboxesSize();
        // Keeps the cached count equal to the adapter's size, for example 1 to 2.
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
     * Filters the kill list in doInBackground, then publishes to onProgressUpdate, which installs
     * a new adapter on the main thread. The progress bar is shown in onPreExecute and hidden in
     * onPostExecute.
     */
    private class AsyncTaskRunner extends AsyncTask<Object, Void, String> {

        /**
         * Returned unchanged on success, and replaced by the exception message on failure.
         */
        private String resp = "Success!";
        final ArrayList<String> list = new ArrayList<String>();
        ListView listView;
        Boolean refreshNoMonitoredAppsNow = false;

        @Override
        protected String doInBackground(Object... params) {

            try {

                listView = (ListView) params[0];

                try {
                    // A non-Boolean second parameter leaves the flag false and the load continues.
                    refreshNoMonitoredAppsNow = (Boolean) params[1];
                } catch (Exception e) {
                    Log.e(TAG, "Could not cast boolean variable properly.");
                }

                // Pending kill list selections are discarded because the rebuilt list starts
                // unchecked.
                parentActivity.appsToAddToKillList.clear();
                parentActivity.appsToRemoveFromKillList.clear();

                list.clear();

                if (refreshNoMonitoredAppsNow && parentActivity != null) {
                    // Counting for the label happens on its own thread, alongside this load.
                    refreshNoMonitoredApps();
                }

                LinkedHashSet<String> installedPackageNames = Helper.getInstalledPackages(getContext());
                // Keeps kill list order and skips uninstalled packages. For x and y with y
                // missing, the list is x and listSize is 1.
                for (String runningProcess : parentActivity.getKillList()) {

                    if (installedPackageNames.contains(runningProcess)) {
                        list.add(runningProcess);
                    }

                }

                listSize = list.size();

                checkBoxes = new boolean[list.size()];

                // Shows the list before doInBackground returns.
                publishProgress();

            } catch (Exception e) {
                e.printStackTrace();
                // A failure before publishProgress keeps the old adapter, but the progress bar is
                // still hidden.
                resp = e.getMessage();
            }

            return resp;
        }

        protected void onPostExecute(String result) {
            // Called whether the load succeeded or not, because every exception is caught.
            progressBar.setVisibility(View.GONE);
        }

        protected void onPreExecute() {
            //UI work here
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            // Already on the main thread here, so the runnable runs at once.
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //If we are here then done with background work

                    RunningProcessesAdapter adapter = new RunningProcessesAdapter(parentActivity, Enumeration.RunningAppsActivity.AppsToKill, getContext(), false, TAG, R.layout.fragment_runningprocess, R.id.appDisplayName, R.id.appProcessName,
                            R.id.checkBox, R.id.icon, R.id.listview_leftTextView, list, listView);

                    listView.setAdapter(adapter);

                    // Makes addItem usable from this point.
                    currentAdapter = adapter;

                    if (refreshNoMonitoredAppsNow) {
                        // Only a refresh after restoring passes true and shows the header.
                        parentActivity.showHeader();
                    }

                    // Applies the scroll position held by the activity.
                    listView.setSelection(parentActivity.listViewInitialPosition);

                }
            });

        }
    }
}
