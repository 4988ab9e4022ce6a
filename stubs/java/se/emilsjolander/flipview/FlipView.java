// Stand-in for the FlipView library (not served by a registry): a page view over a ListAdapter
// that shows one page at a time. A swipe up or left goes to the next page, down or right to the
// previous one; the listener hears of every page change after it is shown.
package se.emilsjolander.flipview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

public class FlipView extends FrameLayout {

    public interface OnFlipListener {
        void onFlippedToPage(FlipView v, int position, long id);
    }

    private static final int SWIPE = 48;

    private ListAdapter adapter;
    private OnFlipListener listener;
    private OverFlipMode overFlipMode = OverFlipMode.GLOW;
    private int currentPage;
    private View current;
    private int currentType;
    private final SparseArray<View> recycled = new SparseArray<>();
    private float downX, downY;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showPage();
        }

        @Override
        public void onInvalidated() {
            showPage();
        }
    };

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        currentPage = 0;
        showPage();
    }

    public void setOnFlipListener(OnFlipListener listener) {
        this.listener = listener;
    }

    public void setOverFlipMode(OverFlipMode overFlipMode) {
        this.overFlipMode = overFlipMode;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /** Jumps to the page. */
    public void flipTo(int page) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        // Out-of-range pages are clamped, so with 5 pages flipTo(9) shows page 4 and flipTo(-1)
        // shows page 0, while the library throws IllegalArgumentException for such pages.
        page = Math.max(0, Math.min(page, adapter.getCount() - 1));
        if (page == currentPage) {
            return;
        }
        currentPage = page;
        showPage();
        final int shown = page;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFlippedToPage(FlipView.this, shown, adapter.getItemId(shown));
                }
            }
        });
    }

    /** Flips to the page, sliding the new page in. */
    public void smoothFlipTo(int page) {
        int from = currentPage;
        flipTo(page);
        if (current != null && currentPage != from) {
            // The new page slides in from a quarter of the height away, not with the library's
            // folding flip animation.
            current.setTranslationY(currentPage > from ? getHeight() / 4f : -getHeight() / 4f);
            current.animate().translationY(0).setDuration(200).start();
        }
    }

    /** Shows one short peek of the next page as a hint that the pages flip; with once false, none. */
    public void peakNext(boolean once) {
        // With once false nothing happens here, while the library keeps peeking repeatedly.
        if (once && current != null) {
            current.animate().translationY(-getHeight() / 8f).setDuration(300)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            current.animate().translationY(0).setDuration(300).start();
                        }
                    }).start();
        }
    }

    private void showPage() {
        if (adapter == null || adapter.getCount() == 0) {
            removeAllViews();
            current = null;
            return;
        }
        currentPage = Math.min(currentPage, adapter.getCount() - 1);
        int type = adapter.getItemViewType(currentPage);
        View convert = current;
        if (current != null && currentType != type) {
            recycled.put(currentType, current);
            convert = recycled.get(type);
        }
        View view = adapter.getView(currentPage, convert, this);
        if (view != current) {
            removeAllViews();
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        current = view;
        currentType = type;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        onTouchEvent(event);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            downX = downY = Float.NaN; // one swipe, one turn, though the event comes here twice
            float move = Math.abs(dy) > Math.abs(dx) ? dy : dx;
            if (Math.abs(move) >= SWIPE) {
                int target = move < 0 ? currentPage + 1 : currentPage - 1;
                if (target < 0 || target >= adapter.getCount()) {
                    // Past either end, GLOW shows nothing in this stub, while the library draws an
                    // edge glow; only RUBBER_BAND gives a visible bounce.
                    if (overFlipMode == OverFlipMode.RUBBER_BAND && current != null) {
                        current.setTranslationY(move / 4);
                        current.animate().translationY(0).setDuration(200).start();
                    }
                } else {
                    smoothFlipTo(target);
                }
            }
        }
        return true;
    }
}
