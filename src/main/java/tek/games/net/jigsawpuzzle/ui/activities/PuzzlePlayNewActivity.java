/*
 * Runs one jigsaw game session from loading to completion. onCreate picks a layout from the
 * tray-position preferences, shows the loading view and, 300 ms later, calls buildUI with the
 * intent extras. buildUI computes the board rectangles, wires the board, piece tray, zoom layout,
 * dialogs and buttons, then builds the pieces on a background thread; the result comes back on the
 * UI thread to hide loading and start the game, or to jump straight to the completion screen for a
 * restored board that is already finished. During play, board and tray callbacks drive history
 * saves, hints, zoom-based tray filtering and completion, while the lifecycle methods pause, save
 * and release. The loading flag is shared with the build thread so that onDestroy can cut a build
 * short.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import actions.GameAction;
import actions.GameActionListener;

import ads.AdManager;
import ads.ConsentManager;

import base.BaseGameActivity;

import dialogs.BackgroundMusicDialog;
import dialogs.BackgroundThemeDialog;
import dialogs.MessageDialog;
import dialogs.PanLockDialog;
import dialogs.PieceHintDialog;
import dialogs.PreviewCountdownDialog;
import dialogs.ZoomPreviewDialog;

import com.google.firebase.perf.metrics.Trace;

import history.PuzzleHistoryItem;
import history.PuzzleHistoryStore;

import java.util.ArrayList;
import java.util.Date;

import menu.OptionsMenuFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import perf.TraceFactory;

import puzzle.PuzzlePiece;
import puzzle.SavedStateValidator;

import tek.games.net.jigsawpuzzle.R.drawable;
import tek.games.net.jigsawpuzzle.R.string;
import tek.games.net.jigsawpuzzle.puzzleEngine.NextPuzzleToPlayView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleCompletionFullScreenView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePreviewWindow;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleTutorialView;
import tek.games.net.jigsawpuzzle.ui.components.BackgroundTheme;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.DraggablePiece;
import tek.games.net.jigsawpuzzle.ui.components.GameTouchListener;
import tek.games.net.jigsawpuzzle.ui.components.InventoryDragListener;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.LoadingView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;
import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;
import tek.games.net.jigsawpuzzle.ui.components.zoomable.ZoomLayout;

import tracking.ActionTracker;

import util.AppLog;
import util.Prefs;
import util.PuzzlePieceFactory;

/**
 * Besides the activity lifecycle, this class is the GameActionListener whose onAction maps each
 * GameAction to one handler method below, and it supplies the toast, dialog and completion-message
 * methods declared by its base or interface.
 */
public class PuzzlePlayNewActivity extends BaseGameActivity implements GameActionListener {
    private ZoomLayout zoomLayout;
    private PuzzleBoardView boardView;
    private PuzzlePieceInventory inventory;
    private PuzzlePreviewWindow previewWindow;
    private LoadingView loadingView;
    private FrameLayout puzzleContainer;
    private DragContainer dragContainer;

    private RelativeLayout inventoryHolder;
    private RelativeLayout completionHolder;

    private NextPuzzleToPlayView nextPuzzleView;
    private RelativeLayout bannerAdHolder;
    private RelativeLayout nativeAdHolder;

    private FrameLayout toastHolder;
    private LabelView toastLabel;
    private AdManager adManager;

    private PuzzleTutorialView tutorialView;

    private LabelView imageDescLabel;
    private LabelView imageDescAltLabel;
    private LabelView imageArtistLabel;
    private LabelView imageArtistAltLabel;
    private RelativeLayout imageInfoPanel;
    private RelativeLayout imageInfoAltPanel;
    private LabelView genAILabel;
    private LabelView genAIAltLabel;

    private PuzzleCompletionFullScreenView completionView;
    private SpeechBubbleView speechBubble;

    private PanLockDialog panLockDialog;
    private OptionsMenuFragment optionsMenuFragment;
    private BackgroundThemeDialog backgroundDialog;
    private BackgroundMusicDialog musicDialog;
    private CompositeButton panLockButton;
    private CompositeButton focusButton;
    private CompositeButton optionsMenuButton;
    private CompositeButton edgeFilterButton;
    private PieceHintDialog pieceHintDialog;
    MessageDialog messageDialog;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it is bound
     * to the main looper and every postDelayed runnable in this class runs on the UI thread;
     * onDestroy removes all of its pending callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Last zoom scale and board offset accepted by onZoomChanged's tray filter;
     * togglePreviewWindow uses them to draw the visible-area box when the preview opens.
     */
    private float boardZoom = 1.0f;
    private int boardLeft = 0, boardTop = 0;
    /**
     * loading is true from showLoading until hideLoading or onDestroy; doBuildPuzzlePieces checks
     * it between steps, and saving, back handling and progress checks are skipped while it is
     * true.
     */
    private boolean magicZoomOn = false, loading = false;

    /**
     * Raw JSON of the puzzle's history item from the intent extras; parsePuzzleItem reads display
     * fields from it and saveHistory passes it to PuzzleHistoryItem.create.
     */
    private String puzzleItem = "";
    /**
     * fromHistory starts from the extras but is recomputed in doBuildPuzzlePieces from whether the
     * tray or board holds saved state.
     */
    private boolean fromHistory = false, templatedPuzzle = false, rotatingPuzzle = false;
    private String puzzleId = "", puzzleCut = "", puzzleImagePath = "";
    private int pieceCount = 0;
    private int coinAward = 0;
    private int starAward = 0;
    private boolean mysteryPuzzle = false;
    private String imageArtist = "";
    private String imageDescription = "";
    /**
     * Stays -1 until parsePuzzleItem runs; only the value 1 makes the generated-image labels
     * visible.
     */
    private int genAIFlag = -1;
    private TrayPosition trayPosition = TrayPosition.RIGHT;
    /**
     * Time of the last pan-lock icon change made by onZoomTouched, used to limit those changes to
     * one per second.
     */
    private long lastLockToggleTime = 0;
    /**
     * zoomThreshold and zoomDebounceMs are 0 until onZoomChanged first needs them and then fills
     * them in once for this device.
     */
    int zoomThreshold = 0;
    long zoomDebounceMs = 0;
    long lastZoomFilterTime = 0;
    /**
     * Set by showCompletion; it stops progress saves, makes onSaveInstanceState store the
     * completed flag and makes checkProgressSaved delete leftover history.
     */
    private boolean puzzleCompleted = false;
    /**
     * List filled by loadRecentPuzzles and shown by showNextPuzzle once it has at least one entry.
     */
    private ArrayList recentPuzzles = null;
    /**
     * Set the first time maybeLoadAds triggers, so the interstitial and rewarded preloads run at
     * most once from it per session.
     */
    private boolean adsLoaded = false;
    /**
     * Once true, shouldShowHint offers no more hints for the rest of the session.
     */
    private boolean hintsDisabled = false;
    /**
     * inventoryCallbackPending and refillPending each allow only one delayed runnable of their
     * kind at a time; the runnable clears its flag when it finishes.
     */
    private boolean inventoryCallbackPending = false;
    boolean refillPending = false;
    int doubleTapCounter = 0;
    /**
     * historySaving is true while saveHistory runs; historySaveThread holds the newest save thread
     * so checkProgressSaved can join it.
     */
    private boolean historySaving = false;
    private Thread historySaveThread;
    private boolean ghostHintShown = false;
    /**
     * Counts hints that were actually shown; clampHintCount adds 5 to the hint threshold for each
     * one.
     */
    private int hintsUsed = 0;

    /**
     * True when the calling thread's looper is the main looper, so UI methods below can run
     * directly instead of posting.
     */
    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Forwards the message only after completion and while the completion view exists; any failure
     * is logged instead of thrown to the caller.
     */
    @Override
    public void setCompletionMessage(String message) {
        try {
            if (puzzleCompleted && completionView != null) {
                completionView.setMessage(message);
            }
        } catch(Exception ex) {
            AppLog.logException(ex);
        }
    }

    @Override
    public void showDialog(String title, String message, final ResultCallback callback) {
        if(isMainThread()) {
            buildOkDialog(title, message, callback);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buildOkDialog(title, message, callback);
                }
            });
        }
    }

    @Override
    public void showToastRes(int messageRes, long duration) {
        // Resolves the string resource here, then goes through showToast so the thread handling is
        // the same.
        showToast(getResources().getString(messageRes), duration);
    }

    @Override
    public void showToast(final String message, final long duration) {
        if(isMainThread()) {
            showToastView(message, duration);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToastView(message, duration);
                }
            });
        }
    }

    @Override
    public void onAction(GameAction action) {
        try {
            if(action == GameAction.SWEEP) {
                sweepPieces();
            }
            if(action == GameAction.SCATTER) {
                scatterPieces();
            }
            if(action == GameAction.AUTO_PLAY) {
                startAutoPlay();
            }
            if(action == GameAction.PREVIEW_IMAGE) {
                togglePreviewWindow();
            }
            if(action == GameAction.GHOST_IMAGE) {
                toggleBackgroundPreview();
            }
            if(action == GameAction.BACKGROUND_IMAGE) {
                showBackgroundDialog();
            }
            if(action == GameAction.MUSIC_SOUND) {
                showMusicDialog();
            }
            if(action == GameAction.MAGIC_ZOOM) {
                toggleMagicZoom();
            }
            if(action == GameAction.TUTORIAL) {
                startTutorialFlow(true);
            }
            if(action == GameAction.HINT) {
                showLocationHint(true);
            }
            if(action == GameAction.SHARE) {
                if(optionsMenuFragment != null) {
                    optionsMenuFragment.share();
                }
            }
            if(action == GameAction.RATE) {
                if(optionsMenuFragment != null) {
                    optionsMenuFragment.rate(true);
                }
            }
            if(action == GameAction.HOME) {
                if(optionsMenuFragment != null) {
                    optionsMenuFragment.goHome();
                }
            }
            if(action == GameAction.EXIT) {
                if(optionsMenuFragment != null) {
                    optionsMenuFragment.confirmExit(false, true);
                }
            }
        } catch(Exception ex) {
            AppLog.logException(ex);
        }
    }

    @Override
    public void showTimedToast(String message, int duration) {
        long durationMs = 4000L;

        if(duration == 1) {
            durationMs = 5000L;
        }

        try {
            showToast(message, durationMs);
        }
        catch(Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Builds the full board rectangle at the origin from the values returned by
     * AppLog.computeInsets: width is insets[0] + insets[3] + insets[4] and height is insets[1] +
     * insets[5] + insets[6]. For example, values {1000, 600, x, 50, 20, 30, 40} give a 1070 x 670
     * rectangle.
     */
    private Rect buildFullRect(int[] insets) {
        Rect fullRect = new Rect();
        fullRect.left = 0;
        fullRect.top = 0;
        fullRect.right = insets[0] + insets[3] + insets[4];
        fullRect.bottom = insets[1] + insets[5] + insets[6];
        return fullRect;
    }

    /**
     * Builds the inner rectangle from the same array, shifted by insets[4] and insets[5]. Extra
     * padding is added only when one of those two is positive: vertical padding is 2 dp in pixels
     * and horizontal padding is that value scaled by insets[0] / insets[1]. With 6 px for 2 dp and
     * a 1200 / 800 ratio, hPadding is round(6 * 1.5) = 9.
     */
    private Rect buildInsetRect(int[] insets) {
        Rect rect = new Rect();
        int hPadding = 0;
        int vPadding = 0;
        if (insets[4] > 0 || insets[5] > 0) {
            float aspectRatio = (float)insets[0] / insets[1];
            vPadding = AppLog.dpToPx(this, 2);
            hPadding = Math.round(vPadding * aspectRatio);
        }

        rect.left = insets[4] + hPadding;
        rect.top = insets[5] + vPadding;
        rect.right = insets[0] + insets[3] - hPadding;
        rect.bottom = insets[1] + insets[6] - vPadding;
        return rect;
    }

    /**
     * Runs 300 ms after onCreate with the intent extras; without extras the activity finishes.
     * Views are looked up first, then the options fragment is added, then the extras are read,
     * because everything after depends on the puzzle paths and flags.
     */
    private void buildUI(Bundle bundle) {
        AppLog.logInfo("PuzzlePlayNewActivity", "buildUI");

        if(bundle != null) {
            try {
                adManager = AdManager.getInstance(this);

                // dragContainer is not looked up here; showLoading, called from onCreate, has
                // already set it, and setTrayPosition below relies on that.
                puzzleContainer = findViewById(tek.games.net.jigsawpuzzle.R.id.pnlMainContainer);
                edgeFilterButton = findViewById(tek.games.net.jigsawpuzzle.R.id.btnEdgeFilter);
                zoomLayout = findViewById(tek.games.net.jigsawpuzzle.R.id.zoomableLayout);
                boardView = findViewById(tek.games.net.jigsawpuzzle.R.id.puzzleBoardView);
                optionsMenuButton = findViewById(tek.games.net.jigsawpuzzle.R.id.btnOptionsMenu);
                focusButton = findViewById(tek.games.net.jigsawpuzzle.R.id.btnFocus);
                panLockButton = findViewById(tek.games.net.jigsawpuzzle.R.id.btnPanLock);
                inventory = findViewById(tek.games.net.jigsawpuzzle.R.id.pieceInventory);
                previewWindow = findViewById(tek.games.net.jigsawpuzzle.R.id.pnlPreviewHolder);
                inventoryHolder = findViewById(tek.games.net.jigsawpuzzle.R.id.pnlInventoryWholeHolder);
                completionHolder = findViewById(tek.games.net.jigsawpuzzle.R.id.pnlCompletionViewHolder);
                nextPuzzleView = findViewById(tek.games.net.jigsawpuzzle.R.id.nextPuzzleToPlayView);
                bannerAdHolder = findViewById(tek.games.net.jigsawpuzzle.R.id.adViewBannerHolder);
                nativeAdHolder = findViewById(tek.games.net.jigsawpuzzle.R.id.adViewNativeHolder);
                toastHolder = findViewById(tek.games.net.jigsawpuzzle.R.id.pnlCustomToastHolder);
                toastLabel = findViewById(tek.games.net.jigsawpuzzle.R.id.lblToastMessage);
                tutorialView = findViewById(tek.games.net.jigsawpuzzle.R.id.puzzleTutorialView);
                speechBubble = findViewById(tek.games.net.jigsawpuzzle.R.id.speechBubbleBoardView);
                imageInfoPanel = findViewById(tek.games.net.jigsawpuzzle.R.id.pnlImageInformation);
                imageDescLabel = findViewById(tek.games.net.jigsawpuzzle.R.id.txtImageDesc);
                imageArtistLabel = findViewById(tek.games.net.jigsawpuzzle.R.id.txtImageArtist);
                imageInfoAltPanel = findViewById(tek.games.net.jigsawpuzzle.R.id.pnlImageInformationAlt);
                imageDescAltLabel = findViewById(tek.games.net.jigsawpuzzle.R.id.txtImageDescAlt);
                imageArtistAltLabel = findViewById(tek.games.net.jigsawpuzzle.R.id.txtImageArtistAlt);
                genAILabel = findViewById(tek.games.net.jigsawpuzzle.R.id.txtImageGenAI);
                genAIAltLabel = findViewById(tek.games.net.jigsawpuzzle.R.id.txtImageGenAIAlt);
                completionView = findViewById(tek.games.net.jigsawpuzzle.R.id.completionViewAlt);

                // The options fragment is created with the base class's host context and added to
                // its holder view; the menu actions in onAction, back handling and the home
                // fallback all go through it.
                optionsMenuFragment = OptionsMenuFragment.newInstance(super.getHostContext());
                getSupportFragmentManager().beginTransaction().add(tek.games.net.jigsawpuzzle.R.id.optionsMenuFragmentHolder, optionsMenuFragment).commit();

                // Extra keys and defaults: missing strings become empty, numbers 0 and flags
                // false. An empty cut or image path later makes doBuildPuzzlePieces throw, which
                // finishes the activity.
                puzzleItem = bundle.getString("puzzleItem", "");
                fromHistory = bundle.getBoolean("fromHistory", false);
                templatedPuzzle = bundle.getBoolean("templatedPuzzle", false);
                rotatingPuzzle = bundle.getBoolean("rotationEnabled", false);
                puzzleId = bundle.getString("puzzleUUID", "");
                puzzleCut = bundle.getString("metaDataPath", "");
                puzzleImagePath = bundle.getString("puzzleImagePath", "");
                coinAward = bundle.getInt("puzzleCoinAward", 0);
                starAward = bundle.getInt("puzzleStarAward", 0);
                // Fills mysteryPuzzle, artist, description and the generated-image flag before
                // showImageInfo uses them.
                parsePuzzleItem(puzzleItem);

                // The game is built only when the image file exists; otherwise the else branch
                // logs an error and goes home after 750 ms.
                if(AppLog.fileExists(this, puzzleImagePath)) {
                    // The content size may be zeros (see getContentSize); the rectangles below are
                    // all derived from the array returned here.
                    int[] insets = AppLog.computeInsets(this, trayPosition, getContentSize());
                    Rect fullRect = buildFullRect(insets);
                    Rect insetRect = buildInsetRect(insets);
                    int extraHeight;
                    int extraWidth;
                    float extraSpaceRatio;
                    // Extra board space shrinks the inset rect through fitRectToArea to at most
                    // half the full rect. The extra sizes and ratio describe that shrink to
                    // zoomLayout. If fitRectToArea returns null, zoomLayout is not given a layout
                    // here and the original inset rect is kept.
                    if(Prefs.getInstance(this).getBoolean("enableExtraPuzzleBoardSpace", false)) {
                        AppLog.logInfo("PuzzlePlayNewActivity", "enableExtraPuzzleBoardSpace->true");
                        Rect newInsetRect = this.fitRectToArea(fullRect, insetRect);
                        if (newInsetRect != null) {
                            extraHeight = fullRect.height() - newInsetRect.height();
                            extraWidth = fullRect.width() - newInsetRect.width();
                            extraSpaceRatio = (float)insetRect.height() / newInsetRect.height();
                            zoomLayout.setLayout(extraSpaceRatio, newInsetRect, extraHeight, extraWidth);
                            insetRect = newInsetRect;
                        }
                    } else {
                        AppLog.logInfo("PuzzlePlayNewActivity", "enableExtraPuzzleBoardSpace->false");
                        // Without extra board space the inset rectangle is used as is, so the
                        // ratio passed to zoomLayout is height / height, which is 1 for any
                        // nonzero height.
                        extraHeight = fullRect.height() - insetRect.height();
                        extraWidth = fullRect.width() - insetRect.width();
                        extraSpaceRatio = (float)insetRect.height() / insetRect.height();
                        zoomLayout.setLayout(extraSpaceRatio, insetRect, extraHeight, extraWidth);
                    }

                    // Shown over the loading view; hideLoading hides this panel again when the
                    // pieces are ready.
                    showImageInfo();
                    // Closing the preview window calls onPreviewRequested, which hides the menu
                    // and toggles the window, the same path the menu's preview action takes.
                    previewWindow.setup(insetRect, new PuzzlePreviewWindow.OnPreviewCloseListener() {
                        @Override
                        public void onClose() {
                            onPreviewRequested();
                        }
                    });

                    dragContainer.setTrayPosition(trayPosition);
                    // The board shares the drag container with the tray and receives both
                    // rectangles; its callbacks forward rotation hints and hint decisions to this
                    // activity's private methods.
                    boardView.setup(dragContainer, puzzleCut, puzzleImagePath, puzzleId, fullRect, insetRect, rotatingPuzzle,new PuzzleBoardView.BoardCallbacks() {

                        @Override
                        public void onRotationHint(int rotationHintCounter) {
                            PuzzlePlayNewActivity.this.onRotationHint(rotationHintCounter);
                        }

                        @Override
                        public boolean shouldShowHint(PuzzlePiece piece, int hintCounter, int totalPieces, boolean idleHint) {
                            return PuzzlePlayNewActivity.this.shouldShowHint(piece, hintCounter, totalPieces, idleHint);
                        }
                    });
                    // Each drag between board and tray reports the old and new tray counts;
                    // onInventoryCountChanged reacts to the tray emptying or filling, and
                    // templated puzzles log the sum of the two counts as progress.
                    inventory.setupTray(dragContainer, puzzleCut, puzzleImagePath, puzzleId, rotatingPuzzle, trayPosition, new InventoryDragListener.InventoryDragCallback() {
                        @Override
                        public void onDragCountChanged(int fromCount, int toCount) {
                            onInventoryCountChanged(fromCount, toCount);

                            if(templatedPuzzle) {
                                logEvent("templated_game_progress", "drag", String.valueOf(fromCount + toCount));
                            }
                        }
                    });

                    // Magic zoom defaults to on when the preference was never set; while it is on,
                    // zoom changes narrow the tray to pieces inside the visible board area.
                    magicZoomOn = Prefs.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
                    // Both callbacks are wrapped so that an exception in zoom handling is logged
                    // instead of escaping into the zoom layout's event handling.
                    zoomLayout.setOnScaleChangedListener(new ZoomableLayout.OnScaleChangedListener() {
                        @Override
                        public void onScaleChanged(float scale, int x, int y, boolean fromUser) {
                            try {
                                onZoomChanged(scale, x, y, fromUser);
                            }
                            catch(Exception ex) {
                                AppLog.logException(ex);
                            }
                        }

                        @Override
                        public void onTouched() {
                            try {
                                onZoomTouched();
                            }
                            catch(Exception ex) {
                                AppLog.logException(ex);
                            }
                        }
                    });
                    // The board is initialised after the scale listener is registered, so zoom
                    // changes during initialisation already reach onZoomChanged.
                    boardView.initBoard();
                    zoomLayout.setOnZoomReadyListener(new ZoomLayout.OnZoomReadyListener() {
                        @Override
                        public void onZoomReady(ZoomLayout view, ZoomLayout.ZoomState defaultState) {
                            // Once the zoom layout reports its default state, the board animates
                            // to a centered position with the argument 1000.
                            boardView.animateCentered(1000);
                        }
                    });
                    zoomLayout.setOnDoubleTapListener(new ZoomLayout.OnDoubleTapListener() {
                        @Override
                        public boolean onDoubleTap(ZoomLayout view, ZoomLayout.ZoomState defaultState) {
                            // Storing "100" here raises the counter that onFocusClick reads, so
                            // its double-tap toast (shown only while the counter is at most 1)
                            // stops after the user has double-tapped once.
                            Prefs.getInstance(PuzzlePlayNewActivity.this).putString("gameBoardDoubleTapUsageCounter", "100");
                            return false;
                        }
                    });
                    zoomLayout.enableZoom();
                    boardView.attachZoom(zoomLayout, true);
                    boardView.setOnPuzzleBoardCompleteListener(new PuzzleBoardView.OnBoardCompleteListener() {
                        @Override
                        public void onComplete() {
                            // A finished board opens the completion flow with a 500 ms delay;
                            // onBoardCompleted still checks that the tray is empty first.
                            onBoardCompleted(500L, true);
                        }
                    });
                    boardView.setOnPuzzleBoardSaveRequestListener(new PuzzleBoardView.OnBoardSaveRequestListener() {
                        @Override
                        public void onSaveRequested() {
                            // A save request from the board saves without the pause flag, so
                            // existing history is not replaced (see saveHistory), and then offers
                            // the one-time edge-filter hint.
                            onPuzzleBoardViewSaveRequest(false);
                            showEdgeFilterHint(500L);
                        }
                    });

                    inventory.setOnItemDragEndWithNoOwnerListener(new PuzzlePieceInventory.OnItemDragEndListener() {
                        // A piece dropped where nothing takes it goes back into the tray at its
                        // old position, unless the board already holds that piece; with no board
                        // at all it always goes back to the tray.
                        @Override
                        public void onItemDragEnd(int position, PuzzlePiece piece, boolean showSaveState, boolean triggerCount) {
                            if (boardView != null) {
                                if (!boardView.containsPiece(piece)) {
                                    if (inventory != null) {
                                        inventory.addItem(position, piece, showSaveState, triggerCount);
                                        AppLog.logInfo("PuzzlePlayNewActivity", "setOnItemDragEndWithNoOwnerListener addItem 1");
                                    }
                                } else {
                                    AppLog.logInfo("PuzzlePlayNewActivity", "This item is already available on the board ..");
                                }
                            } else if (inventory != null) {
                                inventory.addItem(position, piece, showSaveState, triggerCount);
                                AppLog.logInfo("PuzzlePlayNewActivity", "setOnItemDragEndWithNoOwnerListener addItem 2");
                            }
                        }
                    });
                    // The touch side is the side opposite the tray: a bottom tray takes touches
                    // from the top, a left tray from the right, and the default right tray from
                    // the left.
                    GameTouchListener.TouchSide touchSide;

                    if(trayPosition == TrayPosition.BOTTOM) {
                        touchSide = GameTouchListener.TouchSide.TOP;
                    } else if(trayPosition == TrayPosition.LEFT) {
                        touchSide = GameTouchListener.TouchSide.RIGHT;
                    } else {
                        touchSide = GameTouchListener.TouchSide.LEFT;
                    }

                    inventory.setOnTouchListener(new GameTouchListener(this, touchSide, new GameTouchListener.TouchCallbacks() {

                        @Override
                        public DraggablePiece pickPieceAt(MotionEvent event) {
                            if (inventory != null) {
                                return inventory.findPieceAt(event.getX(), event.getY());
                            }
                            return null;
                        }

                        @Override
                        public void onPieceReleased(DraggablePiece piece, int touchId) {
                            if (piece != null && inventory != null) {
                                // A released piece goes back to the tray at its own index for the
                                // current tray position, with the touch id passed through.
                                piece.returnToTray(piece.index, trayPosition, touchId);
                            }
                        }

                        @Override
                        public RectF getBoardBounds() {
                            if (boardView != null) {
                                int[] location = new int[2];
                                boardView.getLocationOnScreen(location);
                                return new RectF(location[0], location[1], location[0] + boardView.getWidth(), location[1] + boardView.getHeight());
                            }
                            return new RectF();
                        }
                    }));

                    // The theme dialog applies a chosen theme through applyBackgroundTheme; a null
                    // selection is ignored.
                    BackgroundThemeDialog backgroundThemeDialog = new BackgroundThemeDialog(this, trayPosition, new BackgroundThemeDialog.BackgroundThemeListener() {
                        @Override
                        public void onThemeSelected(BackgroundTheme theme) {
                            if(theme != null)
                            {
                                applyBackgroundTheme(theme);
                            }
                        }
                    });
                    backgroundDialog = backgroundThemeDialog;

                    // The stored selection is applied at startup with the same two calls
                    // applyBackgroundTheme makes, but without logging a theme event.
                    BackgroundTheme theme = backgroundThemeDialog.getSelectedTheme();

                    if(boardView != null && inventory != null) {
                        boardView.setTheme(theme.getBoardColor(), theme.getBoardAlpha());
                        inventory.setInventoryBackgroundImage(theme.getInventoryImage());
                    }

                    // Picking a track stores music as on and starts playback through
                    // setBackgroundMusic; turning music off re-applies the stored music
                    // preference.
                    musicDialog = new BackgroundMusicDialog(this, new BackgroundMusicDialog.MusicDialogListener() {
                        @Override
                        public void onMusicSelected(String musicName) {
                            if(musicName != null) {
                                setBackgroundMusic(musicName);
                            }
                        }

                        @Override
                        public void onMusicOff() {
                            applyBackgroundMusicSetting();
                        }
                    });

                    optionsMenuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            toggleOptionsMenu();
                        }
                    });

                    focusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                onFocusClick();
                            }
                            catch(Exception ex) {
                                AppLog.logException(ex);
                            }
                        }
                    });

                    panLockButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                onPanLockClick();
                            }
                            catch(Exception ex) {
                                AppLog.logException(ex);
                            }
                        }
                    });

                    edgeFilterButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            toggleEdgeFilter();
                        }
                    });

                    // From API 35 on, the container's margins are set to the system bar insets on
                    // every inset dispatch, and the insets are returned as consumed so child views
                    // do not apply them again.
                    if (Build.VERSION.SDK_INT >= 35) {
                        ViewCompat.setOnApplyWindowInsetsListener(this.puzzleContainer, new OnApplyWindowInsetsListener() {
                            @Override
                            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
                                params.leftMargin = systemBars.left;
                                params.bottomMargin = systemBars.bottom;
                                params.topMargin = systemBars.top;
                                params.rightMargin = systemBars.right;
                                v.setLayoutParams(params);
                                return WindowInsetsCompat.CONSUMED;
                            }
                        });
                    }

                    // The callback always runs on the UI thread. A Boolean true means the pieces
                    // are placed; an Exception means loading failed and the activity finishes.
                    buildPuzzlePieces(fullRect, insetRect, new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            if (!(result instanceof Exception)) {
                                if ((Boolean) result) {
                                    AppLog.logDebug("PuzzlePlayNewActivity", "buildPuzzlePieces callback");
                                    // Zooms to the default view only if the board says it is
                                    // ready; hideLoading then clears the loading flag and shows
                                    // the drag container.
                                    if (boardView.isBoardReady()) {
                                        zoomLayout.zoomToDefault(true);
                                    }
                                    hideLoading();
                                    // A restored board that is already complete goes straight to
                                    // the completion screen inside checkLoadedCompleted, so the
                                    // start-of-game steps are skipped for it.
                                    if (!checkLoadedCompleted()) {
                                        // Start-of-game order: fade the background preview,
                                        // schedule the tutorial after 2 s, log the start, show the
                                        // side ad and preload the full-screen ads.
                                        fadeOutBoard(1200L);
                                        scheduleTutorial(2000L, false);
                                        logGameStart();
                                        showAd();
                                        loadAds();
                                    }
                                }
                            } else {
                                Exception ex = (Exception) result;
                                AppLog.logException(ex);
                                finish();
                            }
                        }
                    });
                } else {
                    AppLog.logInfo("PuzzlePlayNewActivity", "puzzle image does NOT exist!");
                    // The delay lets the activity finish appearing before it is replaced; the
                    // fragment's goHome is used when available, otherwise the activity just
                    // finishes.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            logEvent("game_error", "NoPuzzleImage", "NoPuzzleImage");
                            if (optionsMenuFragment != null) {
                                AppLog.logDebug("PuzzlePlayNewActivity", "home_request");
                                optionsMenuFragment.goHome();
                            } else {
                                finish();
                            }
                        }
                    }, 750L);
                }
            }
            catch(Exception ex) {
                // Any exception during setup is logged and ends the activity instead of leaving a
                // half-built board.
                AppLog.logException(ex);
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Runs doBuildPuzzlePieces on a new thread. On success doBuildPuzzlePieces posts the result
     * itself; any exception is caught here and posted to the callback on the UI thread.
     */
    private void buildPuzzlePieces(final Rect viewRect, final Rect boundingRect, final ResultCallback callback) {
        AppLog.logInfo("PuzzlePlayNewActivity", "buildPuzzlePieces");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doBuildPuzzlePieces(viewRect, boundingRect, callback);
                } catch (final Exception ex) {
                    if(callback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(ex);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Reads the mystery flag, artist, description and generated-image flag from the item JSON. An
     * empty or malformed string makes JSONObject throw; the exception is logged and the fields
     * keep their defaults.
     */
    private void parsePuzzleItem(String itemString) {
        if(itemString != null) {
            try {
                PuzzleHistoryItem puzzleHistoryItem = PuzzleHistoryItem.fromJson(new JSONObject(itemString));

                if(puzzleHistoryItem != null) {
                    mysteryPuzzle = puzzleHistoryItem.isMystery();
                    imageArtist = puzzleHistoryItem.getArtist();
                    imageDescription = puzzleHistoryItem.getDescription();
                    genAIFlag = puzzleHistoryItem.getGenAIFlag();
                }
            }
            catch(Exception ex) {
                AppLog.logException(ex);
            }
        }
    }

    /**
     * Runs on the build thread. It decides between restoring saved progress and starting fresh,
     * creates the pieces and hands them to the tray and board, then posts true to the callback on
     * the UI thread. Each loading check returns early without calling back, because loading is
     * cleared when the activity is destroyed.
     */
    private void doBuildPuzzlePieces(Rect viewRect, Rect boundingRect, ResultCallback callback) {
        String puzzleMetaDataPath = this.puzzleCut;
        String puzzleImagePath = this.puzzleImagePath;
        Trace puzzleLoadTrace = TraceFactory.startTrace("PuzzlePlayNewActivity->doBuildPuzzlePieces");

        // Missing cut or image path ends the build with an IllegalArgumentException, which
        // buildPuzzlePieces turns into a callback that finishes the activity.
        if(puzzleMetaDataPath.length() <= 0 || puzzleImagePath.length() <= 0) {
            RuntimeException ex = new IllegalArgumentException();
            puzzleLoadTrace.stop();
            throw ex;
        }

        // Whether this is a restored game depends on saved state in the tray or pieces on the
        // board, not on the fromHistory extra.
        fromHistory = inventory.hasSavedState() || boardView.hasPieces();

        if(!fromHistory) {
            // A fresh game clears any stale history for this puzzle before new pieces are created.
            deleteActiveHistory(false);
        }

        // The factory's last flag is true only for a fresh rotating puzzle; restored games keep
        // the orientations in their saved state.
        ArrayList pieces = PuzzlePieceFactory.createPieces(this, puzzleMetaDataPath, puzzleImagePath, viewRect, boundingRect, true, !fromHistory && rotatingPuzzle);
        pieceCount = pieces.size();

        if(!loading) {
            puzzleLoadTrace.stop();
            return;
        }

        if(fromHistory) {
            // Validates and repairs the saved tray and board data against the new pieces before
            // they are applied; see applySanityCheck.
            this.applySanityCheck(pieces, viewRect, rotatingPuzzle);

            // Index 0 of each returned pair is added into placedPieces and index 1 into
            // loadedPieces, so the tray and board counts are compared with the total together.
            int[] loadedInventory = inventory.applyPieces(pieces, this);

            if(!loading) {
                puzzleLoadTrace.stop();
                return;
            }

            int[] loadedBoard = boardView.countMatches(pieces);

            int placedPieces = loadedInventory[0] + loadedBoard[0];
            int loadedPieces = loadedInventory[1] + loadedBoard[1];

            if(!loading) {
                puzzleLoadTrace.stop();
                return;
            }

            // At least one placed piece means the saved state is used; otherwise the code falls
            // through, deletes the history and starts fresh.
            if(placedPieces >= 1) {
                String logParam = String.valueOf(pieceCount) + "-" + loadedPieces + "(i:" + loadedInventory[1] + ",b:" + loadedBoard[1] + ")";
                // Fewer loaded than expected: every piece found on neither board nor tray is added
                // at the front of the tray. With 100 pieces and 97 loaded, 3 are added and the log
                // value ends in "+3".
                if(loadedPieces < pieceCount) {
                    int addedPieces = 0;
                    for (PuzzlePiece piece : (ArrayList<PuzzlePiece>) pieces) {
                        if (!boardView.containsPiece(piece) && !inventory.isPieceInInventory(piece)) {
                            addedPieces++;
                            inventory.addItem(0, piece, true, false);
                        }
                    }
                    String info = logParam + "+" + String.valueOf(addedPieces);
                    AppLog.logInfo("PuzzlePlayNewActivity", "Inner pieces less than total " + info);
                    logEvent("game_error", "loaded_less_pieces", info);
                } else if(loadedPieces > pieceCount) {
                    int removedPieces = 0;
                    int removeIx = inventory.getVisibleItemsCount() - 1;
                    if(removeIx >= 0) {
                        for (int ix = removeIx; ix >= 0; ix--) {
                            PuzzlePiece piece = (PuzzlePiece) inventory.getAdapter().getItems().get(ix);
                            if (boardView.containsPiece(piece)) {
                                removedPieces++;
                                inventory.getAdapter().removeItem(ix, true);
                            }
                        }
                    }
                    String info = logParam + "-" + String.valueOf(removedPieces);
                    AppLog.logInfo("PuzzlePlayNewActivity", "Inner pieces more than total " + info);
                    logEvent("game_error", "loaded_more_pieces", info);
                }
                if(!loading) {
                    puzzleLoadTrace.stop();
                    return;
                }

                if(callback != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(true);
                        }
                    });
                }
                puzzleLoadTrace.stop();
                return;
            }

            // nothing loaded:
            AppLog.logInfo("PuzzlePlayNewActivity", "doBuildPuzzlePieces load from history request but no history found!");
            deleteActiveHistory(false);
        }

        if(!loading) {
            puzzleLoadTrace.stop();
            return;
        }

        // Fresh start: all pieces go to the tray and the board is emptied before the success
        // callback.
        inventory.initPieces(pieces, this);
        // clear board:
        boardView.setItems(new ArrayList<>());
        if(callback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(true);
                }
            });
        }
        puzzleLoadTrace.stop();
    }

    /**
     * Sets loading before the build starts and hides the drag container behind the loading view.
     * The loading view and drag container are looked up here because this runs in onCreate, before
     * buildUI.
     */
    private void showLoading() {
        loading = true;

        if(loadingView == null) {
            loadingView = findViewById(tek.games.net.jigsawpuzzle.R.id.loadingView);
        }

        if(dragContainer == null) {
            dragContainer = findViewById(tek.games.net.jigsawpuzzle.R.id.mainLayout);
        }

        dragContainer.setVisibility(View.GONE);
        loadingView.show();
    }

    /**
     * Clears loading, then shows the game and hides the image information panel that showImageInfo
     * may have shown during loading. Nothing happens if the loading view was never found.
     */
    private void hideLoading() {
        loading = false;

        if(loadingView != null) {
            loadingView.hide();
            imageInfoPanel.setVisibility(View.GONE);
            dragContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skipped for mystery puzzles. The background preview is shown at once (second argument 3 on
     * low-end devices, 2 otherwise); after the delay it either fades in with the preference color
     * or is hidden, depending on the stored preview setting, and the options menu fades the same
     * way.
     */
    private void fadeOutBoard(long delay) {
        if(boardView != null && !mysteryPuzzle) {
            try {
                boardView.showBackgroundPreview(225, AppLog.isLowEndDevice()? 3 : 2);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(boardView != null) {
                                trackEvent(0L, "puzzle_background_fade_out");
                                boolean isPreviewOn = Prefs.getInstance(PuzzlePlayNewActivity.this).getBoolean("inGameBackgroundPreviewOn", false);

                                if(isPreviewOn) {
                                    int backgroundColor = PreviewCountdownDialog.getPreviewColor(PuzzlePlayNewActivity.this, true);
                                    boardView.fadeInBackgroundPreview(900L, backgroundColor);
                                    optionsMenuFragment.fadeInMenu();
                                } else {
                                    boardView.hideBackgroundPreview(900L);
                                    optionsMenuFragment.fadeOutMenu();
                                }
                            }
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, delay);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Nothing is loaded for ad-free users. A ready banner is preferred and hides the native
     * holder; otherwise a ready native ad is used and the banner holder is hidden. Ad unit ids and
     * the banner waterfall choice come from preferences.
     */
    private void showAd() {
        try {
            if(!PuzzleHistoryStore.getInstance(this).isAdFree()) {

                AdManager adManager = this.adManager;

                if (adManager != null && adManager.isBannerReady()) {
                    bannerAdHolder.setVisibility(View.VISIBLE);
                    nativeAdHolder.setVisibility(View.GONE);
                    String adUnitId = Prefs.getInstance(this).getString("adMobBannerAdUnitId", "YOUR_ADMOB_BANNER_AD_UNIT_ID");
                    boolean loadOwnAd = Prefs.getInstance(this).getBoolean("useOwnBannerWaterfall", false);

                    if(!loadOwnAd) {
                        adManager.loadBanner(this, bannerAdHolder, trayPosition, adUnitId);
                    } else {
                        adManager.loadBannerWaterfall(this, bannerAdHolder);
                    }
                } else if (adManager != null && adManager.isNativeReady()) {
                    bannerAdHolder.setVisibility(View.GONE);
                    nativeAdHolder.setVisibility(View.VISIBLE);
                    String adUnitId = Prefs.getInstance(this).getString("adMobNativeAdUnitId", "YOUR_ADMOB_NATIVE_AD_UNIT_ID");
                    adManager.loadNative(this, nativeAdHolder, trayPosition, adUnitId);
                }
            }
        }
        catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    @Override
    public void onBackPressed() {
        if(!loading) {
            if(optionsMenuFragment != null) {
                if (dragContainer != null && dragContainer.isDragging()) {
                    AppLog.logDebug("PuzzlePlayNewActivity", "no back button while dragging.");
                } else {
                    optionsMenuFragment.confirmExit(true, true);
                    AppLog.logDebug("PuzzlePlayNewActivity", "onBackPressed 1");
                }
            } else {
                super.onBackPressed();
                AppLog.logDebug("PuzzlePlayNewActivity", "onBackPressed 2");
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if(!canStart()) {
            return;
        }

        if(Prefs.getInstance(this).getBoolean("showTrayBottomView", false)) {
            trayPosition = TrayPosition.BOTTOM;
        } else if(Prefs.getInstance(this).getBoolean("showLeftHandedView", false)) {
            trayPosition = TrayPosition.LEFT;
        }

        String positionName;
        if(trayPosition == TrayPosition.BOTTOM) {
            setContentView(tek.games.net.jigsawpuzzle.R.layout.activity_puzzle_play_new_tray_bottom);
            positionName = "tray_bottom";
        } else if(trayPosition == TrayPosition.LEFT) {
            setContentView(tek.games.net.jigsawpuzzle.R.layout.activity_puzzle_play_new_left_handed);
            positionName = "left_handed";
        } else {
            setContentView(tek.games.net.jigsawpuzzle.R.layout.activity_puzzle_play_new);
            positionName = "right_handed";
        }

        AppLog.logDebug("PuzzlePlayNewActivity", "inventory_alignment -> " + positionName);
        AppLog.logInfo("PuzzlePlayNewActivity", "onCreate");
        showLoading();

        // A session restored after completion (flag written by onSaveInstanceState) is not
        // rebuilt; it goes home after 200 ms instead.
        if(bundle != null && bundle.getBoolean("PuzzleCompletedSavedState", false)) {
            AppLog.logDebug("PuzzlePlayNewActivity", "returning To Already Completed Puzzle");
            AppLog.logInfo("PuzzlePlayNewActivity", "Going back to home screen to handle any pending rewards there");
            navigateHome(200L);
        } else {
            // buildUI gets the intent extras, not the saved-state bundle, and runs after a 300 ms
            // delay on the UI handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    buildUI(getIntent().getExtras());
                }
            }, 300L);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.logInfo("PuzzlePlayNewActivity", "onDestroy");
        checkProgressSaved();

        if(puzzleCompleted) {
            if(completionView != null) {
                completionView.logClose("onDestroy");
                completionView.setMessage("destroy");
            }
        } else if(templatedPuzzle) {
            logEvent("templated_game_skipped", "onDestroy", "PuzzleNotCompleted");
        }
        // Clearing loading also stops a build thread that is still running at its next loading
        // check.
        loading = false;
        puzzleCompleted = false;

        if(dragContainer != null) {
            dragContainer.release();
        }

        if(previewWindow != null) {
            previewWindow.release();
        }

        if(boardView != null) {
            boardView.release();
        }

        if(inventory != null) {
            inventory.release();
        }

        if(musicDialog != null) {
            musicDialog.release();
        }

        if(backgroundDialog != null) {
            backgroundDialog.release();
        }

        if(nextPuzzleView != null) {
            nextPuzzleView.release();
        }

        if(completionView != null) {
            completionView.release();
        }

        if(adManager != null) {
            adManager.release();
            adManager = null;
        }

        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        previewWindow = null;
        boardView = null;
        inventory = null;
        musicDialog = null;
        backgroundDialog = null;
        completionView = null;
        nextPuzzleView = null;
        recentPuzzles = null;

        if(Prefs.needsSave()) Prefs.getInstance(this).commit();
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            AppLog.logInfo("PuzzlePlayNewActivity", "onPause");

            if(boardView != null) {
                boardView.pause();
                onPuzzleBoardViewSaveRequest(true);
            }

            if(adManager != null) {
                adManager.pause();
            }
        }
        catch(Exception ex) {
            AppLog.logException(ex);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppLog.logInfo("PuzzlePlayNewActivity", "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.logInfo("PuzzlePlayNewActivity", "onResume 1");

        if(boardView != null) {
            boardView.resume();
            AppLog.logInfo("PuzzlePlayNewActivity", "onResume 2");
        }

        if(adManager != null) {
            adManager.resume();
            AppLog.logInfo("PuzzlePlayNewActivity", "onResume 3");
            maybeLoadAds();
            AppLog.logInfo("PuzzlePlayNewActivity", "onResume 4");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLog.logDebug("PuzzlePlayNewActivity", "onSaveInstanceState");

        if(puzzleCompleted) {
            AppLog.logDebug("PuzzlePlayNewActivity", "PuzzleCompletedSavedState -> true");
            outState.putBoolean("PuzzleCompletedSavedState", true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLog.logInfo("PuzzlePlayNewActivity", "onStop");
    }

    /**
     * Runs the tutorial flow after the delay on the UI handler; errors in the flow are printed,
     * not thrown.
     */
    private void scheduleTutorial(long delay, final boolean manuallyRequested) {
        try {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        startTutorialFlow(manuallyRequested);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, delay);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Logs the start of the game with its session attributes; templated puzzles log under a
     * separate event name.
     */
    private void logGameStart() {
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("history", fromHistory);
            bundle.putBoolean("rotating", rotatingPuzzle);
            bundle.putString("puzzle_id", puzzleId);
            bundle.putString("puzzle_cut", puzzleCut);
            bundle.putInt("piece_count", pieceCount);
            bundle.putInt("award_coins", coinAward);
            bundle.putInt("award_stars", starAward);
            bundle.putBoolean("isMystery", mysteryPuzzle);
            bundle.putString("trayPosition", trayPosition.toString());
            bundle.putBoolean("reward_booster", Prefs.getInstance(this).getBoolean("hasActiveRewardBooster", false));

            if(!templatedPuzzle) {
                AppLog.logFirebaseEvent(getApplicationContext(), "game_play_start", bundle);
            } else {
                AppLog.logFirebaseEvent(getApplicationContext(), "templated_game_start", bundle);
            }
        }
        catch(Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Logs the finish with the duration in seconds. For non-templated puzzles with premium
     * enabled, subscribers get a tablet or phone event; for others, once preferences need saving,
     * consent is ready and ads are enabled, a diagnostics event records why no side ad was seen.
     */
    private void logGameFinish() {
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("history", fromHistory);
            bundle.putBoolean("rotating", rotatingPuzzle);
            bundle.putString("puzzle_id", puzzleId);
            bundle.putString("puzzle_cut", puzzleCut);
            bundle.putInt("piece_count", pieceCount);
            bundle.putInt("award_coins", coinAward);
            bundle.putInt("award_stars", starAward);
            bundle.putBoolean("isMystery", mysteryPuzzle);
            bundle.putLong("game_duration", boardView.getGamePlayDuration() / 1000L);
            bundle.putString("trayPosition", trayPosition.toString());
            bundle.putBoolean("reward_booster", Prefs.getInstance(this).getBoolean("hasActiveRewardBooster", false));

            if(!templatedPuzzle) {
                AppLog.logFirebaseEvent(getApplicationContext(), "game_play_finish", bundle);

                if(PuzzleHistoryStore.isPremiumEnabled()) {

                    boolean isSubscribed = PuzzleHistoryStore.getInstance(this).isSubscribed();
                    if (isSubscribed) {

                        boolean isTablet = AppLog.isTablet(this);

                        if (isTablet) {
                            AppLog.logFirebaseEvent(getApplicationContext(), "ad_game_finish_tablet", bundle);
                        } else {
                            AppLog.logFirebaseEvent(getApplicationContext(), "ad_game_finish_mobile", bundle);
                        }
                    } else {

                        if (Prefs.needsSave() && ConsentManager.isConsentReady()) {

                            if (PuzzleHistoryStore.isPremiumEnabled()) {

                                if (AdManager.isAdsEnabled()) {

                                    int counter = Prefs.getInstance(this).getInt("appUsageCounter", 0);
                                    String networkType = AppLog.getNetworkType(this);
                                    boolean isTablet = AppLog.isTablet(this);
                                    boolean isLowEndDevice = AppLog.isLowEndDevice();
                                    boolean highRiskANR = AppLog.hasHighAnr(this);
                                    boolean loadedBanner = AdManager.getInstance(this).isBannerLoaded();
                                    boolean loadedNative = AdManager.getInstance(this).isNativeLoaded();
                                    boolean loadedInterstitial = AdManager.getInstance(this).isInterstitialLoaded();
                                    boolean loadedRewarded = AdManager.getInstance(this).isRewardedLoaded();
                                    boolean adFree = PuzzleHistoryStore.getInstance(this).isAdFree();
                                    int consentState = ConsentManager.getInstance(this).getConsentState(this);
                                    boolean inEea = AppLog.isInEea(this);
                                    boolean hasGdprConsent = ConsentManager.getInstance(this).hasConsent(this);

                                    if (networkType.length() == 0) {
                                        networkType = "noNetwork";
                                    }

                                    Bundle infoBundle = new Bundle();
                                    infoBundle.putInt("appUsage", counter);
                                    infoBundle.putString("network", networkType);
                                    infoBundle.putInt("consentState", consentState);
                                    infoBundle.putBoolean("isTablet", isTablet);
                                    infoBundle.putBoolean("lowMem", isLowEndDevice);
                                    infoBundle.putBoolean("highANR", highRiskANR);
                                    infoBundle.putBoolean("banner", loadedBanner);
                                    infoBundle.putBoolean("native", loadedNative);
                                    infoBundle.putBoolean("interstitial", loadedInterstitial);
                                    infoBundle.putBoolean("rewarded", loadedRewarded);
                                    infoBundle.putBoolean("adFree", adFree);
                                    infoBundle.putBoolean("gdpr", inEea);
                                    infoBundle.putBoolean("consent", hasGdprConsent);

                                    // The action is "adFree" for ad-free users; otherwise the
                                    // first match wins: usage counter under 3, high ANR risk, low
                                    // memory, then network plus EEA and consent flags if a banner
                                    // or native ad loaded, else "noSideAds". An empty network type
                                    // with no EEA and consent present gives "noNetwork,0,1".
                                    String logActionValue = String.valueOf(consentState);
                                    String logAction = "adFree";

                                    if (!adFree) {
                                        if (counter < 3) {
                                            logAction = "newUser";
                                        } else {
                                            if (highRiskANR) {
                                                logAction = "highANR";
                                            } else {
                                                if (isLowEndDevice) {
                                                    logAction = "lowMem";
                                                } else {
                                                    if (loadedBanner || loadedNative) {
                                                        logAction = networkType + "," + (inEea ? "1" : "0");
                                                        logAction = logAction + "," + (hasGdprConsent ? "1" : "0");
                                                    } else {
                                                        logAction = "noSideAds";
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    infoBundle.putString("action", logAction);
                                    infoBundle.putString("actionValue", logActionValue);

                                    AppLog.logFirebaseEvent(getApplicationContext(), "no_ad_game_finish", infoBundle);
                                }
                            }
                        }
                    }
                }

            } else {
                AppLog.logFirebaseEvent(getApplicationContext(), "templated_game_finish", bundle);
            }
        }
        catch(Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Writes the current game to history. Overlapping calls run one after the other;
     * historySaving, set while one runs, lets saveHistoryAsync skip starting another thread.
     * Both views flush their state before the code decides whether anything is left to save.
     * deleteExisting is passed to the store and also allows deleting the history when nothing is
     * left.
     */
    private synchronized void saveHistory(boolean deleteExisting) {
        if(!historySaving) {
            historySaving = true;
            Date startDate = new Date();
            AppLog.logInfo("PuzzlePlayNewActivity", "saveActiveHistory -> start");
            if (boardView != null && inventory != null) {
                inventory.flushState();
                boardView.flushState();

                if (!boardView.hasPieces() && !inventory.hasSavedState()) {
                    AppLog.logInfo("PuzzlePlayNewActivity", "saveActiveHistory -> deleteActiveHistory -> NoSavedState");
                    if (deleteExisting) {
                        deleteActiveHistory(true);
                    }
                } else {
                    try {
                        // Remaining pieces are those on the board plus all tray items. With 100
                        // pieces and 40 remaining, progress is (100 - 40 - 1) * 100 / 100 = 59.
                        // The result is clamped to 1..99 and stays 0 when pieceCount is 0 or more
                        // pieces remain than the puzzle has.
                        int pieces = boardView.getItemCount() + inventory.getAllItemsCount();
                        int progress = 0;

                        if (pieceCount > 0 && pieces <= pieceCount) {
                            progress = (int) (100f * (Math.max(pieceCount - pieces - 1, 0)) / pieceCount);
                            progress = progress > 99 ? 99 : progress;
                            progress = progress < 1 ? 1 : progress;
                        }

                        // The history item is rebuilt from the raw puzzle JSON with the current
                        // rotation flag, cut and progress; a null item means nothing to save.
                        PuzzleHistoryItem item = PuzzleHistoryItem.create(puzzleItem, true, rotatingPuzzle, puzzleCut, progress);

                        if (item != null) {
                            PuzzleHistoryStore.getInstance(this).saveHistoryItem(item, deleteExisting);
                        } else {
                            AppLog.logInfo("PuzzlePlayNewActivity", "saveActiveHistory -> deleteActiveHistory -> NoPuzzleListSectionItem");
                            if (deleteExisting) {
                                deleteActiveHistory(true);
                            }
                        }
                    } catch (Exception ex) {
                        AppLog.logException(ex);
                    }
                }
            }
            Date endDate = new Date();
            AppLog.logInfo("PuzzlePlayNewActivity", "saveActiveHistory -> " + String.valueOf(endDate.getTime() - startDate.getTime()));
            historySaving = false;
        }
    }

    private void saveHistoryAsync(boolean deleteExisting) {
        // Only one save thread is kept in historySaveThread; the logged time covers only starting
        // the thread, not the save itself.
        if(!historySaving) {
            Date startDate = new Date();

            historySaveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        saveHistory(deleteExisting);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            historySaveThread.start();

            Date endDate = new Date();
            AppLog.logInfo("PuzzlePlayNewActivity", "saveActiveHistoryAsync -> " + String.valueOf(endDate.getTime() - startDate.getTime()));
        }
    }

    /**
     * End-of-session check for an unfinished game with pieces on the board and more than one piece
     * in total. It first waits for a save thread still running, then makes sure a history entry
     * exists, saving at once when pieces are loose or pending, and logs a game_error if the entry
     * is still missing.
     */
    private void checkProgressSaved() {
        try {
            // Joining here blocks the caller until a background save finishes, so the history
            // check below sees its result.
            if (historySaveThread != null) historySaveThread.join();
            if (boardView != null && inventory != null && !loading && !puzzleCompleted) {
                // Only games with pieces on the board and more than one piece overall are checked;
                // a single remaining piece is not treated as progress.
                if (boardView.getItemCount() > 0 && (boardView.getItemCount() + inventory.getAllItemsCount()) > 1) {
                    if (PuzzleHistoryStore.getInstance(this).hasSavedHistory(puzzleId, puzzleCut, rotatingPuzzle)) {
                        AppLog.logDebug("PuzzlePlayNewActivity", "We are good! game progress is saved!");
                    } else {
                        AppLog.logInfo("PuzzlePlayNewActivity", "Progress is NOT saved! b: " + boardView.getItemCount() + ", " + boardView.hasLoosePieces() + " i: " + inventory.getAllItemsCount() + ", " + inventory.hasPendingItems());

                        // A save is forced only when the board has loose pieces or the tray has
                        // pending items; it deletes and rewrites history because saveHistory gets
                        // true.
                        if (boardView.hasLoosePieces() || inventory.hasPendingItems()) {
                            saveHistory(true);
                        }

                        // check again:
                        if (PuzzleHistoryStore.getInstance(this).hasSavedHistory(puzzleId, puzzleCut, rotatingPuzzle)) {
                            AppLog.logInfo("PuzzlePlayNewActivity", "Progress data is NOW available");
                        } else {
                            AppLog.logInfo("PuzzlePlayNewActivity", "Progress data is NOT available");
                            String logParam = "Progress is NOT saved! b: " + boardView.getItemCount() + ", " + boardView.hasLoosePieces() + " i: " + inventory.getAllItemsCount() + ", " + inventory.hasPendingItems();
                            logEvent("game_error", "doEndGameSanityChecks", logParam);
                            AppLog.logError("PuzzlePlayNewActivity", logParam, new Exception("PuzzlePlayNewActivity -> doEndGameSanityChecks"));
                        }

                        AppLog.logInfo("PuzzlePlayNewActivity", "Progress is NOT saved! b: " + boardView.getItemCount() + ", " + boardView.hasLoosePieces() + " i: " + inventory.getAllItemsCount() + ", " + inventory.hasPendingItems());
                    }
                }
            } else {
                // A completed puzzle should have no saved progress; any that remains is deleted.
                if (boardView != null && inventory != null && !loading && puzzleCompleted) {
                    if (PuzzleHistoryStore.getInstance(this).hasSavedHistory(puzzleId, puzzleCut, rotatingPuzzle)) {
                        AppLog.logInfo("PuzzlePlayNewActivity", "Progress data is still available for a completed puzzle!");
                        deleteActiveHistory(true);
                    }
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a one-button dialog and stores it in messageDialog. The button dismisses the dialog
     * and the dismissal reports TRUE to the callback; only if no dialog is stored does the button
     * call the callback directly.
     */
    private void buildOkDialog(String title, String message, final ResultCallback callback) {
        messageDialog = new MessageDialog(this, super.getHostContext(), new MessageDialog.MessageDialogListener() {
            @Override
            public void onDismissed() {
                if (callback != null) {
                    callback.onResult(Boolean.TRUE);
                }
            }

            @Override
            public void onButtonClick(String button) {
                if (messageDialog != null) {
                    messageDialog.dismiss();
                } else if (callback != null) {
                    callback.onResult(Boolean.TRUE);
                }
            }
        });
        messageDialog.configureButtons(-1, -1, -1, tek.games.net.jigsawpuzzle.R.string.ok_with_space, tek.games.net.jigsawpuzzle.R.drawable.ic_check_gold_48dp, -1, -1, -1, -1);
        messageDialog.setHeaderText(title);
        messageDialog.hideCloseButton();
        messageDialog.hideHeaderIcon();
        // The body is set only for a non-empty message, so a title-only dialog has no body text.
        if (message != null && message.length() > 0) {
            messageDialog.setBodyText(message);
        }
        messageDialog.show();
    }

    /**
     * Sets the text, fades the holder in over 500 ms and, only when that ends, starts the fade-out
     * over the given duration; the holder is hidden when the fade-out ends. A new toast replaces
     * the text and restarts the animations.
     */
    private void showToastView(final String message, long duration) {
        toastLabel.setText(message);

        final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0F, 1.0F);
        fadeInAnimation.setDuration(500);
        toastHolder.startAnimation(fadeInAnimation);
        toastHolder.setVisibility(View.VISIBLE);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation fadeOutAnimation = new AlphaAnimation(2.5F, 0.0F);
                fadeOutAnimation.setDuration(duration);
                toastHolder.startAnimation(fadeOutAnimation);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        toastHolder.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    /**
     * The panel shows only for a description longer than 10 characters on a non-mystery puzzle; a
     * 6-character description leaves it hidden. The artist line is filled only for names longer
     * than 5 characters, and the generated-image label only for flag value 1.
     */
    private void showImageInfo() {
        try {
            this.imageInfoPanel.setVisibility(View.GONE);
            String desc = this.imageDescription;
            String artist = this.imageArtist;
            if (desc != null && desc.length() > 10 && !this.mysteryPuzzle) {
                this.imageDescLabel.setText(desc);
                if (artist != null && artist.length() > 5) {
                    this.imageArtistLabel.setText("By: " + artist);
                }

                this.imageInfoPanel.setVisibility(View.VISIBLE);

                if (genAIFlag == 1) {
                    this.genAILabel.setVisibility(View.VISIBLE);
                } else {
                    this.genAILabel.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Same length rules as showImageInfo but without the mystery check, since this panel is used
     * after completion. It fades in over the given time and a tap on it hides it.
     */
    private void showAltImageInfo(long fadeDuration) {
        try {
            this.imageInfoAltPanel.setVisibility(View.GONE);
            String desc = this.imageDescription;
            String artist = this.imageArtist;
            if (desc != null && desc.length() > 10) {
                this.imageDescAltLabel.setText(desc);
                if (artist != null && artist.length() > 5) {
                    this.imageArtistAltLabel.setText("By: " + artist);
                }

                AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0F, 1.0F);
                fadeInAnimation.setDuration(fadeDuration);
                this.imageInfoAltPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        trackEvent(0L, "button_click");
                        imageInfoAltPanel.setVisibility(View.GONE);
                    }
                });
                this.imageInfoAltPanel.startAnimation(fadeInAnimation);
                this.imageInfoAltPanel.setVisibility(View.VISIBLE);

                if (genAIFlag == 1) {
                    this.genAIAltLabel.setVisibility(View.VISIBLE);
                } else {
                    this.genAIAltLabel.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void showMessageRes(int messageRes) {
        // Both message helpers show a toast for 4500 ms.
        showMessage(this.getResources().getString(messageRes));
    }

    public void showMessage(String message) {
        this.showToast(message, 4500L);
    }

    /**
     * Shown only on the automatic path and only once: the seen flag is stored before the bubble is
     * shown. Every tray position gets the same bubble except for its drawable, and the bottom tray
     * uses the left drawable.
     */
    private void showPreviewHint(boolean isManuallyRequested) {
        try {
            boolean isPreviewHintSeen = Prefs.getInstance(this).getBoolean("isPuzzlePreviewHintSeen", false);

            if (!isManuallyRequested && !isPreviewHintSeen) {
                Prefs.getInstance(this).putString("isPuzzlePreviewHintSeen", "true");

                if (trayPosition == TrayPosition.LEFT) {
                    this.speechBubble.showBubble(string.show_puzzle_preview, 112, 78, this.optionsMenuButton, 8, 1, 1000L, 1000L + 4500L, true, true, drawable.speech_bubble_left);
                } else if (trayPosition == TrayPosition.RIGHT) {
                    this.speechBubble.showBubble(string.show_puzzle_preview, 112, 78, this.optionsMenuButton, 8, 1, 1000L, 1000L + 4500L, true, true, drawable.speech_bubble_right);
                } else {
                    this.speechBubble.showBubble(string.show_puzzle_preview, 112, 78, this.optionsMenuButton, 8, 1, 1000L, 1000L + 4500L, true, true, drawable.speech_bubble_left);
                }
            }

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * One-time bubble on the pan-lock button; the seen flag is stored first, and the bottom tray
     * uses the same up-right drawable as the right tray.
     */
    private void showBoardLockHint() {
        try {
            boolean isBoardLockHintSeen = Prefs.getInstance(this).getBoolean("isBoardLockHintSeen", false);

            if (!isBoardLockHintSeen) {
                Prefs.getInstance(this).putString("isBoardLockHintSeen", "true");

                if (trayPosition == TrayPosition.LEFT) {
                    this.speechBubble.showBubble(string.lock_board_hint, 114, 78, this.panLockButton, 8, 1, 1000L, 1000L + 4500L, true, true, drawable.speech_bubble_up_left);
                } else if (trayPosition == TrayPosition.RIGHT) {
                    this.speechBubble.showBubble(string.lock_board_hint, 114, 78, this.panLockButton, 8, 1, 1000L, 1000L + 4500L, true, true, drawable.speech_bubble_up_right);
                } else {
                    this.speechBubble.showBubble(string.lock_board_hint, 114, 78, this.panLockButton, 8, 1, 1000L, 1000L + 4500L, true, true, drawable.speech_bubble_up_right);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * The board first takes the tray's piece list and the current zoom area, then autoPlay runs on
     * a new thread and gets the UI handler.
     */
    private void startAutoPlay() {
        if (boardView != null && inventory != null) {
            this.boardView.attachTray(this.inventory.getPieceList(), this.zoomLayout.getArea(), this.trayPosition);
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        boardView.autoPlay(handler, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            })).start();
        }

    }

    /**
     * Hands the tray pieces and the visible area to the board without starting autoPlay.
     */
    private void scatterPieces() {
        if (boardView != null && inventory != null) {
            this.boardView.attachTray(this.inventory.getPieceList(), this.zoomLayout.getArea(), this.trayPosition);
        }

    }

    /**
     * The board collects pieces and returns a list, which goes back into the tray; with magic zoom
     * on, the tray filter is reapplied to the current zoom area so the returned pieces are
     * filtered too.
     */
    private void sweepPieces() {
        if (boardView != null && inventory != null) {
            this.boardView.collectItems(new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    if (result != null && result instanceof ArrayList) {
                        inventory.addPieces((ArrayList) result);
                        if (magicZoomOn) {
                            inventory.setBoundingBoxInventoryFilter(zoomLayout.getArea());
                        }
                    }

                }
            }, false, this.trayPosition);
        }

    }

    /**
     * Turning the filter off always works; turning it on needs at least one edge piece in the
     * tray, otherwise the state and icon stay as they are. A refill check follows in both cases.
     */
    private void toggleEdgeFilter() {
        if (this.inventory != null) {
            AppLog.logDebug("PuzzlePlayNewActivity", "doMenuEdgeFilterToggle -> current state: " + this.inventory.isEdgeFilterOn());
            if (this.inventory.isEdgeFilterOn()) {
                this.inventory.setEdgeFilter(false, true);
                this.edgeFilterButton.setImageDrawableResource(drawable.ic_extension_white_48dp);
            } else if (this.inventory.getEdgeItemsCount() > 0) {
                this.inventory.setEdgeFilter(true, true);
                this.edgeFilterButton.setImageDrawableResource(drawable.ic_extension_edge_white_48dp);
            }

            this.scheduleBoardRefill(500L);
        }

        if(!this.templatedPuzzle) {
            Prefs.getInstance(this).putString("gameEdgeFilterTutorialSeen", "true");
        }
    }

    /**
     * Turning magic zoom off clears the tray's area filter at once; turning it on shows a toast
     * and the filter returns with the next zoom change that passes onZoomChanged's threshold.
     */
    private void toggleMagicZoom() {
        if (!this.magicZoomOn) {
            this.magicZoomOn = true;
            this.showToastRes(string.magic_zoom_enabled, 7500L);
        } else {
            this.magicZoomOn = false;
            if (this.inventory != null) {
                this.inventory.setBoundingBoxInventoryFilter(null);
            }

            this.showMessageRes(string.magic_zoom_disabled);
        }

        this.logEvent("game_options", "magic_zoom", String.valueOf(this.magicZoomOn));
    }

    /**
     * Only when the tray is empty and no check is pending: after the delay the tray is checked
     * again and, if still empty, the board shows its idle hint. refillPending is cleared
     * afterwards so later calls can schedule again.
     */
    private void scheduleBoardRefill(long delay) {
        if (this.inventory != null && this.inventory.getAllItemsCount() == 0 && !this.refillPending) {
            this.refillPending = true;
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (inventory != null && inventory.getAllItemsCount() == 0) {
                            boardView.showIdleHint();
                        }

                        refillPending = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, delay);
        }

    }

    private void showBackgroundDialog() {
        if (this.backgroundDialog != null) {
            this.backgroundDialog.show();
        }

    }

    private void showMusicDialog() {
        if (this.musicDialog != null) {
            this.musicDialog.show();
        }

    }

    /**
     * Mystery puzzles hide the menu and show a message instead. The first time the window opens,
     * the board renders a preview bitmap (scale 3 with at least 256 memory, 4 otherwise) that the
     * window keeps; later opens reuse it. The image scale is 100 divided by the stored preview
     * scale, so a stored 50 gives 2.0.
     */
    private void togglePreviewWindow() {
        try {
            if (this.mysteryPuzzle) {
                if (this.optionsMenuFragment != null) {
                    this.optionsMenuFragment.hideMenu();
                }

                this.showMessageRes(string.option_unavailable_in_mystery_puzzle);
                return;
            }

            if (this.boardView != null && this.previewWindow != null) {
                if (this.previewWindow.getVisibility() == View.GONE) {
                    int[] previewOffsets = this.boardView.getPreviewOffsets(5);
                    float imageScale = 100.0F / ZoomPreviewDialog.getPreviewScale(this);
                    if (!this.previewWindow.hasPreviewBitmap()) {
                        int scale;
                        if (AppLog.hasMemoryAtLeast(256)) {
                            scale = 3;
                        } else {
                            AppLog.isLowEndDevice();
                            scale = 4;
                        }

                        Bitmap previewBitmap = this.boardView.renderPreview(scale);
                        this.previewWindow.setPreviewImage(previewBitmap, 5.0F, imageScale, previewOffsets[0], previewOffsets[1]);
                    }

                    this.previewWindow.show();
                    // The window is opened with the zoom state last accepted by onZoomChanged,
                    // which may trail the live zoom by the debounce time.
                    Rect visibleRect = this.buildVisibleRect(this.boardLeft, this.boardTop, this.boardZoom);
                    this.previewWindow.setZoomBoundingBox(visibleRect);

                    new ZoomPreviewDialog(this, 2500L, this.trayPosition, new ZoomPreviewDialog.ZoomPreviewListener() {
                        @Override
                        public void onZoomChanged(int value) {
                            // Slider value v sets a zoom scale of 100 / v; values of 0 or below
                            // are ignored, which also avoids dividing by zero.
                            if (value > 0 && previewWindow != null) {
                                previewWindow.setZoomScale(5.0F, 100.0F / value);
                            }
                        }
                    }).show();
                } else {
                    this.previewWindow.hide();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Mystery puzzles get a message instead. Otherwise the stored preference flips with the
     * preview's visibility; showing it uses the preference color and scale 2 with at least 256
     * memory, 3 otherwise, and a countdown dialog then passes alpha values, of which only 1 to 255
     * are applied.
     */
    private void toggleBackgroundPreview() {
        try {
            if (this.mysteryPuzzle) {
                if (this.optionsMenuFragment != null) {
                    this.optionsMenuFragment.fadeOutMenu();
                }

                this.showMessageRes(string.option_unavailable_in_mystery_puzzle);
                return;
            }

            if (this.boardView != null) {
                Prefs.getInstance(this).putString("inGameBackgroundPreviewSeen", "true");

                if (this.boardView.isBackgroundPreviewVisible()) {
                    this.boardView.hideBackgroundPreview(0L);
                    Prefs.getInstance(this).putString("inGameBackgroundPreviewOn", "false");
                } else {
                    Prefs.getInstance(this).putString("inGameBackgroundPreviewOn", "true");
                    int backgroundColor = PreviewCountdownDialog.getPreviewColor(this, false);
                    int scale;
                    if (AppLog.hasMemoryAtLeast(256)) {
                        scale = 2;
                    } else {
                        AppLog.isLowEndDevice();
                        scale = 3;
                    }

                    this.boardView.showBackgroundPreview(backgroundColor, scale);
                    (new PreviewCountdownDialog(this, 2500L, trayPosition, new PreviewCountdownDialog.OnAlphaChangedListener() {
                        @Override
                        public void onAlphaChanged(int alpha) {
                            if (alpha > 0 && alpha < 256 && boardView != null) {
                                boardView.setBackgroundPreviewAlpha(alpha);
                            }
                        }
                    })).show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Applies the board color and alpha and the tray image, and logs the board color; nothing
     * happens if either view is gone.
     */
    private void applyBackgroundTheme(BackgroundTheme theme) {
        if (this.boardView != null && this.inventory != null && theme != null) {
            this.boardView.setTheme(theme.getBoardColor(), theme.getBoardAlpha());
            this.inventory.setInventoryBackgroundImage(theme.getInventoryImage());
            this.logEvent("game_options", "background_theme", theme.getBoardColor());
        }

    }

    /**
     * The chosen track name is only logged here; the board prepares its music and playback starts
     * 500 ms after prepareMusic calls back.
     */
    private void setBackgroundMusic(String musicItem) {
        if (this.boardView != null) {
            Prefs.getInstance(this).putString("isInGameBackgroundMusicOn", "true");
            this.boardView.prepareMusic(new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boardView.playMusic();
                        }
                    }, 500L);
                }
            });
            this.logEvent("game_options", "background_music", musicItem);
        }

    }

    /**
     * The stored preference defaults to on: on resumes playback, off calls prepareMusic without a
     * callback, so nothing plays.
     */
    private void applyBackgroundMusicSetting() {
        boolean isMusicOn = Prefs.getInstance(this).getBoolean("isInGameBackgroundMusicOn", true);
        if (isMusicOn) {
            this.boardView.playMusic();
        } else {
            this.boardView.prepareMusic(null);
        }

    }

    /**
     * Hides any open bubble, resets the menu icon and lets the fragment attach to the button, then
     * marks the menu tutorial seen for non-templated puzzles and runs the refill check.
     */
    private void toggleOptionsMenu() {
        if (this.speechBubble != null) {
            this.speechBubble.hideBubble(false, false);
        }

        this.optionsMenuButton.setImageDrawableResource(drawable.ic_menu_white_48dp);
        this.optionsMenuFragment.attachTo(this.optionsMenuButton);
        if(!this.templatedPuzzle) {
            Prefs.getInstance(this).putString("gameOptionMenuTutorialSeen", "true");
        }
        this.scheduleBoardRefill(500L);
    }

    /**
     * Shows the next-puzzle view only when recent puzzles have loaded and the view is still
     * hidden; the show is run through runOnUiThread, which runs at once on the UI thread and posts
     * otherwise.
     */
    private void showNextPuzzle(long delay) {
        try {
            boolean isReady = this.recentPuzzles != null && recentPuzzles.size() > 0;
            if (isReady && this.nextPuzzleView != null && this.nextPuzzleView.getVisibility() == View.GONE) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (nextPuzzleView != null) {
                            nextPuzzleView.show(delay, recentPuzzles, false, -1L);
                        }

                    }
                });
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }

    }

    /**
     * Uses one stored hint if any are left. The piece is chosen in this order: last wrongly placed
     * piece on the board, the tray piece matching that piece's ids, last loose piece in the
     * visible area, first visible tray piece, last loose piece in the play area. The label records
     * which rule matched, prefixed with "NUI_" for automatic requests.
     */
    private void showLocationHint(boolean isManualHint) {
        if (this.boardView != null && this.inventory != null) {
            int availableHints = Prefs.getInstance(this).getInt("availablePieceLocationHints", 0);
            if (availableHints > 0) {
                String hintLabel = "Hint";
                if (!isManualHint) {
                    hintLabel = "NUI_" + hintLabel;
                }

                PuzzlePiece pieceToShow = this.boardView.getLastIncorrectlyPlacedPuzzlePiece();
                if (pieceToShow == null) {
                    pieceToShow = this.inventory.findByIds(this.boardView.getLastIncorrectlyPlacedPuzzlePieceIds(), true);
                    if (pieceToShow == null) {
                        pieceToShow = this.boardView.getLastLoosePuzzlePieceInVisibleArea();
                        if (pieceToShow == null) {
                            pieceToShow = this.inventory.findFirstVisible(true);
                            if (pieceToShow == null) {
                                pieceToShow = this.boardView.getLastLoosePuzzlePieceInPlayArea();
                                if (pieceToShow != null) {
                                    hintLabel = hintLabel + "_B_1stInBoard";
                                    AppLog.logDebug("PuzzlePlayNewActivity", "showGameHint lastLoose on board");
                                }
                            } else {
                                hintLabel = hintLabel + "_I_1st";
                                AppLog.logDebug("PuzzlePlayNewActivity", "showGameHint firstVisible on inventory");
                            }
                        } else {
                            hintLabel = hintLabel + "_B_1stInView";
                            AppLog.logDebug("PuzzlePlayNewActivity", "showGameHint lastLoose in view");
                        }
                    } else {
                        hintLabel = hintLabel + "_I_LstBad";
                        AppLog.logDebug("PuzzlePlayNewActivity", "showGameHint LastIncorrect on inventory");
                    }
                } else {
                    hintLabel = hintLabel + "_B_LstBad";
                    AppLog.logDebug("PuzzlePlayNewActivity", "showGameHint LastIncorrect on board");
                }

                final String finalHintLabel = hintLabel;
                this.boardView.hintPiece(pieceToShow, this.trayPosition, 250, new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        // A hint is deducted only when the board reports success, and the count
                        // written back is the value read before the hint; a failed lookup logs the
                        // label with "_NF" and shows a message.
                        if ((Boolean) result) {
                            Prefs.getInstance(PuzzlePlayNewActivity.this).putString("availablePieceLocationHints", String.valueOf(availableHints - 1));
                            PuzzlePlayNewActivity.this.hintsUsed++;
                            AppLog.logDebug("PuzzlePlayNewActivity", "showGameHint true -> " + finalHintLabel);
                            PuzzlePlayNewActivity.this.logEvent("PieceLocationHint1", finalHintLabel, finalHintLabel);
                        } else {
                            String notFoundLabel = finalHintLabel + "_NF";
                            AppLog.logDebug("PuzzlePlayNewActivity", "showGameHint false -> " + notFoundLabel);
                            PuzzlePlayNewActivity.this.logEvent("PieceLocationHint1", notFoundLabel, notFoundLabel);
                            PuzzlePlayNewActivity.this.showMessageRes(string.location_hint_currently_not_available);
                        }

                    }
                });
            } else {
                // Without hints left, the miss is logged with a UI or NUI label and the user is
                // told none remain.
                String noHintLabel = "UI_noHint";
                if (!isManualHint) {
                    noHintLabel = "NUI_noHint";
                }

                this.logEvent("PieceLocationHint1", noHintLabel, noHintLabel);
                this.showMessageRes(string.no_more_location_hints_available);
            }
        }

    }

    /**
     * Returns whether a hint or hint bubble was shown. Templated puzzles and sessions with hints
     * disabled never get one, and without the extra-hints feature hints are disabled for the
     * session. New users (usage counter at most 2) get the edge bubble, then the ghost-image
     * bubble, then the hint dialog; later users get only the dialog.
     */
    private boolean shouldShowHint(PuzzlePiece targetPiece, int itemCount, int totalPieces, boolean idleHint) {
        boolean hintShown = false;

        if(!hintsDisabled && !templatedPuzzle) {
            boolean hasHintFeature = Prefs.getInstance(this).getBoolean("allowBoardExtraHints", false);

            if(hasHintFeature) {
                int appUsageCounter = Prefs.getInstance(this).getInt("appUsageCounter", 0);
                boolean hasEdgeHintSeen = Prefs.getInstance(this).getBoolean("isEdgeFilterHintSeen", false);
                boolean hasEdgeHintTutorialSeen = Prefs.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false);
                boolean cancelEdgeHint = hasEdgeHintSeen || hasEdgeHintTutorialSeen;
                boolean hasGhostImageHintSeen = Prefs.getInstance(this).getBoolean("inGameBackgroundPreviewSeen", false);
                int availableHints = Prefs.getInstance(this).getInt("availablePieceLocationHints", 0);

                if(!cancelEdgeHint && appUsageCounter <= 2) {
                    hintShown = showEdgeFilterHint(500L);
                } else if(itemCount >= 5) {
                    if(appUsageCounter <= 2) {
                        if(!hasGhostImageHintSeen && !ghostHintShown) {
                            hintShown = showGhostImageHint(500L);
                        } else if (itemCount >= clampHintCount(15, hintsUsed, 20)) {
                            if(availableHints > 0) {
                                hintShown = showPieceHintDialog(targetPiece, availableHints);
                            } else {
                                logEvent("PieceLocationHint1", "noHint", "noHint");
                                hintsDisabled = true;
                            }
                        }
                    } else {
                        // Later users need 20, or 25 from a usage counter of 10, plus 5 per hint
                        // used, capped at 30. With counter 5, one hint used and a count of 24, the
                        // threshold is 25 and no hint is shown.
                        int minAllowedItemCount = 20;

                        if(appUsageCounter >= 10) {
                            minAllowedItemCount = 25;
                        }

                        if (itemCount >= clampHintCount(minAllowedItemCount, hintsUsed, 30)) {
                            if(availableHints > 0) {
                                hintShown = showPieceHintDialog(targetPiece, availableHints);
                            } else {
                                logEvent("PieceLocationHint1", "noHint", "noHint");
                                hintsDisabled = true;
                            }
                        }
                    }
                }
            } else {
                hintsDisabled = true;
            }
        }
        return hintShown;
    }

    // raises the required count by 5 per hint already used, capped at maxCount
    private int clampHintCount(int baseCount, int hintsUsed, int maxCount) {
        // Examples: base 20 with 0, 1 and 3 hints used → 20, 25, 35 capped at 30. Base 15 with 6
        // used gives 45, capped at 20.
        return Math.min(baseCount + hintsUsed * 5, maxCount);
    }

    /**
     * Returns true only when the dialog is actually shown, which needs a non-templated puzzle, a
     * target piece and the ask preference on. The "do not show again" box is stored inverted into
     * that preference.
     */
    private boolean showPieceHintDialog(PuzzlePiece targetPiece, final int availableHints) {
        try {
            if(!this.templatedPuzzle && boardView != null) {
                boolean askUser = Prefs.getInstance(this).getBoolean("showPieceLocationHintDialog", true);
                if(targetPiece != null && askUser) {
                    pieceHintDialog = new PieceHintDialog(this, super.getHostContext(), new PieceHintDialog.PieceHintDialogListener() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onChoice(String choice, boolean doNotShowAgain) {
                            if(pieceHintDialog != null) {
                                if (doNotShowAgain) {
                                    logEvent("PieceLocationHint1", "Never", "Never");
                                }

                                Prefs.getInstance(PuzzlePlayNewActivity.this).putString("showPieceLocationHintDialog", String.valueOf(!doNotShowAgain));

                                // Accepting asks the dialog for a hint, then the board highlights
                                // the target piece; a hint is deducted and counted only if the
                                // board reports success. Declining disables hints for the session
                                // and closes the dialog.
                                if(choice.equalsIgnoreCase("Positive")) {
                                    if(boardView != null) {
                                        pieceHintDialog.requestHint(new ResultCallback() {
                                            @Override
                                            public void onResult(Object callbackParam) {
                                                boardView.showPieceHint(targetPiece, 200, true, new ResultCallback() {
                                                    @Override
                                                    public void onResult(Object hintResult) {
                                                        if ((Boolean) hintResult) {
                                                            Prefs.getInstance(PuzzlePlayNewActivity.this).putString("availablePieceLocationHints", String.valueOf(availableHints - 1));
                                                            hintsUsed++;
                                                            AppLog.logDebug("PuzzlePlayNewActivity", "showPieceLocationHint");
                                                            logEvent("PieceLocationHint1", "ShowHint", "ShowHint");
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                } else {
                                    logEvent("PieceLocationHint1", "SkipHint", "SkipHint");
                                    hintsDisabled = true;
                                    pieceHintDialog.dismiss();
                                }
                            }
                        }
                    });

                    pieceHintDialog.setHintCount(availableHints);
                    pieceHintDialog.show();
                    return true;
                }
            }
        }
        catch(Exception ex) {
            AppLog.logException(ex);
        }
        return false;
    }

    /**
     * One-time bubble pointing at the menu button. The preference and the ghostHintShown field are
     * both set, so shouldShowHint does not show it again even in this session.
     */
    private boolean showGhostImageHint(long delay) {
        boolean hintShown = false;
        try {
            boolean isGhostImageHintSeen = Prefs.getInstance(this).getBoolean("inGameBackgroundPreviewSeen", false);

            if (!this.templatedPuzzle && !isGhostImageHintSeen && this.speechBubble != null && this.optionsMenuButton != null && boardView != null) {
                Prefs.getInstance(this).putString("inGameBackgroundPreviewSeen", "true");

                if (trayPosition == TrayPosition.LEFT) {

                    this.speechBubble.showBubble(string.show_ghost_image, 112, 78, this.optionsMenuButton, 8, 1, delay, delay + 5500L, true, true, drawable.speech_bubble_left);
                } else if (trayPosition == TrayPosition.RIGHT) {

                    this.speechBubble.showBubble(string.show_ghost_image, 112, 78, this.optionsMenuButton, 8, 1, delay, delay + 5500L, true, true, drawable.speech_bubble_right);
                } else {

                    this.speechBubble.showBubble(string.show_ghost_image, 112, 78, this.optionsMenuButton, 8, 1, delay, delay + 5500L, true, true, drawable.speech_bubble_left);
                }
                hintShown = true;
                ghostHintShown = true;
                AppLog.logDebug("PuzzlePlayNewActivity", "showGhostImageHint");

            }

        } catch (Exception e) {
            AppLog.logException(e);
        }
        return hintShown;
    }

    /**
     * Shown only while neither the hint nor the edge tutorial has been seen; since it is also
     * called after each save request, it appears at most once.
     */
    private boolean showEdgeFilterHint(long delay) {
        boolean hintShown = false;
        try {
            boolean isEdgeFilterHintSeen = Prefs.getInstance(this).getBoolean("isEdgeFilterHintSeen", false);
            boolean tutorialSeen = Prefs.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false);

            if (!this.templatedPuzzle && !isEdgeFilterHintSeen && !tutorialSeen && this.speechBubble != null && this.edgeFilterButton != null && boardView != null) {
                Prefs.getInstance(this).putString("isEdgeFilterHintSeen", "true");

                if (trayPosition == TrayPosition.LEFT) {

                    this.speechBubble.showBubble(string.edge_filter_hint, 114, 78, this.edgeFilterButton, 8, 1, delay, delay + 5500L, true, true, drawable.speech_bubble_left);
                } else if (trayPosition == TrayPosition.RIGHT) {

                    this.speechBubble.showBubble(string.edge_filter_hint, 114, 78, this.edgeFilterButton, 8, 1, delay, delay + 5500L, true, true, drawable.speech_bubble_right);
                } else {

                    this.speechBubble.showBubble(string.edge_filter_hint, 114, 78, this.edgeFilterButton, 8, 1, delay, delay + 5500L, true, true, drawable.speech_bubble_left);
                }
                hintShown = true;
                AppLog.logDebug("PuzzlePlayNewActivity", "showEdgeFilterHint");

            }

        } catch (Exception e) {
            AppLog.logException(e);
        }
        return hintShown;
    }

    /**
     * With neither tutorial preference on, or on a manual request, the basic tutorial runs.
     * Otherwise each automatic call shows at most one step, the first unseen one in this order:
     * drag, rotate (rotating puzzles), zoom (over 200 pieces with magic zoom on), menu, edge
     * filter, focus, board lock (over 200 pieces).
     */
    private void startTutorialFlow(final boolean manualTutorial) {
        boolean isFirstTemplatedTutorialEnabled = Prefs.getInstance(this).getBoolean("enableFirstTemplatedTutorial", false);
        boolean isStepByStepTutorialEnabled = Prefs.getInstance(this).getBoolean("enableStepByStepTutorial", false);

        if(!isFirstTemplatedTutorialEnabled && !isStepByStepTutorialEnabled) {
            showBasicTutorial(manualTutorial);
        } else if(!manualTutorial) {

            boolean isTutorialSeen = Prefs.getInstance(this).getBoolean("isGameTutorialSeen", false);
            boolean isZoomHintSeen = Prefs.getInstance(this).getBoolean("isGameZoomOnlyTutorialSeen", false);
            boolean isMagicZoomOn = Prefs.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
            boolean isRotatePieceTutorialSeen = Prefs.getInstance(this).getBoolean("isGameRotatingTutorialSeen", false);

            boolean draggingSeen = Prefs.getInstance(this).getBoolean("gameDraggingTutorialSeen", false);
            boolean edgeSeen = Prefs.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false);
            boolean boardLockSeen = Prefs.getInstance(this).getBoolean("gameBoardLockTutorialSeen", false);
            boolean menuSeen = Prefs.getInstance(this).getBoolean("gameOptionMenuTutorialSeen", false);
            boolean focusSeen = Prefs.getInstance(this).getBoolean("GameBoardFocusTutorialSeen", false);

            if(!isTutorialSeen) {
                if(isFirstTemplatedTutorialEnabled) {
                    Prefs.getInstance(this).putString("firstTemplatedTutorialSeen", "true");
                }
                PuzzleTutorialView.TutorialCallback callback = new PuzzleTutorialView.TutorialCallback() {
                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public void onSkipped() {
                    }
                };

                if(!draggingSeen) {
                    logEvent("tutorial_begin", "tutorial", "started");

                    this.tutorialView.setTouchPassThrough(true);

                    this.tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());

                    // the first inventory piece is used for the drag tutorial
                    if(inventory.getAdapter().getCount() > 0) {
                        PuzzlePiece piece = (PuzzlePiece) inventory.getAdapter().getItems().get(0);
                        if(piece != null) {
                            Rect centerRect = piece.getUnionRect();

                            if(centerRect != null) {
                                // calculate piece center to screen coords:

                                float defaultScale = zoomLayout.getDefaultScale();
                                float currentScale = zoomLayout.getScale();
                                Rect boardRect = zoomLayout.getArea();
                                // Screen point = piece center times current scale minus the area
                                // offset times scale. With scale 2, area left 100 and top 50, a
                                // center of (400, 300) becomes (800 - 200, 600 - 100) = (600,
                                // 500).
                                int topOffset = (int) (boardRect.top * currentScale);
                                int leftOffset = (int) (boardRect.left * currentScale);

                                if (trayPosition == TrayPosition.BOTTOM) {
                                    // bottom tray: offset by the themed padding on both sides
                                    TypedArray styledAttributes = getTheme().obtainStyledAttributes(tek.games.net.jigsawpuzzle.R.styleable.puzzle_play);
                                    leftOffset = (int) (leftOffset + (int) styledAttributes.getDimension(tek.games.net.jigsawpuzzle.R.styleable.puzzle_play_playTrayPaddingBottom, 50.0F) * 2 * defaultScale);
                                    styledAttributes.recycle();
                                }

                                int centerX = (int) (centerRect.centerX() * currentScale - leftOffset);
                                int centerY = (int) (centerRect.centerY() * currentScale - topOffset);

                                tutorialView.showTutorialAt(callback, centerX, centerY);

                            } else {
                                tutorialView.showDragTutorial(callback);
                            }
                        } else {
                            tutorialView.showDragTutorial(callback);
                        }
                    } else {
                        tutorialView.showDragTutorial(callback);
                    }

                    Prefs.getInstance(this).putString("gameDraggingTutorialSeen", "true");
                } else if(!isRotatePieceTutorialSeen && rotatingPuzzle) {
                    this.tutorialView.setTouchPassThrough(true);
                    this.tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                    this.tutorialView.showRotateTutorial(callback);
                    Prefs.getInstance(this).putString("isGameRotatingTutorialSeen", "true");
                } else if(isMagicZoomOn && !isZoomHintSeen && pieceCount > 200) {
                    this.tutorialView.setTouchPassThrough(true);
                    this.tutorialView.setPuzzleAreaFrame(this.zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                    this.tutorialView.showZoomTutorial(callback);
                    Prefs.getInstance(this).putString("isGameZoomOnlyTutorialSeen", "true");
                } else if(!menuSeen) {
                    this.tutorialView.setTouchPassThrough(true);
                    this.tutorialView.setPuzzleAreaFrame(this.zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                    this.tutorialView.showMenuTutorial(callback);
                    Prefs.getInstance(this).putString("gameOptionMenuTutorialSeen", "true");
                } else if(!edgeSeen) {
                    this.tutorialView.setTouchPassThrough(true);
                    this.tutorialView.setPuzzleAreaFrame(this.zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                    this.tutorialView.showEdgeTutorial(callback);
                    Prefs.getInstance(this).putString("gameEdgeFilterTutorialSeen", "true");
                } else if(!focusSeen) {
                    this.tutorialView.setTouchPassThrough(true);
                    this.tutorialView.setPuzzleAreaFrame(this.zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                    this.tutorialView.showFocusTutorial(callback);
                    Prefs.getInstance(this).putString("GameBoardFocusTutorialSeen", "true");
                } else if(!boardLockSeen && pieceCount > 200) {
                    showBoardLockHint();
                    Prefs.getInstance(this).putString("gameBoardLockTutorialSeen", "true");
                }

                // Uses the values read at the start of the call, so the step shown now counts only
                // on the next call; the complete event and the seen flag are written once every
                // step was already seen.
                if(draggingSeen && isRotatePieceTutorialSeen && isZoomHintSeen && edgeSeen && menuSeen && focusSeen && boardLockSeen) {
                    logEvent("tutorial_complete", "tutorial", "ended");
                    Prefs.getInstance(this).putString("isGameTutorialSeen", "true");
                }
            }
        } else {
            showBasicTutorial(manualTutorial);
        }
    }

    /**
     * manualTutorial is the manual flag. The intro runs when the game tutorial is unseen, when a
     * rotating puzzle's rotate step is unseen, or on request. Finishing and skipping both mark it
     * seen and lead into the preview hint. Otherwise a zoom-only tutorial is offered for fresh
     * puzzles over 200 pieces while magic zoom is on.
     */
    private void showBasicTutorial(final boolean manualTutorial) {
        boolean isTutorialSeen = Prefs.getInstance(this).getBoolean("isGameTutorialSeen", false);
        boolean isZoomHintSeen = Prefs.getInstance(this).getBoolean("isGameZoomOnlyTutorialSeen", false);
        boolean isMagicZoomOn = Prefs.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
        boolean isRotatePieceTutorialSeen = Prefs.getInstance(this).getBoolean("isGameRotatingTutorialSeen", false);

        if(!isTutorialSeen || (!isRotatePieceTutorialSeen && rotatingPuzzle) || manualTutorial) {
            this.tutorialView.setTouchPassThrough(false);
            this.tutorialView.setPuzzleAreaFrame(this.zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
            // The fourth flag is true for puzzles with more than 130 pieces; both outcomes mark
            // the tutorial, and the rotate step for rotating puzzles, as seen.
            this.tutorialView.showIntroTutorial(!isTutorialSeen || manualTutorial, true, rotatingPuzzle, pieceCount > 130, new PuzzleTutorialView.TutorialCallback() {
                @Override
                public void onFinished() {
                    Prefs.getInstance(PuzzlePlayNewActivity.this).putString("isGameTutorialSeen", "true");
                    if(rotatingPuzzle) {
                        Prefs.getInstance(PuzzlePlayNewActivity.this).putString("isGameRotatingTutorialSeen", "true");
                    }
                    showPreviewHint(manualTutorial);
                }

                @Override
                public void onSkipped() {
                    Prefs.getInstance(PuzzlePlayNewActivity.this).putString("isGameTutorialSeen", "true");
                    if(rotatingPuzzle) {
                        Prefs.getInstance(PuzzlePlayNewActivity.this).putString("isGameRotatingTutorialSeen", "true");
                    }
                    showPreviewHint(manualTutorial);
                }
            });
        } else {
            if(isMagicZoomOn && !isZoomHintSeen && pieceCount > 200 && !fromHistory) {
                this.tutorialView.setTouchPassThrough(false);
                this.tutorialView.showZoomTutorial(new PuzzleTutorialView.TutorialCallback() {
                    @Override
                    public void onFinished() {
                        Prefs.getInstance(PuzzlePlayNewActivity.this).putString("isGameZoomOnlyTutorialSeen", "true");
                        showPreviewHint(manualTutorial);
                    }

                    @Override
                    public void onSkipped() {
                        Prefs.getInstance(PuzzlePlayNewActivity.this).putString("isGameZoomOnlyTutorialSeen", "true");
                        showPreviewHint(manualTutorial);
                    }
                });
            }
        }
    }


    /**
     * Both pan-lock helpers do nothing without a zoom layout; isPanLocked then reports false.
     */
    private void setPanLock(boolean active) {
        if(zoomLayout != null) {
            zoomLayout.setPanLockState(active);
        }
    }

    private boolean isPanLocked() {
        boolean isLocked = false;
        if(zoomLayout != null) {
            isLocked = zoomLayout.getPanLockState();
        }

        return isLocked;
    }

    /**
     * Locking asks for confirmation unless the tutorial view is visible or the confirmation
     * preference is off; the dialog is created once and reused. Only the positive choice locks and
     * stores the inverted "do not show again" value. Unlocking needs no confirmation.
     */
    private void onPanLockClick() {
        if(!isPanLocked()) {
            boolean showDialog = (this.tutorialView == null || this.tutorialView.getVisibility() != View.VISIBLE)
                    && Prefs.getInstance(this).getBoolean("showPanLockConfirmation", true);

            if(showDialog) {
                if(panLockDialog == null) {
                    panLockDialog = new PanLockDialog(this, super.getHostContext(), new PanLockDialog.PanLockDialogListener() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onChoice(String choice, boolean doNotShowAgain) {
                            if(panLockDialog != null) {

                                if(choice.equalsIgnoreCase("Positive")) {
                                    setPanLock(true);
                                    panLockButton.setImageDrawableResource(tek.games.net.jigsawpuzzle.R.drawable.ic_lock_screen_white_48dp);
                                    showToastRes(tek.games.net.jigsawpuzzle.R.string.board_panning_lock_enabled, 2500L);
                                    Prefs.getInstance(PuzzlePlayNewActivity.this).putString("showPanLockConfirmation", String.valueOf(!doNotShowAgain));
                                }

                                panLockDialog.dismiss();
                            }
                        }
                    });
                }

                panLockDialog.show();
            } else {
                trackEvent(50L, "button_click");
                setPanLock(true);
                panLockButton.setImageDrawableResource(tek.games.net.jigsawpuzzle.R.drawable.ic_lock_screen_white_48dp);
                showToastRes(tek.games.net.jigsawpuzzle.R.string.board_panning_lock_enabled, 2500L);
            }
        } else {
            setPanLock(false);
            trackEvent(50L, "button_click");
            panLockButton.setImageDrawableResource(tek.games.net.jigsawpuzzle.R.drawable.ic_unlock_screen_white_48dp);
            showToastRes(tek.games.net.jigsawpuzzle.R.string.board_panning_lock_disabled, 2500L);
        }

        // Any use of the button marks the board-lock tutorial seen for non-templated puzzles.
        if(!templatedPuzzle) {
            Prefs.getInstance(this).putString("gameBoardLockTutorialSeen", "true");
        }
    }

    /**
     * When not zoomed, the button enters focus mode. When zoomed, it returns to the whole board:
     * fitCenter if the default scale equals the minimum scale, otherwise the default zoom.
     */
    private void onFocusClick() {

        if(this.speechBubble != null) {
            this.speechBubble.hideBubble(false, false);
        }

        trackEvent(50L, "button_click");

        if (!zoomLayout.isZoomed()) {
            this.focusButton.setImageDrawableResource(tek.games.net.jigsawpuzzle.R.drawable.ic_filter_center_focus_white_48dp);
            this.zoomLayout.setFocusMode(true);

        } else {
            if(zoomLayout.getDefaultScale() == zoomLayout.getMinScale())
            {
                this.focusButton.setImageDrawableResource(tek.games.net.jigsawpuzzle.R.drawable.ic_no_wallpaper_white_48dp);
                zoomLayout.fitCenter(true);
            }
            else
            {
                this.focusButton.setImageDrawableResource(tek.games.net.jigsawpuzzle.R.drawable.ic_no_wallpaper_white_48dp);
                zoomLayout.zoomToDefault(true);
            }

            // Reads the stored double-tap counter, falling back to the field; the toast appears
            // while it is at most 1. The increment is kept only in the field, and the double-tap
            // listener stores 100, which stops the toast.
            doubleTapCounter = Prefs.getInstance(this).getInt("gameBoardDoubleTapUsageCounter", doubleTapCounter);

            if(doubleTapCounter <= 1) {
                showToastRes(tek.games.net.jigsawpuzzle.R.string.double_tap_to_zoom_in_out, 3000L);
                doubleTapCounter++;
            }
        }

        if(!templatedPuzzle) {
            Prefs.getInstance(this).putString("GameBoardFocusTutorialSeen", "true");
        }
    }


    /**
     * Any touch on the zoom layout sets the lock icon, at most once per second; the pan lock state
     * itself is not changed here.
     */
    private void onZoomTouched() {
        if (panLockButton != null && (new Date().getTime() - this.lastLockToggleTime) > 1000L) {
            this.lastLockToggleTime = new Date().getTime();
            this.panLockButton.setImageDrawableResource(drawable.ic_lock_screen_white_48dp);
        }

    }

    /**
     * Focus icon when zoomed, the whole-board icon otherwise; onZoomChanged calls it only for user
     * zooms.
     */
    private void updateFocusIcon(boolean isZoomed) {
        if (isZoomed) {
            this.focusButton.setImageDrawableResource(drawable.ic_filter_center_focus_white_48dp);
        } else {
            this.focusButton.setImageDrawableResource(drawable.ic_no_wallpaper_white_48dp);
        }

    }

    /**
     * Shows the completion view with the session's award and duration data, then logs the finish,
     * marks the game completed, deletes its history and fetches recent puzzles for the next-puzzle
     * view. Any failure is logged.
     */
    private void showCompletion(long delay, boolean isOpeningBoard, Bitmap pieceBitmap) {
        try {
            this.completionHolder.setVisibility(View.VISIBLE);
            this.completionView.show(isOpeningBoard, delay, this.puzzleId, this.puzzleCut, this.puzzleImagePath, pieceBitmap, this.coinAward, this.starAward, this.boardView.getGamePlayDuration() / 1000L, this.pieceCount, this.rotatingPuzzle, new PuzzleCompletionFullScreenView.CompletionCallback() {
                @Override
                public void onClosed() {
                    completionHolder.setVisibility(View.VISIBLE);
                    // clear bottom parts:
                    bannerAdHolder.setVisibility(View.INVISIBLE);
                    nativeAdHolder.setVisibility(View.INVISIBLE);
                    if (adManager != null) {
                        adManager.notifyCompletion();
                    }

                }

                @Override
                public void onContinue() {
                    // Continuing animates the completion view out, then hides the tray, shows the
                    // alternate image information and, after 500 ms, the next-puzzle view.
                    completionView.animateOut(200L, isOpeningBoard, new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            inventoryHolder.setVisibility(View.INVISIBLE);
                            showAltImageInfo(300L);
                            showNextPuzzle(500L);
                        }
                    });
                }

                @Override
                public void onShown() {
                    completionHolder.setVisibility(View.VISIBLE);
                }
            });
            logGameFinish();
            puzzleCompleted = true;
            deleteActiveHistory(false);
            loadRecentPuzzles();
        } catch (Exception ex) {
            AppLog.logException(ex);
        }

    }

    /**
     * Skipped on low-end devices. Fetches up to 25 recent puzzles other than this one; if the
     * completion view is still showing, the next-puzzle view opens at once, otherwise onContinue
     * shows it later.
     */
    private void loadRecentPuzzles() {
        if (!AppLog.isLowEndDevice()) {
            PuzzleHistoryStore.getInstance(this).fetchRecent(puzzleId, 25, new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    if (result != null && result instanceof ArrayList &&
                        nextPuzzleView != null && completionView != null) {

                        try {
                            recentPuzzles = (ArrayList) result;

                            if (completionView.isShowing())
                            {
                                showNextPuzzle(0L);
                            }
                        } catch (Exception ex) {
                            AppLog.logException(ex);
                        }
                    }
                }
            });
        }
    }

    /**
     * Clears the tray and the board in memory and deletes the stored history; saveOnly is passed
     * through to the store unchanged.
     */
    private void deleteActiveHistory(boolean saveOnly) {
        if (boardView != null && inventory != null) {
            AppLog.logInfo("PuzzlePlayNewActivity", "deleteActiveHistory -> " + saveOnly);
            inventory.clearInventory();
            boardView.clear();
            PuzzleHistoryStore.getInstance(this).deleteHistory(puzzleId, puzzleCut, rotatingPuzzle, false, saveOnly);
        }

    }

    /**
     * Opens the puzzle list and finishes this activity and every other activity below it in the
     * same affinity, after the delay.
     */
    private void navigateHome(long delay) {
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    AppLog.logDebug("PuzzlePlayNewActivity", "navigateBackToHome");
                    Intent intent = new Intent(PuzzlePlayNewActivity.this, PuzzleListActivity.class);
                    startActivity(intent);
                    overridePendingTransition(tek.games.net.jigsawpuzzle.R.anim.activity_slide_to_right, tek.games.net.jigsawpuzzle.R.anim.activity_leave_to_right);
                    ActivityCompat.finishAffinity(PuzzlePlayNewActivity.this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, delay);
    }

    /**
     * Shrinks the source rectangle, keeping its aspect ratio, until its area is at most half of
     * the bounds, starting 100 dp smaller and shrinking 10 px more per step, then centers it in
     * the source. With bounds 1200 x 1000 (half is 600,000), a 1200 x 1000 source and 300 px for
     * 100 dp: 700 x 840 = 588,000 fits, giving an 840 x 700 rectangle offset 180 px right and 150
     * px down. Any exception returns null.
     */
    private Rect fitRectToArea(Rect bounds, Rect source) {
        try {
            int minPadding = AppLog.dpToPx(this, 100);
            int area = bounds.width() * bounds.height() / 2;
            float imageRatio = source.width() * 1.0F / source.height();

            int targetHeight;
            int targetWidth;
            // shrink in 10px steps until the target covers at most half of the bounds
            while (true) {
                targetHeight = source.height() - minPadding;
                targetWidth = (int) (targetHeight * imageRatio);
                if (targetHeight * targetWidth <= area) {
                    break;
                }
                minPadding += 10;
            }

            int offsetX = source.left + (source.width() - targetWidth) / 2;
            int offsetY = source.top + (source.height() - targetHeight) / 2;
            return new Rect(offsetX, offsetY, offsetX + targetWidth, offsetY + targetHeight);
        } catch (Exception ex) {
            AppLog.logException(ex);
            return null;
        }
    }

    /**
     * When the tray goes from 0 to some items, a check runs after 1 s: if nothing is visible but
     * hidden pieces exist, the edge filter and then the area filter are turned off so the pieces
     * show. When both counts are 0, the refill check runs instead.
     */
    private void onInventoryCountChanged(int itemCount, final int newItemCount) {
        if (itemCount == 0 && newItemCount > 0 && !this.inventoryCallbackPending) {
            AppLog.logDebug("PuzzlePlayNewActivity", "onInventoryItemCountChanged " + itemCount + " - " + newItemCount);
            this.inventoryCallbackPending = true;
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (inventory != null &&  inventory.getVisibleItemsCount() == 0 && inventory.getHiddenItemsCount() > 0) {
                        if (inventory.isEdgeFilterOn()) {
                            // The edge filter goes off with its second argument true only when no
                            // edge pieces remain; the button then shows the plain icon, otherwise
                            // the half-edge icon.
                            inventory.setEdgeFilter(false, inventory.getEdgeItemsCount() == 0);
                            if (inventory.getEdgeItemsCount() == 0) {
                                edgeFilterButton.setImageDrawableResource(drawable.ic_extension_white_48dp);
                            } else {
                                edgeFilterButton.setImageDrawableResource(drawable.ic_extension_half_edge_white_48dp);
                            }
                        }

                        if (inventory.isBoundingBoxFilterOn() && inventory.getVisibleItemsCount() == 0 && inventory.getHiddenItemsCount() > 0) {
                            inventory.setBoundingBoxInventoryFilter(null);
                        }
                    }

                    inventoryCallbackPending = false;
                }
            }, 1000L);
        } else if (itemCount == 0 && newItemCount == 0) {
            this.scheduleBoardRefill(1000L);
        }

    }

    /**
     * Hides the menu, then toggles the preview window, the same path used when the window reports
     * it closed.
     */
    private void onPreviewRequested() {
        if (this.optionsMenuFragment != null) {
            this.optionsMenuFragment.hideMenu();
        }

        this.togglePreviewWindow();
    }

    /**
     * Nothing is saved while loading, after completion, or with at most one piece left. A full
     * board with an empty tray and no unlocked items is not saved; otherwise a background save
     * runs, which may replace history only when called from onPause.
     */
    private void onPuzzleBoardViewSaveRequest(boolean isOnPause) {
        if (boardView != null && inventory != null && !loading && !puzzleCompleted) {
            if ((boardView.getItemCount() + inventory.getAllItemsCount()) > 1) {
                AppLog.logInfo("PuzzlePlayNewActivity", "onPuzzleBoardViewSaveRequest -> " + isOnPause);

                if (boardView.getItemCount() > 0 && inventory.getAllItemsCount() == 0 && !boardView.hasUnlockedItems()) {
                    AppLog.logInfo("PuzzlePlayNewActivity", "saving_state -> hasUnlockedItem -> " + String.valueOf(boardView.getItemCount()));
                } else {
                    saveHistoryAsync(isOnPause);
                }

                maybeLoadAds();
            } else {
                if (isOnPause) {
                    AppLog.logInfo("PuzzlePlayNewActivity", "onPuzzleBoardViewSaveRequest -> used to deleteActiveHistory!");
                }
            }
        }

    }

    /**
     * Completion needs an empty tray; otherwise the remaining count is logged and the ad threshold
     * is rechecked. When completed, the board count is checked against pieceCount and logged once
     * per drag container if they differ, more than one board item is logged, and the board is
     * paused.
     */
    private boolean onBoardCompleted(long delay, boolean isOpeningBoard) {
        boolean completed = false;
        if (inventory.getAllItemsCount() == 0) {
            AppLog.logInfo("PuzzlePlayNewActivity", "onPuzzleBoardViewCompleted");
            if (zoomLayout != null) {
                zoomLayout.setFocusMode(true);
            }

            if (previewWindow != null) {
                previewWindow.hide();
            }

            if (completionView != null && boardView != null && completionHolder != null && nextPuzzleView != null) {
                try {
                    if (inventory != null) {
                        int itemCount = boardView.getItemCount();
                        int boardInner = boardView.getItemInnerCount();
                        int itemCountInventory = inventory.getAllItemsCount();
                        int innerCountInventory = inventory.getAllInnerItemsCount();
                        String info = " b:" + boardInner + "->" + itemCount + " i:" + innerCountInventory + "->" + itemCountInventory + " t:" + pieceCount;
                        AppLog.logInfo("PuzzlePlayNewActivity", info);

                        if ((boardInner + innerCountInventory) != pieceCount && !this.dragContainer.mismatchLogged) {
                            this.dragContainer.mismatchLogged = true;
                            logEvent("game_error", "completed_mismatch", "mismatch" + info);
                            AppLog.logError("PuzzlePlayNewActivity", info, new Exception("PuzzlePlayNewActivity -> onPuzzleBoardViewCompleted"));
                        }
                    }
                } catch (Exception ex) {
                    AppLog.logException(ex);
                }

                if (boardView.getItemCount() > 1) {
                    AppLog.logInfo("PuzzlePlayNewActivity", "onPuzzleBoardViewCompleted - > hasMoreThanOnePiece -> " + String.valueOf(boardView.getItemCount()));
                    logEvent("game_error", "completed_more_pieces", "cnt: " + String.valueOf(boardView.getItemCount()) + " " + AppLog.getMemoryStatus() + " t:" + pieceCount);
                }

                boardView.pause();
                Bitmap pieceBitmap = null;

                // A single remaining board item means the pieces have merged, so its bitmap, if
                // not recycled, is handed to the completion view.
                if (boardView.getItemCount() == 1) {
                    PuzzlePiece piece = boardView.getPieceAt(0);
                    if (piece != null && piece.getPieceBitmap() != null && !piece.getPieceBitmap().isRecycled()) {
                        pieceBitmap = piece.getPieceBitmap();
                    }
                }

                if (completionView != null) {
                    this.showCompletion(delay, isOpeningBoard, pieceBitmap);
                }
            }
            completed = true;
        } else {
            AppLog.logInfo("PuzzlePlayNewActivity", "onPuzzleBoardViewCompleted -> " + "itemsLeftInInventory -> " + String.valueOf(inventory.getAllItemsCount()));
            maybeLoadAds();
        }

        return completed;
    }

    /**
     * The drag container is always told the new zoom. The tray filter changes only with magic zoom
     * on and a move beyond the threshold (10 dp on API 24 and 25, otherwise 5 dp) or a scale
     * change over 0.15, and at most once per debounce period (1500 ms on API 24 and 25, otherwise
     * 500 ms) unless the user caused the change.
     */
    private void onZoomChanged(float scale, int newLeft, int newTop, boolean fromUser) {
        this.dragContainer.updateZoom(scale, newLeft, newTop);
        if (this.magicZoomOn && (this.boardZoom != scale || this.boardLeft != newLeft || this.boardTop != newTop)) {
            float diffZoom = Math.abs(this.boardZoom - scale);
            float diffLeft = Math.abs(this.boardLeft - newLeft);
            float diffTop = Math.abs(this.boardTop - newTop);

            if(this.zoomThreshold == 0) {
                this.zoomThreshold = AppLog.dpToPx(this,
                        Build.VERSION.SDK_INT == 24 || Build.VERSION.SDK_INT == 25 ? 10 : 5);
            }

            if(this.zoomDebounceMs == 0) {
                this.zoomDebounceMs = Build.VERSION.SDK_INT == 24 || Build.VERSION.SDK_INT == 25 ? 1500L : 500L;
            }

            if (diffLeft > this.zoomThreshold || diffTop > this.zoomThreshold || diffZoom > 0.15) {
                AppLog.logDebug("PuzzlePlayNewActivity", "onZoomableLayoutScaleChanged -> " + scale + " " + newLeft + " " + newTop + " " + fromUser);

                Date now = new Date();

                // prevent too frequent updates to the BoundingBoxFilter:
                if(now.getTime() - this.lastZoomFilterTime > this.zoomDebounceMs || fromUser) {
                    this.lastZoomFilterTime = now.getTime();
                    this.boardZoom = scale;
                    this.boardLeft = newLeft;
                    this.boardTop = newTop;
                    if (this.inventory != null && scale != 0.0F) {
                        if (this.inventory.isEdgeFilterOn()) {
                            this.edgeFilterButton.setImageDrawableResource(drawable.ic_extension_edge_white_48dp);
                        } else {
                            this.edgeFilterButton.setImageDrawableResource(drawable.ic_extension_white_48dp);
                        }

                        // The filter box spans from the new offset for the view size divided by
                        // the scale: a 1000 x 800 view at scale 2 and offset (300, 200) gives
                        // (300, 200, 800, 600).
                        Rect boundingRect = new Rect();
                        boundingRect.set(newLeft, newTop, (int) (newLeft + this.zoomLayout.getWidth() / scale), (int) (newTop + this.zoomLayout.getHeight() / scale));
                        this.inventory.setBoundingBoxInventoryFilter(boundingRect);
                        if (!this.templatedPuzzle) {
                            Prefs.getInstance(this).putString("isGameZoomOnlyTutorialSeen", "true");
                        }

                        this.scheduleBoardRefill(500L);
                    }

                    this.lastZoomFilterTime = now.getTime();
                } else {
                    AppLog.logDebug("PuzzlePlayNewActivity", "Skipped BoundingBoxFilter!!");
                }
            }

            // The preview window's box follows every zoom change that differs from the last
            // accepted state, even when the tray filter was debounced.
            if (this.previewWindow != null) {
                Rect visibleRect = this.buildVisibleRect(newLeft, newTop, scale);
                this.previewWindow.setZoomBoundingBox(visibleRect);
            }
        }

        if (fromUser) {
            this.updateFocusIcon(this.zoomLayout.isZoomed());
        }

    }

    /**
     * Same rectangle as the tray filter box, with rounding instead of truncation; a failure leaves
     * the rectangle empty.
     */
    private Rect buildVisibleRect(int boardLeft, int boardTop, float zoom) {
        Rect visibleRect = new Rect();

        try {
            visibleRect.set(boardLeft, boardTop, Math.round(boardLeft + this.zoomLayout.getWidth() / zoom), Math.round(boardTop + this.zoomLayout.getHeight() / zoom));
        } catch (Exception ex) {
            AppLog.logException(ex);
        }

        return visibleRect;
    }

    /**
     * Returns the content view's size only in debug builds or from API 28; otherwise, or before
     * layout has given the view a size, it returns zeros.
     */
    private int[] getContentSize() {
        int[] sizeResult = new int[2];
        sizeResult[0] = 0;
        sizeResult[1] = 0;

        try {
            if(AppLog.isDebugBuild() || Build.VERSION.SDK_INT >= 28) {
                View contentView = this.findViewById(android.R.id.content);

                if (contentView != null) {
                    int width = contentView.getWidth();
                    int height = contentView.getHeight();
                    sizeResult[0] = width;
                    sizeResult[1] = height;
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return sizeResult;
    }

    private void trackEvent(long delay, String id) {
        ActionTracker.getInstance(this).track(id, delay);
    }

    /**
     * Only a restored game whose board reports completion goes to the completion flow here, with a
     * 1000 ms delay; a success is also logged as an error event.
     */
    private boolean checkLoadedCompleted() {
        if(this.boardView != null && this.inventory != null && this.fromHistory && this.boardView.isCompleted()) {
            boolean result = this.onBoardCompleted(1000L, false);

            if(result) {
                logEvent("game_error", "puzzle_loaded", "loaded_already_completed");
            }

            return result;
        }
        return false;
    }

    /**
     * Rotating puzzles show the rotate tutorial on a board request, 10 ms later. The stored
     * counter goes up on every request, and the tutorial appears only for the first three requests
     * ever.
     */
    private void onRotationHint(int rotationHintCounter) {
        try {
            if (rotatingPuzzle && tutorialView != null) {
                int extraRotatingHintCounter = Prefs.getInstance(this).getInt("extraRotatingHintCounter", 0);
                extraRotatingHintCounter++;

                Prefs.getInstance(this).putString("extraRotatingHintCounter", String.valueOf(extraRotatingHintCounter));

                if (extraRotatingHintCounter <= 3) {

                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (boardView != null && tutorialView != null) {
                                AppLog.logInfo("PuzzlePlayNewActivity", "onRotationHintRequest");
                                tutorialView.setTouchPassThrough(true);
                                tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                                tutorialView.showRotateTutorial(new PuzzleTutorialView.TutorialCallback() {
                                    @Override
                                    public void onFinished() {

                                    }

                                    @Override
                                    public void onSkipped() {

                                    }
                                });
                            }
                        }
                    }, 10L);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the raw saved tray and board data and checks it against the new pieces within the
     * boundary size. It runs only if the validator is valid and has content (or in debug builds);
     * on a good check both fixed arrays are written back with their saved state, and each outcome
     * is logged.
     */
    private void applySanityCheck(ArrayList<PuzzlePiece> pieces, Rect boundary, boolean rotationEnabled) {
        try {
            JSONArray inventoryData = inventory.getRawPuzzlePiecesFromSavedState();
            JSONArray boardData = boardView.getRawPuzzlePiecesFromSavedState();

            SavedStateValidator sanityCheck = new SavedStateValidator(pieces, inventoryData, boardData);

            if(sanityCheck.isValid() && (sanityCheck.hasContent() || AppLog.isDebugBuild())) {
                if(sanityCheck.check(boundary.width(), boundary.height(), rotationEnabled)) {
                    AppLog.logInfo("PuzzlePlayNewActivity", "GOOD SanityCheck");
                    JSONArray invFixed = sanityCheck.getInventoryResult().toJsonArray();
                    JSONArray boardFixed = sanityCheck.getBoardResult().toJsonArray();

                    if(invFixed != null && boardFixed != null) {
                        inventory.setFixedPuzzlePiecesAndSaveState(invFixed);
                        boardView.setFixedPuzzlePiecesAndSaveState(boardFixed);
                        logEvent("game_error", "SanityCheck", "GOOD");
                    } else {
                        AppLog.logInfo("PuzzlePlayNewActivity", "BAD SanityCheck JSON");
                        logEvent("game_error", "SanityCheck", "BAD JSON");
                    }
                } else {
                    AppLog.logInfo("PuzzlePlayNewActivity", "BAD SanityCheck");
                    logEvent("game_error", "SanityCheck", "BAD");
                }
            }
        } catch(Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Preloads full-screen ads once, when 15 or fewer pieces remain on the board and in the tray;
     * 12 on the board plus 3 in the tray is enough.
     */
    private void maybeLoadAds() {
        try {
            if(!adsLoaded && boardView != null && inventory != null) {
                int remainingPieces = boardView.getItemCount() + inventory.getAllItemsCount();

                if(remainingPieces <= 15) {
                    adsLoaded = true;
                    loadAds();
                }
            }
        } catch(Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Preloads the interstitial and the rewarded ad without callbacks.
     */
    private void loadAds() {
        if(adManager != null) {
            // preload:
            adManager.loadInterstitial(this, null);
            adManager.loadRewarded(this, null);
        }
    }

    /**
     * Analytics events are sent only from non-debug builds, with the action and value under fixed
     * keys.
     */
    private void logEvent(String event, String action, String value) {
        if (!AppLog.isDebugBuild()) {
            Bundle eventBundle = new Bundle();
            eventBundle.putString("action", action);
            eventBundle.putString("actionValue", value);
            AppLog.logFirebaseEvent(getApplicationContext(), event, eventBundle);
        }

    }

}
