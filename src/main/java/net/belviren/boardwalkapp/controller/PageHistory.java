/*
 * Keeps a list of pages with a cursor at the current one, supporting back and forward moves. Pages
 * ahead of the cursor are supplied lazily. Reading the current or next page first fills either
 * empty slot by asking the PageChooser, which is passed the last ten pages of the list so it can
 * avoid them.
 */
package net.belviren.boardwalkapp.controller;

import android.util.Log;

import net.belviren.boardwalkapp.model.Page;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class PageHistory {

    private int index;
    private PageChooser chooser;

    public interface PageChooser {
        Page choose(Set<Page> shown);
    }

    private List<Page> history;

    public PageHistory(PageChooser chooser) {
        Log.d("HISTORY", "NEW PAGE HISTORY");
        this.chooser = chooser;
        history = new LinkedList<>();
    }

    public void reset() {
        history.clear();
        index = 0;
    }

    public Page getPrevious() {
        return (index == 0) ? null : history.get(index - 1);
    }

    public Page getCurrent() {
        fillGaps();
        return currentAt();
    }

    public Page getNext() {
        fillGaps();
        return nextAt();
    }

    private Page currentAt() {
        if (index+1 > history.size()) return null;
        return history.get(index);
    }

    private Page nextAt() {
        if (index+2 > history.size()) return null;
        return history.get(index+1);
    }

    public boolean moveForward() {
        if (getNext() != null) {
            index++;
            return true;
        } else {
            return false;
        }
    }

    public boolean canGoBack() {
        return getPrevious() != null;
    }

    public boolean moveBack() {
        if (canGoBack()) {
            index--;
            return true;
        }
        return false;
    }

    public Set<Page> getRecentPages() {
        Set<Page> shown;
        int size = history.size();
        if (size == 0) {
            shown = new HashSet<>();
        } else {
            int max = 10;
            int windowSize = Math.min(max, size);
            // The window is the tail of the list, not the pages around the cursor; a 25-page
            // history passes pages 15 to 24.
            shown = new HashSet<>(history.subList(size - windowSize, size));
        }
        return shown;
    }

    /**
     * Inserts before the current page and shifts the cursor, so the current page stays current and
     * the new one becomes the previous one. Example: [A, B] at index 0 becomes [X, A, B] at index
     * 1.
     */
    public void addPage(Page page) {
        history.add(index, page);
        index++;
    }

    private Page chooseNext() {
        return chooser.choose(getRecentPages());
    }

    /**
     * When the chooser returns null the slot stays empty and the getter returns null.
     */
    private void fillGaps() {
        if (currentAt() == null) {
            Page page = chooseNext();
            if (page != null) history.add(page);
        }
        if (nextAt() == null) {
            Page page = chooseNext();
            if (page != null) history.add(page);
        }
    }
}
