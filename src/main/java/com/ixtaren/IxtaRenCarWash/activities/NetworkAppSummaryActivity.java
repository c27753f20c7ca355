/*
 * Shows a summary screen for the network app: a title and welcome line, the car wash currently
 * chosen in shared preferences, and buttons to pick a car wash or start washing. onCreate restores
 * the network app JSON on the AppManager singleton if needed, wires both buttons, then calls
 * refreshView, which filters the "locations" array down to the entry matching the stored selection
 * and switches between the list and an info message. Start Washing promotes the selected app and
 * location ids to the active keys, disables the buttons and requests app content and menu items
 * tagged with SOURCE_LOAD_NETWORK_APP. The receiver registered between onStart and onStop calls
 * checkLoadingCompletion on each matching broadcast, and TabsActivity opens once AppManager holds
 * both results.
 */
package com.ixtaren.IxtaRenCarWash.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.ixtaren.IxtaRenCarWash.utilities.ExpandableHeightListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkAppSummaryActivity extends BaseActivity {
	
	/**
	 * Holds this activity so the anonymous click listeners can build intents without qualifying
	 * the outer instance.
	 */
	Context context;
	
	// XML Elements
	TextView infoMessage;
	ExpandableHeightListView listView;
	Button selectCarWashButton;
	Button startWashingButton;
	
	/**
	 * A new receiver is created in each onStart and unregistered in onStop, so registration always
	 * pairs with the start/stop cycle.
	 */
	BroadcastReceiver broadcastReceiver;
	
    /* Location Data */
    ArrayList<NetworkAppLocation> selectedCarWashes = new ArrayList<NetworkAppLocation>();

    /**
     * The order matters here: networkAppContent must be restored before it is read, and
     * refreshView runs last because it needs listView, infoMessage and both buttons already
     * assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set Content View
        setContentView(R.layout.activity_network_app_summary);
        
        Log.i("", "Inside NetworkAppSummaryActivity onCreate...");
        context = this;
        
        // Restore networkAppContent from the saved state if it was lost
        if(savedInstanceState != null){
	        try {
	        	Log.i("INFO", "AppManager.networkAppContent null ["+(AppManager.getInstance().networkAppContent==null)+"], " +
	        			"JSON_NETWORK_APP_CONTENT null ["+(savedInstanceState.getString("JSON_NETWORK_APP_CONTENT")==null)+"]");
	        	// Restores only when the singleton has no content and a saved string exists, so a
	        	// live copy on AppManager is never replaced; a JSONException is logged and the
	        	// content stays as it was.
	        	if((AppManager.getInstance().networkAppContent == null) && (savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") != null)){
	        		AppManager.getInstance().networkAppContent=new JSONObject(savedInstanceState.getString("JSON_NETWORK_APP_CONTENT"));
	            }
	        } catch(JSONException e){
	    		Log.e("ERROR", "Exception Occurred... Message ["+ e.getMessage() +"]");
	    	}
        }
    	
        // Get Shared Preferences
    	SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    	
    	// Get Network App Content Object
        JSONObject networkAppObj = AppManager.getInstance().networkAppContent.optJSONObject("networkapp");
        // optString returns an empty string when "networkAppName" is missing, so the toolbar title
        // is then blank.
        String networkAppName = networkAppObj.optString("networkAppName");	
        
        // Set Top Toolbar Title
        TextView textViewTopToolbarTitle = (TextView) findViewById(R.id.top_toolbar_network_app_summary_title);
		textViewTopToolbarTitle.setText(networkAppName);
        
        // Set Welcome Textview
        String firstName = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_FIRST_NAME", "");
        String welcomeMessage = "Welcome!";
        
        // The preference defaults to "", which keeps "Welcome!"; a stored name X gives "Welcome,
        // X!".
        if(!firstName.isEmpty()){
        	welcomeMessage = "Welcome, "+firstName+"!";
        }
        
        TextView welcomeTextView = (TextView) findViewById(R.id.text_network_app_summary_welcome);
        welcomeTextView.setText(welcomeMessage);
        
        listView = (ExpandableHeightListView) findViewById(R.id.listview_selected_car_washes);

        /* XML Elements */
        infoMessage = (TextView) findViewById(R.id.text_network_app_summary_info_message);
        
        // Set the click listener for the "Select Your Car Wash" button
        selectCarWashButton = (Button) findViewById(R.id.button_network_app_summary_select_car_wash);
        // Only opens NetworkAppLocationsActivity; this activity does not refresh its own list when
        // that screen returns, since refreshView runs only from onCreate.
        selectCarWashButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				Log.i("INFO", "Pressed SELECT CAR WASH");
				
				// Play Button Click Sound
				view.playSoundEffect(AudioManager.FX_KEY_CLICK);
				
				// Go to Network App Locations Activity
				Intent networkAppLocationsIntent = new Intent(context, NetworkAppLocationsActivity.class);
				startActivity(networkAppLocationsIntent);
			}
        });
        
        // Set the click listener for the "Start Washing" button
        startWashingButton = (Button) findViewById(R.id.button_network_app_summary_start_washing);
        // Switches the active app and location to the selected ones, then starts loading that
        // app's data; navigation happens later in checkLoadingCompletion, not in this handler.
        startWashingButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				Log.i("INFO", "Pressed START WASHING");
				
				// Play Button Click Sound
				view.playSoundEffect(AudioManager.FX_KEY_CLICK);
				
				// Get Shared Preferences
				SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
				
				/* Begin Update Values Stored in Shared Preferences and AppManager */
				// Get Shared Preferences Editor
				SharedPreferences.Editor editor = sharedPreferences.edit();
				
				// The current app id is compared with the selected one to decide whether the
				// stored user session belongs to a different app.
				String appId = AppManager.getInstance().getAppId();
				String appIdSelected = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_APP_ID_SELECTED", "");
				String locationIdSelected = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID_SELECTED", "");
				
				/* Also Need To Reset User Credentials For New Location */
				if(!appId.equals(appIdSelected)){
					// When the app changes, the login flags and the user's email and first name
					// are cleared and committed before the new ids are written, so no session from
					// the previous app carries over.
					editor.putBoolean("com.ixtaren.IxtaRenCarWash.KEY_USER_LOGGED_IN", false);
					editor.putBoolean("com.ixtaren.IxtaRenCarWash.KEY_DEVICE_MANAGER_LOGGED_IN", false);
					editor.putString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
					editor.putString("com.ixtaren.IxtaRenCarWash.KEY_USER_FIRST_NAME", "");
					editor.commit();
				}
				
				// Copies the selected ids into the active keys; the same editor is committed
				// again, so these writes are saved even when the reset branch already committed.
				editor.putString("com.ixtaren.IxtaRenCarWash.KEY_APP_ID", appIdSelected);
				editor.putString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", locationIdSelected);
				editor.commit();
				/* End Update Values Stored in Shared Preferences and AppManager */
				
				// Disable Buttons
				selectCarWashButton.setEnabled(false);
				// Both buttons stay disabled while the loads run; nothing in this class re-enables
				// them except refreshView.
				startWashingButton.setEnabled(false);
				
				// Get App Content for New App and Location
				getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_LOAD_NETWORK_APP");
				
				// Get Menu Items for New App and Location
				getMenuItems("com.ixtaren.IxtaRenCarWash.SOURCE_LOAD_NETWORK_APP");
				
				// Get Push Notification History
				getPushNotificationHistory();
				
				/*
				 * Different logins and app user devices are needed
				 * for different locations!
				 */ 
				if(AppManager.getInstance().getAppUserDeviceId().isEmpty()){
					// Create App User Device
					createAppUserDevice();
				} else {
					// With a stored device id, access is logged instead of creating a device; an
					// empty id means no device exists yet for this app.
					Log.i("INFO", "Loaded Device ID ["+AppManager.getInstance().getAppUserDeviceId()+"]");
					logAccess();
				}
			}
			
        });
        
        refreshView();
    }
    
    /**
     * Saves the network app JSON as a string under the same key onCreate reads, so the content can
     * be rebuilt if the singleton loses it.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState){
    	super.onSaveInstanceState(savedInstanceState);
    	
    	Log.i("INFO", "Inside NetworkAppSummaryActivity onSaveInstanceState...");
    	
    	if(AppManager.getInstance().networkAppContent != null){
    		savedInstanceState.putString("JSON_NETWORK_APP_CONTENT", AppManager.getInstance().networkAppContent.toString());
    	}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
    	super.onRestoreInstanceState(savedInstanceState);

    	Log.i("INFO", "Inside NetworkAppSummaryActivity onRestoreInstanceState...");
    }
    
    /**
     * Listens only for the app content and menu item broadcasts, the two results
     * checkLoadingCompletion waits for.
     */
    @Override
	protected void onStart() {
		super.onStart();
		
		// Debug
		Log.i("INFO", "Inside NetworkAppSummaryActivity onStart...");
		
		// Get appropriate intents to filter for.
    	IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
		filter.addAction("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_MENU_ITEMS_RECEIVED");
		
		// Create new objects here
		broadcastReceiver = new NetworkAppSummaryActivityReceiver(this);
		
		// Register Broadcast Receiver to receive Intents and filter accordingly.
		registerReceiver(broadcastReceiver, filter);
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		
		Log.i("INFO", "Inside NetworkAppSummaryActivity onResume...");
	}
    
    /**
     * Unregisters before super.onStop, matching the registration in onStart; a completion
     * broadcast sent while the activity is stopped is not seen here.
     */
    @Override
	protected void onStop() {
		Log.i("INFO", "Inside NetworkAppSummaryActivity onStop...");
		
		// Unregister receivers
		unregisterReceiver(broadcastReceiver);
		
		// Do Super
		super.onStop();
	}
    
    /**
     * Rebuilds the selected car wash list from networkAppContent and the stored selection, then
     * sets the list, info message and button states to match.
     */
    private void refreshView(){
    	// DEBUG
    	Log.i("INFO", "Refresh View");
    	
		// Get Shared Preferences
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		
		String appIdSelected = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_APP_ID_SELECTED", "");
		String locationIdSelected = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID_SELECTED", "");
		
    	// Hide info message
        infoMessage.setVisibility(View.GONE);
        // Cleared first so a repeated call does not add the same location twice.
        selectedCarWashes.clear();
        
        // Get "locations" JSONArray
        JSONArray locations = AppManager.getInstance().networkAppContent.optJSONArray("locations");
        
        // Every entry whose ids match both stored values is added, so duplicates in the array
        // would show as duplicate rows.
        for(int i=0; i<locations.length(); i++){
        	JSONObject location = locations.optJSONObject(i);
        	String appId = location.optString("appId");
            String locationId = location.optString("locationId");
            String locationImageUrl = location.optString("imageUrl");
            String locationName = location.optString("locationName");
            String address = location.optString("address");
            String city = location.optString("city");
            String state = location.optString("state");
            // 10000000 acts as a no-distance marker: the adapter compares against this exact value
            // and omits distance text, so rows built here show only city and state.
            double distanceMeters = 10000000;
        	
            // Both ids must match; when nothing is stored both are "", and since optString yields
            // "" for missing keys, only an entry lacking both ids could match then.
            if(appIdSelected.equals(appId) && locationIdSelected.equals(locationId)){
            	selectedCarWashes.add(new NetworkAppLocation(appId,
						locationId,
						locationImageUrl,
						locationName,
						address,
						city,
						state,
						distanceMeters));
            }
        }
        
        // Save the position and offset position of the ListView
		int sectionListViewIndex = listView.getFirstVisiblePosition();
		int sectionListViewTop = 0;
		View section_v = listView.getChildAt(0);
		// Keeps the pixel offset of the first visible row's top below the list padding, e.g. a top
		// of 40 with padding 16 gives 24, so the list can be restored to the same spot after the
		// new adapter is set.
		sectionListViewTop = (section_v == null) ? 0 : section_v.getTop()-listView.getPaddingTop();
				
		NetworkAppLocationArrayAdapter adapter = new NetworkAppLocationArrayAdapter(
				this, 
				R.layout.list_row_network_app_location, 
				selectedCarWashes);
		// A fresh adapter is built over selectedCarWashes on each refresh.
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		listView.setExpanded(true);
		
		//restore listview position
        listView.setSelectionFromTop(sectionListViewIndex, sectionListViewTop);
		
		// With no match the screen invites a selection and only Select stays enabled; with a match
		// the list shows, Select becomes "Change Your Car Wash" and Start Washing is enabled.
		if(selectedCarWashes.isEmpty()){
			// Hide listview
			listView.setVisibility(View.GONE);
			
			// Show infoMessage textview with text
			infoMessage.setVisibility(View.VISIBLE);
			infoMessage.setText(
					"No Car Wash\nSelected Yet.\n\n"
					+ "Please Tap Below to\nSelect Your Car Wash."
			);
			
			// Set Drawable for SELECT CAR WASH button
	    	Drawable selectCarWashBtnDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ?
	    			AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) :
					AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
					
			// Update Select Car Wash Button
			selectCarWashButton.setText("Select Your Car Wash");
			selectCarWashButton.setEnabled(true);
			// Drawables here are loaded with getDrawable(int) below Lollipop (API 21) and with
			// getDrawable(int, Theme) from Lollipop on, passing a null theme.
			selectCarWashButton.setBackground(selectCarWashBtnDrawable);
			
	        // Drawable for START WASHING button
	    	Drawable startWashingBtnDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ?
	    			AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) :
					AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
	    	
	    	// Update Start Washing Button
			startWashingButton.setEnabled(false);
			startWashingButton.setBackground(startWashingBtnDrawable);
		} else {
			// Show listview
			listView.setVisibility(View.VISIBLE);
			
			
        	
			// Hide infoMessage textview
			infoMessage.setVisibility(View.GONE);
			
			// Set Drawable for SELECT CAR WASH button
			Drawable selectCarWashBtnDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ?
	    			AppManager.getInstance().getResources().getDrawable(R.drawable.button_change_car_wash) :
					AppManager.getInstance().getResources().getDrawable(R.drawable.button_change_car_wash, null);
					
			// Update Select Car Wash Button
			selectCarWashButton.setText("Change Your Car Wash");
			selectCarWashButton.setEnabled(true);
			selectCarWashButton.setBackground(selectCarWashBtnDrawable);
			
	        // Drawable for START WASHING button
	    	Drawable startWashingBtnDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ?
	    			AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) :
					AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
					
			// Update Start Washing Button
			startWashingButton.setEnabled(true);
			startWashingButton.setBackground(startWashingBtnDrawable);
		}
    }

    /**
     * Forwards loading broadcasts to the activity it was built with; both actions are handled the
     * same way.
     */
    public class NetworkAppSummaryActivityReceiver extends BroadcastReceiver {
		
		private NetworkAppSummaryActivity activity = null;
		
		/**
		 * Constructor for NetworkAppSummaryActivityReceiver
		 */
		public NetworkAppSummaryActivityReceiver(NetworkAppSummaryActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("", "NetworkAppSummaryActivityReceiver Got Intent Action ["+intent.getAction()+"]");
			// Each matching broadcast triggers a check, so whichever of the two results arrives
			// second finds both present and opens the tabs.
			if(intent.getAction().equals("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED")){
				if(intent.getExtras().getString("com.ixtaren.IxtaRenCarWash.SOURCE").equals("com.ixtaren.IxtaRenCarWash.SOURCE_LOAD_NETWORK_APP")){
					// Check Completion
					activity.checkLoadingCompletion();
				}
			}
			
			if(intent.getAction().equals("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_MENU_ITEMS_RECEIVED")){
				if(intent.getExtras().getString("com.ixtaren.IxtaRenCarWash.SOURCE").equals("com.ixtaren.IxtaRenCarWash.SOURCE_LOAD_NETWORK_APP")){
					// Check Completion
					activity.checkLoadingCompletion();
				}
			}
		}
	}
    
    /**
     * Reads the shared results on AppManager rather than the intents; if either is still null
     * nothing happens and the next broadcast checks again.
     */
    private void checkLoadingCompletion(){
    	// Debug
    	Log.i("INFO", "Check Loading Completion for NetworkAppSummaryFragment...");
    	
    	boolean hasAppContent = (AppManager.getInstance().appContent != null);
    	boolean hasMenuItems = (AppManager.getInstance().menuItems != null);
    	
    	// If all completed, start the app
		if(hasAppContent && hasMenuItems){
			// Go to TabsActivity to start Car Wash Experience
			Intent tabsIntent = new Intent(this, TabsActivity.class);
			startActivity(tabsIntent);
		}
    }
    
    /**
     * Builds each row from a NetworkAppLocation, reading the distance unit from networkAppContent
     * for every row.
     */
    public class NetworkAppLocationArrayAdapter extends ArrayAdapter<NetworkAppLocation>{
		private final Context context;
		private final int resourceId;
		private final List<NetworkAppLocation> values;

		public NetworkAppLocationArrayAdapter(Context context, int resource, List<NetworkAppLocation> values) {
			super(context, resource, values);
			this.context = context;
			this.resourceId = resource;
			this.values = values;
		}
		
		@Override
		public View getView(int position, View reusedView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row view is inflated from resourceId on every call.
			View rowView = inflater.inflate(resourceId, parent, false);
			
			// Get location info
			NetworkAppLocation currentLocation = values.get(position);
			
			String locationImageUrl = currentLocation.getLocationImageUrl();
			String locationName = currentLocation.getLocationName();
			String address = currentLocation.getAddress();
			String city = currentLocation.getCity();
			String state = currentLocation.getState();
			double distanceMeters = currentLocation.getDistanceMeters();
			
	        // Set Location Image
			ImageView img = (ImageView) rowView.findViewById(R.id.img_network_app_location_image);
	        // Picasso loads the image asynchronously and shows the loading placeholder until it
	        // arrives.
	        Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.networkapp_location_loading).into(img);
	        
	        // Set Location Name
	        TextView textview = (TextView) rowView.findViewById(R.id.text_network_app_location_name);
			textview.setText(locationName);
			
			// Set Location Address
			textview = (TextView) rowView.findViewById(R.id.text_network_app_location_address);
			textview.setText(address);
			
			// Get distance unit from the "networkapp" JSONObject
			String distanceUnit = AppManager.getInstance().networkAppContent.optJSONObject("networkapp").optString("distanceUnit");
			
			// Locale.US forces a period as the decimal mark; for example 1609 meters gives 1609 ×
			// 0.000621371 ≈ 1.0 "Miles" and 1609 × 0.001 ≈ 1.6 "Kilometers".
			String distanceMilesStr = String.format(java.util.Locale.US,"%.1f",(distanceMeters * 0.000621371))+" Miles";
			String distanceKmStr = String.format(java.util.Locale.US,"%.1f",(distanceMeters * 0.001))+" Kilometers";
			// Only the exact value "km" selects kilometers; any other value, including an empty or
			// missing unit, falls back to miles.
			String minDistanceStr = distanceUnit.equals("km") ? distanceKmStr : distanceMilesStr;
			
			// Default
			String cityStateStr = city+", "+state;
			
			// An exact comparison with the no-distance marker; any other value appends a bullet
			// and the formatted distance, e.g. "City, ST • 1.0 Miles".
			if(distanceMeters != 10000000){
				// Set City/State with Distance
				cityStateStr = city+", "+state+" \u2022 "+minDistanceStr;
			}
			
			// Set Location City/State
			textview = (TextView) rowView.findViewById(R.id.text_network_app_location_city_state);
			textview.setText(cityStateStr);
	        
			return rowView;
		}
	}
    
    /**
     * An immutable holder for one location row: all fields are private, set only in the
     * constructor and exposed through getters.
     */
    public class NetworkAppLocation {
        private String appId;
        private String locationId;
        private String locationImageUrl;
        private String locationName;
        private String address;
        private String city;
        private String state;
        /**
         * In meters; 10000000 marks a location with no known distance.
         */
        private double distanceMeters;

        public NetworkAppLocation(String appId, 
        		String locationId,
        		String locationImageUrl,
        		String locationName,
        		String address,
        		String city,
        		String state,
        		double distanceMeters) {
        	this.appId = appId;
            this.locationId = locationId;
            this.locationImageUrl = locationImageUrl;
            this.locationName = locationName;
            this.address = address;
            this.city = city;
            this.state = state;
            this.distanceMeters = distanceMeters;
        }

        public String getAppId() {
        	return appId;
        }
        
        public String getLocationId(){
        	return locationId;
        }
        
        public String getLocationImageUrl(){
        	return locationImageUrl;
        }
        
        public String getLocationName(){
        	return locationName;
        }
        
        public String getAddress(){
        	return address;
        }
        
        public String getCity(){
        	return city;
        }
        
        public String getState(){
        	return state;
        }
        
        public double getDistanceMeters(){
        	return distanceMeters;
        }
    }

}
