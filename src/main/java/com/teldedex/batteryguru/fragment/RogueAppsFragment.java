/*
 * Lists the apps that Helper.getRogueApps reports, all preselected for killing, with a count label
 * and a kill button. onCreateView stores the host as parentActivity and calls initialSetup, which
 * makes sure a ProcessManager instance exists and starts a load. Each load is a new
 * AsyncTaskRunner that fetches the rogue apps off the main thread, sets listSize, adds every app
 * to the activity's appsToAddToKillList, and then builds a RunningProcessesAdapter on the main
 * thread. The kill button runs the activity's kill and subdued-list refresh before reloading with
 * the count text updated.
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
import android.widget.Toast;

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
import java.util.Arrays;

public class RogueAppsFragment extends Fragment
{

    /**
     * Read in onCreate, but newInstance sets no arguments, so a fragment made through it keeps
     * mColumnCount at 1.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    private OnListFragmentInteractionListener mListener;
    private RunningAppsActivity parentActivity;
    public String TAG = "";

    /**
     * Stays -1 until a load has fetched the rogue apps; refreshNoAppsText then shows a toast
     * instead of a count.
     */
    public int listSize = -1;
    private RunningProcessesAdapter currentAdapter;
    private boolean[] checkBoxes;

    View fragmentView;
    private int mColumnCount = 1;
    private ProgressBar progressBar;

    public RogueAppsFragment()
    {
    }

    public static RogueAppsFragment newInstance(int columnCount)
    {
        return new RogueAppsFragment();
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
        View view = inflater.inflate(R.layout.fragment_rogue_apps, container, false);

        // Must be assigned before initialSetup, because the load and the kill button both use
        // parentActivity; a host of another type fails this cast.
        parentActivity = (RunningAppsActivity) getActivity();

        progressBar = (ProgressBar) view.findViewById(R.id.runningApps_progressBar);

        fragmentView = view;

        // The adapter is set only in a later main-thread callback of the load started here, so the
        // header added below comes first.
        initialSetup(view);

        ObservableListView listView = (ObservableListView) view.findViewById(R.id.runningAppsListView);

        // Inflated against the list for layout params but not attached; as a header it takes list
        // position 0.
        View paddingView = inflater.inflate(R.layout.padding, listView, false);

        listView.addHeaderView(paddingView);

        // Touch Interception
        if (parentActivity instanceof ObservableScrollViewCallbacks)
        {
            // Touches are shared with main_content and scroll events go to the activity only when
            // the host implements the scroll callbacks.
            listView.setTouchInterceptionViewGroup((ViewGroup) parentActivity.findViewById(R.id.main_content));
            listView.setScrollViewCallbacks(parentActivity);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Attaching to an activity that lacks the listener throws, so the fragment cannot run
        // without it.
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
        // Releases the host so that a detached fragment does not keep it.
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
    }

    private void initialSetup(final View view)
    {
        // Until this runs TAG is empty, and the task and adapter use whatever value it holds.
        TAG = this.getClass().getSimpleName();

        // if processManager static object, for some reason, isn't running, run it
        if (ProcessManager.getInstance() == null)
        {
            ProcessManager.initInstance(parentActivity);
        }

        // The first load passes false and leaves the count text and header alone.
        refresh(view, false);

        Button killProcessesButton = (Button) fragmentView.findViewById(R.id.killProcessesButton);

        killProcessesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                parentActivity.killAppsAction();
                parentActivity.refreshSubduedAppsList();
                // Reloads after the activity has killed the apps and refreshed its subdued list,
                // with true so the count and header update as well.
                refresh(fragmentView, true);

                Log.i(TAG, "Subdued processes!");

            }
        });
    }

    public void refresh(View view, boolean refreshNoRogueAppsNow)
    {
        setUpListView(view, refreshNoRogueAppsNow);
    }

    private void setUpListView(View view, boolean refreshNoRogueAppsNow)
    {
        ObservableListView listView = (ObservableListView) view.findViewById(R.id.runningAppsListView);

        listView.setScrollViewCallbacks(parentActivity);

        // An AsyncTask instance runs only once, so every refresh makes a new one.
        AsyncTaskRunner runner = new AsyncTaskRunner();

        runner.execute(listView, refreshNoRogueAppsNow);

    }

    /**
     * Changes views, so it must run on the UI thread; doInBackground reaches it through
     * runOnUiThread.
     */
    private void refreshNoRogueApps(int noRogueApps)
    {
            ViewHelper.setText(parentActivity, R.id.noRunningAppsTextView, String.valueOf(noRogueApps));

            ViewHelper.setText(parentActivity, R.id.runningAppsLabelTexView, getResources().getString(R.string.appsScreen_rogueApps));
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

    public void refreshNoAppsText()
    {
        // Unlike the ignored-apps screen there is no recount fallback; before the first load only
        // a toast is shown.
        if (listSize != -1)
        {
            // get no of rogue apps
            ViewHelper.setText(parentActivity, R.id.noRunningAppsTextView, String.valueOf(listSize));

            ViewHelper.setText(parentActivity, R.id.runningAppsLabelTexView, getResources().getString(R.string.appsScreen_rogueApps));
        } else
        {
            Toast.makeText(getContext(), "Can't refresh rogue apps list yet.", Toast.LENGTH_SHORT).show();
        }
    }

    private class AsyncTaskRunner extends AsyncTask<Object, Void, String>
    {
        final ArrayList<String> list = new ArrayList<>();
        private String resp;
        ListView listView;
        Boolean refreshNoRogueAppsNow = false;

        @Override
        protected String doInBackground(Object... params)
        {
            try
            {
                listView = (ListView) params[0];

                try
                {
                    // A missing or non-Boolean second parameter leaves the flag false, and the
                    // load carries on without the count refresh.
                    refreshNoRogueAppsNow = (Boolean) params[1];
                } catch (Exception e)
                {
                    Log.e(TAG, "Could not cast boolean variable properly.");
                }

                // Emptied first, because the loop below fills appsToAddToKillList again with
                // exactly the apps in this new list.
                parentActivity.appsToAddToKillList.clear();
                parentActivity.appsToRemoveFromKillList.clear();

                list.clear();

                final ArrayList<String> rogueApps = Helper.getRogueApps(TAG, getContext());

                final int noRogueApps =  rogueApps.size();

                // Set before the count is posted, so refreshNoAppsText can use it even before the
                // adapter exists.
                listSize = noRogueApps;

                // get no of rogue apps
                if (refreshNoRogueAppsNow)
                {
                    if (parentActivity != null)
                    {
                        // The count is computed here in the background, but the text change has to
                        // be posted to the UI thread.
                        parentActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                refreshNoRogueApps(noRogueApps);
                            }
                        });
                    }
                }

                // Every listed app is also queued for killing; for example, rogue apps [p, q] give
                // list [p, q], p and q added to appsToAddToKillList, and listSize 2.
                for (String item : rogueApps)
                {
                    list.add(item);
                    parentActivity.appsToAddToKillList.add(item);
                }

                // reinitialize array size and value
                checkBoxes = new boolean[list.size()];

                // All boxes start checked, matching every app having been added to the kill list
                // above.
                Arrays.fill(checkBoxes, true);

                // Skipped when an exception is thrown earlier, which leaves the previous list on
                // screen.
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
            // Hides the spinner whether or not the load failed.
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
                    // IgnoredAppsFragment passes AppsToIgnore and false in these two positions.
                    RunningProcessesAdapter adapter = new RunningProcessesAdapter(parentActivity, Enumeration.RunningAppsActivity.RogueApps, getContext(), true, TAG, R.layout.fragment_runningprocess, R.id.appDisplayName, R.id.appProcessName, R.id.checkBox, R.id.icon, R.id.listview_leftTextView, list, listView);
                    // The list instance filled in doInBackground goes to a new adapter on every
                    // load.
                    listView.setAdapter(adapter);

                    currentAdapter = adapter;

                    if (refreshNoRogueAppsNow)
                    {
                        // The header is shown again only on loads that refresh the count, such as
                        // after the kill button.
                        parentActivity.showHeader();
                    }

                    // Restores the activity's stored scroll position, where the padding header is
                    // position 0.
                    listView.setSelection(parentActivity.listViewInitialPosition);
                }
            });
        }
    }

}
