/*
 * Feeds an endlessly scrolling pager with pages from PageManager, and acts as the chooser
 * PageHistory calls to pick each upcoming page. Positions wrap modulo the page list, so getCount
 * can report Integer.MAX_VALUE while getView and getItem map any position back into the list.
 * choose walks a cursor that persists between calls around the list to find the first page
 * PageManager deems eligible, then prefetches the next few. While the user has no likes, it
 * periodically substitutes a swipe instruction. refreshPages reloads the list, resets the history
 * and cursor, then notifies the listener.
 */
package net.belviren.boardwalkapp.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.Set;

import net.belviren.boardwalkapp.controller.LikesManager;
import net.belviren.boardwalkapp.controller.PageHistory;
import net.belviren.boardwalkapp.controller.PageManager;
import net.belviren.boardwalkapp.model.Page;

public class PageAdapter extends BaseAdapter implements PageHistory.PageChooser {
    private PageManager pageManager;
    private List<Page> pages;
    private PageHistory pageHistory;
    /**
     * Counts place pages chosen since the last swipe instruction; it is reset to zero whenever
     * likes exist.
     */
    int pageIndex = 0;
    /**
     * Number of place pages allowed before a swipe instruction; it grows by 10 after each
     * instruction, capped at 30.
     */
    int skipLimit = 7;
    int prefetchCount = 4;
    /**
     * Index of the next list entry choose examines; it is kept across calls and reduced modulo the
     * list size when used.
     */
    private int cursor = 0;
    private LikesManager likesManager;
    private Context context;
    private RefreshListener listener;

    public PageAdapter(PageManager pageManager, LikesManager likesManager, Context context) {
        this.context = context;
        this.pageManager = pageManager;
        this.likesManager = likesManager;
        this.pages = pageManager.getPages();
        this.pageHistory = new PageHistory(this);
    }

    public interface RefreshListener {
        void onRefresh(boolean hasError);
    }

    public void setListener(RefreshListener listener) {
        this.listener = listener;
    }

    public void clearListener(RefreshListener listener) {
        this.listener = null;
    }

    public void refreshPages(boolean hasError) {
        Log.d("HISTORY", "refreshPages");
        pages = pageManager.getPages();
        pageHistory.reset();
        cursor = 0;
        // The listener must already be set through setListener, otherwise this call throws
        // NullPointerException.
        listener.onRefresh(hasError);
    }

    // Wrap page index to within our array's bounds
    private int wrapIndex(int index) {
        // With an empty list this yields 0, and pageAt then returns null rather than indexing.
        return pages.size() == 0 ? 0 : index % pages.size();
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    // Currently never supplies a page; callers fall back to the page history.
    private Page filterPage(Page page) {
        return null;
    }

    public boolean hasQueuedPages() {
        return pageHistory.moveForward();
    }

    public boolean hasPendingPages() {
        return pageHistory.moveBack();
    }

    public Page nextPage() {
        Page nextPage = filterPage(null);
        if (nextPage == null) {
            nextPage = pageHistory.getCurrent();
        }
        return nextPage;
    }

    public void enqueuePage(Page page) {
        pageHistory.addPage(page);
    }

    public Page pageAfter(Page outgoing) {
        Page nextPage = filterPage(outgoing);
        if (nextPage == null) {
            // An outgoing instruction page keeps the history on its current page; a null or
            // ordinary outgoing page advances it.
            if (outgoing == null || !outgoing.isInstruction()) {
                nextPage = pageHistory.getNext();
            } else {
                nextPage = pageHistory.getCurrent();
            }
        }
        return nextPage;
    }

    /*
     * Used by PageHistory to choose the next upcoming page
     */
    @Override
    public Page choose(Set<Page> shown) {
        final int pageCount = pages.size();
        if (pageCount == 0) {
            return null;
        }

        Page chosenPage = null;
        // With skipLimit 7, after eight place pages (pageIndex 8 > 7) the ninth choice is the
        // swipe instruction. The limit then rises to 17, then 27, then stays at 30.
        if (!likesManager.hasLikes() && pageIndex > skipLimit) {
            chosenPage = pageManager.getSwipeInstruction();
            pageIndex = 0;
            skipLimit += 10;
            if (skipLimit > 30) {
                skipLimit = 30;
            }
        }
        // run through all pages to find a match
        for (int i = 0; chosenPage == null && i < pageCount; ++i) {
            Page p = pages.get(cursor % pageCount);
            if (pageManager.isEligible(p, shown)) {
                chosenPage = p;
            }
            ++cursor;
        }

        // Prefetches the four entries from the cursor onward, wrapping around; with fewer than
        // four pages, some are prefetched more than once.
        for (int i = 0; i < prefetchCount; i++) {
            Page p = pages.get((cursor + i) % pageCount);
            p.prefetch();
        }
        if (likesManager.hasLikes()) {
            pageIndex = 0;
        } else if (chosenPage != null && chosenPage.isPlacePage()){
            ++pageIndex;
        }

        return chosenPage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlacePageView pageView = null;
        // Re-use the page view if possible
        if (convertView != null && convertView instanceof PlacePageView) {
            pageView = (PlacePageView)convertView;
        }

        if (pageView == null) {
            pageView = new PlacePageView(context);
        }
        pageView.setPage(pageAt(wrapIndex(position)));
        return pageView;
    }

    @Override
    public int getCount() {
        // The count is effectively unbounded so swiping never reaches an end; wrapIndex folds each
        // position back into the list.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        return pageAt(wrapIndex(position));
    }

    public boolean isPageAllowed(final Page page, Set<Page> shown) {
        // A null page always counts as allowed.
        return page == null || pageManager.isEligible(page, shown);
    }

    private Page pageAt(int index) {
        return pages.isEmpty() ? null : pages.get(index);
    }
}
