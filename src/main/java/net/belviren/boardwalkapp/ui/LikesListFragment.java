/*
 * Shows the user's likes as a list, with each row giving a place name, its distance, a page
 * thumbnail and up to four corner badges. LikesAdapter builds its rows lazily from the
 * LikesManager's sorted likes, can pad them with placeholder rows, and rebuilds them whenever
 * notifyDataSetChanged runs. The fragment puts the list into modal multi-choice mode, so a long
 * press opens an action mode, and the adapter keeps its own map of the selected positions. The
 * clear action deletes those likes through the manager and closes the host activity once no rows
 * are left. Tapping a like opens its page in PageDetailActivity.
 */
package net.belviren.boardwalkapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.belviren.boardwalkapp.R;
import net.belviren.boardwalkapp.controller.BoardwalkApplication;
import net.belviren.boardwalkapp.controller.LikesManager;
import net.belviren.boardwalkapp.controller.LocationTracker;
import net.belviren.boardwalkapp.model.Like;
import net.belviren.boardwalkapp.model.Page;
import net.belviren.boardwalkapp.model.PageBadge;
import net.belviren.boardwalkapp.model.Place;
import net.belviren.boardwalkapp.util.ColorUtils;

/**
 * A list fragment representing a list of Likes. 
 */
public class LikesListFragment extends ListFragment {

	/**
	 * A placeholder row type that carries no data; rows holding it are disabled and use their own
	 * view type.
	 */
	private class EmptySlot {

	}


	
	public class LikesAdapter extends BaseAdapter implements ListAdapter {

		private final Context context;
		private final LikesManager store;
		/**
		 * Cached rows: Like objects followed by EmptySlot padding. Null marks the cache stale, and
		 * the next getItems call rebuilds it.
		 */
		private List items;
		/**
		 * The minimum row count; any gap below it is filled with EmptySlot rows.
		 */
		private int slotCount;
		/**
		 * Keyed by list position. It is recreated whenever items is rebuilt or the action mode
		 * ends, so stale positions don't carry over to a new list.
		 */
		private SparseBooleanArray selectedPositions;
		private LayoutInflater inflater;
		
		public LikesAdapter(Context context, LikesManager store, int slotCount) {
			this.context = context;
			this.store = store;
			this.slotCount = slotCount;
			this.inflater = LayoutInflater.from(context);
		}

		/**
		 * Flips the stored flag instead of using the checked state. An unset position reads as
		 * false, so the first call marks it selected.
		 */
		public void toggleSelection(int position) {
			selectedPositions.put(position, !selectedPositions.get(position));
		}
		
		public void deleteSelected() {
			// Build a list of selected likes and remove them
			List<Like> selected = new LinkedList<Like>();
			// Walks the entries from last to first and collects only those whose value is true.
			// Each key is a position resolved through getItem against the current rows.
			for (int i = selectedPositions.size() - 1; i >= 0; i--) {
				if (selectedPositions.valueAt(i)) {
					selected.add((Like) getItem(selectedPositions.keyAt(i)));
				}
			}
			store.removeLikes(selected);
			
			// Drops the cached rows, so the next access reloads the likes from the store without
			// the removed ones.
			notifyDataSetChanged();
		}
		
		public void clearSelection() {
			selectedPositions = new SparseBooleanArray();
		}
		
		/**
		 * Get a sorted list of all likes.  Pad list with empty slots up to slotCount
		 */
		public synchronized List getItems() {
			// Rebuilt only after a reset. The selection map is recreated as well, because old
			// positions would now point at different likes.
			if (items == null) {
				items = new ArrayList();
				items.addAll(store.getSortedLikes());
				selectedPositions = new SparseBooleanArray();
			}
			
			// This is negative or zero when the likes already reach slotCount, so the loop adds
			// nothing. After padding, the size equals slotCount, so later calls add no more rows.
			// Example: 3 likes and a slotCount of 5 give 2 EmptySlot rows.
			int emptySlots = slotCount - items.size();
			for (int i = 0; i < emptySlots; i++) {
				items.add(new EmptySlot());
			}
			return items;
		}

		@Override
		public synchronized void notifyDataSetChanged() {
			// Clearing the cache before notifying means the list view's follow-up getCount and
			// getView calls see fresh data.
			items = null;
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return getItems().size();
		}

		@Override
		public Object getItem(int position) {
			return getItems().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change whenever rows shift.
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			// There are two row layouts, type 0 for likes and type 1 for EmptySlot. A recycled
			// view passed to getView therefore matches the row's kind, and the ViewHolder cast
			// holds.
			return 2;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Placeholder rows are disabled, so they can't be clicked or checked.
			return getItems().get(position) instanceof Like;
		}
		
		@Override
		public int getItemViewType(int position) {
			return (getItems().get(position) instanceof EmptySlot) ? 1 : 0 ;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Object item = getItems().get(position);
			if (item instanceof Like) {
				Like like = (Like) item;
				Page page = like.getPage();
				Place place = page.getPlace();
		
				ViewHolder holder;
				// A new view has its child views looked up once and cached in a holder. A recycled
				// view reuses the holder stored in its tag.
				if (view == null) {
					view = inflater.inflate(R.layout.like_list_item, null);
					holder = new ViewHolder();
					holder.photo = (ParseImageView) view.findViewById(R.id.page_photo);
					holder.badgeNw = (ParseImageView) view.findViewById(R.id.page_badge_nw);
					holder.badgeNe = (ParseImageView) view.findViewById(R.id.page_badge_ne);
					holder.badgeSw = (ParseImageView) view.findViewById(R.id.page_badge_sw);
					holder.badgeSe = (ParseImageView) view.findViewById(R.id.page_badge_se);
					holder.nameView = (TextView) view.findViewById(R.id.name);
					holder.distanceView = (TextView) view.findViewById(R.id.distance);
					view.setTag(holder);
				} else {
					holder = (ViewHolder) view.getTag();
					// The recycled view was last bound to another like, so that like's entry is
					// removed before the view is mapped to the new one.
					imageViews.remove(holder.objectId); // Reset image view map
				}
				
				holder.objectId = like.getObjectId();
				// If the page has no place, the name is left empty and both texts fall back to the
				// page_title color.
				holder.nameView.setText(place != null ? place.getName() : null);
				if (place != null) {
					int color = place.getColor();
					holder.distanceView.setTextColor(color);
					holder.nameView.setTextColor(ColorUtils.titleColorFor(color));
				} else {
					int color = getResources().getColor(R.color.page_title);
					holder.distanceView.setTextColor(color);
					holder.nameView.setTextColor(ColorUtils.titleColorFor(color));
				}
				// The distance is worked out each time the row is bound, from the tracker's
				// current location.
				holder.distanceView.setText(DistanceFormatter.describeDistance(place, LocationTracker.getInstance().getCurrentLocation(), context));
				
				// Maps each like's objectId to the photo view that is currently showing it.
				imageViews.put(like.getObjectId(), holder.photo);
				bindPhoto(like.getPage(), holder.photo);
				bindBadge(like.getPage().getPageBadgeNW(), holder.badgeNw);
				bindBadge(like.getPage().getPageBadgeNE(), holder.badgeNe);
				bindBadge(like.getPage().getPageBadgeSW(), holder.badgeSw);
				bindBadge(like.getPage().getPageBadgeSE(), holder.badgeSe);
			} else if (item instanceof EmptySlot) {
				// Placeholder rows need no binding, so a recycled empty-row view is returned
				// unchanged.
				if (view == null) {
					view = inflater.inflate(R.layout.like_list_empty_item, null);
				}
			}
			return view;
		}
		
		/**
		 * Bind photo of page to image view
		 * 
		 * @param page
		 * @param imageView 
		 */
		private void bindPhoto(Page page, final ParseImageView imageView) {

			// Update the view
			ParseFile thumbnailFile = page.getThumbnail();
			// With no thumbnail the image is cleared, so a recycled view doesn't keep the previous
			// like's photo.
			if (thumbnailFile != null) {
				imageView.setParseFile(thumbnailFile);
				imageView.loadInBackground();
			} else {
				imageView.setImageBitmap(null);
			}
		}

		/**
		 * Bind badge details to view
		 * 
		 * @param pageBadge
		 * @param imageView
		 */
		private void bindBadge(PageBadge pageBadge, ParseImageView imageView) {
			ParseFile badgeImageFile;
			// A missing badge, or a badge without an image, clears the view for the same recycling
			// reason.
			if (pageBadge != null) {
				badgeImageFile = pageBadge.getImage333();
				if (badgeImageFile != null) {
					imageView.setParseFile(badgeImageFile);
					imageView.loadInBackground();
				} else {
					imageView.setImageBitmap(null);
				}
			} else {
				imageView.setImageBitmap(null);
			}
		}
		
		/**
		 * View holder for performance improvement
		 */
		private class ViewHolder  {
			/**
			 * The objectId of the like this row was last bound to. It is used to drop the stale
			 * imageViews entry when the view is reused.
			 */
			String objectId;
			ParseImageView photo;
			ParseImageView badgeNw;
			ParseImageView badgeNe;
			ParseImageView badgeSw;
			ParseImageView badgeSe;
			TextView nameView;
			TextView distanceView;
		}

		private HashMap<String,ParseImageView> imageViews = new HashMap<String, ParseImageView>(); 
	}

	
	private LikesAdapter getLikesAdapter() {
		// The cast holds because onCreateView always installs a LikesAdapter.
		return (LikesAdapter) getListAdapter();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Setup the context menu
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// The title counts the list view's own checked items, while the adapter keeps the
				// parallel map that deletion reads.
				mode.setTitle(getListView().getCheckedItemCount() + " Selected");
				getLikesAdapter().toggleSelection(position);
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
				case R.id.clear:
					// Deletes the likes, then ends the action mode, which clears the adapter's
					// selection. The screen closes when getCount reaches zero.
					getLikesAdapter().deleteSelected();
					mode.finish();
					if (getLikesAdapter().isEmpty()) {
						getActivity().finish();
					}
					return true;
				}
				// Any other menu item is left unhandled.
				return false;
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Returning true starts the action mode with the likes_list menu.
				mode.getMenuInflater().inflate(R.menu.likes_list, menu);
				return true;
			}
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Resets the adapter's map so the next action mode starts with nothing selected.
				getLikesAdapter().clearSelection();
				
			}
			
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Nothing changes here, so false tells the framework the menu needs no update.
				return false;
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_likes_list, container, false);	

		// A slotCount of 0 means no placeholder rows are added, so an empty list really has no
		// rows.
		setListAdapter(new LikesAdapter(LikesListFragment.this.getActivity(), 
				BoardwalkApplication.getInstance().getLikesManager(),
				0));
		// Lets this fragment add its select-all action to the activity's action bar.
		setHasOptionsMenu(true);
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.likes_list_fragment_actions, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		// Checking each position through the list view fires onItemCheckedStateChanged once per
		// row, which starts the action mode and fills the adapter's selection.
		case R.id.action_select_all:
			// Select all items
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			for (int i = 0; i < getListView().getAdapter().getCount(); i++) {
			      getListView().setItemChecked(i, true);
			}
			break;
		default:
			consumed = false;
		}
		// False passes unhandled items on to other handlers.
		return consumed;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object itemAtPosition = l.getItemAtPosition(position);
		// Only Like rows open a page.
		if (itemAtPosition instanceof Like) {
			Like like = (Like) itemAtPosition;
			
			// Trigger an intent to view the page
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(getActivity(), PageDetailActivity.class.getName());
			intent.putExtra("useSlideOutTransition", true);
			// The page is handed over through a static field rather than the intent, so it has to
			// be set before startActivity.
			PageDetailActivity.page = like.getPage();
			startActivity(intent);
			// Replaces the default transition with a slide in from the right, applied right after
			// startActivity.
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}
}
