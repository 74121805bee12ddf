/*
 * Holds every piece in the tray in items and the filtered subset in visible; the drawn cells,
 * hit-tests and callers' positions all index visible. Each change runs under lock, rebuilds
 * visible with refilterLocked and then, outside the lock, calls afterChange, which triggers a
 * redraw and reports counts on the UI thread. A position given by a caller is a visible index, and
 * addItem maps it back into items. Saved state goes through PuzzleHistoryStore, keyed by puzzle
 * id, cut and rotating, and pending marks changes flushState hasn't written yet. Drawing and
 * hit-testing share one geometry: cell i spans i*cell to (i+1)*cell along the strip.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import history.PuzzleHistoryStore;

import puzzle.PuzzlePiece;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.DraggablePiece;
import tek.games.net.jigsawpuzzle.ui.components.InventoryDragListener;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;

import util.AppLog;

/**
 * The tray beside the board: a scrolling strip of piece thumbnails, vertical for a tray on the
 * left or right and horizontal for one at the bottom, each in a square cell as wide as the tray.
 * The edge filter shows only edge pieces; the bounding-box filter only pieces whose place lies in
 * a given board area. Its list is shared with the loading thread, so every access holds a lock
 * and view updates are posted to the UI thread.
 */
public class PuzzlePieceInventory extends View {
    /**
     * Receives a piece dropped over no target in place of the tray's own addItem; its arguments
     * match addItem's.
     */
    public interface OnItemDragEndListener {
        void onItemDragEnd(int position, PuzzlePiece piece, boolean showSaveState, boolean triggerCount);
    }

    /**
     * The pieces the tray shows (after its filters).
     */
    public class Adapter {
        /**
         * Copied under the lock, so callers can iterate while the tray keeps changing.
         */
        public List<PuzzlePiece> getItems() {
            synchronized (lock) {
                return new ArrayList<>(visible);
            }
        }

        /**
         * Removes the shown piece at index; notify tells the count listener.
         */
        public void removeItem(int index, boolean notify) {
            int visibleCount;
            synchronized (lock) {
                if (index < 0 || index >= visible.size()) {
                    return;
                }
                // index is a position among shown pieces, but the piece is removed from the full
                // list by equality, so the right piece goes even while a filter hides others.
                items.remove(visible.get(index));
                changedLocked();
                visibleCount = visible.size();
            }
            // Runs after the lock is released, because on the UI thread it calls out to the count
            // listener straight away.
            afterChange(visibleCount, notify);
        }

        public int getCount() {
            synchronized (lock) {
                return visible.size();
            }
        }
    }

    /**
     * Every read and write of items and visible goes through this monitor, both here and in
     * Adapter.
     */
    private final Object lock = new Object();
    /**
     * The full tray in its own order; visible keeps the same order.
     */
    private final ArrayList<PuzzlePiece> items = new ArrayList<>();
    private final ArrayList<PuzzlePiece> visible = new ArrayList<>();
    private final Adapter adapter = new Adapter();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private boolean edgeFilter = false;
    /**
     * A copy of an area in board coordinates; null means no area filter.
     */
    private Rect boxFilter = null;
    /**
     * Set by every change that goes through changedLocked, by addItem only when showSaveState is
     * true, and never by a filter change; cleared by flushState and applyPieces.
     */
    private boolean pending = false;
    private DragContainer dragContainer;
    /**
     * Together with rotating, these key the tray's saved state in the history store.
     */
    private String puzzleCut = "", puzzleId = "";
    private boolean rotating = false;
    private TrayPosition trayPosition = TrayPosition.RIGHT;
    private InventoryDragListener.InventoryDragCallback dragCallback;
    private OnItemDragEndListener dragEndListener;

    public PuzzlePieceInventory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupTray(DragContainer dragContainer, String puzzleCut, String imagePath, String puzzleId, boolean rotating, TrayPosition trayPosition, InventoryDragListener.InventoryDragCallback callback) {
        this.dragContainer = dragContainer;
        this.puzzleCut = puzzleCut;
        this.puzzleId = puzzleId;
        this.rotating = rotating;
        // A null position falls back to a right-hand tray.
        this.trayPosition = trayPosition != null ? trayPosition : TrayPosition.RIGHT;
        this.dragCallback = callback;
        if (dragContainer != null) {
            dragContainer.setTray(this);
        }
        AppLog.logDebug("PuzzlePieceInventory", "setupTray " + puzzleId + " " + imagePath);
    }

    public DragContainer getDragContainer() {
        return dragContainer;
    }

    public void setOnItemDragEndWithNoOwnerListener(OnItemDragEndListener listener) {
        this.dragEndListener = listener;
    }

    public void setInventoryBackgroundImage(int drawableRes) {
        try {
            setBackgroundResource(drawableRes);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * A fresh start: every piece goes into the tray.
     */
    public void initPieces(ArrayList pieces, Activity activity) {
        int visibleCount;
        synchronized (lock) {
            items.clear();
            // Elements are cast without a check, so anything that isn't a PuzzlePiece throws;
            // addPieces skips such elements instead.
            for (Object piece : pieces) {
                items.add((PuzzlePiece) piece);
            }
            changedLocked();
            visibleCount = visible.size();
        }
        afterChange(visibleCount, true);
    }

    /**
     * Restores the saved tray from the fresh pieces: {items placed, pieces loaded}.
     */
    public int[] applyPieces(ArrayList pieces, Activity activity) {
        JSONArray saved = getRawPuzzlePiecesFromSavedState();
        ArrayList<PuzzlePiece> restored = new ArrayList<>();
        // restorePieces fills restored, and the tray becomes exactly that list.
        int[] result = PuzzleBoardView.restorePieces(getContext(), saved, pieces, restored);
        int visibleCount;
        synchronized (lock) {
            items.clear();
            items.addAll(restored);
            refilterLocked();
            // Not pending, since the tray now matches what was saved.
            pending = false;
            visibleCount = visible.size();
        }
        afterChange(visibleCount, true);
        return result;
    }

    /**
     * Inserts the piece before the shown piece at position (at the end when there is none).
     * showSaveState marks the tray as changed, to be saved; triggerCount tells the count listener.
     */
    public void addItem(int position, PuzzlePiece piece, boolean showSaveState, boolean triggerCount) {
        if (piece == null) {
            return;
        }
        int visibleCount;
        synchronized (lock) {
            // Ignores a piece already in the tray, so putting back a dragged piece twice can't
            // duplicate it.
            if (items.contains(piece)) {
                return;
            }
            int at = items.size();
            // Example: items [A,B,C] with only [A,C] shown; addItem(1, D) looks up C and gives
            // [A,B,D,C], while position 2 or -1 appends to give [A,B,C,D].
            if (position >= 0 && position < visible.size()) {
                at = items.indexOf(visible.get(position));
            }
            items.add(at, piece);
            refilterLocked();
            // Only ever sets the flag here; an earlier unsaved change stays pending.
            pending = pending || showSaveState;
            visibleCount = visible.size();
        }
        afterChange(visibleCount, triggerCount);
    }

    public void addPieces(ArrayList pieces) {
        int visibleCount;
        synchronized (lock) {
            for (Object piece : pieces) {
                // Skips non-pieces and pieces already present; new ones go at the end.
                if (piece instanceof PuzzlePiece && !items.contains(piece)) {
                    items.add((PuzzlePiece) piece);
                }
            }
            changedLocked();
            visibleCount = visible.size();
        }
        afterChange(visibleCount, true);
    }

    /**
     * Takes pieces out of the tray (they go onto the board).
     */
    public void removePieces(Collection<PuzzlePiece> pieces) {
        int visibleCount;
        synchronized (lock) {
            items.removeAll(pieces);
            changedLocked();
            visibleCount = visible.size();
        }
        afterChange(visibleCount, true);
    }

    /**
     * Takes the shown piece at index out of the tray when a drag starts.
     */
    public boolean takeItem(int index, PuzzlePiece piece) {
        int visibleCount;
        synchronized (lock) {
            // The identity check rejects a stale index: if the shown list shifted since the drag
            // began, nothing is removed and false is returned.
            if (index < 0 || index >= visible.size() || visible.get(index) != piece) {
                return false;
            }
            items.remove(piece);
            changedLocked();
            visibleCount = visible.size();
        }
        afterChange(visibleCount, true);
        return true;
    }

    /**
     * A piece released over no target: the listener (or the tray itself) puts it back.
     */
    public void onItemDragEnd(int position, PuzzlePiece piece) {
        if (dragEndListener != null) {
            dragEndListener.onItemDragEnd(position, piece, true, true);
        } else {
            addItem(position, piece, true, true);
        }
    }

    public void clearInventory() {
        synchronized (lock) {
            items.clear();
            changedLocked();
        }
        // Passes 0 directly because the tray is now empty.
        afterChange(0, true);
    }

    /**
     * The shown piece under (x, y) in the tray's own coordinates, or null.
     */
    public DraggablePiece findPieceAt(float x, float y) {
        int cell = getCellSize();
        boolean horizontal = trayPosition == TrayPosition.BOTTOM;
        float across = horizontal ? y : x;
        // Scroll is added along the strip only, turning a touch into a content offset.
        float along = horizontal ? x + getScrollX() : y + getScrollY();
        // A point outside the strip's thickness or before its start gives null, and a zero cell
        // size stops the division below.
        if (cell <= 0 || across < 0 || across > (horizontal ? getHeight() : getWidth()) || along < 0) {
            return null;
        }
        // Example: cell 120 and y 50 with scrollY 300 give along 350, so index 2.
        int index = (int) (along / cell);
        synchronized (lock) {
            if (index < visible.size()) {
                return new DraggablePiece(index, visible.get(index), this);
            }
        }
        return null;
    }

    /**
     * The first tray piece sharing an id with ids ("1|4"); visibleOnly searches the shown ones.
     */
    public PuzzlePiece findByIds(String ids, boolean visibleOnly) {
        if (ids == null || ids.trim().isEmpty()) {
            return null;
        }
        // The bar is escaped because split takes a regex; "1|4" would match a piece whose ids are
        // "4|7".
        List<String> wanted = Arrays.asList(ids.split("\\|"));
        synchronized (lock) {
            // Searches in tray order and returns the first match.
            for (PuzzlePiece piece : visibleOnly ? visible : items) {
                for (String id : piece.getIds().split("\\|")) {
                    if (wanted.contains(id)) {
                        return piece;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The first shown piece, anywhere in the strip (both game screens pass anywhere true).
     */
    public PuzzlePiece findFirstVisible(boolean anywhere) {
        synchronized (lock) {
            return visible.isEmpty() ? null : visible.get(0);
        }
    }

    public boolean isPieceInInventory(PuzzlePiece piece) {
        synchronized (lock) {
            for (PuzzlePiece item : items) {
                // Matches with matchesPiece rather than equals, unlike the list operations above.
                if (item.matchesPiece(piece)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * All tray pieces, shown or not.
     */
    public ArrayList<PuzzlePiece> getPieceList() {
        synchronized (lock) {
            return new ArrayList<>(items);
        }
    }

    public int getAllItemsCount() {
        synchronized (lock) {
            return items.size();
        }
    }

    public int getAllInnerItemsCount() {
        int count = 0;
        synchronized (lock) {
            for (PuzzlePiece item : items) {
                // Sums countIds over all tray pieces, shown or not.
                count += item.countIds();
            }
        }
        return count;
    }

    public int getVisibleItemsCount() {
        synchronized (lock) {
            return visible.size();
        }
    }

    public int getHiddenItemsCount() {
        synchronized (lock) {
            // Pieces currently hidden by the filters.
            return items.size() - visible.size();
        }
    }

    public int getEdgeItemsCount() {
        int count = 0;
        synchronized (lock) {
            for (PuzzlePiece item : items) {
                if (item.isEdge()) {
                    count++;
                }
            }
        }
        return count;
    }

    public boolean isEdgeFilterOn() {
        return edgeFilter;
    }

    /**
     * Shows only edge pieces when on; notify tells the count listener.
     */
    public void setEdgeFilter(boolean on, boolean notify) {
        int visibleCount;
        synchronized (lock) {
            edgeFilter = on;
            refilterLocked();
            visibleCount = visible.size();
        }
        afterChange(visibleCount, notify);
        // Returns to the start, since the old offset has no meaning in the new list.
        scrollHome();
    }

    public boolean isBoundingBoxFilterOn() {
        return boxFilter != null;
    }

    /**
     * Shows only pieces whose place (centre) lies in the board area; null removes the filter.
     */
    public void setBoundingBoxInventoryFilter(Rect area) {
        int visibleCount;
        synchronized (lock) {
            // Copied, so later changes to the caller's Rect can't alter the filter.
            boxFilter = area != null ? new Rect(area) : null;
            refilterLocked();
            visibleCount = visible.size();
        }
        // Filter changes leave pending alone, so they are not saved as tray changes.
        afterChange(visibleCount, true);
        scrollHome();
    }

    public boolean hasSavedState() {
        JSONArray saved = getRawPuzzlePiecesFromSavedState();
        return saved != null && saved.length() > 0;
    }

    /**
     * True when the tray changed since it was last saved.
     */
    public boolean hasPendingItems() {
        return pending;
    }

    /**
     * Writes the tray to the history store when it changed (runs on a worker thread).
     */
    public void flushState() {
        JSONArray state;
        synchronized (lock) {
            // The check, the snapshot and the clearing happen together under the lock, so a change
            // made while the write runs sets pending again and is saved next time.
            if (!pending) {
                return;
            }
            state = PuzzleBoardView.toJsonArray(items);
            pending = false;
        }
        // Called outside the lock, so the save doesn't block tray changes on other threads.
        PuzzleHistoryStore.getInstance(getContext()).savePieceState(PuzzleHistoryStore.KIND_TRAY, puzzleId, puzzleCut, rotating, state);
    }

    public JSONArray getRawPuzzlePiecesFromSavedState() {
        return PuzzleHistoryStore.getInstance(getContext()).loadPieceState(PuzzleHistoryStore.KIND_TRAY, puzzleId, puzzleCut, rotating);
    }

    /**
     * Writes straight to the store without touching items or pending.
     */
    public void setFixedPuzzlePiecesAndSaveState(JSONArray pieces) {
        PuzzleHistoryStore.getInstance(getContext()).savePieceState(PuzzleHistoryStore.KIND_TRAY, puzzleId, puzzleCut, rotating, pieces);
    }

    public void release() {
        dragCallback = null;
        dragEndListener = null;
        dragContainer = null;
        // Drops queued redraws and count reports, so none reaches a listener after release.
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void changedLocked() {
        refilterLocked();
        pending = true;
    }

    private void refilterLocked() {
        visible.clear();
        for (PuzzlePiece item : items) {
            Rect place = item.getUnionRect();
            // Both filters must pass; the area test uses the centre of the piece's union rect, so
            // a piece crossing the area's edge is judged by its centre.
            if ((!edgeFilter || item.isEdge()) && (boxFilter == null || boxFilter.contains(place.centerX(), place.centerY()))) {
                visible.add(item);
            }
        }
    }

    /**
     * Redraws the tray; notify tells the count listener the shown count (visibleCount) and all
     * pieces in the tray.
     */
    private void afterChange(final int visibleCount, boolean notify) {
        // The callback is picked when the change happens, so notify false silences only this one
        // report.
        final InventoryDragListener.InventoryDragCallback callback = notify ? dragCallback : null;
        final int all = getAllItemsCount();
        runOnUi(new Runnable() {
            @Override
            public void run() {
                try {
                    // Scrolling to the current position runs the clamp in scrollTo again, pulling
                    // the offset back when the strip has become shorter.
                    scrollTo(getScrollX(), getScrollY());
                    invalidate();
                    if (callback != null) {
                        callback.onDragCountChanged(visibleCount, all);
                    }
                } catch (Exception ex) {
                    AppLog.logException(ex);
                }
            }
        });
    }

    private void scrollHome() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, 0);
            }
        });
    }

    private void runOnUi(Runnable runnable) {
        // On the UI thread the work runs at once, in order with the caller; from any other thread
        // it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Cells are squares as wide as a side tray (as high as a bottom tray).
     */
    private int getCellSize() {
        int size = trayPosition == TrayPosition.BOTTOM ? getHeight() : getWidth();
        // Before layout the size is 0, so the tray_size dimension is used instead.
        return size > 0 ? size : getResources().getDimensionPixelSize(R.dimen.tray_size);
    }

    private int getContentLength() {
        synchronized (lock) {
            return visible.size() * getCellSize();
        }
    }

    /**
     * Keeps the scroll position within the strip.
     */
    @Override
    public void scrollTo(int x, int y) {
        boolean horizontal = trayPosition == TrayPosition.BOTTOM;
        // Example: 10 shown pieces, cell 120 and height 600 give content 1200 and max 600, so
        // scrollTo(0, 900) ends at 600.
        int max = Math.max(0, getContentLength() - (horizontal ? getWidth() : getHeight()));
        int along = Math.max(0, Math.min(horizontal ? x : y, max));
        // The cross axis is always kept at 0.
        super.scrollTo(horizontal ? along : 0, horizontal ? 0 : along);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            int cell = getCellSize();
            int padding = getResources().getDimensionPixelSize(R.dimen.tray_piece_padding);
            boolean horizontal = trayPosition == TrayPosition.BOTTOM;
            ArrayList<PuzzlePiece> shown;
            synchronized (lock) {
                shown = new ArrayList<>(visible);
            }
            // only the cells scrolled into view
            int first = (horizontal ? getScrollX() : getScrollY()) / cell;
            // Example: scrollY 250, cell 100 and height 600 give first 2 and last min(n-1, 9); the
            // extra cell covers one that is only partly in view.
            int last = Math.min(shown.size() - 1, first + (horizontal ? getWidth() : getHeight()) / cell + 1);
            for (int i = first; i <= last; i++) {
                Bitmap bitmap = shown.get(i).getPieceBitmap();
                if (bitmap == null || bitmap.isRecycled()) {
                    continue;
                }
                // Scales the bitmap to the cell minus padding on each side, keeping its aspect:
                // cell 120, padding 10 and a 200x100 bitmap give fit 0.5, so 100x50.
                float fit = Math.min((cell - 2f * padding) / bitmap.getWidth(), (cell - 2f * padding) / bitmap.getHeight());
                int w = Math.round(bitmap.getWidth() * fit);
                int h = Math.round(bitmap.getHeight() * fit);
                // Centres the thumbnail in cell i along the strip and in the middle across it.
                int cx = horizontal ? i * cell + cell / 2 : cell / 2;
                int cy = horizontal ? cell / 2 : i * cell + cell / 2;
                canvas.drawBitmap(bitmap, null, new Rect(cx - w / 2, cy - h / 2, cx - w / 2 + w, cy - h / 2 + h), paint);
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }
}
