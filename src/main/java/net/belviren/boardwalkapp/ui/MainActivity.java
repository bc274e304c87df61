/*
 * Runs the main screen. It builds a custom action bar whose title image and left, right and map
 * buttons callers set through public setters, and it shows the magazine fragment in main_frame. On
 * creation it increments the current user's run count and links that user to this installation. A
 * Google Play services client connects in onStart and disconnects in onStop; once connected, it
 * sends fused location updates to the LocationTracker singleton. Each onResume refreshes the
 * config, likes and page caches.
 */
package net.belviren.boardwalkapp.ui;

import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.util.ArrayList;

import net.belviren.boardwalkapp.R;
import net.belviren.boardwalkapp.controller.Analytics;
import net.belviren.boardwalkapp.controller.BoardwalkApplication;
import net.belviren.boardwalkapp.controller.LocationTracker;
import net.belviren.boardwalkapp.model.DrawerItem;
import net.belviren.boardwalkapp.util.AutoResizeTextView;

public class MainActivity extends BaseActivity implements 
		GoogleApiClient.ConnectionCallbacks, 
		GoogleApiClient.OnConnectionFailedListener {

	// Global Google Client instance
	private GoogleApiClient apiClient;
	
	private CharSequence title;
	private ArrayList<DrawerItem> drawerItems;
	@SuppressWarnings("unused")
	private ListView drawerList;
	/**
	 * Never assigned in this class, so it stays 0 and a fresh start shows the magazine fragment.
	 */
	private int selectedItem;
	/**
	 * Kept so that onSaveInstanceState can store it and a restore can pick it back up instead of
	 * adding a second copy.
	 */
	private MainFragment magazineFragment;
	/**
	 * These views come from the custom action-bar layout and are looked up once in onCreate. The
	 * setters below depend on onCreate having run.
	 */
	private View actionBarView;
	private ImageView titleImage;
	private LinearLayout rightButtonLayout;
	private AutoResizeTextView rightButtonCounter;
	private TextView rightButtonText;
	private Button leftButton;
	private FrameLayout mapButtonLayout;
	private AutoResizeTextView mapButtonCounter;
	
	// The navigation drawer is disabled
	private boolean drawerEnabled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Analytics.trackAppOpened(getIntent());

		// Increments a runCount counter on the current user, then saves it in the background.
		ParseUser.getCurrentUser().increment( "runCount" ); 
		ParseUser.getCurrentUser().saveInBackground();
		
		// Attach the current Parse user to this Parse installation
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		// saveEventually keeps the change queued until the server can be reached.
		installation.put("user", ParseUser.getCurrentUser());
		installation.saveEventually();
		
		// Initialize Google Play location services client
		apiClient = new GoogleApiClient.Builder(this)
			.addApi(LocationServices.API)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.build();
		
		// Pull in names for the initial navigation drawer
		drawerItems = new ArrayList<DrawerItem>();
		// Two drawer entries, but only position 0 maps to a fragment in showFragment.
		drawerItems.add(new DrawerItem(getString(R.string.magazine), R.drawable.ic_drawer));
		drawerItems.add(new DrawerItem(getString(R.string.my_map), R.drawable.ic_drawer));
		
		// Skipped while drawerEnabled is false, as declared, so the drawer list gets no adapter or
		// click handling.
		if (drawerEnabled) {
			this.drawerList.setAdapter(new DrawerListAdapter(MainActivity.this, drawerItems));
			this.drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					showFragment(position);
				}
			});
		}
		
		// Set up action bar
		getSupportActionBar().setDisplayShowHomeEnabled(false);
        // Hides the default title so only the custom view is shown.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        
        actionBarView = getLayoutInflater().inflate(R.layout.actionbar_main, null);
        titleImage = (ImageView) actionBarView.findViewById(R.id.title_image);
        rightButtonLayout = (LinearLayout) actionBarView.findViewById(R.id.right_button_layout);
        rightButtonCounter = (AutoResizeTextView) actionBarView.findViewById(R.id.right_button_counter);
        rightButtonText = (TextView) actionBarView.findViewById(R.id.right_button_text);
        mapButtonLayout = (FrameLayout) actionBarView.findViewById(R.id.map_button_layout);
        mapButtonCounter = (AutoResizeTextView) actionBarView.findViewById(R.id.map_button_counter);
        leftButton = (Button) actionBarView.findViewById(R.id.left_button);
        
        getSupportActionBar().setCustomView(actionBarView);

        // Without this flag, the custom view set just above would not be displayed.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        
		// Only a fresh start adds the fragment. After recreation, the fragment manager restores
		// the fragment itself, so the field is just re-linked from the key that
		// onSaveInstanceState wrote.
		if (savedInstanceState == null) {
			showFragment(selectedItem);
		} else {
			magazineFragment = (MainFragment) getSupportFragmentManager().getFragment(savedInstanceState, "magazineFragment");
		}
	}
	
	private void refreshCaches() {
		// Refresh caches
        BoardwalkApplication.getInstance().getConfig().refresh();
        BoardwalkApplication.getInstance().getLikesManager().refreshIfStale();
        BoardwalkApplication.getInstance().getPageManager().refreshIfStale();
	}
	
	public void setTitleImage(Bitmap bitmap) {
		titleImage.setImageBitmap(bitmap);
	}
	
	public void setRightButton(View.OnClickListener listener, String title, boolean showCounter, int count) {
    	// The right and map buttons share one slot, so showing either hides the other first. A
    	// null listener hides the right button, and the count appears only when showCounter is
    	// true.
    	mapButtonLayout.setVisibility(View.GONE);

    	if (listener == null) {
    		rightButtonLayout.setVisibility(View.GONE);

    	} else {
    		rightButtonLayout.setVisibility(View.VISIBLE);
    		rightButtonLayout.setOnClickListener(listener);
    		rightButtonText.setText(title);
    		rightButtonText.requestLayout();
    		if (showCounter) {
    			rightButtonCounter.setText(String.valueOf(count));
    			rightButtonCounter.setVisibility(View.VISIBLE);
    		} else {
    			rightButtonCounter.setVisibility(View.GONE);
    		}
    	}
    }
    
	public void setMapButton(View.OnClickListener listener, int count) {
    	// Hides the right button first for the same shared-slot reason. A null listener hides the
    	// map button; otherwise the counter is always shown.
    	rightButtonLayout.setVisibility(View.GONE);

    	if (listener == null) {
    		mapButtonLayout.setVisibility(View.GONE);

    	} else {
    		mapButtonLayout.setVisibility(View.VISIBLE);
    		mapButtonLayout.setOnClickListener(listener);
    		mapButtonCounter.setText(String.valueOf(count));
    		mapButtonCounter.requestLayout();
    	}
    }
    
    public void setLeftButton(View.OnClickListener listener) {
    	// Independent of the other two buttons; a null listener hides it.
    	if (listener == null) {
    		leftButton.setVisibility(View.GONE);
    	} else {
    		leftButton.setVisibility(View.VISIBLE);
    		leftButton.setOnClickListener(listener);
    	}
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored only if it was created, under the key that onCreate reads back.
		if (magazineFragment != null) {
			getSupportFragmentManager().putFragment(outState, "magazineFragment", magazineFragment);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Connecting here and disconnecting in onStop ties the client to the visible lifetime;
		// onConnected then starts the location updates.
		apiClient.connect();
	}

	@Override
	protected void onStop() {
		// Disconnects before the superclass stop, the mirror of connecting after super in onStart.
		apiClient.disconnect();
	    super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, not only on first launch.
		refreshCaches();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// These overrides only delegate to the superclass and add no behavior.
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// Stores the title and passes it to the action bar, although onCreate turns off the bar's
		// own title display.
		this.title = title;
		getSupportActionBar().setTitle(title);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private MainFragment getMagazineFragment() {
		// Created lazily once and then reused, so showFragment and the saved state refer to the
		// same instance.
		if (magazineFragment == null) {
			magazineFragment = new MainFragment();
		}
		return magazineFragment;
	}
	
	private void showFragment(int position) {
		MainFragment currentFragment = null;
		
		// Insert the fragment
		switch (position) {
		// Position 0 is the magazine. Any other position yields no fragment and only logs an
		// error.
		case 0:
			currentFragment = getMagazineFragment();
			break;
		default:
			break;
		}

		if (currentFragment != null) {
			// add places the fragment on top of whatever is already in main_frame; onCreate calls
			// this only on a fresh start.
			getSupportFragmentManager().beginTransaction()
				.add(R.id.main_frame, currentFragment)
				.commit();
		} else {
			Log.e("MainActivity", "Error in creating fragment");
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Request location updates
		LocationRequest locationRequest = LocationRequest.create();
		// Balanced-power accuracy, with updates requested about every 60 s and accepted as often
		// as every 10 s when they are available sooner.
		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		locationRequest.setFastestInterval(10 * 1000L);
		locationRequest.setInterval(60 * 1000L);
		
		// The LocationTracker singleton receives each update, and the likes list reads its current
		// location to show distances.
		LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, LocationTracker.getInstance());
	}
	
	/**
	 * Left empty, so a suspension changes no state here.
	 */
	@Override
	public void onConnectionSuspended(int i) {
		
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Try to resolve the connection failure if a resolution is available
		if (result.hasResolution()) {
			// The resolution screen is launched with request code 9000; if it can't be sent, the
			// exception is only printed.
			try {
				// Start an Activity that tries to resolve the error
				result.startResolutionForResult(this, 9000);
				/*
				 * Thrown if Google Play services canceled the original PendingIntent
				 */
			} catch (IntentSender.SendIntentException e) {
				// Log the error
				e.printStackTrace();
			}
		}
	}
}
