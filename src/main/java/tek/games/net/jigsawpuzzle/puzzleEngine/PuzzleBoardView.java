/*
 * Handles the board's piece life cycle. setup() and initBoard() prepare the board, then setItems()
 * or countMatches() load it. Each touch release, tray drop, scatter or auto-play move ends in
 * onPieceDropped(). That method settles the piece by joining and locking it, and then either
 * reports completion or asks for a save. The items list also sets the drawing order, with locked
 * pieces at the front, underneath, and the touched piece at the end, on top. Every change sets
 * pending, and flushState() writes the list to PuzzleHistoryStore only while pending is set. Play
 * time, music and the preview and hint overlays are driven by pause(), resume() and release().
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import history.PuzzleHistoryStore;

import puzzle.PuzzlePiece;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;
import tek.games.net.jigsawpuzzle.ui.components.zoomable.ZoomLayout;

import util.AppLog;
import util.Prefs;

/**
 * The board: pieces dragged from the tray land here, are moved by touch, join the neighbours they
 * fit, lock in place when they are edge pieces at their place, and turn on a tap in a rotating
 * puzzle. It is the zoom layout's child, sized to the full board rect, so its own pixels are board
 * coordinates. The piece list is shared with worker threads (loading, saving, auto-play), so every
 * access holds a lock and view updates are posted to the UI thread.
 */
public class PuzzleBoardView extends View {
    /**
     * Prefs key of the chosen background music track (a res/raw name), written by the music
     * dialog.
     */
    public static final String MUSIC_NAME_KEY = "inGameBackgroundMusicName";
    /**
     * Durations in ms: the highlight after a join, the scatter fly-in, one auto-play move, the
     * pause between auto-play moves, and the pulse of an idle hint.
     */
    private static final int JOIN_HIGHLIGHT_MS = 700;
    private static final int SCATTER_MS = 400;
    private static final int AUTO_MOVE_MS = 350;
    private static final long AUTO_PAUSE_MS = 150L;
    /**
     * The number of pulses in a hint; it sets both the length of the pulse phase and the frequency
     * of the alpha sine in drawHint.
     */
    private static final int HINT_PULSES = 3;
    private static final int IDLE_PULSE_MS = 1500;

    public interface BoardCallbacks {
        void onRotationHint(int rotationHintCounter);

        boolean shouldShowHint(PuzzlePiece piece, int hintCounter, int totalPieces, boolean idleHint);
    }

    public interface OnBoardCompleteListener {
        void onComplete();
    }

    public interface OnBoardSaveRequestListener {
        void onSaveRequested();
    }

    /**
     * Guards items and the pending flag; board contents are read and written from worker threads
     * as well as the UI thread.
     */
    private final Object lock = new Object();
    /**
     * Index 0 is drawn first (at the bottom) and the last item is drawn on top; hit tests run from
     * the end, so the topmost piece wins.
     */
    private final ArrayList<PuzzlePiece> items = new ArrayList<>();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private DragContainer dragContainer;
    private ZoomLayout zoomLayout;
    private String puzzleCut = "", imagePath = "", puzzleId = "";
    private Rect fullRect, insetRect;
    private boolean rotating = false;
    private BoardCallbacks callbacks;
    private OnBoardCompleteListener completeListener;
    private OnBoardSaveRequestListener saveListener;
    /**
     * pending marks board changes not yet written by flushState(). completeFired keeps onComplete
     * from firing more than once per game.
     */
    private boolean ready = false, released = false, pending = false, completeFired = false;
    private int boardColor = Color.WHITE;

    /**
     * The piece under the finger. onDraw skips it in the main loop and draws it last, with a
     * shadow.
     */
    private PuzzlePiece dragPiece;
    private float downX, downY;
    private boolean moved = false;
    private int rotationHintCounter = 0;
    private PuzzlePiece lastIncorrect;
    /**
     * The ids outlive the piece reference: they stay set after the piece is swept back to the
     * tray, and are cleared only once a piece holding one of them settles.
     */
    private String lastIncorrectIds = "";

    /**
     * playedMs holds the time summed over earlier play spells; resumedAt is -1 while paused and
     * otherwise the elapsedRealtime when play resumed.
     */
    private long playedMs = 0, resumedAt = -1;

    private Bitmap previewBitmap;
    private boolean previewVisible = false;
    /**
     * The preview alpha is either the steady previewAlpha or, while a fade runs, a value
     * interpolated from fadeFrom to fadeTo over fadeMs starting at fadeStart.
     */
    private int previewAlpha = 0, fadeFrom = 0, fadeTo = 0;
    private long fadeStart = 0, fadeMs = 0;

    private Bitmap hintBitmap;
    private Rect hintPlace;
    private float hintFromX, hintFromY;
    /**
     * A hint runs hintMoveMs of flight from (hintFromX, hintFromY) to hintPlace, then pulses until
     * hintTotalMs; all times are measured from hintStart.
     */
    private long hintStart = 0, hintMoveMs = 0, hintTotalMs = 0;

    private MediaPlayer player;
    /**
     * musicWasPlaying records that pause() stopped the music, so that resume() restarts only music
     * it paused itself.
     */
    private boolean playerReady = false, musicWasPlaying = false;

    public PuzzleBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(DragContainer dragContainer, String puzzleCut, String imagePath, String puzzleId, Rect fullRect, Rect insetRect, boolean rotating, BoardCallbacks callbacks) {
        this.dragContainer = dragContainer;
        this.puzzleCut = puzzleCut;
        this.imagePath = imagePath;
        this.puzzleId = puzzleId;
        // The rects are copied, so later changes to the caller's rects do not move or resize the
        // board.
        this.fullRect = new Rect(fullRect);
        this.insetRect = new Rect(insetRect);
        this.rotating = rotating;
        this.callbacks = callbacks;
        if (dragContainer != null) {
            dragContainer.setBoard(this);
        }
        // onMeasure sizes the view from fullRect, so a layout pass is requested once fullRect is
        // set.
        requestLayout();
    }

    /**
     * Makes the board ready for play and starts the play clock.
     */
    public void initBoard() {
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(getResources().getDimension(R.dimen.board_frame_width));
        framePaint.setColor(getResources().getColor(R.color.board_frame, null));
        ready = true;
        released = false;
        completeFired = false;
        playedMs = 0;
        // The play clock starts from zero here; pause() and resume() accumulate on top of it.
        resumedAt = SystemClock.elapsedRealtime();
        invalidate();
    }

    /**
     * A touch that hits no piece is left to the zoom layout for panning (both game screens pass
     * panOnEmpty true).
     */
    public void attachZoom(ZoomLayout zoomLayout, boolean panOnEmpty) {
        // The zoom layout's getArea() supplies the visible area that hint searches use.
        this.zoomLayout = zoomLayout;
    }

    /**
     * Fades the board in while it grows from its target area's centre.
     */
    public void animateCentered(int durationMs) {
        try {
            Rect area = insetRect != null ? insetRect : new Rect(0, 0, getWidth(), getHeight());
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(new ScaleAnimation(0.9f, 1f, 0.9f, 1f, area.exactCenterX(), area.exactCenterY()));
            set.addAnimation(new AlphaAnimation(0f, 1f));
            set.setDuration(durationMs);
            startAnimation(set);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    public void setOnPuzzleBoardCompleteListener(OnBoardCompleteListener listener) {
        this.completeListener = listener;
    }

    public void setOnPuzzleBoardSaveRequestListener(OnBoardSaveRequestListener listener) {
        this.saveListener = listener;
    }

    /**
     * The board colour "#RRGGBB" drawn with alpha 0..255.
     */
    public void setTheme(String color, int alpha) {
        try {
            int rgb = Color.parseColor(color);
            // The alpha argument replaces whatever alpha the colour string had. A string that
            // fails to parse leaves the old colour in place and is only logged.
            boardColor = Color.argb(alpha, Color.red(rgb), Color.green(rgb), Color.blue(rgb));
            invalidate();
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    public boolean isBoardReady() {
        // A width above 0 means the view has been laid out.
        return ready && !released && getWidth() > 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fullRect != null) {
            // The requested measure specs are ignored: the view always takes exactly the full
            // board size, so one view pixel is one board unit.
            setMeasuredDimension(fullRect.width(), fullRect.height());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    // ---- pieces and saved state ----

    /**
     * Replaces the board's pieces (a fresh start passes an empty list).
     */
    public void setItems(ArrayList<PuzzlePiece> pieces) {
        synchronized (lock) {
            items.clear();
            items.addAll(pieces);
            // Marked pending so the next flushState() writes the new list, even when that list is
            // empty.
            pending = true;
            completeFired = false;
        }
        lastIncorrect = null;
        postInvalidate();
    }

    public void clear() {
        synchronized (lock) {
            items.clear();
            pending = true;
            completeFired = false;
        }
        lastIncorrect = null;
        lastIncorrectIds = "";
        dragPiece = null;
        postInvalidate();
    }

    /**
     * Restores the saved board from the fresh pieces (joined groups are rebuilt from their
     * members): {items placed, pieces loaded}.
     */
    public int[] countMatches(ArrayList pieces) {
        ArrayList<PuzzlePiece> restored = new ArrayList<>();
        // {items placed, pieces loaded} come straight from restorePieces, which reads the board
        // state stored for this puzzle, cut and rotation mode.
        int[] result = restorePieces(getContext(), getRawPuzzlePiecesFromSavedState(), pieces, restored);
        synchronized (lock) {
            items.clear();
            // locked pieces lie under the loose ones
            for (PuzzlePiece piece : restored) {
                if (piece.isLocked()) {
                    items.add(0, piece);
                } else {
                    items.add(piece);
                }
            }
            // The board now matches what is stored, so there is nothing to flush.
            pending = false;
            completeFired = false;
        }
        postInvalidate();
        return result;
    }

    /**
     * True when a board item holds every id of the piece.
     */
    public boolean containsPiece(PuzzlePiece piece) {
        return findItemFor(piece) != null;
    }

    /**
     * True when the board holds pieces, or saved board state exists (before loading).
     */
    public boolean hasPieces() {
        synchronized (lock) {
            if (!items.isEmpty()) {
                return true;
            }
        }
        // Before anything is loaded, the stored board state is read directly, so a saved game
        // counts as having pieces.
        JSONArray saved = getRawPuzzlePiecesFromSavedState();
        return saved != null && saved.length() > 0;
    }

    public int getItemCount() {
        synchronized (lock) {
            return items.size();
        }
    }

    /**
     * Single pieces on the board, counting each member of a joined group.
     */
    public int getItemInnerCount() {
        int count = 0;
        synchronized (lock) {
            for (PuzzlePiece item : items) {
                count += item.countIds();
            }
        }
        return count;
    }

    public PuzzlePiece getPieceAt(int index) {
        synchronized (lock) {
            return index >= 0 && index < items.size() ? items.get(index) : null;
        }
    }

    /**
     * Loose pieces are single (never joined) and unlocked.
     */
    public boolean hasLoosePieces() {
        synchronized (lock) {
            for (PuzzlePiece item : items) {
                if (isLoose(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasUnlockedItems() {
        synchronized (lock) {
            for (PuzzlePiece item : items) {
                if (!item.isLocked()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Complete when the tray is empty, no piece is being dragged out of it, and the board holds
     * either one unturned item (every piece joined) or only locked items.
     */
    public boolean isCompleted() {
        // A piece in mid-drag from the tray, or any piece still in the tray, means the puzzle is
        // not done.
        if (dragContainer != null && dragContainer.isDraggingFromTray()) {
            return false;
        }
        PuzzlePieceInventory tray = getTray();
        if (tray != null && tray.getAllItemsCount() > 0) {
            return false;
        }
        synchronized (lock) {
            if (items.isEmpty()) {
                return false;
            }
            // A single item counts as complete whenever it is unturned, wherever it lies;
            // checkCompletion() then snaps it to its place.
            if (items.size() == 1) {
                return items.get(0).getAngle() == 0;
            }
            for (PuzzlePiece item : items) {
                if (!item.isLocked()) {
                    return false;
                }
            }
        }
        return true;
    }

    public void flushState() {
        JSONArray state;
        synchronized (lock) {
            // The list is copied and pending is cleared under the lock, while the store write runs
            // outside it, so workers are not blocked during I/O.
            if (!pending) {
                return;
            }
            state = toJsonArray(items);
            pending = false;
        }
        PuzzleHistoryStore.getInstance(getContext()).savePieceState(PuzzleHistoryStore.KIND_BOARD, puzzleId, puzzleCut, rotating, state);
    }

    public JSONArray getRawPuzzlePiecesFromSavedState() {
        return PuzzleHistoryStore.getInstance(getContext()).loadPieceState(PuzzleHistoryStore.KIND_BOARD, puzzleId, puzzleCut, rotating);
    }

    public void setFixedPuzzlePiecesAndSaveState(JSONArray pieces) {
        PuzzleHistoryStore.getInstance(getContext()).savePieceState(PuzzleHistoryStore.KIND_BOARD, puzzleId, puzzleCut, rotating, pieces);
    }

    /**
     * A piece whose toJson() throws is logged and left out, so the saved array can be shorter than
     * the list.
     */
    static JSONArray toJsonArray(List<PuzzlePiece> pieces) {
        JSONArray array = new JSONArray();
        for (PuzzlePiece piece : pieces) {
            try {
                array.put(piece.toJson());
            } catch (Exception ex) {
                AppLog.logException(ex);
            }
        }
        return array;
    }

    /**
     * Rebuilds saved items ({ids, locked, left, top, angle}) from the fresh pieces into out; each
     * piece is used once. Returns {items placed, pieces loaded}.
     */
    static int[] restorePieces(Context context, JSONArray saved, ArrayList pieces, List<PuzzlePiece> out) {
        int[] result = new int[2];
        if (saved == null || pieces == null) {
            return result;
        }
        // The fresh pieces are keyed by their full ids string, while saved entries are looked up
        // one id at a time, so only single-id fresh pieces can match a part.
        Map<String, PuzzlePiece> byId = new HashMap<>();
        for (Object piece : pieces) {
            byId.put(((PuzzlePiece) piece).getIds(), (PuzzlePiece) piece);
        }
        Set<String> used = new HashSet<>();
        for (int i = 0; i < saved.length(); i++) {
            JSONObject state = saved.optJSONObject(i);
            if (state == null) {
                continue;
            }
            PuzzlePiece group = null;
            for (String id : state.optString("ids", "").split("\\|")) {
                PuzzlePiece piece = byId.get(id.trim());
                // Ids that are unknown, or already used by an earlier entry, are skipped silently,
                // so each fresh piece ends up in at most one group.
                if (piece == null || !used.add(id.trim())) {
                    continue;
                }
                // Each member is reset to its correct place, unturned and unlocked, so members
                // already sit aligned as joinPieces() requires.
                piece.setLocked(false);
                piece.resetRotation();
                piece.snapToOrigin();
                // The group is built up one member at a time, each join producing a new piece
                // around the previous group.
                group = group == null ? piece : joinPieces(context, group, piece);
            }
            if (group == null) {
                continue;
            }
            // The angle is normalised into 0..359 before turning; for example, -90 becomes 270 and
            // 450 becomes 90.
            group.rotateBy(((state.optInt("angle", 0) % 360) + 360) % 360);
            // A missing left or top keeps the group at its correct place.
            group.setLeft(state.optInt("left", group.getLeft()));
            group.setTop(state.optInt("top", group.getTop()));
            group.getBounds();
            // Locking is applied after the saved position is set, so a locked group stays where it
            // was saved.
            if (state.optBoolean("locked", false)) {
                group.setLocked(true);
            }
            out.add(group);
            result[0]++;
            // Pieces are counted by ids, so a saved "3|4|5" group adds 1 to items and 3 to pieces.
            result[1] += group.countIds();
        }
        return result;
    }

    /**
     * One piece made of a and b, which must already sit aligned: ids "a|b" (sorted), a bitmap
     * holding both images, the union of their current and correct places, the neighbours of
     * either that are not inside it, and edge when either is.
     */
    static PuzzlePiece joinPieces(Context context, PuzzlePiece a, PuzzlePiece b) {
        Rect boundsA = new Rect(a.getBounds());
        Rect boundsB = new Rect(b.getBounds());
        Rect union = new Rect(boundsA);
        union.union(boundsB);
        // Each image is drawn at its offset inside the union. For example, a at (100,50,200,150)
        // and b at (200,50,300,150) give a 200x100 bitmap with a drawn at x 0 and b at x 100.
        Bitmap bitmap = Bitmap.createBitmap(union.width(), union.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        boundsA.offset(-union.left, -union.top);
        boundsB.offset(-union.left, -union.top);
        canvas.drawBitmap(a.getPieceBitmap(), null, boundsA, paint);
        canvas.drawBitmap(b.getPieceBitmap(), null, boundsB, paint);

        // The linked set removes ids the two pieces share. Removing "" covers the empty string
        // that splitting an empty ids string yields.
        Set<String> idSet = new LinkedHashSet<>();
        Collections.addAll(idSet, a.getIds().split("\\|"));
        Collections.addAll(idSet, b.getIds().split("\\|"));
        idSet.remove("");
        ArrayList<String> ids = new ArrayList<>(idSet);
        // Ids sort by number, so "2" comes before "10", giving "2|10" rather than "10|2". A pair
        // that does not parse falls back to string order.
        Collections.sort(ids, new Comparator<String>() {
            @Override
            public int compare(String x, String y) {
                try {
                    return Integer.compare(Integer.parseInt(x.trim()), Integer.parseInt(y.trim()));
                } catch (NumberFormatException ex) {
                    return x.compareTo(y);
                }
            }
        });
        StringBuilder idString = new StringBuilder();
        for (String id : ids) {
            idString.append(idString.length() > 0 ? "|" : "").append(id);
        }

        // The group's neighbours are those of a and b, minus ids now inside the group, without
        // repeats. The group check compares the string form of each id against the id set.
        ArrayList correctIds = new ArrayList();
        for (ArrayList list : new ArrayList[] { a.getCorrectIds(), b.getCorrectIds() }) {
            if (list == null) {
                continue;
            }
            for (Object id : list) {
                if (id != null && !idSet.contains(String.valueOf(id).trim()) && !correctIds.contains(id)) {
                    correctIds.add(id);
                }
            }
        }

        // The group's correct place is the union of both members' correct places.
        Rect origin = new Rect(a.getOriginRect());
        origin.union(b.getOriginRect());
        PuzzlePiece joined = new PuzzlePiece(context, idString.toString(), a.getBoardWidth(), a.getBoardHeight(), bitmap,
                union.left, union.top, origin.left, origin.top, union.width(), union.height(), null, correctIds);
        // The group takes a's angle; settle passes the fixed piece as a, so the moving piece has
        // already been turned by alignWith to match.
        joined.setAngle(a.getAngle());
        joined.setEdge(a.isEdge() || b.isEdge());
        joined.unionWith(a.getUnionRect(), b.getUnionRect());
        return joined;
    }

    // ---- play ----

    public boolean isDraggingPiece() {
        return dragPiece != null;
    }

    /**
     * A piece dragged from the tray and released over board point (x, y).
     */
    public void dropFromTray(PuzzlePiece piece, int x, int y) {
        piece.drop(x, y);
        synchronized (lock) {
            // Presence is tested by identity, so a piece already on the board is not added a
            // second time.
            if (indexOfSame(piece) < 0) {
                items.add(piece);
            }
        }
        onPieceDropped(piece, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!ready || released) {
            return false;
        }
        try {
            // Touch coordinates are this view's own, so after rounding they are board coordinates
            // whatever the zoom.
            int x = Math.round(event.getX());
            int y = Math.round(event.getY());
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    PuzzlePiece hit = findTouchedPiece(x, y);
                    if (hit == null) {
                        // Returning false on a miss leaves the whole gesture to the zoom layout
                        // for panning.
                        return false;
                    }
                    synchronized (lock) {
                        // Moving the touched piece to the end of the list puts it on top, both in
                        // drawing and in later hit tests.
                        removeSame(hit);
                        items.add(hit);
                    }
                    dragPiece = hit;
                    downX = x;
                    downY = y;
                    moved = false;
                    hit.setDragStart(x, y);
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (dragPiece == null) {
                        return false;
                    }
                    // The system touch slop is given in screen pixels; dividing by the view's
                    // scale turns it into board pixels. For example, a slop of 24 at scale 2
                    // becomes 12. The 0.01 floor avoids dividing by zero.
                    float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop() / Math.max(getScaleX(), 0.01f);
                    // Once the finger passes the slop, the gesture stays a drag even if it returns
                    // near the start.
                    if (!moved && Math.hypot(x - downX, y - downY) > slop) {
                        moved = true;
                    }
                    if (moved) {
                        dragPiece.setLeft(x - dragPiece.getDragOffsetX());
                        dragPiece.setTop(y - dragPiece.getDragOffsetY());
                        dragPiece.getBounds();
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    PuzzlePiece piece = dragPiece;
                    dragPiece = null;
                    if (piece == null) {
                        return false;
                    }
                    if (moved) {
                        // drop keeps the grab offset that setDragStart took on ACTION_DOWN
                        piece.drop(x, y);
                        onPieceDropped(piece, false);
                    } else if (rotating && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        piece.rotateClockwise();
                        onPieceDropped(piece, false);
                    } else {
                        invalidate();
                    }
                    return true;
                default:
                    return dragPiece != null;
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        return false;
    }

    /**
     * The topmost unlocked piece under the point: an exact hit first, then the wider touch area.
     */
    private PuzzlePiece findTouchedPiece(int x, int y) {
        ArrayList<PuzzlePiece> snapshot = snapshot();
        float scale = getScaleX() > 0 ? getScaleX() : 1f;
        // Pass 1 accepts only exact hits (hit type 1) and pass 2 only the wider touch area (type
        // 2). A piece hit exactly anywhere in the stack therefore beats a higher piece that is
        // merely near the finger.
        for (int pass = 1; pass <= 2; pass++) {
            for (int i = snapshot.size() - 1; i >= 0; i--) {
                PuzzlePiece piece = snapshot.get(i);
                if (!piece.isLocked() && piece.getHitType(x, y, scale, pass == 2) == pass) {
                    return piece;
                }
            }
        }
        return null;
    }

    /**
     * After a drop, tap or placement: joins what fits, locks an edge piece at its place, records
     * a wrong placement, then asks for a save (or reports completion) and, for a tray piece left
     * loose, whether to offer a hint.
     */
    private void onPieceDropped(PuzzlePiece piece, boolean fromTray) {
        PuzzlePiece result = settle(piece);
        // Loose means the piece joined nothing and did not lock.
        boolean loose = result == piece && !piece.isLocked();
        if (loose && !isInPlace(piece)) {
            lastIncorrect = piece;
            lastIncorrectIds = piece.getIds();
        } else if (sharesId(result, lastIncorrectIds)) {
            lastIncorrect = null;
            lastIncorrectIds = "";
        }
        // The rotation hint fires only for a turned result lying near its place; the counter lets
        // the callback count how often that happened.
        if (rotating && result.getAngle() != 0 && isNearPlace(result) && callbacks != null) {
            rotationHintCounter++;
            callbacks.onRotationHint(rotationHintCounter);
        }
        synchronized (lock) {
            pending = true;
        }
        invalidate();
        // Completion ends the handling here: no save request and no hint follow the last piece.
        if (checkCompletion()) {
            return;
        }
        if (saveListener != null) {
            saveListener.onSaveRequested();
        }
        if (fromTray && loose && callbacks != null) {
            // The totals passed are board items and all single pieces on the board and in the
            // tray; the returned answer is not used.
            callbacks.shouldShowHint(piece, getItemCount(), getItemInnerCount() + trayInnerCount(), false);
        }
    }

    /**
     * Joins the piece with every board piece it fits (in either direction) until none is left,
     * then locks the result when it is an edge piece at its place.
     */
    private PuzzlePiece settle(PuzzlePiece piece) {
        PuzzlePiece current = piece;
        boolean merged = true;
        // After each join the list has changed, so the search restarts on a fresh snapshot until a
        // full pass finds nothing that fits.
        while (merged) {
            merged = false;
            for (PuzzlePiece other : snapshot()) {
                if (other == current || !(current.canMergeWith(other) || other.canMergeWith(current))) {
                    continue;
                }
                // A locked piece never moves: the other piece is aligned to it instead.
                PuzzlePiece moving = current.isLocked() ? other : current;
                PuzzlePiece fixed = moving == current ? other : current;
                moving.alignWith(fixed);
                PuzzlePiece joined = joinPieces(getContext(), fixed, moving);
                synchronized (lock) {
                    removeSame(current);
                    removeSame(other);
                    items.add(joined);
                }
                // Locking is checked on each join so that the highlight matches: a locked result
                // gets the fade-in, an unlocked one the plain fade-in. The smaller part is the one
                // highlighted.
                lockInPlace(joined);
                PuzzlePiece smaller = moving.countIds() <= fixed.countIds() ? moving : fixed;
                if (joined.isLocked()) {
                    joined.startFadeIn(JOIN_HIGHLIGHT_MS, smaller);
                } else {
                    joined.startFadeInPlain(JOIN_HIGHLIGHT_MS, smaller);
                }
                current = joined;
                merged = true;
                break;
            }
        }
        // Checked once more for a piece that joined nothing.
        lockInPlace(current);
        return current;
    }

    private void lockInPlace(PuzzlePiece piece) {
        if (!piece.isLocked() && piece.isEdge() && piece.isInSnapArea()) {
            piece.snapToOrigin();
            piece.setLocked(true);
            // The piece moves to index 0, under the loose pieces, only if it actually reports
            // locked after setLocked(true).
            if (piece.isLocked()) {
                synchronized (lock) {
                    int index = indexOfSame(piece);
                    if (index >= 0) {
                        items.add(0, items.remove(index));
                    }
                }
            }
        }
    }

    private boolean checkCompletion() {
        // completeFired is reset only by initBoard, setItems, clear and countMatches, so
        // onComplete fires once per load.
        if (completeFired || !isCompleted()) {
            return false;
        }
        completeFired = true;
        // A complete board with a single unlocked item has that item snapped exactly to its place
        // before the listener runs.
        PuzzlePiece last = getItemCount() == 1 ? getPieceAt(0) : null;
        if (last != null && !last.isLocked()) {
            last.snapToOrigin();
        }
        AppLog.logInfo("PuzzleBoardView", "puzzle complete after " + getGamePlayDuration() + " ms");
        if (completeListener != null) {
            completeListener.onComplete();
        }
        return true;
    }

    // ---- play time, lifecycle ----

    /**
     * Play time in ms since initBoard, without the paused time.
     */
    public long getGamePlayDuration() {
        // For example, 60000 ms played before a pause and 5000 ms since the resume give 65000.
        return playedMs + (resumedAt >= 0 ? SystemClock.elapsedRealtime() - resumedAt : 0);
    }

    public void pause() {
        // The running spell is added once, and resumedAt goes back to -1, so repeated pause()
        // calls do not count time twice.
        if (resumedAt >= 0) {
            playedMs += SystemClock.elapsedRealtime() - resumedAt;
            resumedAt = -1;
        }
        try {
            if (isMusicPlaying()) {
                player.pause();
                musicWasPlaying = true;
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    public void resume() {
        // The clock restarts only if it was paused and the board is still in play.
        if (resumedAt < 0 && ready && !released) {
            resumedAt = SystemClock.elapsedRealtime();
        }
        try {
            if (musicWasPlaying && player != null && playerReady) {
                player.start();
            }
            musicWasPlaying = false;
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    public void release() {
        // Pausing first folds the running time into playedMs before the board stops. The nulled
        // listeners and zoom layout make later async calls do nothing.
        pause();
        released = true;
        ready = false;
        stopMusic();
        dragPiece = null;
        completeListener = null;
        saveListener = null;
        callbacks = null;
        zoomLayout = null;
        previewBitmap = null;
        hintBitmap = null;
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // Drawing order: board colour, target frame, faint preview image, resting pieces, hint
            // image, and finally the dragged piece with its shadow.
            canvas.drawColor(boardColor);
            if (insetRect != null) {
                canvas.drawRect(insetRect, framePaint);
            }
            long now = SystemClock.uptimeMillis();
            int alpha = getPreviewAlphaAt(now);
            // While any fade, pulse, move or hint is running, another frame is requested at the
            // end, so the animation keeps advancing.
            boolean animating = fadeMs > 0 && now < fadeStart + fadeMs;
            if (alpha > 0 && previewBitmap != null && !previewBitmap.isRecycled()) {
                imagePaint.setAlpha(alpha);
                canvas.drawBitmap(previewBitmap, null, getTargetRect(), imagePaint);
            }
            for (PuzzlePiece piece : snapshot()) {
                if (piece != dragPiece) {
                    piece.draw(canvas, piece.getLeft(), piece.getTop());
                    animating = animating || piece.isFadeInRunning() || piece.isPulseRunning() || piece.isMoveRunning();
                }
            }
            animating = drawHint(canvas, now) || animating;
            PuzzlePiece dragged = dragPiece;
            if (dragged != null) {
                dragged.drawShadow(canvas, dragged.getLeft(), dragged.getTop());
                dragged.draw(canvas, dragged.getLeft(), dragged.getTop());
            }
            if (animating) {
                postInvalidateOnAnimation();
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * The puzzle image's place on the board: the union of the places of all known pieces (board,
     * tray and the one being dragged), or the target area before any are loaded.
     */
    private Rect getTargetRect() {
        Rect target = new Rect();
        ArrayList<PuzzlePiece> all = snapshot();
        PuzzlePieceInventory tray = getTray();
        if (tray != null) {
            all.addAll(tray.getPieceList());
        }
        for (PuzzlePiece piece : all) {
            // Rect.union skips empty rects and takes the first non-empty one whole, so the loop
            // also works starting from the empty target.
            target.union(piece.getUnionRect());
        }
        if (target.isEmpty()) {
            target.set(insetRect != null ? insetRect : new Rect(0, 0, getWidth(), getHeight()));
        }
        return target;
    }

    // ---- sweep, scatter, auto-play ----

    /**
     * Sweep (on the UI thread): loose pieces (single, unlocked) leave the board at once and reach
     * the callback as a list for the tray; joined and locked pieces stay. Both game screens pass
     * animate false.
     */
    public void collectItems(ResultCallback callback, boolean animate, TrayPosition trayPosition) {
        ArrayList<PuzzlePiece> loose = new ArrayList<>();
        synchronized (lock) {
            for (PuzzlePiece item : items) {
                // The piece under the finger stays on the board even when loose.
                if (isLoose(item) && item != dragPiece) {
                    loose.add(item);
                }
            }
            for (PuzzlePiece item : loose) {
                removeSame(item);
            }
            // Only an actual removal marks the board as unsaved.
            pending = pending || !loose.isEmpty();
        }
        if (lastIncorrect != null && loose.contains(lastIncorrect)) {
            lastIncorrect = null;
        }
        invalidate();
        if (callback != null) {
            callback.onResult(loose);
        }
        if (!loose.isEmpty() && saveListener != null) {
            saveListener.onSaveRequested();
        }
    }

    /**
     * Scatter: the tray's pieces leave it and are laid out in a grid inside the area (board
     * coordinates), flying in from the tray side.
     */
    public void attachTray(ArrayList<PuzzlePiece> pieces, Rect area, TrayPosition trayPosition) {
        if (pieces == null || pieces.isEmpty()) {
            return;
        }
        // Before layout, the width and height are 0, so the full board rect supplies the size.
        Rect board = new Rect(0, 0, getWidth() > 0 ? getWidth() : fullRect.width(), getHeight() > 0 ? getHeight() : fullRect.height());
        Rect target = new Rect(area != null ? area : board);
        // The area is clipped to the board; an area lying wholly outside it is replaced by the
        // whole board.
        if (!target.intersect(board)) {
            target.set(board);
        }
        PuzzlePieceInventory tray = getTray();
        if (tray != null) {
            tray.removePieces(pieces);
        }
        int count = pieces.size();
        // The grid is about as wide as the area's aspect ratio asks. For example, 12 pieces in an
        // 800x600 area give sqrt(16) = 4 columns, 3 rows and 200x200 cells, with each piece
        // centred in its cell.
        int columns = Math.max(1, Math.round((float) Math.sqrt(count * target.width() / (float) Math.max(target.height(), 1))));
        int rows = (count + columns - 1) / columns;
        float cellWidth = target.width() / (float) columns;
        float cellHeight = target.height() / (float) rows;
        for (int i = 0; i < count; i++) {
            PuzzlePiece piece = pieces.get(i);
            int centerX = Math.round(target.left + (i % columns + 0.5f) * cellWidth);
            int centerY = Math.round(target.top + (i / columns + 0.5f) * cellHeight);
            piece.setLeft(centerX - piece.getWidth() / 2);
            piece.setTop(centerY - piece.getHeight() / 2);
            Rect bounds = piece.getBounds();
            // The fly-in starts from the tray's side of the area: the left edge, the bottom edge
            // below the piece's own column, or otherwise the right edge.
            float fromX = trayPosition == TrayPosition.LEFT ? target.left : (trayPosition == TrayPosition.BOTTOM ? bounds.left : target.right);
            float fromY = trayPosition == TrayPosition.BOTTOM ? target.bottom : bounds.top;
            piece.startMove(SCATTER_MS, fromX, fromY, true);
            synchronized (lock) {
                if (indexOfSame(piece) < 0) {
                    items.add(piece);
                }
            }
        }
        synchronized (lock) {
            pending = true;
        }
        invalidate();
        if (saveListener != null) {
            saveListener.onSaveRequested();
        }
    }

    /**
     * Runs on a worker thread: moves pieces one by one to their places (tray pieces too),
     * posting each move to the UI thread through the handler, until the puzzle is complete.
     * Both game screens pass quick false: every move is animated.
     */
    public void autoPlay(final Handler handler, boolean quick) {
        // The step budget bounds the loop even if some placement never settles; for example, 5
        // board items and 20 tray pieces allow 60 moves.
        int steps = (getItemCount() + trayInnerCount()) * 2 + 10;
        while (!released && !isCompleted() && steps-- > 0) {
            final PuzzlePiece next = findUnplaced();
            if (next == null) {
                break;
            }
            // The worker waits on the latch until the UI thread has finished the move; a move not
            // finished within 10 seconds ends auto-play.
            final CountDownLatch done = new CountDownLatch(1);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        placePiece(next, handler, done);
                    } catch (Exception ex) {
                        AppLog.logException(ex);
                        // The latch is released on failure too, so the worker does not wait for
                        // the full timeout.
                        done.countDown();
                    }
                }
            });
            try {
                if (!done.await(10, TimeUnit.SECONDS)) {
                    break;
                }
                Thread.sleep(AUTO_PAUSE_MS);
            } catch (InterruptedException ex) {
                AppLog.logException(ex);
                break;
            }
        }
    }

    private PuzzlePiece findUnplaced() {
        synchronized (lock) {
            for (PuzzlePiece item : items) {
                Rect place = item.getUnionRect();
                // A board item counts as unplaced while it is unlocked and either turned or off
                // its correct top-left; board items come before tray pieces.
                if (!item.isLocked() && (item.getAngle() != 0 || item.getLeft() != place.left || item.getTop() != place.top)) {
                    return item;
                }
            }
        }
        PuzzlePieceInventory tray = getTray();
        ArrayList<PuzzlePiece> trayPieces = tray != null ? tray.getPieceList() : new ArrayList<PuzzlePiece>();
        return trayPieces.isEmpty() ? null : trayPieces.get(0);
    }

    private void placePiece(final PuzzlePiece piece, Handler handler, final CountDownLatch done) {
        PuzzlePieceInventory tray = getTray();
        int fromX = piece.getLeft(), fromY = piece.getTop();
        // A piece taken from the tray enters the board list and flies from the board centre; a
        // piece that is in neither place ends the step at once.
        if (indexOfSame(piece) < 0) {
            if (tray == null || !tray.getPieceList().contains(piece)) {
                done.countDown();
                return;
            }
            tray.removePieces(Collections.singletonList(piece));
            fromX = getWidth() / 2;
            fromY = getHeight() / 2;
            synchronized (lock) {
                items.add(piece);
            }
        }
        // The piece's state jumps straight to its final, unturned place; startMove then animates
        // the drawing from the old position.
        piece.resetRotation();
        piece.snapToOrigin();
        Runnable finish = new Runnable() {
            @Override
            public void run() {
                try {
                    // The drop runs only if the piece is still on the board when the move ends,
                    // and the latch is released in every case.
                    if (indexOfSame(piece) >= 0) {
                        onPieceDropped(piece, false);
                    }
                } finally {
                    done.countDown();
                }
            }
        };
        piece.startMove(AUTO_MOVE_MS, fromX, fromY, true);
        invalidate();
        handler.postDelayed(finish, AUTO_MOVE_MS);
    }

    // ---- hints ----

    /**
     * The last piece dropped away from its place, while it still lies loose on the board.
     */
    public PuzzlePiece getLastIncorrectlyPlacedPuzzlePiece() {
        PuzzlePiece piece = lastIncorrect;
        // A recorded piece is returned only while it is still on the board, still loose and still
        // away from its place.
        if (piece != null && indexOfSame(piece) >= 0 && isLoose(piece) && !isInPlace(piece)) {
            return piece;
        }
        return null;
    }

    /**
     * The ids of the last piece dropped away from its place, also after it went back to the
     * tray; "" when it has since been placed.
     */
    public String getLastIncorrectlyPlacedPuzzlePieceIds() {
        return lastIncorrectIds;
    }

    public PuzzlePiece getLastLoosePuzzlePieceInVisibleArea() {
        Rect area = zoomLayout != null ? zoomLayout.getArea() : null;
        // The visible area is the zoom layout's, or the whole board when there is no zoom layout
        // or no area.
        return findLastLoose(area != null ? area : new Rect(0, 0, getWidth(), getHeight()));
    }

    public PuzzlePiece getLastLoosePuzzlePieceInPlayArea() {
        return findLastLoose(null);
    }

    private PuzzlePiece findLastLoose(Rect area) {
        ArrayList<PuzzlePiece> snapshot = snapshot();
        for (int i = snapshot.size() - 1; i >= 0; i--) {
            PuzzlePiece piece = snapshot.get(i);
            // The search runs from the top of the stack, so the most recently touched loose piece
            // is found first; a null area accepts any position.
            if (isLoose(piece) && !isInPlace(piece) && (area == null || Rect.intersects(area, piece.getBounds()))) {
                return piece;
            }
        }
        return null;
    }

    /**
     * Shows where the piece belongs: a tray piece's image flies from the tray side to its place
     * and pulses there; a board piece is shown as by showPieceHint. The callback gets true when
     * the hint was shown, false when it was not possible (no piece, or already placed).
     */
    public void hintPiece(PuzzlePiece piece, TrayPosition trayPosition, int durationMs, ResultCallback callback) {
        boolean shown = false;
        try {
            if (piece != null && !released && findItemFor(piece) != null) {
                showPieceHint(piece, durationMs, true, callback);
                // showPieceHint reports to the callback itself, so this path returns without a
                // second report.
                return;
            }
            PuzzlePieceInventory tray = getTray();
            if (piece != null && !released && tray != null && tray.isPieceInInventory(piece)) {
                Rect area = zoomLayout != null ? zoomLayout.getArea() : new Rect(0, 0, getWidth(), getHeight());
                // The flight starts at the tray's side of the visible area: the left edge, the
                // bottom centre, or otherwise the right edge.
                float fromX = trayPosition == TrayPosition.LEFT ? area.left : (trayPosition == TrayPosition.BOTTOM ? area.centerX() : area.right);
                float fromY = trayPosition == TrayPosition.BOTTOM ? area.bottom : area.centerY();
                startHint(piece, fromX, fromY, durationMs);
                shown = true;
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        if (callback != null) {
            callback.onResult(shown);
        }
    }

    /**
     * Shows the piece's image pulsing at its place on the board and pulses the piece (or its group)
     * where it lies; both game screens pass pulsePiece true. The callback gets false when the
     * piece is unknown or already placed.
     */
    public void showPieceHint(PuzzlePiece piece, int durationMs, boolean pulsePiece, ResultCallback callback) {
        boolean shown = false;
        try {
            PuzzlePiece item = piece != null ? findItemFor(piece) : null;
            // Locked items and items already in their snap area get no hint.
            if (item != null && !released && !item.isLocked() && !isInPlace(item)) {
                // NaN start coordinates mean no flight phase: the image only pulses at its place.
                startHint(piece, Float.NaN, Float.NaN, durationMs);
                // The piece pulses for exactly as long as the hint image's pulse phase.
                item.startPulse(durationMs * 2 * HINT_PULSES);
                shown = true;
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        if (callback != null) {
            callback.onResult(shown);
        }
    }

    /**
     * With the tray empty and the puzzle unfinished, offers a hint for the last loose piece
     * (through shouldShowHint) or else makes it pulse.
     */
    public void showIdleHint() {
        if (released || trayInnerCount() > 0 || isCompleted()) {
            return;
        }
        PuzzlePiece piece = getLastLoosePuzzlePieceInVisibleArea();
        if (piece == null) {
            piece = getLastLoosePuzzlePieceInPlayArea();
        }
        if (piece == null) {
            return;
        }
        // When there is no callback, or the callback declines, the piece pulses instead.
        if (callbacks == null || !callbacks.shouldShowHint(piece, getItemCount(), getItemInnerCount(), true)) {
            piece.startPulse(IDLE_PULSE_MS);
            invalidate();
        }
    }

    private void startHint(PuzzlePiece piece, float fromX, float fromY, int durationMs) {
        Bitmap bitmap = piece.getPieceBitmap();
        if (piece.getAngle() != 0) {
            // Rotating by 360 minus the angle undoes the turn, so the hint image appears the way
            // the piece looks at its correct place.
            bitmap = AppLog.rotateBitmap(bitmap, 360 - piece.getAngle());
        }
        hintBitmap = bitmap;
        hintPlace = new Rect(piece.getUnionRect());
        hintFromX = fromX;
        hintFromY = fromY;
        // For example, a duration of 500 gives a tray hint 1000 ms of flight plus 3000 ms of
        // pulsing, while a board hint pulses for 3000 ms with no flight.
        hintMoveMs = Float.isNaN(fromX) ? 0 : Math.max(durationMs, 1) * 2L;
        hintTotalMs = hintMoveMs + Math.max(durationMs, 1) * 2L * HINT_PULSES;
        hintStart = SystemClock.uptimeMillis();
        invalidate();
    }

    private boolean drawHint(Canvas canvas, long now) {
        Bitmap bitmap = hintBitmap;
        if (bitmap == null || hintPlace == null) {
            return false;
        }
        long elapsed = now - hintStart;
        if (elapsed >= hintTotalMs) {
            // An expired hint drops its bitmap, so later frames skip the hint entirely.
            hintBitmap = null;
            return false;
        }
        Rect dest = new Rect(hintPlace);
        int alpha;
        if (elapsed < hintMoveMs) {
            float t = elapsed / (float) hintMoveMs;
            // The image moves linearly from the start point to its place's top-left, at a fixed
            // alpha of 220.
            dest.offsetTo(Math.round(hintFromX + (hintPlace.left - hintFromX) * t), Math.round(hintFromY + (hintPlace.top - hintFromY) * t));
            alpha = 220;
        } else {
            // The phase covers HINT_PULSES half-turns of sine, so |sin| rises and falls 3 times
            // and alpha ranges from 60 to 220. For example, 500 ms into a 3000 ms pulse phase
            // gives phase π/2 and alpha 220.
            double phase = Math.PI * HINT_PULSES * (elapsed - hintMoveMs) / (hintTotalMs - hintMoveMs);
            alpha = 60 + (int) (160 * Math.abs(Math.sin(phase)));
        }
        imagePaint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, null, dest, imagePaint);
        return true;
    }

    // ---- ghost image and preview ----

    /**
     * Shows the puzzle image faintly in its place under the pieces at alpha 0..255; scale is the
     * image's subsampling (2 = half size).
     */
    public void showBackgroundPreview(int alpha, int scale) {
        previewBitmap = loadImage(scale);
        previewAlpha = alpha;
        previewVisible = true;
        // A fadeMs of 0 cancels any running fade, so the new alpha shows at once.
        fadeMs = 0;
        invalidate();
    }

    public void fadeInBackgroundPreview(long durationMs, int alpha) {
        if (previewBitmap == null) {
            previewBitmap = loadImage(2);
        }
        // The fade starts from the alpha showing right now, so a fade that interrupts another does
        // not jump.
        startFade(getPreviewAlphaAt(SystemClock.uptimeMillis()), alpha, durationMs);
        previewAlpha = alpha;
        previewVisible = true;
    }

    public void hideBackgroundPreview(long durationMs) {
        startFade(getPreviewAlphaAt(SystemClock.uptimeMillis()), 0, durationMs);
        previewAlpha = 0;
        previewVisible = false;
    }

    public boolean isBackgroundPreviewVisible() {
        return previewVisible;
    }

    public void setBackgroundPreviewAlpha(int alpha) {
        previewAlpha = Math.max(0, Math.min(alpha, 255));
        fadeMs = 0;
        invalidate();
    }

    private void startFade(int from, int to, long durationMs) {
        fadeFrom = from;
        fadeTo = to;
        fadeStart = SystemClock.uptimeMillis();
        fadeMs = Math.max(durationMs, 0);
        invalidate();
    }

    private int getPreviewAlphaAt(long now) {
        if (fadeMs > 0 && now < fadeStart + fadeMs) {
            // For example, a fade from 0 to 200 over 400 ms gives 50 at 100 ms.
            return Math.round(fadeFrom + (fadeTo - fadeFrom) * (now - fadeStart) / (float) fadeMs);
        }
        // Once the fade is over, the steady value applies, and a hidden preview has alpha 0.
        return previewVisible ? previewAlpha : 0;
    }

    private Bitmap loadImage(int scale) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Subsampling skips pixels while decoding; a scale of 2 or less is treated as 1 or 2
            // as given, and any scale below 1 is read as full size.
            options.inSampleSize = Math.max(scale, 1);
            InputStream in = new FileInputStream(AppLog.resolveFile(getContext(), imagePath));
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
            return null;
        }
    }

    /**
     * The board's target area at 1/scale of its size for the preview window, which pictures that
     * area: the board colour, the target frame and the whole puzzle image at its place.
     */
    public Bitmap renderPreview(int scale) {
        int divisor = Math.max(scale, 1);
        Rect area = insetRect != null ? insetRect : new Rect(0, 0, getWidth(), getHeight());
        // Each side is at least 1 pixel, so a tiny or unmeasured area still yields a bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(area.width() / divisor, 1), Math.max(area.height() / divisor, 1), Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            // Scaling and then translating maps the area's top-left to (0,0) and shrinks
            // everything by the divisor.
            canvas.scale(1f / divisor, 1f / divisor);
            canvas.translate(-area.left, -area.top);
            canvas.drawColor(boardColor);
            canvas.drawRect(area, framePaint);
            Bitmap image = loadImage(divisor);
            if (image != null) {
                canvas.drawBitmap(image, null, getTargetRect(), new Paint(Paint.FILTER_BITMAP_FLAG));
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        return bitmap;
    }

    /**
     * The puzzle image's top-left on the board, divided by scale: {x, y}.
     */
    public int[] getPreviewOffsets(int scale) {
        Rect target = getTargetRect();
        int divisor = Math.max(scale, 1);
        // Integer division, so with a scale of 3 a left of 100 gives 33.
        return new int[] { target.left / divisor, target.top / divisor };
    }

    // ---- music ----

    /**
     * Stops what plays and prepares the chosen track (Prefs MUSIC_NAME_KEY, a res/raw name),
     * calling back with true once it is ready, false when it cannot play. A null callback only
     * stops the music.
     */
    public void prepareMusic(final ResultCallback callback) {
        stopMusic();
        if (callback == null) {
            return;
        }
        try {
            String name = Prefs.getInstance(getContext()).getString(MUSIC_NAME_KEY, "music_calm");
            int resId = getResources().getIdentifier(name, "raw", getContext().getPackageName());
            // A name that no res/raw resource carries falls back to the calm track.
            if (resId == 0) {
                resId = R.raw.music_calm;
            }
            final MediaPlayer mediaPlayer = new MediaPlayer();
            // The new player is stored before preparing, so each listener can ignore callbacks
            // from a player that a later stopMusic or prepareMusic has already replaced.
            player = mediaPlayer;
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mediaPlayer.setDataSource(getContext(), Uri.parse("android.resource://" + getContext().getPackageName() + "/" + resId));
            mediaPlayer.setLooping(true);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (player == mp) {
                        playerReady = true;
                        callback.onResult(Boolean.TRUE);
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (player == mp) {
                        stopMusic();
                        callback.onResult(Boolean.FALSE);
                    }
                    return true;
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception ex) {
            AppLog.logException(ex);
            stopMusic();
            callback.onResult(Boolean.FALSE);
        }
    }

    /**
     * Plays the prepared track when the music setting is on (preparing it first if needed).
     */
    public void playMusic() {
        if (released || !Prefs.getInstance(getContext()).getBoolean("isInGameBackgroundMusicOn", true)) {
            return;
        }
        try {
            if (player != null && playerReady) {
                if (!player.isPlaying()) {
                    player.start();
                }
            } else if (player == null) {
                prepareMusic(new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        if (Boolean.TRUE.equals(result)) {
                            playMusic();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    boolean isMusicPlaying() {
        try {
            return player != null && playerReady && player.isPlaying();
        } catch (Exception ex) {
            return false;
        }
    }

    private void stopMusic() {
        MediaPlayer old = player;
        // The fields are cleared before the old player is stopped, so its late callbacks no longer
        // match player and are ignored.
        player = null;
        playerReady = false;
        musicWasPlaying = false;
        if (old != null) {
            try {
                old.stop();
            } catch (Exception ex) {
                AppLog.logException(ex);
            }
            old.release();
        }
    }

    // ---- helpers ----

    private PuzzlePieceInventory getTray() {
        return dragContainer != null ? dragContainer.getTray() : null;
    }

    private int trayInnerCount() {
        PuzzlePieceInventory tray = getTray();
        return tray != null ? tray.getAllInnerItemsCount() : 0;
    }

    /**
     * A copy taken under the lock lets drawing and searches iterate without holding the lock or
     * clashing with worker threads.
     */
    private ArrayList<PuzzlePiece> snapshot() {
        synchronized (lock) {
            return new ArrayList<>(items);
        }
    }

    /**
     * Matching is by identity, not equals(), so only that exact piece object counts.
     */
    private int indexOfSame(PuzzlePiece piece) {
        synchronized (lock) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) == piece) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void removeSame(PuzzlePiece piece) {
        synchronized (lock) {
            // The lock is reentrant, so the nested lock taken in indexOfSame() does not block.
            int index = indexOfSame(piece);
            if (index >= 0) {
                items.remove(index);
            }
        }
    }

    /**
     * The board item holding every id of the piece (the piece itself or its group).
     */
    private PuzzlePiece findItemFor(PuzzlePiece piece) {
        synchronized (lock) {
            for (PuzzlePiece item : items) {
                if (item.matchesPiece(piece)) {
                    return item;
                }
            }
        }
        return null;
    }

    private static boolean isLoose(PuzzlePiece piece) {
        return !piece.isLocked() && piece.countIds() == 1;
    }

    private static boolean isInPlace(PuzzlePiece piece) {
        return piece.isLocked() || piece.isInSnapArea();
    }

    /**
     * A turned piece whose centre lies near its place's centre.
     */
    private static boolean isNearPlace(PuzzlePiece piece) {
        Rect bounds = piece.getBounds();
        Rect place = piece.getUnionRect();
        double distance = Math.hypot(bounds.centerX() - place.centerX(), bounds.centerY() - place.centerY());
        // Near means the centres are less than half the larger side apart; for example, a 100x80
        // piece whose centre lies 30 from its place's centre is near, since 30 is below 50.
        return distance < Math.max(bounds.width(), bounds.height()) / 2.0;
    }

    private static boolean sharesId(PuzzlePiece piece, String ids) {
        if (ids == null || ids.isEmpty()) {
            return false;
        }
        // Ids are compared as exact strings, one part at a time; an empty ids string never
        // matches.
        List<String> own = Arrays.asList(piece.getIds().split("\\|"));
        for (String id : ids.split("\\|")) {
            if (own.contains(id)) {
                return true;
            }
        }
        return false;
    }
}
