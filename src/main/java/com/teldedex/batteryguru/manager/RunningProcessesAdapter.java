/*
 * Binds a list of package names to swipeable rows: each row resolves the app's label and icon,
 * restores its checkbox from a per-position boolean array, and gets a touch listener that slides
 * three stacked views by rewriting their margins. A swipe past the threshold, or the ignore/subdue
 * button, calls subdueApp, ignoreApp or stopApp. Each of these removes the row, updates the
 * activity's stored lists, shifts the checkbox array and decrements the count on screen. Checkbox
 * changes only fill the activity's pending add/remove lists. Stopping needs an upgraded user and,
 * from API 18 on, this app's accessibility service enabled.
 */
package com.teldedex.batteryguru.manager;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldedex.batteryguru.R;
import com.teldedex.batteryguru.activity.RunningAppsActivity;
import com.teldedex.batteryguru.service.StopAppService;
import com.teldedex.batteryguru.utility.BillingHelper;
import com.teldedex.batteryguru.utility.Enumeration;
import com.teldedex.batteryguru.utility.PreferenceHelper;
import com.teldedex.batteryguru.utility.ViewHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Adapter for the app rows of the running (RogueApps), kill (AppsToKill), ignore (AppsToIgnore) and
 * stopped (AppsToStop) lists, chosen by currentSelection; any other value is the running list.
 * Rows can be swiped or tapped to ignore, subdue or stop an app.
 */
public class RunningProcessesAdapter extends ArrayAdapter<String> {

	private LayoutInflater inflater;
	/**
	 * Checked state indexed by row position, parallel to the adapter's items; it must be shifted
	 * on every removal or a check would land on the wrong app.
	 */
	private boolean[] checkBoxes;
	private int currentSelection;
	private String TAG;
	private RunningAppsActivity parentActivity;
	private int textViewResourceId;
	private int descriptionResourceId;
	private int checkBoxResourceId;
	private int imageViewResourceId;
	private int leftTextResourceId;
	private boolean shouldShowIgnoreSubdueButton;
	private float density = 2;
	/**
	 * Used to stop the list from intercepting a horizontal swipe, and as the target size in
	 * refreshCheckboxesSize.
	 */
	private ListView listView;
	
	public RunningProcessesAdapter(RunningAppsActivity parentActivity, int currentSelection, Context context, boolean checkAll, String TAG, int primaryResourceId, int textViewResourceId, int descriptionResourceId, int checkBoxResourceId, int imageViewResourceId, int leftTextResourceId, List<String> objects, ListView listView){
		// descriptionResourceId is passed as the text view ArrayAdapter fills with each item
		// string, so the package name is written there and getView reads it back from that view.
		super(context, primaryResourceId, descriptionResourceId, objects);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.parentActivity = parentActivity;
		this.currentSelection = currentSelection;
		// Sized to the initial item count; later growth of the list is handled only by
		// refreshCheckboxesSize.
		checkBoxes = new boolean[objects.size()];
		if(checkAll) Arrays.fill(checkBoxes, true);
		this.TAG = TAG;
		this.textViewResourceId = textViewResourceId;
		this.descriptionResourceId = descriptionResourceId;
		this.checkBoxResourceId = checkBoxResourceId;
		this.imageViewResourceId = imageViewResourceId;
		this.leftTextResourceId = leftTextResourceId;
		this.listView = listView;
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// The base adapter inflates or recycles the row and has already put this position's
		// package name into the description view.
		View currView = super.getView(position, convertView, parent);
		final RunningProcessHolder holder = getRunningProcessHolder(currView, parent);	
		TextView processNameTextView = (TextView) currView.findViewById(descriptionResourceId);
		final String processName = processNameTextView.getText().toString();
		String appName = "Unknown App Name";
		PackageManager manager = getContext().getPackageManager();
		Drawable appIcon = null;
		try {
			// The two-argument Resources.getDrawable exists only from Lollipop on, so older
			// versions load the generic icon through ContextCompat.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				appIcon = ContextCompat.getDrawable(getContext(), R.mipmap.ic_generic_android);
			} else {
				appIcon = getContext().getResources().getDrawable(R.mipmap.ic_generic_android, getContext().getTheme());
			}
		} catch (NoSuchMethodError e) {
			Log.w(TAG, e.getMessage());
		}
		// If the package can't be resolved, the item and its checked state are dropped from the
		// adapter, and the item from the stored list that matches currentSelection. This pass still
		// draws the row with the fallback name and icon; the adapter loses the item once the list's
		// layout pass is over, as the list may not shrink while it lays out its rows.
		try {
			// getApplicationInfo throws when the package is not installed; any exception here
			// switches to the removal path below.
			appName = manager.getApplicationLabel(manager.getApplicationInfo(processName, 0)).toString();
			appIcon = manager.getApplicationIcon(processName);
		} catch (Exception e) {
			parent.post(new Runnable() {
				@Override
				public void run() {
					// The row may be drawn more than once before this runs, and earlier removals
					// move it, so its current position is looked up.
					int currentPosition = getPosition(processName);
					if (currentPosition >= 0) {
						resetCheckboxes(currentPosition);
						removeItem(processName);
					}
				}
			});
			// The running list, and any other selection, has no stored list to update here.
			if(currentSelection == Enumeration.RunningAppsActivity.AppsToIgnore){ 
				parentActivity.removeFromIgnoreList(processName);
			}else if(currentSelection == Enumeration.RunningAppsActivity.AppsToKill){
				parentActivity.removeFromKillList(processName);
			}else if(currentSelection == Enumeration.RunningAppsActivity.AppsToStop){
				parentActivity.removeFromStoppedList(processName);
			}
			Log.w(TAG, e.getMessage());
		}
		TextView appNameTextView = (TextView) currView.findViewById(textViewResourceId);
		appNameTextView.setText(appName);
		ImageView image = (ImageView)currView.findViewById(imageViewResourceId);
		// The icon view is optional in the row layout, so a missing view or icon leaves the row
		// without one.
		if(image != null && appIcon != null){
			try{
				image.setImageDrawable(appIcon);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
		CheckBox checkBox = (CheckBox) currView.findViewById(checkBoxResourceId);
		// A new listener is attached on every draw, capturing this position and package name. It
		// is attached before setChecked further down, so restoring a stored state that differs
		// from the recycled checkbox fires it; that writes the same value back and repeats the
		// pending-list update.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// In the kill, ignore and stop lists a check queues the app for removal from that
				// stored list; in the running list it queues the app for addition to the kill
				// list.
				checkBoxes[position] = isChecked;
				if(currentSelection == Enumeration.RunningAppsActivity.AppsToKill){
					if(isChecked) {
						parentActivity.appsToRemoveFromKillList.add(processName);
						Log.d(TAG, "Added " + processName + " to temp restore list!");
					}
					else {
						parentActivity.appsToRemoveFromKillList.remove(processName);
						Log.d(TAG, "Removed " + processName + " from temp restore list!");
					}
				} else if(currentSelection == Enumeration.RunningAppsActivity.AppsToIgnore){
					if(isChecked) {
						parentActivity.appsToRemoveFromIgnoreList.add(processName);
						Log.d(TAG, "Added " + processName + " to temp acknowledge list!");
					}
					else {
						parentActivity.appsToRemoveFromIgnoreList.remove(processName);
						Log.d(TAG, "Removed " + processName + " from temp acknowledge list!");
					}
				} else if(currentSelection == Enumeration.RunningAppsActivity.AppsToStop){
					if(isChecked) {
						parentActivity.appsToRemoveFromStoppedList.add(processName);
						Log.d(TAG, "Added " + processName + " to temp release list!");
					}
					else {
						parentActivity.appsToRemoveFromStoppedList.remove(processName);
						Log.d(TAG, "Removed " + processName + " from temp release list!");
					}
				}
				else{
					// Apps already on the stored kill list are skipped, so checking them in the
					// running list queues nothing.
					if(!parentActivity.getKillList().contains(processName)){
						if(isChecked) {
							// Guards against duplicates, since the listener can fire again each
							// time the row is redrawn.
							if(!parentActivity.appsToAddToKillList.contains(processName)){
								parentActivity.appsToAddToKillList.add(processName);
								Log.d(TAG, "Added " + processName + " to temp kill list!");
							}
						} else {
							parentActivity.appsToAddToKillList.remove(processName);
							Log.d(TAG, "Removed " + processName + " from temp kill list!");
						}
					}
				}
			}	
		});
		
		View rightView = currView.findViewById(R.id.runningProcess_rightView);
		View leftView = currView.findViewById(R.id.runningProcess_leftView);
		TextView leftTextView = (TextView) currView.findViewById(leftTextResourceId);
		TextView rightTextView = (TextView) currView.findViewById(R.id.listview_rightTextView);
		Context context = getContext();
		//Set the textviews and background colors
		switch (currentSelection) {
		case Enumeration.RunningAppsActivity.AppsToIgnore:
		{
			leftTextView.setText(context.getString(R.string.appsScreen_subdueApp));
			ViewHelper.setBackgroundColor(context, leftView, R.color.subdue);
			break;
		}
		case Enumeration.RunningAppsActivity.AppsToStop:
		{
			rightTextView.setText(context.getString(R.string.appsScreen_subdueApp));
			ViewHelper.setBackgroundColor(context, rightView, R.color.subdue);
			break;
		}
		default:
		{
			leftTextView.setText(context.getString(R.string.appsScreen_ignoreApp));
			ViewHelper.setBackgroundColor(context, leftView, R.color.ignore);
			rightTextView.setText(context.getString(R.string.appsScreen_stopApp));
			ViewHelper.setBackgroundColor(context, rightView, R.color.stop);
			break;
		}
		}
		//Handle the ignore/subdue buttons if the swipe option is turned on
		boolean shouldShowIgnoreSubdueButton = getSwipePreference(context);
		// When the preference is off, only the button that matches this list is set to GONE.
		currView.findViewById(currentSelection == Enumeration.RunningAppsActivity.AppsToIgnore ? R.id.subdueButton : R.id.ignoreButton)
		.setVisibility(shouldShowIgnoreSubdueButton ? View.VISIBLE : View.GONE);
		if(shouldShowIgnoreSubdueButton){
			Button ignoreButton = (Button) currView.findViewById(R.id.ignoreButton);
			Button subdueButton = (Button) currView.findViewById(R.id.subdueButton);
			if(currentSelection == Enumeration.RunningAppsActivity.AppsToIgnore){
				ignoreButton.setVisibility(View.GONE);
				subdueButton.setVisibility(View.VISIBLE);
				subdueButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						subdueApp(processName, position);
					}
				});
			} else {
				ignoreButton.setVisibility(View.VISIBLE);
				subdueButton.setVisibility(View.GONE);
				ignoreButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						ignoreApp(processName, position);
					}
				});
			}	
		}
		//Set checkbox state
		checkBox.setChecked(checkBoxes[position]);	
		//Reset the swipe
		resetMargins(holder);
		//Setup swipe detector
		currView.setOnTouchListener(new SwipeDetector(holder, position, processName));
		return currView;
	}

	/**
	 * Puts the main view back at zero margins and each option a full parent width off screen. With
	 * a width of 1080, the left option gets left −1080 and right 1080, and the right option gets
	 * left 1080 and right −1080.
	 */
	private void resetMargins(final RunningProcessHolder holder) {
		RelativeLayout.LayoutParams mainParams = (RelativeLayout.LayoutParams) holder.mainView.getLayoutParams();
		mainParams.rightMargin = 0;
		mainParams.leftMargin = 0;
		holder.mainView.setLayoutParams(mainParams);        

		RelativeLayout.LayoutParams ignoreParams = (RelativeLayout.LayoutParams) holder.leftView.getLayoutParams();
		ignoreParams.rightMargin = holder.leftOptionRightMargin;
		ignoreParams.leftMargin = holder.leftOptionLeftMargin;
		holder.leftView.setLayoutParams(ignoreParams);        

		RelativeLayout.LayoutParams stopParams = (RelativeLayout.LayoutParams) holder.rightView.getLayoutParams();
		stopParams.rightMargin = holder.rightOptionRightMargin;
		stopParams.leftMargin = holder.rightOptionLeftMargin;
		holder.rightView.setLayoutParams(stopParams); 
	}

	private boolean getSwipePreference(Context context) {
		return PreferenceHelper.getSwipeOn(context);
	}
	
	/**
	 * Moves the app from the ignore or stop list to the kill list. It also drops the row and
	 * decrements the on-screen count.
	 */
	private void subdueApp(final String processName, int position) {
		ViewHelper.showToast(getContext(), R.string.appsScreen_subduingApp, Toast.LENGTH_SHORT);
		removeItem(processName);
		parentActivity.removeFromIgnoreList(processName);
		parentActivity.removeFromStoppedList(processName);
		parentActivity.addToKillList(processName);
		// Uses the position captured when the row was drawn, after the adapter has already dropped
		// the item.
		resetCheckboxes(position);
		resetCounter();
		parentActivity.addItemToSubduedAppsList(processName);
	}

	/**
	 * Moves the app onto the ignore list and off the stop list and both the stored and pending
	 * kill lists.
	 */
	private void ignoreApp(final String processName, int position) {
		ViewHelper.showToast(getContext(), R.string.appsScreen_ignoringApp, Toast.LENGTH_SHORT);
		removeItem(processName);
		parentActivity.addToIgnoreList(processName);
		parentActivity.removeFromKillList(processName);
		parentActivity.removeFromStoppedList(processName);
		resetCheckboxes(position);
		// Drops the app from the running list's pending kill additions, so a checked row no longer
		// queues it.
		parentActivity.appsToAddToKillList.remove(processName);
		Log.d(TAG, "Removed " + processName + " from temp kill list!");
		resetCounter();
		parentActivity.addItemToIgnoredAppsList(processName);
	}
	
	private boolean checkAndroidVersionForAccessibility() {
		// JELLY_BEAN_MR2 is API 18. Below it a stop goes through informUserLowApi, which skips the
		// accessibility check.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	private void informUserLowApi(final String processName, final int position) {
		// Redrawing runs resetMargins, which slides the swiped row back while the notice is shown.
		notifyDataSetChanged();
		// The notice is shown once. Only pressing OK records it and continues the stop. Cancelling
		// with back neither records it nor stops the app, so the notice returns on the next swipe.
		if(!PreferenceHelper.getSharedPreferences(getContext()).getBoolean(Enumeration.Preferences.SEEN_STOP_API_18_NOTICE, false)){
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
			.setMessage(R.string.toast_warning_feature_supported_on_18)
			.setCancelable(true)
			.setPositiveButton(getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener(){
				@Override
				@SuppressLint("CommitPrefEdits")
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// commit writes synchronously before the stop starts; the lint warning about
					// commit is suppressed.
					PreferenceHelper.getSharedPreferences(getContext()).edit().putBoolean(Enumeration.Preferences.SEEN_STOP_API_18_NOTICE, true).commit();
					stopApp(processName, position, true);
				} });
			builder.create()
			.show();
		} else {
			stopApp(processName, position, true);
		}
	}

	/**
	 * Returns whether the accessibility service is on. When it is off, shows a snackbar whose
	 * action opens the accessibility settings, followed by a delayed hint toast; it needs
	 * mainCoordinatorLayout in the activity.
	 */
	public boolean checkAccessibilityEnabledSnackbar(){
		boolean isEnabled;
		if((isEnabled = isAccessibilitySettingsOn()) == false) {
			final Context context = getContext();
			View.OnClickListener enableOnclickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getContext().startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
					ViewHelper.showDelayedToast(parentActivity, R.string.toast_info_scroll_down_accessibility, Toast.LENGTH_LONG);
				}
			};
			View coordinatorLayoutView = parentActivity.findViewById(R.id.mainCoordinatorLayout);
			Snackbar.make(coordinatorLayoutView, context.getString(R.string.stop_enable_accessibility), Snackbar.LENGTH_LONG).setAction(context.getString(R.string.snackbar_enable), enableOnclickListener).show();
		}
		return isEnabled;
	}
	
	/**
	 * Three outcomes. A user who has not upgraded is asked to upgrade and the rows are redrawn.
	 * With lowApiVersion true or the service on, the stop flow runs. Otherwise the rows are only
	 * redrawn, which restores the swiped row.
	 */
	private void stopApp(final String processName, final int position, boolean lowApiVersion) {
		//Inform the user this feature has to be purchased
		if(!BillingHelper.hasUserUpgraded(parentActivity)){
			BillingHelper.askUserToUpgrade(parentActivity);
			notifyDataSetChanged();
		}
		//Finish the stop operation, as the accessibility service/user has checked out fine
		else if(lowApiVersion || checkAccessibilityEnabledSnackbar()) { 
			//Indicate to the user that the stopping process has started
			ViewHelper.showToast(getContext(), R.string.appsScreen_stoppingApp, Toast.LENGTH_SHORT);
			//Remove it from the list
			removeItem(processName);
			//Prevent it from being ignored or subdued
			parentActivity.addToStopList(processName);
			parentActivity.removeFromKillList(processName);
			parentActivity.removeFromIgnoreList(processName);
			//Shift the checkbox states to account for the removed item
			resetCheckboxes(position);
			//Open system settings dialog for the user to kill the process
			try {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.parse("package:"+processName));
				// With NO_HISTORY the settings screen is not kept in the back stack once the user
				// leaves it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				parentActivity.startActivityForResult(intent, RunningAppsActivity.STOP_APP_REQUEST);
				// Only the low-API path adds the hint to press force stop.
				if(lowApiVersion) { ViewHelper.showDelayedToast(getContext(), R.string.toast_info_click_force_stop, Toast.LENGTH_SHORT); }
			}
			catch (ActivityNotFoundException e) {
				// Used when no activity handles the per-app details screen: the general
				// application list opens instead, without a result callback.
				Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
				parentActivity.startActivity(intent);
			} 
			//Remove item from temp lists, as it is unnecessary
			parentActivity.appsToAddToKillList.remove(processName);
			Log.d(TAG, "Removed " + processName + " from temp kill list!");
			resetCounter();
			parentActivity.addItemToStoppedAppsList(processName);
		}else{
			notifyDataSetChanged(); //Notify the data has changed to prevent hidden items
		}
	}
	
	private void resetCheckboxes(int position){
		// Moves every entry after position one slot left. The array keeps its length, and the last
		// slot keeps its old value until refreshCheckboxesSize trims it. Example: length 5,
		// position 1 copies indices 2–4 into 1–3, a count of (5−1)−1 = 3. Position must be below
		// the length, or the count goes negative and arraycopy throws.
		System.arraycopy(checkBoxes, position + 1, checkBoxes, position, (checkBoxes.length - 1) - position);
	}
	
	private void resetCounter() {
		// Decrement the App Count
		TextView noRogueAppsTextView = (TextView) parentActivity.findViewById(R.id.noRunningAppsTextView);
		// Parses the count view's text and writes it back one lower; text that is not an integer
		// throws NumberFormatException.
		noRogueAppsTextView.setText(String.valueOf(Integer.parseInt(noRogueAppsTextView.getText().toString()) - 1));
	}

	public void refreshCheckboxesSize() {
		// Arrays.copyOf truncates, or pads new slots with false, to the list view's current count.
		checkBoxes = Arrays.copyOf(checkBoxes, listView.getCount());
	}
	
	private void removeItem(String itemName){
		// Removes the first item equal to the name.
		remove(itemName);
		notifyDataSetChanged();
	}
	
	public boolean hasStableIds(){
		return true;
	}
	
	/**
	 * Caches the three stacked row views and the resting margins of the side options; it is kept
	 * as the row's tag so a recycled row reuses it.
	 */
	public static class RunningProcessHolder {
		public RelativeLayout mainViewHolder;
		public RelativeLayout leftView;
		public RelativeLayout rightView;
		public RelativeLayout mainView;
		int leftOptionRightMargin;
		int leftOptionLeftMargin;
		int rightOptionRightMargin;
		int rightOptionLeftMargin;
	}
	
	private RunningProcessHolder getRunningProcessHolder(View workingView, ViewGroup parent){
		Object tag = workingView.getTag();
		RunningProcessHolder holder;

		if(tag == null || !(tag instanceof RunningProcessHolder)) {
			holder = new RunningProcessHolder();
			
			holder.mainView = (RelativeLayout) workingView.findViewById(R.id.runningProcess_mainView);
			holder.leftView = (RelativeLayout) workingView.findViewById(R.id.runningProcess_leftView);
			holder.rightView = (RelativeLayout) workingView.findViewById(R.id.runningProcess_rightView);
			
			// The parent width is read once, when the row is first seen. Before the list is laid
			// out it is 0, and the side options then rest at zero margins.
			holder.leftOptionRightMargin = parent.getWidth();
			holder.leftOptionLeftMargin = -parent.getWidth();
			holder.rightOptionRightMargin = -parent.getWidth();
			holder.rightOptionLeftMargin = parent.getWidth();
			
			workingView.setTag(holder);

		} else {
			holder = (RunningProcessHolder) tag;
		}

		return holder;
	}
	
	/**
	 * True only if accessibility is globally on and ENABLED_ACCESSIBILITY_SERVICES holds this
	 * app's StopAppService. A missing global setting leaves the value at 0, and a null service
	 * list also gives false.
	 */
	private boolean isAccessibilitySettingsOn(){
	    int accessibilityEnabled = 0;
	    final String service = "com.teldedex.batteryguru/" + StopAppService.class.getCanonicalName();
	    try {
	        accessibilityEnabled = Settings.Secure.getInt(getContext().getContentResolver(), android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
	        Log.v(TAG, "accessibilityEnabled = " + accessibilityEnabled);
	    } catch (Settings.SettingNotFoundException e) {
	    	Log.e(TAG, "Error finding setting, default accessibility to not found: " + e.getMessage());
	    }
	    // The service list is colon-separated "package/class" entries; each is compared
	    // case-insensitively to the string built above.
	    TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');

	    if (accessibilityEnabled == 1) {
	        Log.v(TAG, "***ACCESSIBILITY IS ENABLED*** -----------------");
	        String settingValue = Settings.Secure.getString(getContext().getContentResolver(), 
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
	        if (settingValue != null) {
	            colonSplitter.setString(settingValue);
	            while (colonSplitter.hasNext()) {
	                String accessibilityService = colonSplitter.next();
	                Log.v(TAG, "-------------- > accessibilityService :: " + accessibilityService + " " + service);
	                if (accessibilityService.equalsIgnoreCase(service)) {
	                	Log.v(TAG, "We've found the correct setting - accessibility is switched on!");
	                    return true;
	                }
	            }
	        }
	    } else {
	    	Log.v(TAG, "***ACCESSIBILITY IS DISABLED***");
	    }

	    return false;
	}
	
	/**
	 * Tracks one gesture on one row. DOWN records x. MOVE slides the views by the distance so far
	 * and, past 30 px, stops the list from intercepting. UP acts when the distance exceeds 300 px,
	 * otherwise springs back. Example: down at 100, up at 450 gives 350, a left-to-right swipe. Up
	 * at 350 gives only 250, so the row is cancelled.
	 */
	public class SwipeDetector implements View.OnTouchListener {
		RunningProcessHolder holder;
		private int position;
		private String processName;
		private boolean motionInterceptDisallowed = false;

		public SwipeDetector(RunningProcessHolder h, int position, String processName){
			holder = h;
			this.position = position;
			this.processName = processName;
		}

		// Handles horizontal swipes on a list item
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				// Returning true on DOWN is what makes the view receive the MOVE and UP events.
				return true;
			// The list took over the gesture, so the row is put back and the left option shown
			// again.
			case MotionEvent.ACTION_CANCEL:
				holder.leftView.setVisibility(View.VISIBLE);
				cancelSwipe();
				return false;
			case MotionEvent.ACTION_UP:
				upX = event.getX();
				float deltaX = upX - downX;
				if (deltaX > MIN_DISTANCE) {
					// left to right swipe
					if(currentSelection == Enumeration.RunningAppsActivity.AppsToIgnore){
						subdueApp(processName, position);
					} else {
						ignoreApp(processName, position);
					}
				} else if (deltaX < -MIN_DISTANCE) {
					// right to left swipe
					if(currentSelection == Enumeration.RunningAppsActivity.AppsToStop){
						subdueApp(processName, position);
					}
					else
					{
						if(checkAndroidVersionForAccessibility()){
							stopApp(processName, position, false);
						}
						else {
							informUserLowApi(processName, position);
						}
					}
				} else {
					// No real swipe -- cancel
					cancelSwipe();
				}
				// Let the list view intercept touch events again
				if(listView != null) 
				{
					// Undoes the request made during MOVE so vertical scrolling works again.
					listView.requestDisallowInterceptTouchEvent(false);
					motionInterceptDisallowed = false;
				}
				// Show the left option again
				holder.leftView.setVisibility(View.VISIBLE);   
				return true;
			case MotionEvent.ACTION_MOVE:
				upX = event.getX();
				deltaX = upX - downX;
				// The threshold governs only the nested check; the visibility toggle and the swipe
				// below run on every move.
				if(Math.abs(deltaX) > MIN_LOCK_DISTANCE)
					// Indicate that touch event need not be passed to the sibling listview
					if (listView != null && !motionInterceptDisallowed){
						listView.requestDisallowInterceptTouchEvent(true);
						motionInterceptDisallowed = true;
					}
				// Hide opposite action before/while swiping, depending on stage
				if(deltaX < 0)   
					holder.leftView.setVisibility(View.GONE);
				else
					holder.leftView.setVisibility(View.VISIBLE);
				swipe((int) deltaX);
				return true;
			}
			return true;
		}

		// Canceling Swipe
		private void cancelSwipe() {
			swipe(0);
		}

		/**
		* @param deltaX
		*            right-to-left swipe: negative values left-to-right swipe:
		*            positive values
		*/
		private void swipe(int deltaX) {   
			// Swipe all three views
			swipeView(holder.mainView, 0, 0, deltaX);
			swipeView(holder.leftView, holder.leftOptionLeftMargin, holder.leftOptionRightMargin, deltaX);
			swipeView(holder.rightView, holder.rightOptionLeftMargin, holder.rightOptionRightMargin, deltaX);

		}

		/**
		 * The left margin gains x and the right margin loses x, so the view keeps its width and
		 * slides by x. Example with width 1080 and x = −200: the right option gets left 880 and
		 * right −880, entering 200 px from the edge, while the main view gets left −200 and right
		 * 200.
		 */
		private void swipeView(RelativeLayout holderView, int pLeftMargin, int pRightMargin, int pXPos) {   
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holderView.getLayoutParams();
			params.rightMargin = -pXPos + pRightMargin;
			params.leftMargin = pXPos + pLeftMargin;    
			holderView.setLayoutParams(params);
		}

		private float downX, upX;
		/**
		 * The thresholds are raw pixels from getX and are not scaled by screen density.
		 */
		private static final int MIN_DISTANCE = 300;
		private static final int MIN_LOCK_DISTANCE = 30;
	}
}
