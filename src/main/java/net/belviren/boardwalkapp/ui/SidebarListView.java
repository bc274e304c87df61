/*
 * Shows the user's liked pages in a single-choice list, with each row showing a thumbnail, four
 * corner badges and the place name. Likes come lazily from the app's LikesManager through the
 * inner PageListAdapter and stay cached until notifyDataSetChanged drops them. Taps go through
 * selectedPosition: a first tap on a row selects it and tells MainFragment, and a second tap on
 * the same row opens that page's detail. selectLike lets MainFragment highlight a like from
 * outside, so mainFragment must be set before any row is tapped.
 */
package net.belviren.boardwalkapp.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.belviren.boardwalkapp.R;
import net.belviren.boardwalkapp.controller.BoardwalkApplication;
import net.belviren.boardwalkapp.controller.LikesManager;
import net.belviren.boardwalkapp.model.Like;
import net.belviren.boardwalkapp.model.Page;
import net.belviren.boardwalkapp.model.PageBadge;
import net.belviren.boardwalkapp.model.Place;
import net.belviren.boardwalkapp.util.ColorUtils;

public class SidebarListView extends ListView {

    public void setMainFragment(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }
    /**
     * Used on every item tap without a null check, so setMainFragment has to be called before the
     * user can tap a row.
     */
    MainFragment mainFragment;

    private PageListAdapter adapter;

    public SidebarListView(Context context) {
        super(context);
        setupAdapter();
    }

    public SidebarListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAdapter();
    }

    public SidebarListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupAdapter();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SidebarListView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setupAdapter();
    }

    public PageListAdapter getLikesListAdapter() {
        return adapter;
    }

    public void scrollToTop() {
        // Posted so that clearing choices and scrolling run after any pending layout pass.
        post(new Runnable() {
            public void run() {
                clearChoices();
                selectedPosition = -1;
                smoothScrollToPosition(0);
            }
        });
    }

    /**
     * Position of the row that is currently selected, or -1 for none; a tap on the row that
     * matches it opens the page detail instead of selecting it again.
     */
    int selectedPosition = -1;

    /**
     * Find the specified page in the list and highlight it
     */
    public void selectLike(Like like) {

        // A null like only clears a selection that exists.
        if (like == null) {
            if (selectedPosition != -1) {
                clearSelection();
            }
        } else {
            // Matched by objectId, so an equal like from another source still finds its row; if it
            // is not in the list the selection is cleared.
            final int index = adapter.indexOf(like);
            if (index >= 0) {
                // Posted so the new selection is applied after the list has laid out its rows.
                post(new Runnable() {
                    public void run() {
                        setSelection(index);
                        smoothScrollToPosition(index);
                        setItemChecked(index, true);
                        selectedPosition = index;
                    }
                });
            } else {
                clearSelection();
            }
        }
    }

    private void clearSelection() {
        clearChoices();
        // Asks for a new layout so the rows redraw without the checked state.
        requestLayout();
        selectedPosition = -1;
    }

    /**
     * Called from every constructor, so each instance gets its own adapter bound to the shared
     * LikesManager.
     */
    public void setupAdapter() {

        adapter = new PageListAdapter(getContext(), BoardwalkApplication.getInstance().getLikesManager());
        setAdapter(adapter);

        setFocusableInTouchMode(true);
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // A second tap on the selected row opens the detail for that like's page, reported
                // with the "Sidebar Tap" source.
                if (position == selectedPosition) {
                    Like like = adapter.getLike(position);
                    if (like != null) {
                        Page page = like.getPage();
                        SidebarListView.this.mainFragment.showPageDetail(page, "Sidebar Tap");
                    }
                } else {
                    SidebarListView.this.post(new Runnable() {
                        public void run() {
                            smoothScrollToPosition(position);
                            setSelection(position);
                        }
                    });
                    // The fragment is told about the new like right away, while the scroll itself
                    // waits for the posted runnable.
                    SidebarListView.this.mainFragment.selectLike(adapter.getLike(position));
                }
                // Recorded in both branches, so after opening a detail a further tap on the same
                // row opens it again.
                selectedPosition = position;
            }
        });
    }

    public class PageListAdapter extends BaseAdapter implements ListAdapter {

        private final Context context;
        private final LikesManager dataStore;
        private LayoutInflater inflater;
        private List<Like> likes;
        private HashMap<String, ImageView> imageCache = new HashMap<String, ImageView>();
        private int checkedPosition;

        public PageListAdapter(Context context, LikesManager dataStore) {
            this.context = context;
            this.dataStore = dataStore;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Loads the list if needed, then scans it in order comparing objectIds; returns the first
         * match or -1.
         */
        public synchronized int indexOf(Like like) {
            getLikes();
            for (int i = 0; i < likes.size(); i++) {
                if (likes.get(i).getObjectId().equals(like.getObjectId())) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Copies the sorted likes from the store on first use and reuses that copy until
         * notifyDataSetChanged sets it back to null.
         */
        public synchronized List<Like> getLikes() {
            if (likes == null) {
                likes = new ArrayList<Like>();
                likes.addAll(dataStore.getSortedLikes());
            }
            return likes;
        }

        /**
         * Dropping the cache forces a reload on the next call, and the selection is reset because
         * positions may point to different likes after a reload.
         */
        @Override
        public synchronized void notifyDataSetChanged() {
            likes = null;
            checkedPosition = -1;
            selectedPosition = -1;
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return getLikes().size();
        }

        public Like getLike(int i) {
            return getLikes().get(i);
        }

        @Override
        public Object getItem(int i) {
            return getLikes().get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public synchronized boolean isEnabled(int i) {
            // Rows count as enabled whenever the list holds any likes.
            return !getLikes().isEmpty();
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        /**
         * Reuses recycled rows through a ViewHolder stored as the row tag and sets every field
         * again, because a recycled row still shows the last like it held.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            Object item = getLikes().get(position);
            if (item instanceof Like) {

                Like like = (Like) item;
                Page page = like.getPage();
                Place place = page.getPlace();

                ViewHolder viewHolder;
                if (row == null) {
                    row = inflater.inflate(R.layout.sidebar_list_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.selectionBorder = row.findViewById(R.id.selection_border);
                    viewHolder.photo = (ParseImageView) row.findViewById(R.id.page_photo);
                    viewHolder.badgeNw = (ParseImageView) row.findViewById(R.id.page_badge_nw);
                    viewHolder.badgeNe = (ParseImageView) row.findViewById(R.id.page_badge_ne);
                    viewHolder.badgeSw = (ParseImageView) row.findViewById(R.id.page_badge_sw);
                    viewHolder.badgeSe = (ParseImageView) row.findViewById(R.id.page_badge_se);
                    viewHolder.nameView = (TextView) row.findViewById(R.id.name);
                    row.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) row.getTag();
                }
                viewHolder.objectId = like.getObjectId();
                // With no place the name is cleared rather than left from a recycled row.
                viewHolder.nameView.setText(place != null ? place.getName() : null);

                if (place != null) {
                    int color = place.getColor();
                    viewHolder.nameView.setTextColor(ColorUtils.contrastColor(color));
                } else {
                    // Pages without a place fall back to the page_title color resource for the
                    // contrast calculation.
                    int color = getResources().getColor(R.color.page_title);
                    viewHolder.nameView.setTextColor(ColorUtils.contrastColor(color));
                }

                loadPhoto(like.getPage(), viewHolder.photo);
                loadBadge(like.getPage().getPageBadgeNW(), viewHolder.badgeNw);
                loadBadge(like.getPage().getPageBadgeNE(), viewHolder.badgeNe);
                loadBadge(like.getPage().getPageBadgeSW(), viewHolder.badgeSw);
                loadBadge(like.getPage().getPageBadgeSE(), viewHolder.badgeSe);
            }

            return row;
        }

        /**
         * Uses the page thumbnail rather than the best photo; when it is missing the bitmap is
         * cleared so a recycled row drops its old image.
         */
        private void loadPhoto(Page page, ParseImageView imageView) {
            ParseFile image = page.getThumbnail();
            if (image != null) {
                imageView.setParseFile(image);
                imageView.loadInBackground();
            } else {
                imageView.setImageBitmap(null);
            }
        }

        /**
         * Clears the corner view when either the badge or its image is missing, for the same
         * recycling reason.
         */
        private void loadBadge(PageBadge pageBadge, ParseImageView imageView) {
            if (pageBadge != null) {
                ParseFile image = pageBadge.getImage333();
                if (image != null) {
                    imageView.setParseFile(image);
                    imageView.loadInBackground();
                } else {
                    imageView.setImageBitmap(null);
                }
            } else {
                imageView.setImageBitmap(null);
            }
        }

        /**
         * Holds the row's looked-up views so findViewById runs only when a row is first inflated.
         */
        private class ViewHolder {
            String objectId;
            View selectionBorder;
            ParseImageView photo;
            TextView nameView;
            ParseImageView badgeNw;
            ParseImageView badgeNe;
            ParseImageView badgeSw;
            ParseImageView badgeSe;
        }
    }

}
