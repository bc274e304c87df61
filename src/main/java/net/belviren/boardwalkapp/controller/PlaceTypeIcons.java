package net.belviren.boardwalkapp.controller;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.belviren.boardwalkapp.R;
import net.belviren.boardwalkapp.model.PlaceType;
import net.belviren.boardwalkapp.ui.CircleDrawable;
import net.belviren.boardwalkapp.ui.PinDrawable;
import net.belviren.boardwalkapp.util.AppInitializer;
import net.belviren.boardwalkapp.util.BitmapUtils;

/**
 * Keeps one set of generated bitmaps per PlaceType object id, plus a default set used when no
 * PlaceType is given.
 */
public class PlaceTypeIcons {
	
	public static class IconSet {
		public Bitmap mapIcon;
		public Bitmap listIcon;
		public Bitmap badgeIcon;
		public Date updatedAt;
		/**
		 * True from the moment a placeholder is cached until its download callback runs; while
		 * set, the entry is never replaced as stale.
		 */
		public boolean loading;
	}
	
	/**
	 * Read and written only inside synchronized methods of this class.
	 */
	private HashMap<String, IconSet> iconCache = new HashMap<String, IconSet>();
	IconSet defaultIcons = new IconSet();
	
	/**
	 * The default bitmaps are built before reload() starts, so any lookup with a null PlaceType
	 * already has icons to return.
	 */
	public PlaceTypeIcons(Resources resources) {
		// Create default icons
		PinDrawable pin = new PinDrawable(resources.getColor(R.color.default_place_type_color), null);
		CircleDrawable circle = new CircleDrawable(resources.getColor(R.color.default_place_type_color));
		defaultIcons.mapIcon = BitmapUtils.toBitmap(circle, AppInitializer.dpToPx(12.0F), AppInitializer.dpToPx(12.0F));
		defaultIcons.listIcon = BitmapUtils.toBitmap(pin, AppInitializer.dpToPx(30.0F), AppInitializer.dpToPx(39.0F));
		defaultIcons.badgeIcon = BitmapUtils.toBitmap(pin, AppInitializer.dpToPx(40.0F), AppInitializer.dpToPx(52.0F));
		defaultIcons.updatedAt = new Date();
		
		reload();
	}
	
	/**
	 * Reload all PlaceType icons in background
	 */
	public synchronized void reload() {
		// Get PlaceType objects from local datastore
		ParseQuery<PlaceType> query = ParseQuery.getQuery("PlaceType");
		// Reads only what is already pinned locally, so no network query happens here; network
		// work starts later, per icon file.
		query.fromLocalDatastore();
		// Place types beyond the first 1000 are not warmed here; they get their icons on first
		// lookup instead.
		query.setLimit(1000);
		query.findInBackground(new FindCallback<PlaceType>() {
			@Override
			public void done(List<PlaceType> placeTypes, ParseException e) {
				// On a query error, nothing is loaded and the cache keeps what it had.
				if (e == null) {
					for (PlaceType placeType : placeTypes) {
						// Load place type icon, from cache or server as necessary
						PlaceTypeIcons.this.getIcons(placeType);
					}
				}
			}
		});
	}
	
	/**
	 * Return map icon resource for place type
	 * 
	 * If needed, this function will load the icon from the server and return a temporary
	 * icon until the real icon can be downloaded.
	 */
	public Bitmap getMapIcon(PlaceType placeType) {
		return getIcons(placeType).mapIcon;
	}
	
	/**
	 * Return list icon resource for place type
	 * 
	 * If needed, this function will load the icon from the server and return a temporary
	 * icon until the real icon can be downloaded.
	 */
	public Bitmap getListIcon(PlaceType placeType) {
		return getIcons(placeType).listIcon;
	}
	
	/**
	 * Return badge icon resource for place type
	 * 
	 * If needed, this function will load the icon from the server and return a temporary
	 * icon until the real icon can be downloaded.
	 */
	public Bitmap getBadgeIcon(PlaceType placeType) {
		return getIcons(placeType).badgeIcon;
	}

	/**
	 * Get set of bitmaps appropriate for assets associated with given PlaceType.
	 * 
	 * If needed, this function will load the icon from the server and return a temporary
	 * icon until the real icon can be downloaded.
	 */
	private synchronized IconSet getIcons(PlaceType placeType) {
		// Returned unchanged only when placeType is null.
		IconSet iconSet = defaultIcons;
		
		if (placeType != null) {
			// Find the icon in the cache
			iconSet = iconCache.get(placeType.getObjectId());
			
			// Log PlaceTypes without an updatedAt value
			if (placeType.getUpdatedAt() == null) {
				// Only logged; the staleness check below would still dereference this null
				// updatedAt if an entry is cached and not loading.
				Log.e("BW", "Unexpected null updatedAt in PlaceType");
			}
			
			// Invalidate old items, since we got a new version of this PlaceType
			if (iconSet != null && !iconSet.loading && iconSet.updatedAt.getTime() < placeType.getUpdatedAt().getTime()) {
				iconSet = null;
			}
			 
			if (iconSet == null) {
				// Make a new icon placeholder in the cache
				iconSet = new IconSet();
				// Set before the entry is cached so that lookups from other callers return this
				// placeholder and do not start a second download.
				iconSet.loading = true;
				iconSet.updatedAt = placeType.getUpdatedAt();
				iconCache.put(placeType.getObjectId(), iconSet);
				
				// Apply new icons from incomplete data
				applyIcons(iconSet, null, placeType);
				
				// Get icon data
				ParseFile imageFile = placeType.getIcon300();
				// With no icon file there is nothing to load, so a newer updatedAt can replace
				// this entry.
				iconSet.loading = imageFile != null;
				if (imageFile != null) {
					final IconSet captured = iconSet;
	
					imageFile.getDataInBackground(new GetDataCallback() {
						@Override
						public void done(byte[] imageData, ParseException e) {
							// Cleared on failure too, so a later lookup with a newer updatedAt can
							// retry.
							captured.loading = false;
							if (e == null) {
								// Runs outside the lock, changing the bitmap fields of an entry
								// that other callers may already hold.
								applyIcons(captured, imageData, placeType);
								broadcastChange(placeType.getObjectId());
							} else {
								Log.e("BW", "Error updating PlaceType");
							}
						}
					});
				}
			}
		}
		
		return iconSet;
	}
	
	/**
	 * Update icon set with complete or incomplete data
	 */
	private void applyIcons(IconSet iconSet, byte[] imageData, PlaceType placeType) {
		Bitmap placeTypeImage = null;
		if (imageData != null) {
			placeTypeImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		}
		
		// Generate item icons
		PinDrawable pinDrawable = new PinDrawable(placeType.getColor(), placeTypeImage);
		iconSet.mapIcon = BitmapUtils.toBitmap(new CircleDrawable(placeType.getColor()), AppInitializer.dpToPx(12.0F), AppInitializer.dpToPx(12.0F));
		iconSet.listIcon = BitmapUtils.toBitmap(pinDrawable, AppInitializer.dpToPx(30.0F), AppInitializer.dpToPx(39.0F));
		iconSet.badgeIcon = BitmapUtils.toBitmap(pinDrawable, AppInitializer.dpToPx(40.0F), AppInitializer.dpToPx(52.0F));
		
		// Clean up
		if (placeTypeImage != null) {
			// Safe to recycle here only because PinDrawable's output was already copied into the
			// bitmaps built above.
			placeTypeImage.recycle();
		}
	}
	
	/**
	 * Broadcast change of list of place types
	 */
	private void broadcastChange(String placeTypeId) {
		// Receivers match on this action string and read the changed id from the extra below.
		Intent intent = new Intent("place-types-changed-intent");
		intent.putExtra("place-type-id-extra", placeTypeId);
		LocalBroadcastManager.getInstance(BoardwalkApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
	}
	
	
}
