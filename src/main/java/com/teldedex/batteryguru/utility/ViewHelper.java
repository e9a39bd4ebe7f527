/*
 * Static helpers that find a view in an Activity by id and set one attribute on it, plus toolbar
 * setup, keyboard hiding and toasts. Most setters follow the same steps: call findViewById, cast
 * to the expected widget type, apply the value, and return true. An exception from a missing id or
 * a wrong widget type is logged and turned into false, so callers can check the result instead of
 * crashing. No state is shared between methods, and each call looks the view up afresh.
 */
package com.teldedex.batteryguru.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.teldedex.batteryguru.R;

/**
 * Abstracts common operations used by several classes to set attributes for View
 * objects.
 */
public class ViewHelper {

    /**
     * Looks up the layout's R.id.toolbar and installs it as the support action bar.
     * getSupportActionBar only returns it after that call, so the up arrow is enabled second. A
     * missing action bar is logged at debug level rather than thrown, and the toolbar is returned
     * either way.
     */
    public static Toolbar setUpToolbar(AppCompatActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        if(activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            Log.d(Helper.getTag(activity.getClass()), "Support Action Bar was null");
        }
        return toolbar;
    }

    public static void showSnackbar() {

    }

    public static boolean setImage(Activity activity, int imageViewResourceId,
                                   int imageResourceId) {
        // If the id is absent, findViewById yields null and the setter throws. If the id names a
        // different widget type, the cast throws. Both cases end in the catch and return false.
        try {
            ImageView resourceView = (ImageView) activity.findViewById(imageViewResourceId);
            resourceView.setImageResource(imageResourceId);
            return true;
        } catch (Exception e) {
            Log.e(activity.getComponentName().getShortClassName(), e.getMessage());
            return false;
        }
    }

    public static boolean setImage(Activity activity, int imageViewResourceId,
                                   Drawable drawable) {
        try {
            ImageView resourceView = (ImageView) activity.findViewById(imageViewResourceId);
            resourceView.setImageDrawable(drawable);
            return true;
        } catch (Exception e) {
            Log.e(activity.getComponentName().getShortClassName(), e.getMessage());
            return false;
        }
    }

    public static boolean setImageButton(Activity activity, int imageButtonResourceId,
                                         int imageResourceId) {
        try {
            ImageButton resourceButton = (ImageButton) activity.findViewById(imageButtonResourceId);
            resourceButton.setImageResource(imageResourceId);
            return true;
        } catch (Exception e) {
            Log.e(activity.getComponentName().getShortClassName(), e.getMessage());
            return false;
        }
    }

    public static boolean setText(Activity activity, int resourceId, String text) {
        try {
            TextView resourceTextView = (TextView) activity.findViewById(resourceId);
            resourceTextView.setText(text);
            return true;
        } catch (Exception e) {
            Log.e(activity.getComponentName().getShortClassName(), e.getMessage());
            return false;
        }
    }

    /**
     * color is an already resolved color value passed straight to the TextView, unlike
     * setBackgroundColor, which takes a resource id.
     */
    public static boolean setTextColor(Activity activity, int resourceId, int color) {
        try {
            TextView resourceTextView = (TextView) activity.findViewById(resourceId);
            resourceTextView.setTextColor(color);
            return true;
        } catch (Exception e) {
            Log.e(Helper.getTag(activity.getClass()), e.getMessage());
            return false;
        }
    }

    public static boolean setBackgroundColor(Context context, View view, int color) {
        try {
            // color is a color resource id resolved through the context's resources, not an ARGB
            // value. A raw color that is not a valid id raises Resources.NotFoundException, which
            // is caught below and returns false.
            view.setBackgroundColor(context.getResources().getColor(color));
            return true;
        } catch (Exception e) {
            Log.e(Helper.getTag(context.getClass()), e.getMessage());
            return false;
        }
    }

    public static boolean toggleButton(Activity activity, int toggleButtonId, boolean on) {
        try {
            ToggleButton toggleButton = (ToggleButton) activity.findViewById(toggleButtonId);
            toggleButton.setChecked(on);
            return true;
        } catch (Exception e) {
            Log.e(activity.getComponentName().getShortClassName(), e.getMessage());
            return false;
        }
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // check if no view has focus:
        View view = activity.getCurrentFocus();
        // When nothing has focus, a fresh View is created only to supply a window token for the
        // call below. Because it is not attached to a window, its token is null.
        if (view == null) {
            view = new View(activity);
        }
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showToast(Context context, int messageResourceId, int length) {
        Toast.makeText(context, context.getString(messageResourceId), length)
                .show();
    }

    public static void showDelayedToast(final Context context,
                                        final int messageResourceId,
                                        final int length) {
        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one, normally the main thread. The toast then appears 1000 ms (one second) later on that
        // thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showToast(context, messageResourceId, length);
            }
        }, 1000);
    }
}
