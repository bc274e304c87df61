/*
 * Shows pages as a stack of cards. The top card follows a horizontal finger drag with a tilt and a
 * yes or no overlay, while the cards beneath grow and rise toward its place. On release the top
 * card either flies off to the side, after which the views rotate so the card below becomes
 * current, or it animates back to rest. A move state, reported to a PageChangeListener, gates the
 * other work. Adapter reloads requested during an animation are deferred through updatePending and
 * run when it ends, and pages fetched from the application's PageManager are queued and dropped
 * onto the stack only while idle. D-pad and Tab keys move focus among the card's children or, at
 * the edge of the card, swipe to another page.
 */
package net.belviren.boardwalkapp.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.view.KeyEventCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.BaseAdapter;

import java.util.HashSet;

import net.belviren.boardwalkapp.R;
import net.belviren.boardwalkapp.controller.BoardwalkApplication;
import net.belviren.boardwalkapp.controller.PageManager;
import net.belviren.boardwalkapp.model.Page;
import net.belviren.boardwalkapp.util.AppInitializer;

/**
 * Implements PageAdapter.RefreshListener so that the adapter set in setAdapter can ask for a
 * rebind through onRefresh.
 */
public class SwipePager extends ViewGroup implements PageAdapter.RefreshListener {
    private static final String TAG = "SwipePager";
    /**
     * Scale step per slot: a card one slot behind the top is drawn 3% narrower (scaleX 0.97), and
     * two slots behind 6% narrower (0.94).
     */
    private static final float PUSH_RATIO = 0.03f;
    /**
     * Two slots' worth of shrink; the third card behind the top stays at 0.94 width whatever the
     * swipe progress.
     */
    private static final float EVEN_PUSH_RATIO = PUSH_RATIO * 2f;
    /**
     * Layer types and View.setLayerType exist from API 11 on, so setHardwareLayer and
     * clearHardwareLayers do nothing below that level.
     */
    private static final boolean hasLayerSupport = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    /**
     * Quintic ease-out: with f = t - 1 it returns f^5 + 1, so t = 0 gives 0, t = 1 gives 1, and t
     * = 0.5 already gives 0.96875. Cards move fast at first and slow into place.
     */
    private static final Interpolator swipeInterpolator = new Interpolator() {
        public float getInterpolation(float input) {
            float f = input - 1.0f;
            return f * (f * f * f * f) + 1.0f;
         }
    };
    // move states reported to PageChangeListener.onMoveStateChanged
    static final int MOVE_IDLE = 0;
    /**
     * DRAGGING is set on touch down or once horizontal movement passes the slop, ANIMATING by the
     * swipe listeners, LOADING by insertNewPage and SCROLLING once vertical movement passes the
     * slop.
     */
    private static final int MOVE_DRAGGING = 1;
    private static final int MOVE_ANIMATING = 2;
    private static final int MOVE_LOADING = 3;
    private static final int MOVE_SCROLLING = 4;
    /**
     * After construction only setMoveState writes this, so each real change reaches the listener;
     * reloadPages and loadNextPage act only when it is MOVE_IDLE.
     */
    private int moveState;
    /**
     * -1 means no pointer is tracked; set on down and on pointer changes, cleared on up or cancel.
     */
    private int activePointerId = -1;
    private AdapterChangeListener adapterChangeListener;
    private PageChangeListener pageChangeListener;
    private PageAdapter adapter;
    /**
     * Set by reloadPages when called outside MOVE_IDLE; the settle, advance and insert animation
     * ends check it and run the reload once the state is idle again.
     */
    private boolean updatePending;
    /**
     * True when the last drag step left the card more than half its width off centre; one of the
     * two ways a release commits a swipe.
     */
    private boolean passedHalfway;
    /**
     * Touch-down position; the release distance that decides fling or tap is measured from downX.
     */
    private float downX;
    private float downY;
    /**
     * Position of the previous event; dragCurrentPage moves the card by the difference from it,
     * then overwrites it.
     */
    private float lastX;
    private float lastY;
    private int pageSpacing;
    private int maxGutterPx;
    private int gutter;
    /**
     * Exact height spec from the last onMeasure, the card height every child was measured with.
     */
    private int childHeightSpec;
    /**
     * currentView is the top card and the other three lie below it in stack order; initialize adds
     * them so that child order matches that order.
     */
    private PlacePageView currentView;
    private PlacePageView nextView;
    private PlacePageView secondNextView;
    private PlacePageView thirdNextView;
    /**
     * Touch thresholds in pixels, derived from screen density in initialize.
     */
    private int minSwipeDistance;
    private boolean isVerticalScroll;
    private boolean isDragging;
    private int maxTapDistance;
    private int touchSlop;
    private int maxFlingVelocity;
    private int minFlingVelocity;
    private VelocityTracker velocityTracker;
    /**
     * 1 when the card is dragged right, -1 when left, 0 when centred; forced to 0 on release when
     * the card should settle back.
     */
    private int swipeDirection;
    /**
     * Scratch rectangle reused by moveFocus for both of its computeRelativeRect calls.
     */
    private final Rect focusRect;
    /**
     * While true, onInterceptTouchEvent leaves non-down events to the children; every reset path
     * clears it.
     */
    private boolean touchBlocked;
    {
        // Runs before the constructor bodies call initialize, so the state is idle and focusRect
        // exists from the start.
        moveState = MOVE_IDLE;
        focusRect = new Rect();
    }
    /**
     * Used when the card settles back. At start the overlays of the top card are cleared at once
     * so the yes or no tint does not linger while it returns.
     */
    private Animator.AnimatorListener settleListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
            setMoveState(MOVE_ANIMATING);
            resetOverlays(currentView);
        }
        @Override
        public void onAnimationEnd(Animator animation) {
            resetViewTransforms();
            // The state must be idle before reloadPages or loadNextPage, since both do nothing or
            // defer while the pager moves.
            setMoveState(MOVE_IDLE);
            if (updatePending) {
                reloadPages(false);
            }
            else {
                loadNextPage();
            }
        }
    };
    /**
     * Used when the card flies out; finishAdvance swaps the views once the card is off screen.
     */
    private Animator.AnimatorListener advanceListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
            setMoveState(MOVE_ANIMATING);
        }
        @Override
        public void onAnimationEnd(Animator animation) {
            finishAdvance();
        }
    };
    /**
     * True until the first onLayout, and again after each attach; setAdapter reads it to choose
     * between reloading now and waiting for layout.
     */
    private boolean layoutPending = true;

    public SwipePager(Context context) {
        super(context);
        initialize();
    }

    public SwipePager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Reads density-scaled thresholds, creates the four card views and puts the back cards into
     * their resting stacked pose.
     */
    void initialize() {
        // ViewGroups skip their own drawing by default; this turns it back on. Focus goes to a
        // child first and to the pager only when no child takes it.
        setWillNotDraw(false);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);
        Context context = getContext();
        ViewConfiguration configuration = ViewConfiguration.get(context);
        Resources res = context.getResources();
        final float density = res.getDisplayMetrics().density;
        // At density 2, for example, a fling needs 800 px/s, a swipe 50 px, a tap must stay under
        // 4 px and the gutter cap is 32 px.
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        minFlingVelocity = (int) (400 * density);
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        minSwipeDistance = (int) (25 * density);
        maxTapDistance = (int) (2 * density);
        pageSpacing = (int) (2 * density);
        maxGutterPx = (int) (16 * density);
        // Later children draw on top, so the order of addView calls puts thirdNextView at the
        // bottom of the stack and currentView on top.
        thirdNextView = new PlacePageView(getContext());
        addView(thirdNextView);
        secondNextView = new PlacePageView(getContext());
        addView(secondNextView);
        nextView = new PlacePageView(getContext());
        addView(nextView);
        currentView = new PlacePageView(getContext());
        addView(currentView);
        // Places the back cards at their percent-0 offsets and scales before anything is shown.
        resetViewTransforms();
    }

    /**
     * Repeating the current state is a no-op and sends no callback.
     */
    private void setMoveState(int newState) {
        if (moveState != newState) {
            moveState = newState;
            if (pageChangeListener != null) {
                pageChangeListener.onMoveStateChanged(newState);
            }
        }
    }

    /**
     * Returns the BaseAdapter currently in use to provide pages to the view pager.
     */
    public BaseAdapter getAdapter() {
        return adapter;
    }

    /**
     * Sets a new PageAdapter.  The adapter supplies the pages to be displayed in place of the current view, as well as
     * successive pages.
     *
     * @param adapter the new adapter
     */
    public void setAdapter(PageAdapter adapter) {
        // The old adapter stops calling back into this pager before the new one is installed.
        if (this.adapter != null) {
            this.adapter.clearListener(this);
        }
        PageAdapter oldAdapter = this.adapter;
        this.adapter = adapter;
        if (this.adapter != null) {
            adapter.setListener(this);
            // Before the first layout pass, only a layout is requested; after one, pages are
            // rebound from the new adapter at once. Either way layoutPending is raised again.
            boolean wasFirstLayout = layoutPending;
            layoutPending = true;
            if (!wasFirstLayout) {
                reloadPages(false);
            }
            else {
                requestLayout();
            }
        }
        // The listener hears only of a real change of adapter instance, including a change to
        // null.
        if (adapterChangeListener != null && oldAdapter != adapter) {
            adapterChangeListener.onAdapterChanged(oldAdapter, adapter);
        }
    }

    private void notifyPageInserted(Page page) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageInserted(page);
        }
    }
    private void notifyTaggedPageShown(Page page) {
        if (pageChangeListener != null) {
            pageChangeListener.onTaggedPageShown(page);
        }
    }
    private void notifyPageSelected(Page page) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(page);
        }
    }
    private void notifyPageTapped(Page page) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageTapped(page);
        }
    }
    private void notifyPageTransition(Page currentView, int swipeDirection) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageTransition(currentView, swipeDirection);
        }
    }
    private void notifyScrolled(float y, float distance) {
        if (pageChangeListener != null) {
            pageChangeListener.onScrolled(y, distance);
        }
    }

    /**
     * Sets a listener used to detect changes in the current page or scrolling state.
     *
     * @param pageChangeListener the new listener
     */
    public void setOnPageChangeListener(PageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    /**
     * Asks the view pager to rebind its pages from the adapter.
     *
     * @param avoidAnimation if true, the current page is replaced by the adapter's next page
     * even if it could be kept.
     */
    @Override
    public void onRefresh(boolean avoidAnimation) {
        reloadPages(avoidAnimation);
        requestLayout();
    }

    /**
     * Binds the page to the given view, or to a new one when null. A view created here is not
     * added as a child; finishAdvance passes the outgoing current view, which already is one.
     */
    private PlacePageView obtainPageView(Page page, PlacePageView reuseView) {
        if (reuseView == null) {
            reuseView = new PlacePageView(getContext());
        }
        reuseView.setPage(page);
        return reuseView;
    }

    /**
     * Runs when the fly-out animation ends. The card that was second becomes current and the
     * outgoing card is rebound as the page after it. Locked on the pager like reloadPages.
     */
    synchronized void finishAdvance() {
        adapter.hasQueuedPages();
        PlacePageView discardView = currentView;
        currentView = nextView;
        // Child order before was third, second, next, current; after this it is third, second, old
        // current, new current, so the recycled view already sits directly under the new top card.
        currentView.bringToFront();
        // The outgoing view is recycled as the new next view, bound to the page after the new
        // current one. The view count stays fixed after a swipe.
        nextView = obtainPageView(adapter.pageAfter(currentView.page), discardView);
        // Idle is set before the selection callback and the reload, since reloadPages would defer
        // again if the state were still ANIMATING.
        setMoveState(MOVE_IDLE);
        notifyPageSelected(currentView.page);
        if (updatePending) {
            reloadPages(false);
        }
        else {
            // The recycled view still carries the off-screen translation and tilt of the fly-out;
            // this puts every card back into its stacked pose.
            resetViewTransforms();
            loadNextPage();
        }
    }

    /**
     * Rebinds the current and next views from the adapter, keeping the current page if the adapter still allows it.
     */
    synchronized void reloadPages(boolean includePending) {
        // While the pages move, the reload is deferred until their animation ends.
        if (moveState != MOVE_IDLE) {
            updatePending = true;
            return;
        }
        // The page on screen is kept unless includePending is set, there is none yet, or the
        // adapter no longer allows it (checked with an empty set); otherwise the adapter's next
        // page takes its place.
        Page discardPage = currentView != null ? currentView.page : null;
        Page currentPage = (includePending || discardPage == null
                || !adapter.isPageAllowed(discardPage, new HashSet<>()))
                ? adapter.nextPage() : discardPage;
        if (currentView.page != currentPage) {
            // A first page is bound with bindPage(page, true); later changes use setPage. When the
            // page is unchanged the current view is not touched.
            if (discardPage == null) {
                currentView.bindPage(currentPage, true);
            }
            else {
                currentView.setPage(currentPage);
            }
        }
        // The next card is always rebound, so it follows the adapter even when the top page stays.
        Page nextPage = adapter.pageAfter(currentPage);
        nextView.setPage(nextPage);
        updatePending = false;
        setMoveState(MOVE_IDLE);
        notifyPageSelected(currentView.page);
        loadNextPage();
    }

    /**
     * Clears translation, tilt, scale and overlays on all four cards, then lays the back cards out
     * at swipe progress 0.
     */
    private void resetViewTransforms() {
        resetViewTransform(currentView);
        resetViewTransform(nextView);
        resetViewTransform(secondNextView);
        resetViewTransform(thirdNextView);
        setNextViewsBySwipePercent(0f);
    }

    /**
     * Undoes every property dragCurrentPage and animateSwipe change, except the pivot, which does
     * not affect an unrotated, unscaled view.
     */
    private void resetViewTransform(View view) {
        ViewCompat.setTranslationX(view, 0f);
        ViewCompat.setTranslationY(view, 0f);
        ViewCompat.setRotation(view, 0f);
        ViewCompat.setScaleX(view, 1f);
        resetOverlays(view);
    }

    private void resetOverlays(View view) {
        setOverlayAlpha(view, 0f, 0f);
    }
    /**
     * Views that are not an OverlayHost are left alone; a host that reports no overlays gets both
     * alphas forced to 0.
     */
    private void setOverlayAlpha(View view, float noAlpha, float yesAlpha) {
        if (view instanceof OverlayHost) {
            OverlayHost host = (OverlayHost) view;
            if (host.hasOverlays()) {
                ViewCompat.setAlpha(host.getNoOverlay(), noAlpha);
                ViewCompat.setAlpha(host.getYesOverlay(), yesAlpha);
            }
            else {
                ViewCompat.setAlpha(host.getNoOverlay(), 0f);
                ViewCompat.setAlpha(host.getYesOverlay(), 0f);
            }
        }
    }

    /**
     * Progress is doubled and capped, so the back cards reach their promoted pose when the top
     * card is half way out. At percent 0.25 they are half way: the next card's scaleX is 1 - (0.03
     * - 0.015) = 0.985.
     */
    private void setNextViewsBySwipePercent(float percent) {
        float adjustedPercent = Math.min(1f, percent * 2f);
        PlacePageView view1 = nextView;
        ViewCompat.setTranslationY(view1, (float) computeTranslation(1, adjustedPercent));
        ViewCompat.setScaleX(view1, computeScale(1, adjustedPercent));
        PlacePageView view2 = secondNextView;
        ViewCompat.setTranslationY(view2, (float) computeTranslation(2, adjustedPercent));
        ViewCompat.setScaleX(view2, computeScale(2, adjustedPercent));
        PlacePageView view3 = thirdNextView;
        ViewCompat.setTranslationY(view3, (float) computeTranslation(3, adjustedPercent));
        ViewCompat.setScaleX(view3, computeScale(3, adjustedPercent));
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only the superclass state is saved; position stays 0 and pagerState null.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A reattached pager waits for a fresh layout before setAdapter may reload directly.
        layoutPending = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A first size is set so that getMeasuredWidth below can be read; the final call at the
        // end replaces it.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));
        int totalWidth = getMeasuredWidth();
        // One tenth of the width, capped at 16 dp: a 1080 px wide pager at density 3 gets min(108,
        // 48) = 48 px.
        gutter = Math.min(totalWidth / 10, maxGutterPx);
        int width = totalWidth - getPaddingLeft() - getPaddingRight();
        // Height is the full width plus the info area: 1080 px wide with a 300 px dimension gives
        // 1380 px.
        final int pagerHeight = totalWidth + (int) getResources().getDimension(R.dimen.magazine_info_height);
        int height = pagerHeight - getPaddingTop() - getPaddingBottom();
        final int count = getChildCount();
        childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
        // The final size overrides the one measured above. The view is square by its width, plus
        // the info area below it, the height the children were measured against.
        setMeasuredDimension(totalWidth, pagerHeight);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // All children are laid out on the same padded top-left corner; the stacked look comes
        // only from translations and scales.
        final int count = getChildCount();
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childLeft = paddingLeft;
                int childTop = paddingTop;
                int childRight = childLeft + child.getMeasuredWidth();
                int childBottom = childTop + child.getMeasuredHeight();
                child.layout(childLeft, childTop,
                        childRight, childBottom);
            }
        }
        layoutPending = false;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Up and cancel end every gesture here: flags, pointer and velocity tracker are reset and
        // the event goes on to the children.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            isDragging = false;
            isVerticalScroll = false;
            touchBlocked = false;
            activePointerId = -1;
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            return false;
        }
        // Once a drag or vertical scroll is under way the pager takes the rest of the gesture; a
        // blocked touch is left to the children.
        if (action != MotionEvent.ACTION_DOWN) {
            if (isDragging) {
                Log.d(TAG, "Intercept returning true!");
                return true;
            }
            if (isVerticalScroll) {
                Log.d(TAG, "Intercept returning true!");
                return true;
            }
            if (touchBlocked) {
                Log.d(TAG, "Intercept returning false!");
                return false;
            }
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Down is recorded even when a child will take it, so a later drag starts from the
                // true touch point.
                downX = ev.getX();
                lastX = downX;
                downY = ev.getY();
                lastY = downY;
                // Remember where the motion event started
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                touchBlocked = false;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                handlePointerUp(ev);
                break;
            }
        }
        // The tracker is fed from here as well, so fling velocity covers events seen before the
        // pager took the gesture.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        // Only an already running drag is intercepted; isDragging is set true by onTouchEvent.
        return isDragging;
    }

     /**
      * Scale of a back card at a given progress: slot 1 goes from 0.97 to 1.0, slot 2 from 0.94 to
      * 0.97, slot 3 stays 0.94. Other slots keep 1.0.
      */
     private float computeScale(int position, float percent) {
        float result = 1.0f;
        switch (position) {
            case 1:
                // next view
                result -= (PUSH_RATIO - PUSH_RATIO * percent);
                break;
            case 2:
                // next view + 1
                result -= (EVEN_PUSH_RATIO - PUSH_RATIO * percent);
                break;
            case 3:
                // next view + 2
                result -= EVEN_PUSH_RATIO;
                break;
        }
        return result;
    }

    /**
     * Vertical offset of a back card, in whole pixels. With a 10 px step, slot 1 goes from 10 to
     * 0, slot 2 from 20 to 10 and slot 3 stays at 20, so each card rises into the place of the one
     * above.
     */
    private int computeTranslation(int position, float percent) {
        int result = 0;
        // The step is the pixel value AppInitializer.dpToPx returns for 5, looked up on every
        // call.
        int smallOffsetPx = AppInitializer.dpToPx(getContext().getResources(), 5);
        // Inverted so that progress 1 gives the smallest offset; the int casts below truncate
        // toward zero.
        percent = 1f - percent;
        switch (position) {
            case 1:
                // next view
                result = (int) (smallOffsetPx * percent);
                break;
            case 2:
                // next view + 1
                result = smallOffsetPx + (int) (smallOffsetPx * percent);
                break;
            case 3:
                // next view + 2
                result = smallOffsetPx * 2;
                break;
        }
        return result;
    }

    private void onTap() {
        notifyPageTapped(currentView.page);
    }

    private void animateSwipe(final int swipeEndDirection) {
        // The views are captured now, so the animators keep acting on these cards even after
        // finishAdvance reassigns the fields.
        final PlacePageView animateCurrentView = currentView;
        final PlacePageView animateNextView = nextView;
        final PlacePageView animateSecondNextView = secondNextView;
        AnimatorSet animatorSet = new AnimatorSet();
        switch (swipeEndDirection) {
            // Settle back: tilt and sideways offset return to 0 and the two cards below return to
            // their progress-0 pose, over 400 ms; settleListener finishes up.
            case 0: {
                animatorSet.playTogether(ObjectAnimator.ofFloat(animateCurrentView, "rotation",
                                ViewCompat.getRotation(animateCurrentView), 0f),
                        ObjectAnimator.ofFloat(animateCurrentView, "translationX",
                                ViewCompat.getTranslationX(animateCurrentView), 0f),
                        ObjectAnimator.ofFloat(animateNextView, "scaleX",
                                ViewCompat.getScaleX(animateNextView), computeScale(1, 0f)),
                        ObjectAnimator.ofFloat(animateNextView, "translationY",
                                ViewCompat.getTranslationY(animateNextView), computeTranslation(1, 0f)),
                        ObjectAnimator.ofFloat(animateSecondNextView, "scaleX",
                                ViewCompat.getScaleX(animateSecondNextView), computeScale(2, 0f)),
                        ObjectAnimator.ofFloat(animateSecondNextView, "translationY",
                                ViewCompat.getTranslationY(animateSecondNextView), computeTranslation(2, 0f)));
                animatorSet.setDuration(400L);
                animatorSet.addListener(settleListener);
                animatorSet.setInterpolator(swipeInterpolator);
                animatorSet.start();
                break;
            }
            // Fly out: the top card slides a full width in the given direction, keeping its tilt,
            // while the two cards below take the promoted pose, over 300 ms; advanceListener swaps
            // the views.
            case 1:
            case -1: {
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(animateCurrentView, "translationX",
                                ViewCompat.getTranslationX(animateCurrentView), getWidth() * swipeEndDirection),
                        ObjectAnimator.ofFloat(animateNextView, "scaleX",
                                ViewCompat.getScaleX(animateNextView), computeScale(1, 1f)),
                        ObjectAnimator.ofFloat(animateNextView, "translationY",
                                ViewCompat.getTranslationY(animateNextView), computeTranslation(1, 1f)),
                        ObjectAnimator.ofFloat(animateSecondNextView, "scaleX",
                                ViewCompat.getScaleX(animateSecondNextView), computeScale(2, 1f)),
                        ObjectAnimator.ofFloat(animateSecondNextView, "translationY",
                                ViewCompat.getTranslationY(animateSecondNextView), computeTranslation(2, 1f)));
                animatorSet.setDuration(300L);
                animatorSet.addListener(advanceListener);
                animatorSet.setInterpolator(swipeInterpolator);
                animatorSet.start();
                break;
            }
        }
        // Reported when the animation starts, so the page passed is still the outgoing one.
        notifyPageTransition(currentView.page, swipeEndDirection);
    }

    /**
     * Both the distance and the velocity must pass their thresholds: at density 2, a 60 px move at
     * 900 px/s is a fling, while 60 px at 700 px/s is not.
     */
    private boolean isFlingSwipe(int velocityX, int swipeDistanceX) {
        return Math.abs(swipeDistanceX) > minSwipeDistance &&
                Math.abs(velocityX) > minFlingVelocity;
    }

    /**
     * Velocity plays no part; only a net horizontal travel under 2 dp counts.
     */
    private boolean isTap(int velocityX, int swipeDistanceX) {
        return Math.abs(swipeDistanceX) < maxTapDistance;
    }

    /**
     * Passes the raw x and y coordinates as the two arguments of onScrolled.
     */
    private void notifyVerticalDrag(float x, float distance) {
        notifyScrolled(x, distance);
    }

    /**
     * Moves the top card by the finger's latest step and derives tilt, overlay, direction and the
     * halfway flag from its offset.
     */
    private void dragCurrentPage(float x, float y) {
        // Positive when the finger moved left, so subtracting it below moves the card with the
        // finger.
        float dx = lastX - x;
        float dy = lastY - y;
        lastX = x;
        lastY = y;
        currentView.bringToFront();
        float currentX = ViewCompat.getTranslationX(currentView);
        // Progress comes from the offset before this step, so flags and tilt lag the card by one
        // event.
        float percent = currentX / getMeasuredWidth();
        // A hardware layer lets each drag step redraw the card without repainting its content;
        // resetTouchState removes it.
        setHardwareLayer(currentView, true);
        // Up to 15 degrees at a full width of offset, signed with the direction.
        float rotation = 15f * percent;
        // Vertical offset of the rotated card's top edge: height * (1 - cos(rotation)). For a 1000
        // px tall view at 15 degrees this is about 34 px. It feeds the ViewCompat.setY call
        // below.
        float radius = (float) (getMeasuredHeight() - getMeasuredHeight() * Math.cos(rotation * Math.PI / 180.0));
        // Pivot at the bottom centre, so the card swings like a card pinned at its base.
        ViewCompat.setPivotX(currentView, currentView.getMeasuredWidth() * 0.5f);
        ViewCompat.setPivotY(currentView, currentView.getMeasuredHeight());
        ViewCompat.setY(currentView, radius);
        ViewCompat.setRotation(currentView, rotation);
        // The card moves 1.2 times as far as the finger.
        ViewCompat.setTranslationX(currentView, currentX - dx * 1.2f);
        ViewCompat.setTranslationY(currentView, 0f);
        swipeDirection = 0;
        passedHalfway = false;
        // Overlay alpha is 2.4 times the progress, capped at 1: a quarter width gives 0.6 and full
        // opacity is reached at about 42%. Right shows the yes overlay, left the no overlay.
        if (percent > 0) {
            setOverlayAlpha(currentView, 0f, Math.min(1f, 2f * percent * 1.2f));
            swipeDirection = 1;
            if (percent > 0.5f) {
                passedHalfway = true;
            }
        }
        else if (percent < 0) {
            float absPercent = Math.abs(percent);
            setOverlayAlpha(currentView, Math.min(1f, 2f * absPercent * 1.2f), 0f);
            swipeDirection = -1;
            if (absPercent > 0.5) {
                passedHalfway = true;
            }
        }
        else {
            setOverlayAlpha(currentView, 0f, 0f);
            swipeDirection = 0;
        }
        // The back cards react to the distance only, the same for either side.
        setNextViewsBySwipePercent(Math.abs(percent));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setHardwareLayer(View view, boolean enabled) {
        if (hasLayerSupport) {
            int layerType = enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE;
            if (layerType != view.getLayerType()) {
                view.setLayerType(layerType, null);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void clearHardwareLayers() {
        if (hasLayerSupport) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getLayerType() != View.LAYER_TYPE_NONE) {
                    child.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // A down touching a screen edge is not taken, leaving it for edge gestures.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int edgeFlags = ev.getEdgeFlags();
            if (edgeFlags != 0) {
                return false;
            }
        }
        // Without pages there is nothing to drag, and the touch goes unconsumed.
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        final int action = ev.getAction();
        float x;
        float y;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Dragging starts at down itself, so the slop test below runs only for moves that
                // arrive while isDragging is false.
                isDragging = true;
                setMoveState(MOVE_DRAGGING);
                x = ev.getX();
                lastX = x;
                downX = x;
                y = ev.getY();
                lastY = y;
                downY = y;
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (isVerticalScroll) {
                    Log.d(TAG, "COLLAPSING");
                }
                // The axis is chosen by the first move past the paging touch slop that exceeds the
                // other axis.
                if (!isDragging) {
                    final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                    x = MotionEventCompat.getX(ev, pointerIndex);
                    float xDiff = Math.abs(x - lastX);
                    y = MotionEventCompat.getY(ev, pointerIndex);
                    float yDiff = Math.abs(y - lastY);

                    if (xDiff > touchSlop && xDiff > yDiff) {
                        isDragging = true;
                        // The start is moved to the slop boundary so the first drag step skips the
                        // slop. With downX 100, slop 16 and x 130, lastX becomes 116 and the card
                        // moves by 14 × 1.2 = 16.8 px.
                        lastX = x - downX > 0 ? downX + touchSlop : downX - touchSlop;
                        lastY = y - downY > 0 ? downY + touchSlop : downY - touchSlop;
                        setMoveState(MOVE_DRAGGING);
                    }
                    else if (yDiff > touchSlop && yDiff > xDiff) {
                        isVerticalScroll = true;
                        setMoveState(MOVE_SCROLLING);
                        lastX = x - downX > 0 ? downX + touchSlop : downX - touchSlop;
                        lastY = y - downY > 0 ? downY + touchSlop : downY - touchSlop;
                    }
                }
                if (isDragging) {
                    final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                    x = MotionEventCompat.getX(ev, pointerIndex);
                    y = MotionEventCompat.getY(ev, pointerIndex);
                    dragCurrentPage(x, y);
                }
                else if (isVerticalScroll) {
                    final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                    x = MotionEventCompat.getX(ev, pointerIndex);
                    y = MotionEventCompat.getY(ev, pointerIndex);
                    // A vertical gesture never moves the cards; it is only forwarded to the
                    // listener.
                    notifyVerticalDrag(x, y);
                }

                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(ev);
                // handle subsequent motion with the new pointer
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                final float newX = MotionEventCompat.getX(ev, pointerIndex);
                lastX = newX;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The new finger becomes the active pointer, starting from its own position.
                final int index = MotionEventCompat.getActionIndex(ev);
                lastX = MotionEventCompat.getX(ev, index);
                activePointerId = MotionEventCompat.getPointerId(ev, index);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag settles the card back; nothing is committed.
                if (isDragging) {
                    animateSwipe(0);
                    activePointerId = -1;
                    resetTouchState();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isVerticalScroll) {
                    isVerticalScroll = false;
                }
                if (isDragging) {
                    VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity in pixels per second, capped at the platform's maximum fling
                    // velocity.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int initialVelocityX = (int) VelocityTrackerCompat.getXVelocity(velocityTracker, activePointerId);
                    float initialX = MotionEventCompat.getX(ev, MotionEventCompat.findPointerIndex(ev, activePointerId));
                    // Net travel from down to release, used by both the fling and the tap checks.
                    int swipeDistanceX = (int) (initialX - downX);

                    boolean flingSwipe = isFlingSwipe(initialVelocityX, swipeDistanceX);
                    boolean tap = isTap(initialVelocityX, swipeDistanceX);
                    // The swipe commits when the card passed halfway or was flung, unless the net
                    // horizontal distance stays within maxTapDistance (about 2 dp). In that case
                    // the card always settles back.
                    if ((passedHalfway || flingSwipe) && !tap) {
                        // animate all the way out
                    }
                    else {
                        // animate back in
                        swipeDirection = 0;
                    }
                    // A release with nearly no horizontal travel is reported as a tap. The
                    // card still animates back to rest because swipeDirection was forced to 0
                    // above.
                    if (tap) {
                        onTap();
                    }
                    animateSwipe(swipeDirection);
                    activePointerId = -1;
                    resetTouchState();
                }
                break;
        }
        return true;
    }

    /**
     * Runs when a non-last finger lifts; only the loss of the active pointer needs action.
     */
    private void handlePointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastX = MotionEventCompat.getX(ev, newPointerIndex);
            activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
            VelocityTracker velocityTracker = this.velocityTracker;
            if (velocityTracker != null) {
                // Samples from the lifted finger would distort the fling velocity, so the tracker
                // starts over.
                velocityTracker.clear();
            }
        }
    }

    /**
     * Ends a drag: the tracker goes back to the system pool and hardware layers are dropped as the
     * release animation starts.
     */
    private void resetTouchState() {
        isDragging = false;
        touchBlocked = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        clearHardwareLayers();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Focused children and default handling see the key first; only keys they leave are used
        // for paging.
        return super.dispatchKeyEvent(event) || handleKeyEvent(event);
    }

    /**
     * Acts only on key down; left and right arrows, Tab and Shift+Tab map to focus directions, and
     * every other key returns false.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    return moveFocus(View.FOCUS_LEFT);
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return moveFocus(View.FOCUS_RIGHT);
                case KeyEvent.KEYCODE_TAB:
                    // Below API 11 Tab is not handled here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        if (KeyEventCompat.hasNoModifiers(event)) {
                            return moveFocus(FOCUS_FORWARD);
                        }
                        else if (KeyEventCompat.hasModifiers(event, KeyEvent.META_SHIFT_ON)) {
                            return moveFocus(FOCUS_BACKWARD);
                        }
                    }
                    break;
            }
        }
        return false;
    }

    public boolean moveFocus(int direction) {
        // Moves focus inside the top card; when no child lies further in that direction, the move
        // becomes a page swipe instead.
        View currentFocused = findFocus();
        // Focus on the pager itself, or on a view outside it, counts as no focus, so FocusFinder
        // searches from the start.
        if (currentFocused == this) {
            currentFocused = null;
        } else if (currentFocused != null) {
            boolean isChild = false;
            for (ViewParent parent = currentFocused.getParent(); parent instanceof ViewGroup;
                 parent = parent.getParent()) {
                if (parent == this) {
                    isChild = true;
                    break;
                }
            }
            if (!isChild) {
                final StringBuilder sb = new StringBuilder();
                sb.append(currentFocused.getClass().getSimpleName());
                for (ViewParent parent = currentFocused.getParent(); parent instanceof ViewGroup;
                     parent = parent.getParent()) {
                    sb.append(" => ").append(parent.getClass().getSimpleName());
                }
                currentFocused = null;
            }
        }
        // Searches only this pager's descendants.
        View nextFocused = FocusFinder.getInstance().findNextFocus(this, currentFocused, direction);
        boolean handled;
        if (nextFocused != null && nextFocused != currentFocused) {
            if (direction == View.FOCUS_LEFT) {
                int nextLeft = computeRelativeRect(focusRect, nextFocused).left;
                int currLeft = computeRelativeRect(focusRect, currentFocused).left;
                // If the found view is not further left (say both at left 300), focus cannot move
                // that way within the card, so the previous page is selected.
                if (currentFocused != null && nextLeft >= currLeft) {
                    handled = selectPreviousPage();
                }
                else {
                    handled = nextFocused.requestFocus();
                }
            }
            else if (direction == View.FOCUS_RIGHT) {
                int nextLeft = computeRelativeRect(focusRect, nextFocused).left;
                int currLeft = computeRelativeRect(focusRect, currentFocused).left;
                if (currentFocused != null && nextLeft <= currLeft) {
                    handled = selectNextPage();
                }
                else {
                    handled = nextFocused.requestFocus();
                }
            }
            else {
                handled = false;
            }
        }
        else if (direction == View.FOCUS_LEFT || direction == View.FOCUS_BACKWARD) {
            handled = selectPreviousPage();
        }
        else if (direction == View.FOCUS_RIGHT || direction == View.FOCUS_FORWARD) {
            handled = selectNextPage();
        }
        else {
            handled = false;
        }
        if (handled) {
            // The navigation click plays only when focus or page actually changed.
            playSoundEffect(SoundEffectConstants.getContantForFocusDirection(direction));
        }
        return handled;
    }

    /**
     * Fills the rectangle with the view's bounds plus the offsets of its parents up to this pager;
     * moveFocus reads only the left edge, right after each call, which is what allows the
     * rectangle to be shared.
     */
    private Rect computeRelativeRect(Rect rect, View toRelativeTo) {
        if (rect == null) {
            rect = new Rect();
        }
        // No view gives an all-zero rectangle, so a null focus compares as left edge 0.
        if (toRelativeTo == null) {
            rect.set(0, 0, 0, 0);
        }
        else {
            rect.left = toRelativeTo.getLeft();
            rect.right = toRelativeTo.getRight();
            rect.top = toRelativeTo.getTop();
            rect.bottom = toRelativeTo.getBottom();

            ViewParent parent = toRelativeTo.getParent();
            // Stops at the pager, so the result is in the pager's own coordinates.
            while (parent instanceof ViewGroup && parent != this) {
                final ViewGroup parentGroup = (ViewGroup) parent;
                rect.left += parentGroup.getLeft();
                rect.right += parentGroup.getRight();
                rect.top += parentGroup.getTop();
                rect.bottom += parentGroup.getBottom();

                parent = parentGroup.getParent();
            }
        }
        return rect;
    }

    /**
     * Flies the top card out to the right; it always reports the key as handled.
     */
    public boolean selectPreviousPage() {
        animateSwipe(1);
        return true;
    }

    /**
     * Flies the top card out to the left; it always reports the key as handled.
     */
    public boolean selectNextPage() {
        animateSwipe(-1);
        return true;
    }

    /**
     * Paging is always on: the pager has no switch to turn it off.
     */
    public void setPagingEnabled(boolean enabled) {
    }

    public boolean isIdle() {
        return moveState == MOVE_IDLE;
    }

    /**
     * Drops the adapter's next pending page onto the stack from above, over 500 ms, and pushes the
     * old top and next cards one slot back.
     */
    public boolean insertNewPage() {
        boolean didIt = adapter.hasPendingPages();
        if (didIt) {
            // LOADING makes reloadPages defer and loadNextPage do nothing until the drop ends.
            setMoveState(MOVE_LOADING);
            final Page page = adapter.nextPage();
            final PlacePageView newView = new PlacePageView(getContext());
            newView.setPage(page);
            // Added last, so it draws above every other card.
            addView(newView);
            resetViewTransform(newView);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(newView, "translationY",
                            getHeight() * -1, 0f),
                    ObjectAnimator.ofFloat(currentView, "scaleX",
                            ViewCompat.getScaleX(currentView), computeScale(1, 0f)),
                    ObjectAnimator.ofFloat(currentView, "translationY",
                            ViewCompat.getTranslationY(currentView), computeTranslation(1, 0f)),
                    ObjectAnimator.ofFloat(nextView, "scaleX",
                            ViewCompat.getScaleX(nextView), computeScale(2, 0f)),
                    ObjectAnimator.ofFloat(nextView, "translationY",
                            ViewCompat.getTranslationY(nextView), computeTranslation(2, 0f)));
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The old next card leaves the hierarchy and the new card becomes current, so
                    // the stack stays at four children.
                    removeView(nextView);
                    nextView = currentView;
                    currentView = newView;
                    setMoveState(MOVE_IDLE);
                    notifyPageInserted(page);
                    notifyPageSelected(page);
                    // The pending reload runs only now that the state is idle again.
                    if (updatePending) {
                        reloadPages(false);
                    }

                }
            });
            animatorSet.setInterpolator(swipeInterpolator);
            animatorSet.setDuration(500).start();
        }
        return didIt;
    }

    /**
     * Pulls the page manager's current page, queues it in the adapter and tries to drop it onto
     * the stack. The result is true whenever a page was found, even with no adapter set.
     */
    public boolean loadNextPage() {
        boolean result = false;
        // only fetch a new page while idle
        if (moveState == MOVE_IDLE) {
            // The page comes from the application's PageManager, not from the adapter.
            final Page fetchedPage = getPageManager().getCurrentPage();
            result = fetchedPage != null;
            if (result && adapter != null) {
                // Queued first, so insertNewPage's check for pending pages can see it.
                adapter.enqueuePage(fetchedPage);
                insertNewPage();
                notifyTaggedPageShown(fetchedPage);
            }
        }
        return result;
    }

    private PageManager getPageManager() {
        return BoardwalkApplication.getInstance().getPageManager();
    }

    /**
     * Lets a page view expose its no and yes overlays, which dragging fades in and settling
     * clears.
     */
    interface OverlayHost {
        boolean hasOverlays();
        View getNoOverlay();
        View getYesOverlay();
    }

    /**
     * Notified by setAdapter when the adapter instance changes.
     */
    interface AdapterChangeListener {
        void onAdapterChanged(BaseAdapter oldAdapter, BaseAdapter newAdapter);
    }

    /**
     * Callbacks for gestures, move state changes and pages shown, selected, inserted or tapped.
     */
    public interface PageChangeListener {
        void onScrolled(float y, float distance);
        void onMoveStateChanged(int newState);
        void onPageTapped(Page page);
        void onPageTransition(Page fromPage, int swipeDirection);
        void onTaggedPageShown(Page page);
        void onPageInserted(Page page);
        void onPageSelected(Page page);

    }

    /**
     * Parcelable state carrying a position and a nested state after the superclass state.
     */
    public static class SavedState extends BaseSavedState {
        int position;
        Parcelable pagerState;
        ClassLoader classLoader;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * A null loader falls back to the class's own loader for reading the nested parcelable.
         */
        SavedState(Parcel in, ClassLoader loader) {
            super(in);
            if (loader == null) {
                loader = getClass().getClassLoader();
            }
            // Fields must be read in the order writeToParcel writes them: the int first, then the
            // parcelable.
            position = in.readInt();
            pagerState = in.readParcelable(loader);
            classLoader = loader;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(position);
            dest.writeParcelable(pagerState, flags);
        }

        @Override
        public String toString() {
            return "FragmentPager.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " position=" + position + "}";
        }

        /**
         * The compat creator passes the class loader through to the two-argument constructor.
         */
        public static final Creator<SavedState> CREATOR = ParcelableCompat
            .newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
                @Override
                public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                    return new SavedState(in, loader);
                }
                @Override
                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            });
    }
}
