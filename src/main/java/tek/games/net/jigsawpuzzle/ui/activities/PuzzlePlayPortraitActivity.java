/*
 * Runs one jigsaw game in a portrait layout. onCreate shows a loading view and, 300 ms later,
 * buildUI reads the launch extras, sizes the board and tray rects, wires the board, tray, zoom
 * layout and dialogs, then builds the pieces on a worker thread. When that build reports back on
 * the UI thread, loading is hidden and the game either jumps straight to completion or starts with
 * background preview, tutorials, analytics and ads. During play the board and tray call back into
 * this class for hints, save requests, zoom filtering and completion, and the options menu sends
 * GameAction values to onAction. Progress goes to the history store on board save requests and on
 * pause, is checked again in onDestroy, and is deleted once the puzzle completes, with
 * loadingPuzzle and puzzleCompleted gating all of these paths.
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

import dialogs.BackgroundMusicDialog;
import dialogs.BackgroundThemeDialog;
import dialogs.MessageDialog;
import dialogs.PanLockDialog;
import dialogs.PieceHintDialog;
import dialogs.PreviewCountdownDialog;
import dialogs.ZoomPreviewDialog;

import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import ads.AdManager;
import ads.ConsentManager;
import actions.GameAction;
import actions.GameActionListener;
import base.BaseGameActivity;
import history.PuzzleHistoryItem;
import history.PuzzleHistoryStore;
import menu.OptionsMenuFragment;
import perf.TraceFactory;
import puzzle.PuzzlePiece;
import puzzle.SavedStateValidator;
import tracking.ActionTracker;
import util.AppLog;
import util.Prefs;
import util.PuzzlePieceFactory;

import tek.games.net.jigsawpuzzle.R;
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

/**
 * Besides hosting the game, the activity acts as the GameActionListener, so other components reach
 * it for menu actions, toasts, dialogs and the completion message through the public overrides
 * near the end.
 */
public class PuzzlePlayPortraitActivity extends BaseGameActivity implements GameActionListener {
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity.
     * Delayed tutorials, hints, navigation, music start and inventory checks are posted here, and
     * onDestroy removes every pending callback and message in one call.
     */
    private final Handler handler = new Handler();
    /**
     * zoomScale, zoomLeft and zoomTop hold the last viewport accepted by the magic-zoom filter in
     * onZoomChanged, in board coordinates. togglePreview draws its visible box from them, so they
     * only move when magic zoom is on and a change passes the thresholds.
     */
    private float zoomScale = 1;
    private int zoomLeft = 0, zoomTop = 0;
    /**
     * loadingPuzzle is true from showLoading until hideLoading. Saves are refused while it is set,
     * and doBuildPuzzlePieces re-checks it between steps, so clearing it in onDestroy stops a
     * running build. magicZoomOn makes zoom changes narrow the tray to pieces inside the visible
     * area.
     */
    private boolean magicZoomOn = false, loadingPuzzle = false;
    /**
     * All of these come from intent extras with empty-string defaults. doBuildPuzzlePieces throws
     * when metaDataPath or puzzleImagePath is still empty, and puzzleUuid, metaDataPath and
     * rotatingEnabled together select the history record.
     */
    private String puzzleItemJson = "", puzzleUuid = "", metaDataPath = "", puzzleImagePath = "", artistName = "", imageDescription = "";
    /**
     * fromHistory starts from the intent extra but is overwritten in doBuildPuzzlePieces from what
     * the tray and board actually have saved.
     */
    private boolean fromHistory = false, rotatingEnabled = false, mysteryPuzzle = false, templatedPuzzle = false;
    /**
     * genAiFlag stays -1 until parseSavedPuzzleInfo reads the item. Only the value 1 shows the
     * generated-image labels.
     */
    private int pieceCount = 0, coinAward = 0, starAward = 0, genAiFlag = -1;
    /**
     * Not reassigned anywhere in this class. It is handed to the board, tray, dialogs, ad loading
     * and inset calculation so they all lay out for the same tray side.
     */
    private TrayPosition trayPosition = TrayPosition.BOTTOM;
    private FrameLayout mainContainer;
    private ZoomLayout zoomLayout;
    private DragContainer dragContainer;
    private PuzzleBoardView boardView;
    private LoadingView loadingView;
    private PuzzlePieceInventory pieceInventory;
    private RelativeLayout completionHolder, inventoryHolder, bannerHolder, nativeHolder;
    private NextPuzzleToPlayView nextPuzzleView;
    private AdManager adManager;
    private CompositeButton optionsButton, edgeFilterButton, focusButton, panLockButton;
    private FrameLayout toastHolder;
    private LabelView toastLabel;
    private SpeechBubbleView speechBubble;
    private RelativeLayout imageInfoPanel, imageInfoAltPanel;
    private LabelView imageDescLabel, imageArtistLabel, genAiLabel;
    private LabelView imageDescAltLabel, imageArtistAltLabel, genAiAltLabel;
    private PuzzlePreviewWindow previewWindow;
    private PuzzleTutorialView tutorialView;
    private PuzzleCompletionFullScreenView completionView;
    private BackgroundMusicDialog musicDialog;
    private BackgroundThemeDialog backgroundDialog;
    private PieceHintDialog pieceHintDialog;
    private PanLockDialog panLockDialog;
    /**
     * Replaced by every showMessage call. Its click handler dismisses whichever dialog this field
     * holds at that moment.
     */
    MessageDialog messageDialog;
    private OptionsMenuFragment optionsMenuFragment;
    /**
     * Time of the last lock-icon refresh in milliseconds, so updateLockIcon runs at most once per
     * second however often the board is touched.
     */
    private long lastLockIconUpdate = 0;
    /**
     * zoomThreshold and zoomFilterDelay use 0 to mean "not yet computed" and are filled on the
     * first magic-zoom change. lastZoomFilterTime is when the tray filter last changed.
     */
    int zoomThreshold = 0;
    long zoomFilterDelay = 0, lastZoomFilterTime = 0;
    /**
     * Set in showCompletion. From then on saves are refused, onDestroy deletes any leftover
     * record, and onSaveInstanceState marks the bundle so a recreated activity goes home.
     */
    private boolean puzzleCompleted = false;
    /**
     * Once true, maybeLoadAds does nothing more, so that path requests the interstitial and
     * rewarded ads at most once per activity.
     */
    private boolean adsPreloaded = false;
    /**
     * Raw list from PuzzleHistoryStore.fetchRecent. It stays null until the fetch succeeds, and
     * showNextPuzzle needs it non-empty.
     */
    private ArrayList nextPuzzles = null;
    /**
     * hintsDisabled, once set, makes shouldShowHint return false for the rest of this activity
     * instance. inventoryCallbackPending stops onInventoryCountChanged from stacking several
     * delayed filter checks.
     */
    private boolean hintsDisabled = false, inventoryCallbackPending = false;
    /**
     * Guards scheduleInventoryCheck so only one delayed empty-tray check is pending at a time.
     */
    boolean emptyCheckPending = false;
    /**
     * In-memory copy of the double-tap usage counter. onFocusClick refreshes it from prefs with
     * this value as the default.
     */
    int doubleTapCount = 0;
    /**
     * savingHistory is true while saveActiveHistory is inside its body. ghostHintSeen repeats the
     * stored ghost-hint flag in memory for shouldShowHint.
     */
    private boolean savingHistory = false, ghostHintSeen = false;
    /**
     * Most recent asynchronous save thread. Each saveActiveHistoryAsync call overwrites it, and
     * checkSaveProgress joins whichever one it holds.
     */
    private Thread saveThread;
    /**
     * Count of location hints that succeeded in this session. clampHintThreshold adds 5 per hint
     * to the tray count needed before the next hint dialog.
     */
    private int hintsShownCount = 0;

    /**
     * Returns a rect with normalRect's aspect ratio, centred inside it, whose area is at most half
     * of maxRect's. The height starts 100 dp below normalRect's and drops another 10 px per pass.
     * Example where 100 dp is 100 px: maxRect 1000x2000 gives a limit of 1,000,000; normalRect
     * 900x1600 (ratio 0.5625) fails at gaps 100 to 260 and stops at 270 with 748x1330 = 994,840,
     * offset 76 px right and 135 px down. Any exception returns null, and buildUI then keeps the
     * normal frame.
     */
    private Rect calculateExtraRect(Rect maxRect, Rect normalRect) {
        try {
            int gap = AppLog.dpToPx(this, 100);
            // Integer division, so an odd area rounds down. This is the area the shrunk board may
            // not exceed.
            int maxThreshold = (maxRect.width() * maxRect.height()) / 2;
            float ratio = ((normalRect.width() * 1f) / normalRect.height());
            int height = normalRect.height() - gap;
            // The cast truncates, so the width can be up to one pixel narrower than the exact
            // ratio, which keeps the product a little below the float value.
            int width = (int)(height * ratio);
            while(height * width > maxThreshold) {
                gap += 10;
                height = normalRect.height() - gap;
                width = (int)(height * ratio);
            }
            int cx = normalRect.left + (normalRect.width() - width) / 2;
            int cy = normalRect.top + (normalRect.height() - height) / 2;
            return new Rect(cx, cy, cx + width, cy + height);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        return null;
    }

    /**
     * Does nothing for ad-free users. Otherwise a ready banner wins over a ready native ad, and
     * only the holder being filled is made visible. Unit ids come from prefs with built-in
     * defaults. The useOwnBannerWaterfall pref switches the banner to the manager's own waterfall,
     * which gets no unit id. Failures are only logged, so a broken ad setup never stops the game.
     */
    private void loadAds() {
        try {
            if(!PuzzleHistoryStore.getInstance(this).isAdFree()) {
                if (adManager != null && adManager.isBannerReady()) {
                    bannerHolder.setVisibility(View.VISIBLE);
                    nativeHolder.setVisibility(View.GONE);
                    String adUnitId = Prefs.getInstance(this).getString("adMobBannerAdUnitId", "ca-app-pub-0000000000000000/0000000001");
                    boolean cached = Prefs.getInstance(this).getBoolean("useOwnBannerWaterfall", false);
                    if (!cached) {
                        adManager.loadBanner(this, bannerHolder, trayPosition, adUnitId);
                    } else {
                        adManager.loadBannerWaterfall(this, bannerHolder);
                    }
                } else if (adManager != null && adManager.isNativeReady()) {
                    bannerHolder.setVisibility(View.GONE);
                    nativeHolder.setVisibility(View.VISIBLE);
                    String adUnitId = Prefs.getInstance(this).getString("adMobNativeAdUnitId", "ca-app-pub-0000000000000000/0000000002");
                    adManager.loadNative(this, nativeHolder, trayPosition, adUnitId);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Clears both views in memory, then removes the stored record for this puzzle id, cut and
     * rotation mode. skipCoins goes to the store unchanged: completion and a fresh start pass
     * false, while the cleanup paths in saveActiveHistory and checkSaveProgress pass true. Nothing
     * happens once onDestroy has nulled either view.
     */
    private void deleteActiveHistory(boolean skipCoins) {
        if(boardView != null && pieceInventory != null) {
            AppLog.logInfo("PuzzlePlayPortraitActivity", "deleteActiveHistory -> " + skipCoins);
            pieceInventory.clearInventory();
            boardView.clear();
            PuzzleHistoryStore.getInstance(this).deleteHistory(puzzleUuid, metaDataPath, rotatingEnabled, false, skipCoins);
        }
    }

    /**
     * One-shot across launches. The seen flag is written before the bubble is requested, so a
     * failure inside showBubble does not bring the hint back. Only the arrow drawable depends on
     * the tray side, and BOTTOM uses the same up-right arrow as RIGHT.
     */
    private void showBoardLockHint() {
        try {
            if(!Prefs.getInstance(this).getBoolean("isBoardLockHintSeen", false)) {
                Prefs.getInstance(this).putString("isBoardLockHintSeen", "true");
                if(trayPosition == TrayPosition.LEFT) {
                    speechBubble.showBubble(R.string.lock_board_hint, 114, 78, panLockButton, 8, 1,
                            1000, 5500, true, true, R.drawable.speech_bubble_up_left);
                } else if(trayPosition == TrayPosition.RIGHT) {
                    speechBubble.showBubble(R.string.lock_board_hint, 114, 78, panLockButton, 8, 1,
                            1000, 5500, true, true, R.drawable.speech_bubble_up_right);
                } else {
                    speechBubble.showBubble(R.string.lock_board_hint, 114, 78, panLockButton, 8, 1,
                            1000, 5500, true, true, R.drawable.speech_bubble_up_right);
                }
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * attachTray first moves the tray's pieces onto the board area on the calling thread. autoPlay
     * then runs on a new thread with the activity handler passed in. Exceptions on that thread are
     * only printed.
     */
    private void startAutoPlay() {
        if(boardView != null && pieceInventory != null) {
            boardView.attachTray(pieceInventory.getPieceList(), zoomLayout.getArea(), trayPosition);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        boardView.autoPlay(handler, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Returns true only when the bubble was requested. It is skipped for templated puzzles, when
     * either the hint or the edge-filter tutorial was already seen, or when a needed view is
     * missing. It runs on every board save request and from shouldShowHint, and the stored flag
     * limits it to one showing. Both timing arguments move by delay, so the gap between them stays
     * 5500 ms.
     */
    private boolean showEdgeFilterHint(long delay) {
        boolean show = false;
        try {
            boolean extraHintSeen = Prefs.getInstance(this).getBoolean("isEdgeFilterHintSeen", false);
            boolean tutorialSeen = Prefs.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false);
            if (!templatedPuzzle && (!extraHintSeen && !tutorialSeen) && speechBubble != null && edgeFilterButton != null && boardView != null) {
                Prefs.getInstance(this).putString("isEdgeFilterHintSeen", "true");
                if (trayPosition == TrayPosition.LEFT) {
                    speechBubble.showBubble(R.string.edge_filter_hint, 114, 78, edgeFilterButton, 8, 1,
                            delay, delay + 5500, true, true, R.drawable.speech_bubble_left);
                } else if (trayPosition == TrayPosition.RIGHT) {
                    speechBubble.showBubble(R.string.edge_filter_hint, 114, 78, edgeFilterButton, 8, 1,
                            delay, delay + 5500, true, true, R.drawable.speech_bubble_right);
                } else {
                    speechBubble.showBubble(R.string.edge_filter_hint, 114, 78, edgeFilterButton, 8, 1,
                            delay, delay + 5500, true, true, R.drawable.speech_bubble_left);
                }
                show = true;
                AppLog.logDebug("PuzzlePlayPortraitActivity", "showEdgeFilterHint");
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return show;
    }

    /**
     * Reached when the music dialog reports "off". The branch follows the stored
     * isInGameBackgroundMusicOn value at call time (default true), not a local flag; prepareMusic
     * gets no callback here, so nothing starts playing afterwards.
     */
    private void toggleBackgroundMusic() {
        if(Prefs.getInstance(this).getBoolean("isInGameBackgroundMusicOn", true)) {
            boardView.playMusic();
        } else {
            boardView.prepareMusic(null);
        }
    }

    /**
     * Shows the completion overlay, then in the same call logs the finish, marks the puzzle
     * completed, deletes its history and starts loading next-puzzle suggestions. puzzleCompleted
     * is set before the history delete, so a save request arriving later is refused by
     * onSaveRequested and cannot write the record back. Playing time is passed in whole seconds,
     * for example 754,300 ms becomes 754.
     */
    private void showCompletion(final long delay, final boolean trigger, final Bitmap pieceImage) {
        try {
            completionHolder.setVisibility(View.VISIBLE);
            completionView.show(trigger, delay, puzzleUuid, metaDataPath, puzzleImagePath,
                    pieceImage, coinAward, starAward, boardView.getGamePlayDuration() / 1000,
                    pieceCount, rotatingEnabled, new PuzzleCompletionFullScreenView.CompletionCallback() {
                        @Override
                        public void onShown() {
                            completionHolder.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onContinue() {
                            // Continue first animates the overlay out. Only when that finishes
                            // does the tray hide, the image credit fade in over 300 ms, and the
                            // next-puzzle list get its 500 ms delay.
                            completionView.animateOut(200, trigger, new ResultCallback() {
                                @Override
                                public void onResult(Object data) {
                                    inventoryHolder.setVisibility(View.INVISIBLE);
                                    showAltImageInfo(300);
                                    showNextPuzzle(500);
                                }
                            });
                        }

                        @Override
                        public void onClosed() {
                            // On close both ad holders become invisible and the ad manager is told
                            // about completion, so no side ad remains over the finished board.
                            completionHolder.setVisibility(View.VISIBLE);
                            bannerHolder.setVisibility(View.INVISIBLE);
                            nativeHolder.setVisibility(View.INVISIBLE);
                            if (adManager != null) {
                                adManager.notifyCompletion();
                            }
                        }
                    });
            logGameFinish();
            puzzleCompleted = true;
            deleteActiveHistory(false);
            fetchNextPuzzles();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Asks the board to collect its loose pieces. The callback adds them back to the tray only
     * when the result is an ArrayList, and with magic zoom on it re-applies the tray filter using
     * zoomLayout.getArea() so the returned pieces are filtered like the rest.
     */
    private void sweepPieces() {
        if(boardView != null && pieceInventory != null) {
            boardView.collectItems(new ResultCallback() {
                @Override
                public void onResult(Object data) {
                    if (data != null) {
                        if (data instanceof ArrayList) {
                            pieceInventory.addPieces((ArrayList) data);
                            if (magicZoomOn) {
                                pieceInventory.setBoundingBoxInventoryFilter(zoomLayout.getArea());
                            }
                        }
                    }
                }
            }, false, trayPosition);
        }
    }

    /**
     * Shows where one piece belongs and spends one stored location hint only if the board reports
     * success. Pieces are tried in this order: last wrong piece on the board, its copy in the
     * inventory, last loose piece in view, first visible inventory piece, last loose piece
     * anywhere on the board. The chosen source is appended to the analytics label, for example
     * "Hint_B_LstBad". "NUI_" marks calls with manualHint false.
     */
    private void showLocationHint(boolean manualHint) {
        if(boardView != null && pieceInventory != null) {
            String eventText;
            // The count is read once and captured, so the success callback stores hintsRemaining -
            // 1 from this snapshot. For example, 3 stored becomes 2 after a shown hint.
            final int hintsRemaining = Prefs.getInstance(this).getInt("availablePieceLocationHints", 0);
            if (hintsRemaining > 0) {
                if(manualHint) {
                    eventText = "Hint";
                } else {
                    eventText = "NUI_Hint";
                }
                PuzzlePiece puzzlePiece = boardView.getLastIncorrectlyPlacedPuzzlePiece();
                puzzle.PuzzlePiece fallbackPiece = null;
                String usedHint = null;
                if(puzzlePiece == null) {
                    puzzle.PuzzlePiece candidate = pieceInventory.findByIds(boardView.getLastIncorrectlyPlacedPuzzlePieceIds(), true);
                    if(candidate == null) {
                        candidate = boardView.getLastLoosePuzzlePieceInVisibleArea();
                        if(candidate == null) {
                            candidate = pieceInventory.findFirstVisible(true);
                            if(candidate == null) {
                                // When every lookup returns null, fallbackPiece and usedHint both
                                // stay null. hintPiece is then called with null, and the analytics
                                // label stays plain "Hint" or "NUI_Hint".
                                fallbackPiece = boardView.getLastLoosePuzzlePieceInPlayArea();
                                if(fallbackPiece != null) {
                                    usedHint = "_B_1stInBoard";
                                    AppLog.logDebug("PuzzlePlayPortraitActivity", "showGameHint lastLoose on board");
                                }
                            } else {
                                fallbackPiece = candidate;
                                usedHint = "_I_1st";
                                AppLog.logDebug("PuzzlePlayPortraitActivity", "showGameHint firstVisible on inventory");
                            }
                        } else {
                            fallbackPiece = candidate;
                            usedHint = "_B_1stInView";
                            AppLog.logDebug("PuzzlePlayPortraitActivity", "showGameHint lastLoose in view");
                        }
                    } else {
                        fallbackPiece = candidate;
                        usedHint = "_I_LstBad";
                        AppLog.logDebug("PuzzlePlayPortraitActivity", "showGameHint LastIncorrect on inventory");
                    }
                } else {
                    fallbackPiece = puzzlePiece;
                    usedHint = "_B_LstBad";
                    AppLog.logDebug("PuzzlePlayPortraitActivity", "showGameHint LastIncorrect on board");
                }
                if(usedHint != null) {
                    eventText = eventText + usedHint;
                }
                final String hintEventText = eventText;
                boardView.hintPiece(fallbackPiece, trayPosition, 250, new ResultCallback() {
                    @Override
                    public void onResult(Object data) {
                        // The board reports success as a Boolean. Only then is a stored hint spent
                        // and hintsShownCount raised, which lifts the threshold shouldShowHint
                        // uses for the next hint dialog.
                        if ((Boolean) data) {
                            Prefs.getInstance(PuzzlePlayPortraitActivity.this).putString("availablePieceLocationHints", String.valueOf(hintsRemaining - 1));
                            hintsShownCount++;
                            AppLog.logDebug("PuzzlePlayPortraitActivity", "showGameHint true -> " + hintEventText);
                            logEvent("PieceLocationHint1", hintEventText, hintEventText);
                        } else {
                            // On failure no hint is spent and "_NF" is appended to the label, for
                            // example "Hint_I_1st_NF", before the not-available message shows.
                            String extra = hintEventText + "_NF";
                            AppLog.logDebug("PuzzlePlayPortraitActivity", "showGameHint false -> " + extra);
                            logEvent("PieceLocationHint1", extra, extra);
                            showStatusRes(R.string.location_hint_currently_not_available);
                        }
                    }
                });
            } else {
                // With no stored hints the board is left alone. Only the event ("UI_noHint" or
                // "NUI_noHint") and a status message are produced.
                if(manualHint) {
                    eventText = "UI_noHint";
                } else {
                    eventText = "NUI_noHint";
                }
                logEvent("PieceLocationHint1", eventText, eventText);
                showStatusRes(R.string.no_more_location_hints_available);
            }
        }
    }

    /**
     * Runs on the worker thread started by buildPuzzlePiecesAsync, and posts doneCallback to the
     * UI thread on both success paths. Empty paths throw IllegalArgumentException after the trace
     * is stopped; the async wrapper hands it to the callback, and buildUI then finishes the
     * activity. fromHistory is decided here from the state the tray and board actually hold,
     * overriding the launch extra. A fresh game deletes any stale history first. The factory's
     * last flag is rotatingEnabled only for a fresh game and false when restoring.
     */
    private void doBuildPuzzlePieces(Rect fullRect, Rect boardRect, ResultCallback doneCallback) {
        Trace loadTrace = TraceFactory.startTrace("PuzzlePlayPortraitActivity->doBuildPuzzlePieces");
        if(metaDataPath.length() <= 0 || puzzleImagePath.length() <= 0) {
            IllegalArgumentException ex = new IllegalArgumentException();
            loadTrace.stop();
            throw ex;
        }
        if(pieceInventory.hasSavedState() || boardView.hasPieces()) {
            fromHistory = true;
        } else {
            fromHistory = false;
        }
        if(!fromHistory) {
            deleteActiveHistory(false);
        }
        ArrayList pieces = PuzzlePieceFactory.createPieces(this, metaDataPath,
                puzzleImagePath, fullRect, boardRect, true, fromHistory ? false : rotatingEnabled);
        pieceCount = pieces.size();
        // loadingPuzzle is checked again after each slow step. If onDestroy clears it mid-build,
        // the method falls through to the final trace stop without calling doneCallback, so
        // buildUI's start-up flow never runs.
        if(loadingPuzzle) {
            if (fromHistory) {
                // The saved tray and board JSON is checked against the freshly built pieces, and
                // rewritten if needed, before either view applies it.
                validateSavedState(pieces, fullRect, rotatingEnabled);
                // applyPieces and countMatches each return two counts. Entry 0 of both is summed
                // to decide whether anything was restored at all. Entry 1 of both is summed and
                // compared with pieceCount to detect missing or duplicated pieces.
                int[] loadedInventory = pieceInventory.applyPieces(pieces, this);
                if(loadingPuzzle) {
                    int[] loadedBoard = boardView.countMatches(pieces);
                    int totalLoaded = loadedInventory[0] + loadedBoard[0];
                    int totalAdded = loadedInventory[1] + loadedBoard[1];
                    if(loadingPuzzle) {
                        if (totalLoaded >= 1) {
                            // Diagnostic text for the mismatch events. Example: 100 pieces with 40
                            // added to the tray and 55 on the board gives "100-95(i:40,b:55)", and
                            // re-adding 5 missing pieces appends "+5".
                            String msgData = String.valueOf(pieceCount) + "-" + totalAdded + "(i:" + loadedInventory[1] + ",b:" + loadedBoard[1] + ")";
                            // Too few pieces: each built piece that is neither on the board nor in
                            // the tray is inserted at tray index 0, so no piece is lost from the
                            // game.
                            if (totalAdded < pieceCount) {
                                int addedSyncCount = 0;
                                for (int i = 0; i < pieces.size(); i++) {
                                    puzzle.PuzzlePiece currentPiece = (puzzle.PuzzlePiece) pieces.get(i);
                                    if (!boardView.containsPiece(currentPiece)) {
                                        if(!pieceInventory.isPieceInInventory(currentPiece)) {
                                            addedSyncCount++;
                                            pieceInventory.addItem(0, currentPiece, true, false);
                                        }
                                    }
                                }
                                msgData += "+" + String.valueOf(addedSyncCount);
                                String message = "Inner pieces less than total";
                                AppLog.logInfo("PuzzlePlayPortraitActivity", message + " " + msgData);
                                logEvent("game_error", "loaded_less_pieces", msgData);
                            } else if (totalAdded > pieceCount) {
                                int itemCnt = pieceInventory.getVisibleItemsCount();
                                int removedSyncCount = 0;
                                for (int i = itemCnt - 1; i >= 0; i--) {
                                    puzzle.PuzzlePiece currentPiece = (puzzle.PuzzlePiece) pieceInventory.getAdapter().getItems().get(i);
                                    if (boardView.containsPiece(currentPiece)) {
                                        removedSyncCount++;
                                        pieceInventory.getAdapter().removeItem(i, true);
                                    }
                                }
                                msgData += "-" + String.valueOf(removedSyncCount);
                                String message = "Inner pieces more than total";
                                AppLog.logInfo("PuzzlePlayPortraitActivity", message + " " + msgData);
                                logEvent("game_error", "loaded_more_pieces", msgData);
                            }
                            // A successful restore returns here, skipping the fresh initialisation
                            // below.
                            if (loadingPuzzle) {
                                if(doneCallback != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            doneCallback.onResult(true);
                                        }
                                    });
                                }
                                loadTrace.stop();
                                return;
                            }
                        } else {
                            AppLog.logInfo("PuzzlePlayPortraitActivity", "doBuildPuzzlePieces load from history request but no history found!");
                            deleteActiveHistory(false);
                        }
                    }
                }
            }
            // Fresh start, or a restore that found nothing: every piece goes to the tray and the
            // board is emptied.
            if(loadingPuzzle) {
                pieceInventory.initPieces(pieces, this);
                boardView.setItems(new ArrayList());
                if (doneCallback != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            doneCallback.onResult(true);
                        }
                    });
                }
                loadTrace.stop();
                return;
            }
        }
        loadTrace.stop();
    }

    /**
     * Posts showTutorial on the activity handler. onDestroy drops it if the activity dies first,
     * and failures inside are only printed.
     */
    private void scheduleTutorial(long delayMs, final boolean loadedByGameFlow) {
        try {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        showTutorial(loadedByGameFlow);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, delayMs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Run from onDestroy before the views are released. A save thread still running is waited
     * for. A game with progress must have a history record, so one save is made at once if either
     * view has unsaved changes, and a still-missing record is reported. An empty board, or one
     * item left in total, is skipped. A completed puzzle must not keep history, so a leftover
     * record is deleted without coin changes.
     */
    private void checkSaveProgress() {
        try {
            // onDestroy runs on the UI thread, so this join blocks it until the last asynchronous
            // save ends. Then hasSavedHistory sees that save's result.
            if(saveThread != null) saveThread.join();
            if(boardView != null && pieceInventory != null && !loadingPuzzle && !puzzleCompleted) {
                // Example: one group on the board and nothing in the tray gives 1 + 0 <= 1, so
                // there is nothing worth keeping and the method returns.
                if(boardView.getItemCount() <= 0 ||
                        boardView.getItemCount() + pieceInventory.getAllItemsCount() <= 1) {
                    return;
                }
                if(PuzzleHistoryStore.getInstance(this).hasSavedHistory(puzzleUuid, metaDataPath, rotatingEnabled)) {
                    AppLog.logDebug("PuzzlePlayPortraitActivity", "We are good! game progress is saved!");
                } else {
                    String msg = "Progress is NOT saved! b: " + boardView.getItemCount() + ", " +
                            boardView.hasLoosePieces() + " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.hasPendingItems();
                    AppLog.logInfo("PuzzlePlayPortraitActivity", msg);
                    if(boardView.hasLoosePieces() || pieceInventory.hasPendingItems()) {
                        // The second argument true marks this as a reloaded save. The save runs on
                        // this thread, so the check just below sees its result.
                        saveActiveHistory(true);
                    }
                    if(PuzzleHistoryStore.getInstance(this).hasSavedHistory(puzzleUuid, metaDataPath, rotatingEnabled)) {
                        AppLog.logInfo("PuzzlePlayPortraitActivity", "Progress data is NOW available");
                    } else {
                        AppLog.logInfo("PuzzlePlayPortraitActivity", "Progress data is NOT available");
                        String extra = "Progress is NOT saved! b: " + boardView.getItemCount() + ", " +
                                boardView.hasLoosePieces() + " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.hasPendingItems();
                        logEvent("game_error", "doEndGameSanityChecks", extra);
                        AppLog.logError("PuzzlePlayPortraitActivity", extra, new Exception("PuzzlePlayPortraitActivity -> doEndGameSanityChecks"));
                    }
                    AppLog.logInfo("PuzzlePlayPortraitActivity", "Progress is NOT saved! b: " + boardView.getItemCount() + ", " +
                            boardView.hasLoosePieces() + " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.hasPendingItems());
                }
            } else if(boardView != null && pieceInventory != null && !loadingPuzzle && puzzleCompleted) {
                if (PuzzleHistoryStore.getInstance(this).hasSavedHistory(puzzleUuid, metaDataPath, rotatingEnabled)) {
                    AppLog.logInfo("PuzzlePlayPortraitActivity", "Progress data is still available for a completed puzzle!");
                    deleteActiveHistory(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With either tutorial-mode pref on and an automatic call (loadedByGameFlow false), one step
     * is shown per call in fixed priority: drag, rotate (rotating puzzles only), zoom-only (magic
     * zoom pref on and more than 200 pieces), options menu, edge filter, focus, then board lock
     * (more than 200 pieces). Each step marks its own flag, so the next launch moves on to the
     * next step. Otherwise, including the TUTORIAL menu action, which passes true,
     * showTutorialSteps decides.
     */
    private void showTutorial(final boolean loadedByGameFlow) {
        boolean firstTemplatedTutorialEnabled = Prefs.getInstance(this).getBoolean("enableFirstTemplatedTutorial", false);
        boolean stepByStepTutorialEnabled = Prefs.getInstance(this).getBoolean("enableStepByStepTutorial", false);
        if (firstTemplatedTutorialEnabled || stepByStepTutorialEnabled) {
            if (!loadedByGameFlow) {
                boolean tutorialSeen = Prefs.getInstance(this).getBoolean("isGameTutorialSeen", false);
                boolean zoomOnlySeen = Prefs.getInstance(this).getBoolean("isGameZoomOnlyTutorialSeen", false);
                boolean showZoom = Prefs.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
                boolean rotateSeen = Prefs.getInstance(this).getBoolean("isGameRotatingTutorialSeen", false);
                boolean dragSeen = Prefs.getInstance(this).getBoolean("gameDraggingTutorialSeen", false);
                boolean edgeSeen = Prefs.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false);
                boolean boardSeen = Prefs.getInstance(this).getBoolean("gameBoardLockTutorialSeen", false);
                boolean optionsSeen = Prefs.getInstance(this).getBoolean("gameOptionMenuTutorialSeen", false);
                boolean focusSeen = Prefs.getInstance(this).getBoolean("GameBoardFocusTutorialSeen", false);
                if (!tutorialSeen) {
                    if(firstTemplatedTutorialEnabled) {
                        // Written every time this branch runs while the templated-tutorial pref is
                        // on, not only once.
                        Prefs.getInstance(this).putString("firstTemplatedTutorialSeen", "true");
                    }
                    // The single-step tutorials ignore both outcomes. Only showTutorialSteps
                    // reacts to finish or skip.
                    PuzzleTutorialView.TutorialCallback listener = new PuzzleTutorialView.TutorialCallback() {
                        @Override
                        public void onFinished() {
                        }

                        @Override
                        public void onSkipped() {
                        }
                    };
                    if (!dragSeen) {
                        logEvent("tutorial_begin", "tutorial", "started");
                        tutorialView.setTouchPassThrough(true);
                        tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                        // The drag step points at the first tray piece when it has bounds. An
                        // empty tray, a null piece or null bounds fall back to the generic drag
                        // tutorial.
                        if (pieceInventory.getAdapter().getCount() > 0) {
                            puzzle.PuzzlePiece firstPiece = (puzzle.PuzzlePiece) pieceInventory.getAdapter().getItems().get(0);
                            if (firstPiece != null) {
                                Rect pieceBounds = firstPiece.getBounds();
                                if (pieceBounds != null) {
                                    float defaultScale = zoomLayout.getDefaultScale();
                                    float scale = zoomLayout.getScale();
                                    Rect boardArea = zoomLayout.getArea();
                                    int originalTy = (int) (boardArea.top * scale);
                                    int originalTx = (int) (boardArea.left * scale);
                                    // With the tray at the bottom, the x offset also moves by
                                    // twice the styled gap dimension (playTrayPaddingBottom, default 50) times
                                    // the default scale.
                                    if (trayPosition == TrayPosition.BOTTOM) {
                                        TypedArray styledAttributes = getTheme().obtainStyledAttributes(R.styleable.puzzle_play);
                                        int trayPadding = (int) styledAttributes.getDimension(R.styleable.puzzle_play_playTrayPaddingBottom, 50);
                                        styledAttributes.recycle();
                                        originalTx = (int) (originalTx + trayPadding * 2 * defaultScale);
                                    }
                                    // Board coordinates become tutorial offsets. Example: scale 2,
                                    // area left 10 and top 20, piece centre (110, 220), bottom
                                    // tray padding 50 px and default scale 1 give originalTx = 20
                                    // + 100 = 120 and originalTy = 40, so x = 220 - 120 = 100 and
                                    // y = 440 - 40 = 400.
                                    int x = (int) ((pieceBounds.centerX() * scale) - originalTx);
                                    int y = (int) ((pieceBounds.centerY() * scale) - originalTy);
                                    tutorialView.showTutorialAt(listener, x, y);
                                } else {
                                    tutorialView.showDragTutorial(listener);
                                }
                            } else {
                                tutorialView.showDragTutorial(listener);
                            }
                        } else {
                            tutorialView.showDragTutorial(listener);
                        }
                        Prefs.getInstance(this).putString("gameDraggingTutorialSeen", "true");
                    } else if (!rotateSeen && rotatingEnabled) {
                        tutorialView.setTouchPassThrough(true);
                        tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                        tutorialView.showRotateTutorial(listener);
                        Prefs.getInstance(this).putString("isGameRotatingTutorialSeen", "true");
                    } else if (showZoom && !zoomOnlySeen && pieceCount > 200) {
                        tutorialView.setTouchPassThrough(true);
                        tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                        tutorialView.showZoomTutorial(listener);
                        Prefs.getInstance(this).putString("isGameZoomOnlyTutorialSeen", "true");
                    } else if (!optionsSeen) {
                        tutorialView.setTouchPassThrough(true);
                        tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                        tutorialView.showMenuTutorial(listener);
                        Prefs.getInstance(this).putString("gameOptionMenuTutorialSeen", "true");
                    } else if (!edgeSeen) {
                        tutorialView.setTouchPassThrough(true);
                        tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                        tutorialView.showEdgeTutorial(listener);
                        Prefs.getInstance(this).putString("gameEdgeFilterTutorialSeen", "true");
                    } else if (!focusSeen) {
                        tutorialView.setTouchPassThrough(true);
                        tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                        tutorialView.showFocusTutorial(listener);
                        Prefs.getInstance(this).putString("GameBoardFocusTutorialSeen", "true");
                    } else if (!boardSeen && pieceCount > 200) {
                        showBoardLockHint();
                        Prefs.getInstance(this).putString("gameBoardLockTutorialSeen", "true");
                    }
                    // The flags were read before this call wrote one, so the completion flag is
                    // only set on a later call where all seven were already true. A non-rotating
                    // puzzle never writes the rotate flag and small puzzles never write the
                    // zoom-only or board-lock flags, so this line does not mark them complete.
                    if (dragSeen && rotateSeen && zoomOnlySeen && edgeSeen && optionsSeen && focusSeen && boardSeen) {
                        logEvent("tutorial_complete", "tutorial", "ended");
                        Prefs.getInstance(this).putString("isGameTutorialSeen", "true");
                    }
                }
            } else {
                showTutorialSteps(loadedByGameFlow);
            }
        } else {
            showTutorialSteps(loadedByGameFlow);
        }
    }

    /**
     * Same tray-to-board layout as startAutoPlay, without the auto-play thread.
     */
    private void scatterPieces() {
        if(boardView != null && pieceInventory != null) {
            boardView.attachTray(pieceInventory.getPieceList(), zoomLayout.getArea(), trayPosition);
        }
    }

    /**
     * The intro runs when the main tutorial is unseen, when a rotating puzzle has not had its
     * rotate step, or whenever the game flow forces it. Finishing or skipping marks the flags and
     * moves on to the preview hint. Otherwise only the zoom tutorial can show: magic zoom pref on,
     * over 200 pieces and a fresh game. Touch pass-through is off here, unlike the single steps in
     * showTutorial.
     */
    private void showTutorialSteps(final boolean loadedByGameFlow) {
        boolean tutorialSeen = Prefs.getInstance(this).getBoolean("isGameTutorialSeen", false);
        boolean zoomOnlySeen = Prefs.getInstance(this).getBoolean("isGameZoomOnlyTutorialSeen", false);
        boolean showZoom = Prefs.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
        boolean rotateSeen = Prefs.getInstance(this).getBoolean("isGameRotatingTutorialSeen", false);
        if ((!tutorialSeen || (!rotateSeen && rotatingEnabled)) || loadedByGameFlow) {
            tutorialView.setTouchPassThrough(false);
            tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
            tutorialView.showIntroTutorial(!tutorialSeen || loadedByGameFlow, true, rotatingEnabled, pieceCount > 130,
                    new PuzzleTutorialView.TutorialCallback() {
                @Override
                public void onFinished() {
                    Prefs.getInstance(PuzzlePlayPortraitActivity.this).putString("isGameTutorialSeen", "true");
                    if (rotatingEnabled) {
                        Prefs.getInstance(PuzzlePlayPortraitActivity.this).putString("isGameRotatingTutorialSeen", "true");
                    }
                    showPuzzlePreviewHint(loadedByGameFlow);
                }

                @Override
                public void onSkipped() {
                    Prefs.getInstance(PuzzlePlayPortraitActivity.this).putString("isGameTutorialSeen", "true");
                    if (rotatingEnabled) {
                        Prefs.getInstance(PuzzlePlayPortraitActivity.this).putString("isGameRotatingTutorialSeen", "true");
                    }
                    showPuzzlePreviewHint(loadedByGameFlow);
                }
            });
        } else if (showZoom && !zoomOnlySeen && pieceCount > 200 && !fromHistory) {
            tutorialView.setTouchPassThrough(false);
            tutorialView.showZoomTutorial(new PuzzleTutorialView.TutorialCallback() {
                @Override
                public void onFinished() {
                    Prefs.getInstance(PuzzlePlayPortraitActivity.this).putString("isGameZoomOnlyTutorialSeen", "true");
                    showPuzzlePreviewHint(loadedByGameFlow);
                }

                @Override
                public void onSkipped() {
                    Prefs.getInstance(PuzzlePlayPortraitActivity.this).putString("isGameZoomOnlyTutorialSeen", "true");
                    showPuzzlePreviewHint(loadedByGameFlow);
                }
            });
        }
    }

    /**
     * Turning it on only sets the flag; the tray is filtered at the next zoom change that passes
     * the thresholds. Turning it off clears the filter at once. The new state is logged but not
     * written to prefs, so buildUI starts from the stored isInGameMagicZoomOn value each time.
     */
    private void toggleMagicZoom() {
        if(!magicZoomOn) {
            magicZoomOn = true;
            showToastRes(R.string.magic_zoom_enabled, 7500);
        } else {
            magicZoomOn = false;
            if(pieceInventory != null) {
                pieceInventory.setBoundingBoxInventoryFilter(null);
            }
            showStatusRes(R.string.magic_zoom_disabled);
        }
        logEvent("game_options", "magic_zoom", String.valueOf(magicZoomOn));
    }

    /**
     * Same one-shot pattern as showEdgeFilterHint, anchored to the options button. ghostHintSeen
     * also records the showing in memory, so shouldShowHint stops offering it in this session.
     */
    private boolean showGhostImageHint(long delay) {
        boolean show = false;
        try {
            boolean previewSeen = Prefs.getInstance(this).getBoolean("inGameBackgroundPreviewSeen", false);
            if(!templatedPuzzle && (!previewSeen) && speechBubble != null && optionsButton != null && boardView != null) {
                Prefs.getInstance(this).putString("inGameBackgroundPreviewSeen", "true");
                if(trayPosition == TrayPosition.LEFT) {
                    speechBubble.showBubble(R.string.show_ghost_image, 112, 78, optionsButton, 8, 1,
                            delay, delay + 5500, true, true, R.drawable.speech_bubble_left);
                } else if(trayPosition == TrayPosition.RIGHT) {
                    speechBubble.showBubble(R.string.show_ghost_image, 112, 78, optionsButton, 8, 1,
                            delay, delay + 5500, true, true, R.drawable.speech_bubble_right);
                } else {
                    speechBubble.showBubble(R.string.show_ghost_image, 112, 78, optionsButton, 8, 1,
                            delay, delay + 5500, true, true, R.drawable.speech_bubble_left);
                }
                show = true;
                ghostHintSeen = true;
                AppLog.logDebug("PuzzlePlayPortraitActivity", "showGhostImageHint");
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        return show;
    }

    /**
     * Turning the edge filter on requires at least one edge piece in the tray; otherwise the state
     * and icon stay as they were. Either way an empty-tray check is scheduled, and non-templated
     * puzzles mark the edge tutorial seen, which also stops showEdgeFilterHint.
     */
    private void toggleEdgeFilter() {
        if(pieceInventory != null) {
            AppLog.logDebug("PuzzlePlayPortraitActivity", "doMenuEdgeFilterToggle -> current state: " + pieceInventory.isEdgeFilterOn());
            if (pieceInventory.isEdgeFilterOn()) {
                pieceInventory.setEdgeFilter(false, true);
                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
            } else {
                if(pieceInventory.getEdgeItemsCount() > 0) {
                    pieceInventory.setEdgeFilter(true, true);
                    edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_edge_white_48dp);
                }
            }
            scheduleInventoryCheck(500);
        }
        if(!templatedPuzzle) {
            Prefs.getInstance(this).putString("gameEdgeFilterTutorialSeen", "true");
        }
    }

    /**
     * Must run before buildUI: it is the only place dragContainer is looked up, and buildUI uses
     * it without a lookup of its own. It also sets loadingPuzzle, which blocks saves until
     * hideLoading.
     */
    private void showLoading() {
        loadingPuzzle = true;
        if(loadingView == null) {
            loadingView = findViewById(R.id.loadingView);
        }
        if(dragContainer == null) {
            dragContainer = findViewById(R.id.mainLayout);
        }
        dragContainer.setVisibility(View.GONE);
        loadingView.show();
    }

    /**
     * Mystery puzzles only close the menu and show a notice. Otherwise it flips the board's
     * background preview and stores the new on/off state, which fadeOutBackground reads at the
     * next game start. The render type is 2 when AppLog reports at least 256 of memory, else 3.
     * The countdown dialog passes alpha values on to the board, ignoring any outside 1 to 255.
     */
    private void toggleGhostImage() {
        try {
            if (mysteryPuzzle) {
                if (optionsMenuFragment != null) {
                    optionsMenuFragment.fadeOutMenu();
                }
                showStatusRes(R.string.option_unavailable_in_mystery_puzzle);
            } else {
                if (boardView != null) {
                    Prefs.getInstance(this).putString("inGameBackgroundPreviewSeen", "true");
                    if (boardView.isBackgroundPreviewVisible()) {
                        boardView.hideBackgroundPreview(0);
                        Prefs.getInstance(this).putString("inGameBackgroundPreviewOn", "false");
                    } else {
                        Prefs.getInstance(this).putString("inGameBackgroundPreviewOn", "true");
                        int previewAlpha = PreviewCountdownDialog.getPreviewColor(this, false);
                        int previewType;
                        if (AppLog.hasMemoryAtLeast(256)) {
                            previewType = 2;
                        } else {
                            AppLog.isLowEndDevice();
                            previewType = 3;
                        }
                        boardView.showBackgroundPreview(previewAlpha, previewType);
                        PreviewCountdownDialog dialog = new PreviewCountdownDialog(this, 2500,
                                trayPosition, new PreviewCountdownDialog.OnAlphaChangedListener() {
                            @Override
                            public void onAlphaChanged(int alpha) {
                                if (alpha > 0 && alpha < 256) {
                                    if (boardView != null) {
                                        boardView.setBackgroundPreviewAlpha(alpha);
                                    }
                                }
                            }
                        });
                        dialog.show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the list only when it is non-empty and the view is still GONE, so it appears once.
     * runOnUiThread runs the body at once on the UI thread and posts it from any other thread.
     */
    private void showNextPuzzle(final long delay) {
        try {
            if(nextPuzzles != null && nextPuzzles.size() > 0 && nextPuzzleView != null &&
                    nextPuzzleView.getVisibility() == View.GONE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (nextPuzzleView != null) {
                            nextPuzzleView.show(delay, nextPuzzles, false, -1);
                        }
                    }
                });
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Mystery puzzles only get a notice. The preview bitmap is rendered on first use and reused,
     * with render type 3 when AppLog reports at least 256 of memory, else 4. The zoom scale is 100
     * divided by the stored preview setting, so 50 gives 2.0. The visible box comes from the last
     * accepted magic-zoom viewport. A second call hides the window.
     */
    private void togglePreview() {
        try {
            if (mysteryPuzzle) {
                if (optionsMenuFragment != null) {
                    optionsMenuFragment.hideMenu();
                }
                showStatusRes(R.string.option_unavailable_in_mystery_puzzle);
            } else {
                if (boardView != null && previewWindow != null) {
                    if (previewWindow.getVisibility() == View.GONE) {
                        int[] previewOffsets = boardView.getPreviewOffsets(5);
                        float scale = 100f / ZoomPreviewDialog.getPreviewScale(this);
                        if(!previewWindow.hasPreviewBitmap()) {
                            int previewType;
                            if (AppLog.hasMemoryAtLeast(256)) {
                                previewType = 3;
                            } else {
                                AppLog.isLowEndDevice();
                                previewType = 4;
                            }
                            Bitmap previewBitmap = boardView.renderPreview(previewType);
                            previewWindow.setPreviewImage(previewBitmap, 5.0f, scale, previewOffsets[0], previewOffsets[1]);
                        }
                        previewWindow.show();
                        Rect visibleRect = buildZoomRect(zoomLeft, zoomTop, zoomScale);
                        previewWindow.setZoomBoundingBox(visibleRect);
                        ZoomPreviewDialog dialog = new ZoomPreviewDialog(this, 2500, trayPosition,
                                new ZoomPreviewDialog.ZoomPreviewListener() {
                            @Override
                            public void onZoomChanged(int progress) {
                                // A progress of 0 is skipped so 100f / progress never divides by
                                // zero. Progress 25 gives scale 4.0.
                                if (progress > 0 && previewWindow != null) {
                                    float newScale = 100f / progress;
                                    previewWindow.setZoomScale(5.0f, newScale);
                                }
                            }
                        });
                        dialog.show();
                    } else {
                        previewWindow.hide();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides any speech bubble before the menu opens over the options button, and marks the menu
     * tutorial seen for non-templated puzzles.
     */
    private void onOptionsMenuClick() {
        if(speechBubble != null) {
            speechBubble.hideBubble(false, false);
        }
        optionsButton.setImageDrawableResource(R.drawable.ic_menu_white_48dp);
        optionsMenuFragment.attachTo(optionsButton);
        if(!templatedPuzzle) {
            Prefs.getInstance(this).putString("gameOptionMenuTutorialSeen", "true");
        }
        scheduleInventoryCheck(500);
    }

    /**
     * The dialog is created in buildUI, so before that, or after onDestroy nulls it, this does
     * nothing.
     */
    private void showBackgroundDialog() {
        if(backgroundDialog != null) {
            backgroundDialog.show();
        }
    }

    /**
     * Returns true only when the dialog was shown: non-templated puzzle, board present, a piece to
     * reveal and the reminder pref still on. Ticking "don't ask again" stores the pref as false,
     * so later calls return false. Positive requests a hint and spends one stored hint, from the
     * hintsRemaining snapshot, only if the board reports success. Any other choice disables hints
     * for this session and dismisses the dialog.
     */
    private boolean showPieceHintDialog(final puzzle.PuzzlePiece finalLastPiece, final int hintsRemaining) {
        boolean shown = false;
        try {
            if(!templatedPuzzle && boardView != null) {
                boolean showReminder = Prefs.getInstance(this).getBoolean("showPieceLocationHintDialog", true);
                if(finalLastPiece != null && showReminder) {
                    pieceHintDialog = new PieceHintDialog(this, super.getHostContext(), new PieceHintDialog.PieceHintDialogListener() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onChoice(String id, boolean dontAskAgainChecked) {
                            if(pieceHintDialog != null) {
                                if(dontAskAgainChecked) {
                                    logEvent("PieceLocationHint1", "Never", "Never");
                                }
                                Prefs.getInstance(PuzzlePlayPortraitActivity.this).putString("showPieceLocationHintDialog", String.valueOf(!dontAskAgainChecked));
                                if (id.equalsIgnoreCase("Positive")) {
                                    if(boardView != null) {
                                        pieceHintDialog.requestHint(new ResultCallback() {
                                            @Override
                                            public void onResult(Object data) {
                                                boardView.showPieceHint(finalLastPiece, 200, true, new ResultCallback() {
                                                    @Override
                                                    public void onResult(Object data) {
                                                        if((Boolean) data) {
                                                            Prefs.getInstance(PuzzlePlayPortraitActivity.this).putString("availablePieceLocationHints", String.valueOf(hintsRemaining - 1));
                                                            hintsShownCount++;
                                                            AppLog.logDebug("PuzzlePlayPortraitActivity", "showPieceLocationHint");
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
                    pieceHintDialog.setHintCount(hintsRemaining);
                    pieceHintDialog.show();
                    shown = true;
                }
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        return shown;
    }

    /**
     * Like showBackgroundDialog, it only works between buildUI and onDestroy.
     */
    private void showMusicDialog() {
        if(musicDialog != null) {
            musicDialog.show();
        }
    }

    /**
     * One-shot after the intro or zoom tutorial ends, and only when the tutorial was not forced by
     * the game flow.
     */
    private void showPuzzlePreviewHint(boolean loadedByGameFlow) {
        try {
            boolean previewSeen = Prefs.getInstance(this).getBoolean("isPuzzlePreviewHintSeen", false);
            if(!loadedByGameFlow && !previewSeen) {
                Prefs.getInstance(this).putString("isPuzzlePreviewHintSeen", "true");
                if(trayPosition == TrayPosition.LEFT) {
                    speechBubble.showBubble(R.string.show_puzzle_preview, 112, 78, optionsButton, 8, 1,
                            1000, 5500, true, true, R.drawable.speech_bubble_left);
                } else if(trayPosition == TrayPosition.RIGHT) {
                    speechBubble.showBubble(R.string.show_puzzle_preview, 112, 78, optionsButton, 8, 1,
                            1000, 5500, true, true, R.drawable.speech_bubble_right);
                } else {
                    speechBubble.showBubble(R.string.show_puzzle_preview, 112, 78, optionsButton, 8, 1,
                            1000, 5500, true, true, R.drawable.speech_bubble_left);
                }
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Single OK-button dialog with no close button or header icon. onDismissed reports true to the
     * listener. A click dismisses the current dialog, or reports true directly when the field is
     * null.
     */
    private void showMessage(String header, String message, final ResultCallback terminationListener) {
        messageDialog = new MessageDialog(this, super.getHostContext(), new MessageDialog.MessageDialogListener() {
            @Override
            public void onDismissed() {
                if(terminationListener != null) {
                    terminationListener.onResult(true);
                }
            }

            @Override
            public void onButtonClick(String id) {
                if(messageDialog != null) {
                    messageDialog.dismiss();
                } else {
                    if(terminationListener != null) {
                        terminationListener.onResult(true);
                    }
                }
            }
        });
        messageDialog.configureButtons(-1, -1, -1, R.string.ok_with_space,R.drawable.ic_check_gold_48dp, -1, -1, -1, -1);
        messageDialog.setHeaderText(header);
        messageDialog.hideCloseButton();
        messageDialog.hideHeaderIcon();
        if(message != null && message != "") {
            messageDialog.setBodyText(message);
        }
        messageDialog.show();
    }

    /**
     * Fades the toast in over 500 ms, then fades it out over duration milliseconds, and sets it
     * GONE when the fade-out ends. Visibility is set right after the fade-in starts so the
     * animation is seen.
     */
    private void displayToast(String message, final long duration) {
        toastLabel.setText(message);
        final Animation myFadeInAnimation = new AlphaAnimation(0f, 1.0f);
        myFadeInAnimation.setDuration(500);
        toastHolder.startAnimation(myFadeInAnimation);
        toastHolder.setVisibility(View.VISIBLE);
        myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation myFadeOutAnimation = new AlphaAnimation(2.5f, 0.0f);
                myFadeOutAnimation.setDuration(duration);
                toastHolder.startAnimation(myFadeOutAnimation);
                myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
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
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Reads the mystery flag, artist, description and generation flag from the launch item JSON. A
     * null string or a parse failure leaves the defaults in place.
     */
    private void parseSavedPuzzleInfo(String jsonString) {
        if(jsonString != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                PuzzleHistoryItem item = PuzzleHistoryItem.fromJson(jsonObject);
                if (item != null) {
                    mysteryPuzzle = item.isMystery();
                    artistName = item.getArtist();
                    imageDescription = item.getDescription();
                    genAiFlag = item.getGenAIFlag();
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    /**
     * Shows the full background picture at alpha 225 right away. After delay it either fades to
     * the stored preview alpha and shows the menu, or hides the picture over 900 ms and fades the
     * menu out, depending on inGameBackgroundPreviewOn (default false). Mystery puzzles skip it
     * all.
     */
    private void fadeOutBackground(long delay) {
        if(boardView != null && !mysteryPuzzle) {
            try {
                int previewType = AppLog.isLowEndDevice() ? 3 : 2;
                boardView.showBackgroundPreview(225, previewType);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(boardView != null) {
                                trackEvent(0, "puzzle_background_fade_out");
                                if(Prefs.getInstance(PuzzlePlayPortraitActivity.this).getBoolean("inGameBackgroundPreviewOn", false)) {
                                    int alpha = PreviewCountdownDialog.getPreviewColor(PuzzlePlayPortraitActivity.this, true);
                                    boardView.fadeInBackgroundPreview(900, alpha);
                                    optionsMenuFragment.fadeInMenu();
                                } else {
                                    boardView.hideBackgroundPreview(900);
                                    optionsMenuFragment.fadeOutMenu();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, delay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Filled only on API 28 and above or in debug mode; otherwise both entries stay 0. The result
     * is passed to AppLog.computeInsets.
     */
    private int[] getContentSize() {
        int[] contentSize = new int[] { 0, 0 };
        try {
            if(AppLog.isDebugBuild() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                View view = findViewById(android.R.id.content);
                if(view != null) {
                    int width = view.getWidth();
                    int height = view.getHeight();
                    contentSize[0] = width;
                    contentSize[1] = height;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contentSize;
    }

    /**
     * Hint threshold that rises by 5 for each location hint already shown and is capped at
     * maxValue. Example: base 15 with 0 shown gives 15, with 1 shown 20, with 3 shown min(30,20) =
     * 20.
     */
    private int clampHintThreshold(int baseValue, int usageCount, int maxValue) {
        return Math.min(baseValue + (usageCount * 5), maxValue);
    }

    private boolean isPanLocked() {
        return zoomLayout != null ? zoomLayout.getPanLockState() : false;
    }

    /**
     * contentSize comes from AppLog.computeInsets and needs at least seven entries; entry 2 is not
     * read. The size is [0]+[3]+[4] by [1]+[5]+[6] from the origin. Example: {1080, 2000, _, 0, 0,
     * 80, 150} gives 1080x2230.
     */
    private Rect buildFullRect(int[] contentSize) {
        Rect mainRect = new Rect();
        mainRect.left = 0;
        mainRect.top = 0;
        mainRect.right = contentSize[0] + contentSize[3] + contentSize[4];
        mainRect.bottom = contentSize[1] + contentSize[5] + contentSize[6];
        return mainRect;
    }

    /**
     * A small margin is added only when entry 4 or 5 is positive: 2 dp vertically and the same
     * times the content aspect horizontally. Example where 2 dp is 4 px: content 1080x2000 (ratio
     * 0.54) gives sy 4 and sx round(2.16) = 2. With entries 3 to 6 = 0, 0, 80, 150 the rect is
     * left 2, top 84, right 1078, bottom 2146.
     */
    private Rect buildBoardRect(int[] contentSize) {
        int sx, sy;
        if(contentSize[4] > 0 || contentSize[5] > 0) {
            float ratio = (float) contentSize[0] / (float) contentSize[1];
            sy = AppLog.dpToPx(this, 2);
            sx = Math.round(sy * ratio);
        } else {
            sx = sy = 0;
        }
        Rect boardRect = new Rect();
        boardRect.left = contentSize[4] + sx;
        boardRect.top = contentSize[5] + sy;
        boardRect.right = contentSize[0] + contentSize[3] - sx;
        boardRect.bottom = contentSize[1] + contentSize[6] - sy;
        return boardRect;
    }

    /**
     * Visible board region for a viewport: layout size divided by scale, starting at the local
     * offsets. Example: 1000x1800 at scale 2.5 from (40, 60) gives (40, 60, 440, 780). If
     * zoomLayout is missing, the exception is logged and an empty rect is returned.
     */
    private Rect buildZoomRect(int localX, int localY, float localScale) {
        Rect zoomedRect = new Rect();
        try {
            int width = Math.round(zoomLayout.getWidth() / localScale);
            int height = Math.round(zoomLayout.getHeight() / localScale);
            zoomedRect.set(localX, localY, localX + width, localY + height);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        return zoomedRect;
    }

    /**
     * Undoes showLoading and also hides the image credit panel that showImageInfo showed during
     * loading. Nothing changes, and loadingPuzzle is still cleared, when loadingView was never
     * found.
     */
    private void hideLoading() {
        loadingPuzzle = false;
        if (loadingView != null) {
            loadingView.hide();
            imageInfoPanel.setVisibility(View.GONE);
            dragContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only schedules when the tray is empty and no check is pending. The tray is checked again
     * after the delay, so a piece returned in the meantime cancels the board's idle hint.
     */
    private void scheduleInventoryCheck(long delayMs) {
        if(pieceInventory != null && pieceInventory.getAllItemsCount() == 0 && !emptyCheckPending) {
            emptyCheckPending = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(pieceInventory != null && pieceInventory.getAllItemsCount() == 0) {
                            boardView.showIdleHint();
                        }
                        emptyCheckPending = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, delayMs);
        }
    }

    /**
     * Skipped on low-end devices. The list from the store (25 is passed as the amount) is shown at
     * once only if the completion overlay is not showing; otherwise Continue shows it through
     * showNextPuzzle.
     */
    private void fetchNextPuzzles() {
        if(!AppLog.isLowEndDevice()) {
            PuzzleHistoryStore.getInstance(this).fetchRecent(puzzleUuid, 25, new ResultCallback() {
                @Override
                public void onResult(Object data) {
                    if (data != null) {
                        if (data instanceof ArrayList) {
                            if ((nextPuzzleView != null) && (completionView != null)) {
                                try {
                                    nextPuzzles = (ArrayList) data;
                                    if (!completionView.isShowing()) {
                                        showNextPuzzle(0);
                                    }
                                } catch (Exception ex) {
                                    AppLog.logException(ex);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * After the delay, starts the puzzle list with a slide-right transition. finishAffinity then
     * closes this activity and the ones below it in the task.
     */
    private void navigateBackToHome(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    AppLog.logDebug("PuzzlePlayPortraitActivity", "navigateBackToHome");
                    Intent intent = new Intent(PuzzlePlayPortraitActivity.this,
                            PuzzleListActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_slide_to_right,
                            R.anim.activity_leave_to_right);
                    ActivityCompat.finishAffinity(PuzzlePlayPortraitActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }

    /**
     * Applies and logs a theme chosen in the dialog. The start-up theme in buildUI is applied
     * directly and not logged.
     */
    private void applyBackgroundTheme(BackgroundTheme theme) {
        if(boardView != null && pieceInventory != null && theme != null) {
            boardView.setTheme(theme.getBoardColor(), theme.getBoardAlpha());
            pieceInventory.setInventoryBackgroundImage(theme.getInventoryImage());
            logEvent("game_options", "background_theme", theme.getBoardColor());
        }
    }

    /**
     * Marks music as on, prepares the board's music, and starts playback 500 ms after preparation
     * reports back.
     */
    private void applyBackgroundMusic(String id) {
        if(boardView != null) {
            Prefs.getInstance(this).putString("isInGameBackgroundMusicOn", "true");
            boardView.prepareMusic(new ResultCallback() {
                @Override
                public void onResult(Object data) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boardView.playMusic();
                        }
                    }, 500);
                }
            });
            logEvent("game_options", "background_music", id);
        }
    }

    /**
     * When the tray still holds pieces but shows none, filters are relaxed after 1 s if that is
     * still true. The edge filter goes first, and the button shows the plain icon when no edge
     * pieces remain or the half-edge icon when some do. The bounding-box filter is cleared only if
     * still nothing is visible. Example: edge filter on, 0 edge pieces left and 12 hidden inner
     * pieces turns the filter off with sync true and shows the plain icon. A fully empty tray
     * instead schedules the idle-hint check.
     */
    private void onInventoryCountChanged(int visibleItemCount, int allItemsCount) {
        if(visibleItemCount == 0 && allItemsCount > 0 && !inventoryCallbackPending) {
            AppLog.logDebug("PuzzlePlayPortraitActivity", "onInventoryItemCountChanged " + visibleItemCount + " - " + allItemsCount);
            inventoryCallbackPending = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(pieceInventory != null && pieceInventory.getVisibleItemsCount() == 0 &&
                            pieceInventory.getHiddenItemsCount() > 0) {
                        if(pieceInventory.isEdgeFilterOn()) {
                            boolean sync = pieceInventory.getEdgeItemsCount() == 0;
                            pieceInventory.setEdgeFilter(false, sync);
                            if(pieceInventory.getEdgeItemsCount() == 0) {
                                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
                            } else {
                                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_half_edge_white_48dp);
                            }
                        }
                        if(pieceInventory.isBoundingBoxFilterOn() && pieceInventory.getVisibleItemsCount() == 0 &&
                                pieceInventory.getHiddenItemsCount() > 0) {
                            pieceInventory.setBoundingBoxInventoryFilter(null);
                        }
                    }
                    inventoryCallbackPending = false;
                }
            }, 1000);
        } else if(visibleItemCount == 0 && allItemsCount == 0) {
            scheduleInventoryCheck(1000);
        }
    }

    /**
     * Hides the menu, then calls togglePreview, which hides the window when it is not GONE.
     */
    private void onPreviewClosed() {
        if(optionsMenuFragment != null) {
            optionsMenuFragment.hideMenu();
        }
        togglePreview();
    }

    /**
     * Board callback that returns true only when a bubble or hint dialog was actually shown.
     * Templated puzzles always return false, and a disabled allowBoardExtraHints pref switches
     * hints off for the rest of the session.
     */
    private boolean shouldShowHint(PuzzlePiece lastPiece, int itemCount, int totalPieces, boolean idleHint) {
        if(!hintsDisabled && !templatedPuzzle) {
            boolean enableHintContent = Prefs.getInstance(this).getBoolean("allowBoardExtraHints", false);
            if(enableHintContent) {
                int appUsageCount = Prefs.getInstance(this).getInt("appUsageCounter", 0);
                boolean isEdgeFilterHintSeen = Prefs.getInstance(this).getBoolean("isEdgeFilterHintSeen", false);
                boolean isEdgeFilterTutorialSeen = Prefs.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false);
                boolean extraSeen = isEdgeFilterHintSeen || isEdgeFilterTutorialSeen;
                boolean isGameBackgroundPreviewHintSeen = Prefs.getInstance(this).getBoolean("inGameBackgroundPreviewSeen", false);
                int availablePieceLocationHints = Prefs.getInstance(this).getInt("availablePieceLocationHints", 0);
                boolean hint1Shown = false, hint2Shown = false;
                // During the first two app uses the edge-filter hint comes first. Then itemCount
                // must reach 5 before any further hint is considered.
                if (!extraSeen && appUsageCount <= 2) {
                    hint1Shown = showEdgeFilterHint(500);
                } else if (itemCount >= 5) {
                    if (appUsageCount <= 2) {
                        if (!isGameBackgroundPreviewHintSeen && !ghostHintSeen) {
                            hint1Shown = showGhostImageHint(500);
                        } else {
                            // Early users start at 15 cards and are capped at 20. With no stored
                            // location hints left, hints are disabled for the session.
                            int baseThreshold = 15;
                            int clampThreshold = clampHintThreshold(baseThreshold, hintsShownCount, 20);
                            if (itemCount >= clampThreshold) {
                                if (availablePieceLocationHints > 0) {
                                    hint2Shown = showPieceHintDialog(lastPiece, availablePieceLocationHints);
                                } else {
                                    logEvent("PieceLocationHint1", "noHint", "noHint");
                                    hintsDisabled = true;
                                }
                            }
                        }
                    } else {
                        // Later users start at 20, or 25 from the tenth use, capped at 30.
                        // Example: usage 5 with 2 hints shown gives min(20 + 10, 30) = 30; usage
                        // 12 with none shown gives 25.
                        int baseThreshold = appUsageCount >= 10 ? 25 : 20;
                        int clampThreshold = clampHintThreshold(baseThreshold, hintsShownCount, 30);
                        if (itemCount >= clampThreshold) {
                            if (availablePieceLocationHints > 0) {
                                hint2Shown = showPieceHintDialog(lastPiece, availablePieceLocationHints);
                            } else {
                                logEvent("PieceLocationHint1", "noHint", "noHint");
                                hintsDisabled = true;
                            }
                        }
                    }
                }
                if (hint1Shown || hint2Shown) {
                    return true;
                }
            } else {
                hintsDisabled = true;
            }
        }
        return false;
    }

    /**
     * Only for rotating puzzles. The stored counter rises on every request, and the rotate
     * tutorial shows for the first three across launches, posted 10 ms later. After that the
     * counter keeps rising and nothing shows.
     */
    private void onRotationHint(int rotationHintCount) {
        try {
            if(rotatingEnabled) {
                if(tutorialView != null) {
                    int rotationHintsUsed = Prefs.getInstance(this).getInt("extraRotatingHintCounter", 0);
                    rotationHintsUsed++;
                    Prefs.getInstance(this).putString("extraRotatingHintCounter", String.valueOf(rotationHintsUsed));
                    if(rotationHintsUsed <= 3) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(boardView != null && tutorialView != null) {
                                    AppLog.logInfo("PuzzlePlayPortraitActivity", "onRotationHintRequest");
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
                        }, 10);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Completion needs an empty tray; otherwise it logs the remaining count, may preload ads and
     * returns false. With an empty tray it returns true even if a needed view is missing. It also
     * enters focus mode and closes the preview. The inner piece counts of board and tray are
     * checked against pieceCount, logging a mismatch once per drag container. More than one board
     * group is logged as an error. When exactly one group remains, its bitmap, if not recycled,
     * goes to the completion view.
     */
    private boolean onPuzzleCompleted(long showMenuDelay, boolean triggerConfetti) {
        if (pieceInventory.getAllItemsCount() == 0) {
            AppLog.logInfo("PuzzlePlayPortraitActivity", "onPuzzleBoardViewCompleted");
            if (zoomLayout != null) {
                zoomLayout.setFocusMode(true);
            }
            if (previewWindow != null) {
                previewWindow.hide();
            }
            if (completionView != null && boardView != null && completionHolder != null &&
                    nextPuzzleView != null) {
                try {
                    if (pieceInventory != null) {
                        int boardItems = boardView.getItemCount();
                        int boardInnerItems = boardView.getItemInnerCount();
                        int inventoryItems = pieceInventory.getAllItemsCount();
                        int inventoryInnerItems = pieceInventory.getAllInnerItemsCount();
                        String itemCounts = " b:" + boardInnerItems + "->" + boardItems + " i:" + inventoryInnerItems + "->" + inventoryItems + " t:" + pieceCount;
                        AppLog.logInfo("PuzzlePlayPortraitActivity", itemCounts);
                        if (boardInnerItems + inventoryInnerItems != pieceCount) {
                            if (!dragContainer.mismatchLogged) {
                                dragContainer.mismatchLogged = true;
                                String extra = "mismatch" + itemCounts;
                                logEvent("game_error", "completed_mismatch", extra);
                                AppLog.logError("PuzzlePlayPortraitActivity", itemCounts, new Exception("PuzzlePlayPortraitActivity -> onPuzzleBoardViewCompleted"));
                            }
                        }
                    }
                } catch (Exception ex) {
                    AppLog.logException(ex);
                }
                if (boardView.getItemCount() > 1) {
                    AppLog.logInfo("PuzzlePlayPortraitActivity", "onPuzzleBoardViewCompleted - > hasMoreThanOnePiece -> " + String.valueOf(boardView.getItemCount()));
                    String detail = "cnt: " + String.valueOf(boardView.getItemCount()) + " " + AppLog.getMemoryStatus() + " t:" + pieceCount;
                    logEvent("game_error", "completed_more_pieces", detail);
                }
                boardView.pause();
                Bitmap pieceImage = null;
                if (boardView.getItemCount() == 1) {
                    PuzzlePiece pieceItem = boardView.getPieceAt(0);
                    if (pieceItem != null) {
                        if (pieceItem.getPieceBitmap() != null && !pieceItem.getPieceBitmap().isRecycled()) {
                            pieceImage = pieceItem.getPieceBitmap();
                        }
                    }
                }
                if (completionView != null) {
                    showCompletion(showMenuDelay, triggerConfetti, pieceImage);
                }
            }
            return true;
        } else {
            AppLog.logInfo("PuzzlePlayPortraitActivity", "onPuzzleBoardViewCompleted -> itemsLeftInInventory -> " + String.valueOf(pieceInventory.getAllItemsCount()));
            maybeLoadAds();
        }
        return false;
    }

    /**
     * Save request from the board or from onPause. Nothing is saved while loading, after
     * completion, or with one item or fewer left. When the inventory is empty and no board item is
     * unlocked, only a log is written; the save is skipped.
     */
    private void onSaveRequested(boolean reloaded) {
        if(boardView != null && pieceInventory != null && !loadingPuzzle && !puzzleCompleted) {
            // Board plus tray must hold more than one item. Example: board 3 and tray 0 gives 3 >
            // 1 and saves, while board 1 and tray 0 does not.
            if (boardView.getItemCount() + pieceInventory.getAllItemsCount() > 1) {
                AppLog.logInfo("PuzzlePlayPortraitActivity", "onPuzzleBoardViewSaveRequest -> " + reloaded);
                if (boardView.getItemCount() > 0 && pieceInventory.getAllItemsCount() == 0 && !boardView.hasUnlockedItems()) {
                    AppLog.logInfo("PuzzlePlayPortraitActivity", "saving_state -> hasUnlockedItem -> " + String.valueOf(boardView.getItemCount()));
                } else {
                    saveActiveHistoryAsync(reloaded);
                }
                // Every accepted save request also checks whether the game is near its end and ad
                // preloading should start.
                maybeLoadAds();
            } else if(reloaded) {
                AppLog.logInfo("PuzzlePlayPortraitActivity", "onPuzzleBoardViewSaveRequest -> used to deleteActiveHistory!");
            }
        }
    }

    /**
     * The drag container always gets the new zoom. With magic zoom on, a change is accepted when x
     * or y moves more than the threshold (5 dp, or 10 dp on API 24 and 25) or the scale moves more
     * than 0.15, and either the filter delay (500 ms, or 1500 ms on API 24 and 25) has passed or
     * the gesture is final. Accepted changes store the viewport and filter the tray to the visible
     * rect. The preview box follows every change, accepted or not.
     */
    private void onZoomChanged(float scale, int localX, int localY, boolean isFinal) {
        dragContainer.updateZoom(scale, localX, localY);
        if(magicZoomOn) {
            boolean changed = false;
            if(zoomScale != scale || zoomLeft != localX || zoomTop != localY) {
                changed = true;
            }
            if(changed) {
                boolean stateChanged = false;
                float scaleDiff = Math.abs(zoomScale - scale);
                float leftDiff = Math.abs(zoomLeft - localX);
                float topDiff = Math.abs(zoomTop - localY);
                if (zoomThreshold == 0) {
                    int coefficient = (android.os.Build.VERSION.SDK_INT == (Build.VERSION_CODES.N) ||
                            android.os.Build.VERSION.SDK_INT == (Build.VERSION_CODES.N_MR1)) ?
                            10 : 5;
                    zoomThreshold = AppLog.dpToPx(this, coefficient);
                }
                if(zoomFilterDelay == 0) {
                    zoomFilterDelay = (android.os.Build.VERSION.SDK_INT == (Build.VERSION_CODES.N) ||
                            android.os.Build.VERSION.SDK_INT == (Build.VERSION_CODES.N_MR1)) ? 1500 : 500;
                }
                // Example with a 10 px threshold: moving from (100, 200, 2.0) to (108, 203, 2.05)
                // differs by 8, 3 and 0.05, so the tray filter stays and only the preview box
                // moves.
                if(leftDiff > zoomThreshold || topDiff > zoomThreshold ||
                        scaleDiff > 0.15) {
                    AppLog.logDebug("PuzzlePlayPortraitActivity", "onZoomableLayoutScaleChanged -> " + scale + " " + localX + " " + localY + " " + isFinal);
                    long time = new Date().getTime();
                    if (time - lastZoomFilterTime > zoomFilterDelay || isFinal) {
                        lastZoomFilterTime = time;
                        stateChanged = true;
                        zoomScale = scale;
                        zoomLeft = localX;
                        zoomTop = localY;
                        if (pieceInventory != null && stateChanged && scale != 0) {
                            if (pieceInventory.isEdgeFilterOn()) {
                                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_edge_white_48dp);
                            } else {
                                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
                            }
                            // Visible board rect for the filter. Example: a 1000x1800 layout at
                            // scale 2 from (50, 80) gives (50, 80, 550, 980).
                            Rect visibleArea = new Rect();
                            visibleArea.set(localX, localY, (int) (localX + zoomLayout.getWidth() / scale),
                                    (int) (localY + zoomLayout.getHeight() / scale));
                            pieceInventory.setBoundingBoxInventoryFilter(visibleArea);
                            if(!templatedPuzzle) {
                                Prefs.getInstance(this).putString("isGameZoomOnlyTutorialSeen", "true");
                            }
                            scheduleInventoryCheck(500);
                        }
                        lastZoomFilterTime = time;
                    } else {
                        AppLog.logDebug("PuzzlePlayPortraitActivity", "Skipped BoundingBoxFilter!!");
                    }
                }
                if(previewWindow != null) {
                    Rect zoomedRect = buildZoomRect(localX, localY, scale);
                    previewWindow.setZoomBoundingBox(zoomedRect);
                }
            }
        }
        // A final gesture refreshes the focus button to match whether the layout is zoomed.
        if(isFinal) {
            boolean isFullScreen = zoomLayout.isZoomed();
            updateFocusIcon(isFullScreen);
        }
    }

    /**
     * Called on every board touch. The one-second throttle keeps repeated touches from resetting
     * the drawable each frame.
     */
    private void updateLockIcon() {
        if (panLockButton != null) {
            long lastNow = new Date().getTime();
            long diff = lastNow - lastLockIconUpdate;
            if(diff > 1000) {
                lastLockIconUpdate = new Date().getTime();
                panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
            }
        }
    }

    /**
     * Sends the event id with tag as its second argument to the app's action tracker.
     */
    private void trackEvent(long tag, String id) {
        ActionTracker.getInstance(this).track(id, tag);
    }

    /**
     * Compares the freshly built pieces with the raw saved tray and board JSON. When valid and
     * non-empty (empty passes in debug builds) and the check for this board size and rotation mode
     * succeeds, both views' saved state is replaced by the validator's results. The outcome is
     * logged as GOOD, BAD JSON or BAD. Invalid or empty input changes nothing and logs nothing.
     */
    private void validateSavedState(ArrayList pieces, Rect fullRect, boolean rotationEnabled) {
        try {
            JSONArray inventorySaved = pieceInventory.getRawPuzzlePiecesFromSavedState();
            JSONArray boardSaved = boardView.getRawPuzzlePiecesFromSavedState();
            SavedStateValidator validator = new SavedStateValidator(pieces, inventorySaved, boardSaved);
            if(validator.isValid() && (validator.hasContent() || AppLog.isDebugBuild())) {
                if(validator.check(fullRect.width(), fullRect.height(), rotationEnabled)) {
                    AppLog.logInfo("PuzzlePlayPortraitActivity", "GOOD SanityCheck");
                    JSONArray newInventoryItems = validator.getInventoryResult().toJsonArray();
                    JSONArray newBoardItems = validator.getBoardResult().toJsonArray();
                    if (newInventoryItems != null && newBoardItems != null) {
                        pieceInventory.setFixedPuzzlePiecesAndSaveState(newInventoryItems);
                        boardView.setFixedPuzzlePiecesAndSaveState(newBoardItems);
                        logEvent("game_error", "SanityCheck", "GOOD");
                    } else {
                        AppLog.logInfo("PuzzlePlayPortraitActivity", "BAD SanityCheck JSON");
                        logEvent("game_error", "SanityCheck", "BAD JSON");
                    }
                } else {
                    AppLog.logInfo("PuzzlePlayPortraitActivity", "BAD SanityCheck");
                    logEvent("game_error", "SanityCheck", "BAD");
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * A restored game whose board is already complete goes straight to completion with a 1000 ms
     * delay and no confetti. The result tells buildUI to skip its start-up flow.
     */
    private boolean checkAlreadyCompleted() {
        if(boardView != null && pieceInventory != null && fromHistory && boardView.isCompleted()) {
            boolean completed = onPuzzleCompleted(1000, false);
            if(completed) {
                logEvent("game_error", "puzzle_loaded", "loaded_already_completed");
            }
            return completed;
        }
        return false;
    }

    /**
     * Once 15 or fewer items remain on board and tray together, the interstitial and rewarded ads
     * are requested once. Example: board 6 + tray 9 = 15 loads; 16 waits.
     */
    private void maybeLoadAds() {
        try {
            if(!adsPreloaded && boardView != null && pieceInventory != null) {
                if ((boardView.getItemCount() + pieceInventory.getAllItemsCount()) <= 15) {
                    adsPreloaded = true;
                    requestInterstitial();
                }
            }
        }catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Both requests pass a null second argument and do nothing once onDestroy has released the
     * manager.
     */
    private void requestInterstitial() {
        if(adManager != null) {
            adManager.loadInterstitial(this, null);
            adManager.loadRewarded(this, null);
        }
    }

    /**
     * Synchronous save of both views plus the history record. Overlapping calls run one after the
     * other; savingHistory, set while one runs, lets saveActiveHistoryAsync skip starting another
     * thread. When neither view has anything to save, history is deleted only for reloaded saves.
     */
    private synchronized void saveActiveHistory(boolean reloaded) {
        if(!savingHistory) {
            savingHistory = true;
            long startTime = new Date().getTime();
            AppLog.logInfo("PuzzlePlayPortraitActivity", "saveActiveHistory -> start");
            if (boardView != null && pieceInventory != null) {
                // Both views flush first, so hasPieces and hasSavedState below see the current
                // state rather than stale data.
                pieceInventory.flushState();
                boardView.flushState();
                if (!boardView.hasPieces() && !pieceInventory.hasSavedState()) {
                    AppLog.logInfo("PuzzlePlayPortraitActivity", "saveActiveHistory -> deleteActiveHistory -> NoSavedState");
                    if (reloaded) {
                        deleteActiveHistory(true);
                    }
                } else {
                    try {
                        int totalPieces = boardView.getItemCount() + pieceInventory.getAllItemsCount();
                        int pieceProgress = 0;
                        if (pieceCount > 0 && totalPieces <= pieceCount) {
                            // Stored progress is the share of pieces joined, clamped to 1..99.
                            // Example: 100 pieces with 40 items left gives (100 - 40 - 1) / 100 =
                            // 59%; 100 left gives 0, raised to 1; 1 left gives 98. If more items
                            // remain than pieceCount, progress stays 0.
                            pieceProgress = (int) (100f * Math.max(pieceCount - totalPieces - 1, 0) / pieceCount);
                            if (pieceProgress > 99) {
                                pieceProgress = 99;
                            }
                            if (pieceProgress < 1) {
                                pieceProgress = 1;
                            }
                        }
                        PuzzleHistoryItem item = PuzzleHistoryItem.create(puzzleItemJson, true, rotatingEnabled, metaDataPath, pieceProgress);
                        if (item != null) {
                            PuzzleHistoryStore.getInstance(PuzzlePlayPortraitActivity.this).saveHistoryItem(item, reloaded);
                        } else {
                            AppLog.logInfo("PuzzlePlayPortraitActivity", "saveActiveHistory -> deleteActiveHistory -> NoPuzzleListSectionItem");
                            if (reloaded) {
                                deleteActiveHistory(true);
                            }
                        }
                    } catch (Exception ex) {
                        AppLog.logException(ex);
                    }
                }
            }
            AppLog.logInfo("PuzzlePlayPortraitActivity", "saveActiveHistory -> " + String.valueOf(new Date().getTime() - startTime));
            savingHistory = false;
        }
    }

    /**
     * savingHistory is read without the lock, so a new thread is skipped only while a save is
     * already inside saveActiveHistory. Otherwise each call starts one thread, which waits on the
     * activity lock.
     */
    private void saveActiveHistoryAsync(final boolean reloaded) {
        if(!savingHistory) {
            long startTime = new Date().getTime();
            saveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        saveActiveHistory(reloaded);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            saveThread.start();
            AppLog.logInfo("PuzzlePlayPortraitActivity", "saveActiveHistoryAsync -> " + String.valueOf(new Date().getTime() - startTime));
        }
    }

    /**
     * Templated puzzles only log templated_game_finish. Others always log game_play_finish, and
     * when premium is enabled they add one more event: a tablet or mobile finish event for
     * subscribers, or, under the listed ad and consent conditions, no_ad_game_finish with device
     * and ad state. Failures are logged, never thrown.
     */
    private void logGameFinish() {
        try {
            Bundle params = new Bundle();
            params.putBoolean("history", fromHistory);
            params.putBoolean("rotating", rotatingEnabled);
            params.putString("puzzle_id", puzzleUuid);
            params.putString("puzzle_cut", metaDataPath);
            params.putInt("piece_count", pieceCount);
            params.putInt("award_coins", coinAward);
            params.putInt("award_stars", starAward);
            params.putBoolean("isMystery", mysteryPuzzle);
            params.putLong("game_duration", boardView.getGamePlayDuration() / 1000);
            params.putString("trayPosition", trayPosition.toString());
            boolean hasActiveRewardBoosterActive =
                    Prefs.getInstance(this).getBoolean("hasActiveRewardBooster", false);
            params.putBoolean("reward_booster", hasActiveRewardBoosterActive);
            if(!templatedPuzzle) {
                AppLog.logFirebaseEvent(getApplicationContext(), "game_play_finish", params);
                if (PuzzleHistoryStore.isPremiumEnabled()) {
                    if (PuzzleHistoryStore.getInstance(this).isSubscribed()) {
                        if (AppLog.isTablet(this)) {
                            AppLog.logFirebaseEvent(getApplicationContext(), "ad_game_finish_tablet", params);
                        } else {
                            AppLog.logFirebaseEvent(getApplicationContext(), "ad_game_finish_mobile", params);
                        }
                    } else {
                        if (Prefs.needsSave() && ConsentManager.isConsentReady() && PuzzleHistoryStore.isPremiumEnabled() && AdManager.isAdsEnabled()) {
                            int appUsageCounter = Prefs.getInstance(this).getInt("appUsageCounter", 0);
                            String networkName = AppLog.getNetworkType(this);
                            boolean isTablet = AppLog.isTablet(this);
                            boolean isLowMem = AppLog.isLowEndDevice();
                            boolean isHighANR = AppLog.hasHighAnr(this);
                            boolean showBannerAds = AdManager.getInstance(this).isBannerLoaded();
                            boolean showNativeAds = AdManager.getInstance(this).isNativeLoaded();
                            boolean showInterstitialAds = AdManager.getInstance(this).isInterstitialLoaded();
                            boolean showRewardedAds = AdManager.getInstance(this).isRewardedLoaded();
                            boolean adsDisabled = PuzzleHistoryStore.getInstance(this).isAdFree();
                            int consentStatus = ConsentManager.getInstance(this).getConsentState(this);
                            boolean gdprApplied = AppLog.isInEea(this);
                            boolean hasCurrentAgreedPrompt = ConsentManager.getInstance(this).hasConsent(this);
                            String info = "adFree";
                            // An empty network name is reported as "noNetwork", so the action
                            // value is never built from an empty string.
                            if (networkName.length() == 0) {
                                networkName = "noNetwork";
                            }
                            Bundle eventParams = new Bundle();
                            eventParams.putInt("appUsage", appUsageCounter);
                            eventParams.putString("network", networkName);
                            eventParams.putInt("consentState", consentStatus);
                            eventParams.putBoolean("isTablet", isTablet);
                            eventParams.putBoolean("lowMem", isLowMem);
                            eventParams.putBoolean("highANR", isHighANR);
                            eventParams.putBoolean("banner", showBannerAds);
                            eventParams.putBoolean("native", showNativeAds);
                            eventParams.putBoolean("interstitial", showInterstitialAds);
                            eventParams.putBoolean("rewarded", showRewardedAds);
                            eventParams.putBoolean("adFree", adsDisabled);
                            eventParams.putBoolean("gdpr", gdprApplied);
                            eventParams.putBoolean("consent", hasCurrentAgreedPrompt);
                            String consentData = String.valueOf(consentStatus);
                            // The action label is "adFree" when ads are disabled, otherwise the
                            // first match of "newUser" (under 3 uses), "highANR", "lowMem", or,
                            // when a side ad is loaded, the network name with GDPR and consent
                            // bits, for example "N,1,0" for network N, GDPR applied and no
                            // consent. With no side ad loaded it is "noSideAds".
                            if (!adsDisabled) {
                                if (appUsageCounter < 3) {
                                    info = "newUser";
                                } else {
                                    if (isHighANR) {
                                        info = "highANR";
                                    } else {
                                        if (isLowMem) {
                                            info = "lowMem";
                                        } else {
                                            if (showBannerAds || showNativeAds) {
                                                info = networkName + "," + (gdprApplied ? "1" : "0");
                                                info = info + "," + (hasCurrentAgreedPrompt ? "1" : "0");
                                            } else {
                                                info = "noSideAds";
                                            }
                                        }
                                    }
                                }
                            }
                            eventParams.putString("action", info);
                            eventParams.putString("actionValue", consentData);
                            AppLog.logFirebaseEvent(getApplicationContext(), "no_ad_game_finish", eventParams);
                        }
                    }
                }
            } else {
                AppLog.logFirebaseEvent(getApplicationContext(), "templated_game_finish", params);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Events are dropped in debug builds, so debug runs never report analytics through this path.
     */
    private void logEvent(String event, String id, String name) {
        if (!AppLog.isDebugBuild()) {
            Bundle params = new Bundle();
            params.putString("action", id);
            params.putString("actionValue", name);
            AppLog.logFirebaseEvent(getApplicationContext(), event, params);
        }
    }

    /**
     * Same parameters as the finish event minus duration, sent as game_play_start or, for
     * templated puzzles, templated_game_start.
     */
    private void logGameStart() {
        try {
            Bundle params = new Bundle();
            params.putBoolean("history", fromHistory);
            params.putBoolean("rotating", rotatingEnabled);
            params.putString("puzzle_id", puzzleUuid);
            params.putString("puzzle_cut", metaDataPath);
            params.putInt("piece_count", pieceCount);
            params.putInt("award_coins", coinAward);
            params.putInt("award_stars", starAward);
            params.putBoolean("isMystery", mysteryPuzzle);
            params.putString("trayPosition", trayPosition.toString());
            boolean hasActiveRewardBoosterActive =
                    Prefs.getInstance(this).getBoolean("hasActiveRewardBooster", false);
            params.putBoolean("reward_booster", hasActiveRewardBoosterActive);
            if(!templatedPuzzle) {
                AppLog.logFirebaseEvent(getApplicationContext(), "game_play_start", params);
            } else {
                AppLog.logFirebaseEvent(getApplicationContext(), "templated_game_start", params);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Unzoomed, it enters focus mode. Zoomed, it fits the board when the default scale equals the
     * minimum and returns to the default otherwise. The double-tap toast appears while the stored
     * counter reads 0. The in-memory 1 becomes the default on the next read, so with no stored
     * value it shows once per activity, and a double tap stores 100 to stop it.
     */
    private void onFocusClick() {
        if(speechBubble != null) {
            speechBubble.hideBubble(false, false);
        }
        trackEvent(50, "button_click");
        if (!zoomLayout.isZoomed()) {
            focusButton.setImageDrawableResource(R.drawable.ic_filter_center_focus_white_48dp) ;
            zoomLayout.setFocusMode(true);
        } else {
            if(zoomLayout.getDefaultScale() == zoomLayout.getMinScale()) {
                focusButton.setImageDrawableResource(R.drawable.ic_no_wallpaper_white_48dp) ;
                zoomLayout.fitCenter(true);
            } else {
                focusButton.setImageDrawableResource(R.drawable.ic_no_wallpaper_white_48dp) ;
                zoomLayout.zoomToDefault(true);
            }
            doubleTapCount = Prefs.getInstance(this).getInt("gameBoardDoubleTapUsageCounter", doubleTapCount);
            if(doubleTapCount == 0) {
                showToastRes(R.string.double_tap_to_zoom_in_out, 2500);
                doubleTapCount = 1;
            }
        }
        if (!templatedPuzzle) {
            Prefs.getInstance(this).putString("GameBoardFocusTutorialSeen", "true");
        }
    }

    /**
     * Same icon choice as onFocusClick, driven by the final zoom state.
     */
    private void updateFocusIcon(boolean isFullScreen) {
        if(isFullScreen) {
            focusButton.setImageDrawableResource(R.drawable.ic_filter_center_focus_white_48dp) ;
        } else {
            focusButton.setImageDrawableResource(R.drawable.ic_no_wallpaper_white_48dp) ;
        }
    }

    /**
     * Locking asks for confirmation unless a tutorial is visible or the user opted out. The dialog
     * is built once and reused, and only Positive locks and stores the opt-out. Unlocking is
     * immediate. Either way the board-lock tutorial is marked seen for non-templated puzzles.
     */
    private void onPanLockClick() {
        if(!isPanLocked()) {
            if ((tutorialView == null || tutorialView.getVisibility() != View.VISIBLE)
                    && Prefs.getInstance(this).getBoolean("showPanLockConfirmation", true)) {
                if (panLockDialog == null) {
                    panLockDialog = new PanLockDialog(this, super.getHostContext(),
                            new PanLockDialog.PanLockDialogListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onChoice(String id, boolean dontAskAgain) {
                            if (panLockDialog != null) {
                                if (id.equalsIgnoreCase("Positive")) {
                                    setPanLock(true);
                                    panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
                                    showToastRes(R.string.board_panning_lock_enabled, 2500);
                                    Prefs.getInstance(PuzzlePlayPortraitActivity.this).putString("showPanLockConfirmation", String.valueOf(!dontAskAgain));
                                }
                                panLockDialog.dismiss();
                            }
                        }
                    });
                }
                panLockDialog.show();
            } else {
                trackEvent(50, "button_click");
                setPanLock(true);
                panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
                showToastRes(R.string.board_panning_lock_enabled, 2500);
            }
        } else {
            setPanLock(false);
            trackEvent(50, "button_click");
            panLockButton.setImageDrawableResource(R.drawable.ic_unlock_screen_white_48dp);
            showToastRes(R.string.board_panning_lock_disabled, 2500);
        }
        if (!templatedPuzzle) {
            Prefs.getInstance(this).putString("gameBoardLockTutorialSeen", "true");
        }
    }

    /**
     * No effect until buildUI has found the zoom layout.
     */
    private void setPanLock(boolean locked) {
        if(zoomLayout != null) {
            zoomLayout.setPanLockState(locked);
        }
    }

    /**
     * Runs doBuildPuzzlePieces on a new thread. Any exception is passed to doneCallback on the UI
     * thread as the result object, which buildUI treats as fatal.
     */
    private void buildPuzzlePiecesAsync(final Rect fullRect, final Rect boardRect, final ResultCallback doneCallback) {
        AppLog.logInfo("PuzzlePlayPortraitActivity", "buildPuzzlePieces");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doBuildPuzzlePieces(fullRect, boardRect, doneCallback);
                } catch (Exception ex) {
                    if(doneCallback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doneCallback.onResult(ex);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Shown during loading and hidden again by hideLoading. It needs a description longer than 10
     * characters and a non-mystery puzzle; the artist line needs more than 5 characters. Example:
     * a 6-character description keeps the panel hidden.
     */
    private void showImageInfo() {
        try {
            imageInfoPanel.setVisibility(View.GONE);
            String desc = imageDescription, artist = artistName;
            if (desc != null && desc.length() > 10) {
                if(!mysteryPuzzle) {
                    imageDescLabel.setText(desc);
                    if (artist != null && artist.length() > 5) {
                        imageArtistLabel.setText("By: " + artist);
                    }
                    imageInfoPanel.setVisibility(View.VISIBLE);
                    if (genAiFlag == 1) {
                        genAiLabel.setVisibility(View.VISIBLE);
                    } else {
                        genAiLabel.setVisibility(View.GONE);
                    }
                }
            }
        } catch(Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Credit panel after completion. It shows under the same length rules but has no mystery
     * check, fades in over delay ms, and hides on tap.
     */
    private void showAltImageInfo(long delay) {
        try {
            imageInfoAltPanel.setVisibility(View.GONE);
            String desc = imageDescription, artist = artistName;
            if (desc != null && desc.length() > 10) {
                imageDescAltLabel.setText(desc);
                if (artist != null && artist.length() > 5) {
                    imageArtistAltLabel.setText("By: " + artist);
                }
                Animation myFadeInAnimation = new AlphaAnimation(0f, 1.0f);
                myFadeInAnimation.setDuration(delay);
                imageInfoAltPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        trackEvent(0, "button_click");
                        imageInfoAltPanel.setVisibility(View.GONE);
                    }
                });
                imageInfoAltPanel.startAnimation(myFadeInAnimation);
                imageInfoAltPanel.setVisibility(View.VISIBLE);
                if(genAiFlag == 1) {
                    genAiAltLabel.setVisibility(View.VISIBLE);
                } else {
                    genAiAltLabel.setVisibility(View.GONE);
                }
            }
        } catch(Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Builds the whole game from the launch extras; null extras or any exception here finishes the
     * activity. It needs showLoading to have run first, since dragContainer is used but not looked
     * up here. Piece building runs last, so the board, tray and listeners are wired before any
     * pieces arrive.
     */
    private void buildUI(Bundle extras) {
        AppLog.logInfo("PuzzlePlayPortraitActivity", "buildUI");
        if (extras != null) {
            try {
                adManager = AdManager.getInstance(this);
                mainContainer = findViewById(R.id.pnlMainContainer);
                edgeFilterButton = findViewById(R.id.btnEdgeFilter);
                zoomLayout = findViewById(R.id.zoomableLayout);
                boardView = findViewById(R.id.puzzleBoardView);
                optionsButton = findViewById(R.id.btnOptionsMenu);
                focusButton = findViewById(R.id.btnFocus);
                panLockButton = findViewById(R.id.btnPanLock);
                pieceInventory = findViewById(R.id.pieceInventory);
                previewWindow = findViewById(R.id.pnlPreviewHolder);
                inventoryHolder = findViewById(R.id.pnlInventoryWholeHolder);
                completionHolder = findViewById(R.id.pnlCompletionViewHolder);
                nextPuzzleView = findViewById(R.id.nextPuzzleToPlayView);
                bannerHolder = findViewById(R.id.adViewBannerHolder);
                nativeHolder = findViewById(R.id.adViewNativeHolder);
                toastHolder = findViewById(R.id.pnlCustomToastHolder);
                toastLabel = findViewById(R.id.lblToastMessage);
                tutorialView = findViewById(R.id.puzzleTutorialView);
                speechBubble = findViewById(R.id.speechBubbleBoardView);
                imageInfoPanel = findViewById(R.id.pnlImageInformation);
                imageDescLabel = findViewById(R.id.txtImageDesc);
                imageArtistLabel = findViewById(R.id.txtImageArtist);
                imageInfoAltPanel = findViewById(R.id.pnlImageInformationAlt);
                imageDescAltLabel = findViewById(R.id.txtImageDescAlt);
                imageArtistAltLabel = findViewById(R.id.txtImageArtistAlt);
                genAiLabel = findViewById(R.id.txtImageGenAI);
                genAiAltLabel = findViewById(R.id.txtImageGenAIAlt);
                completionView = findViewById(R.id.completionViewAlt);
                optionsMenuFragment = OptionsMenuFragment.newInstance(super.getHostContext());
                // The options menu is added at runtime into its holder. Later code guards against
                // it being null before this line has run.
                getSupportFragmentManager().beginTransaction().add(R.id.optionsMenuFragmentHolder, optionsMenuFragment).commit();
                puzzleItemJson = extras.getString("puzzleItem", "");
                fromHistory = extras.getBoolean("fromHistory", false);
                templatedPuzzle = extras.getBoolean("templatedPuzzle", false);
                rotatingEnabled = extras.getBoolean("rotationEnabled", false);
                puzzleUuid = extras.getString("puzzleUUID", "");
                metaDataPath = extras.getString("metaDataPath", "");
                puzzleImagePath = extras.getString("puzzleImagePath", "");
                coinAward = extras.getInt("puzzleCoinAward", 0);
                starAward = extras.getInt("puzzleStarAward", 0);
                parseSavedPuzzleInfo(puzzleItemJson);
                // A missing image file leads home after 750 ms through the options menu, or
                // finishes the activity if the menu is absent, without building anything.
                if (!AppLog.fileExists(this, puzzleImagePath)) {
                    AppLog.logInfo("PuzzlePlayPortraitActivity", "puzzle image does NOT exist!");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            logEvent("game_error", "NoPuzzleImage", "NoPuzzleImage");
                            if(optionsMenuFragment != null) {
                                AppLog.logDebug("PuzzlePlayPortraitActivity", "home_request");
                                optionsMenuFragment.goHome();
                            } else {
                                finish();
                            }
                        }
                    }, 750);
                } else {
                    // getContentSize returns zeros before API 28 outside debug builds;
                    // computeInsets then produces the array that both rect builders read.
                    int[] contentSize = AppLog.computeInsets(PuzzlePlayPortraitActivity.this, trayPosition, getContentSize());
                    Rect mainRect = buildFullRect(contentSize);
                    Rect mainFrame = buildBoardRect(contentSize);
                    // With extra board space on, the frame shrinks through calculateExtraRect and
                    // the zoom layout gets the height ratio. Example: frame height 2062 over new
                    // height 1330 gives about 1.55. Without it, or when calculateExtraRect returns
                    // null, the ratio stays 1.
                    if (Prefs.getInstance(this).getBoolean("enableExtraPuzzleBoardSpace", false)) {
                        AppLog.logInfo("PuzzlePlayPortraitActivity", "enableExtraPuzzleBoardSpace->true");
                        Rect newFrame = calculateExtraRect(mainRect, mainFrame);
                        if (newFrame != null) {
                            int topSpace = (mainRect.height() - newFrame.height());
                            int leftSpace = (mainRect.width() - newFrame.width());
                            float heightRatio = (mainFrame.height() * 1f) / newFrame.height();
                            mainFrame = newFrame;
                            zoomLayout.setLayout(heightRatio, mainFrame, topSpace, leftSpace);
                        }
                    } else {
                        AppLog.logInfo("PuzzlePlayPortraitActivity", "enableExtraPuzzleBoardSpace->false");
                        int topSpace = mainRect.height() - mainFrame.height();
                        int leftSpace = mainRect.width() - mainFrame.width();
                        float heightRatio = (mainFrame.height() * 1f) / mainFrame.height();
                        zoomLayout.setLayout(heightRatio, mainFrame, topSpace, leftSpace);
                    }
                    showImageInfo();
                    previewWindow.setup(mainFrame, new PuzzlePreviewWindow.OnPreviewCloseListener() {
                        @Override
                        public void onClose() {
                            onPreviewClosed();
                        }
                    });
                    // dragContainer comes from showLoading. The board and tray below both receive
                    // it, so pieces can move between them.
                    dragContainer.setTrayPosition(trayPosition);
                    boardView.setup(dragContainer, metaDataPath, puzzleImagePath, puzzleUuid,
                            mainRect, mainFrame, rotatingEnabled, new PuzzleBoardView.BoardCallbacks() {
                                @Override
                                public void onRotationHint(int rotationHintCount) {
                                    PuzzlePlayPortraitActivity.this.onRotationHint(rotationHintCount);
                                }

                                @Override
                                public boolean shouldShowHint(PuzzlePiece lastPiece, int itemCount, int totalPieces, boolean idleHint) {
                                    return PuzzlePlayPortraitActivity.this.shouldShowHint(lastPiece, itemCount, totalPieces, idleHint);
                                }
                            });
                    // Templated puzzles log progress on every tray count change, using the sum of
                    // the visible and total counts.
                    pieceInventory.setupTray(dragContainer, metaDataPath, puzzleImagePath, puzzleUuid,
                            rotatingEnabled, trayPosition, new InventoryDragListener.InventoryDragCallback() {
                                @Override
                                public void onDragCountChanged(int visibleItemCount, int allItemsCount) {
                                    onInventoryCountChanged(visibleItemCount, allItemsCount);
                                    if (templatedPuzzle) {
                                        logEvent("templated_game_progress", "drag",
                                                String.valueOf(visibleItemCount + allItemsCount));
                                    }
                                }
                            });
                    // Magic zoom starts from the stored pref (default on); toggleMagicZoom does
                    // not write it back.
                    magicZoomOn = Prefs.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
                    zoomLayout.setOnScaleChangedListener(new ZoomableLayout.OnScaleChangedListener() {
                        @Override
                        public void onScaleChanged(float scale, int localX, int localY, boolean isFinal) {
                            try {
                                onZoomChanged(scale, localX, localY, isFinal);
                            } catch(Exception e) {
                                AppLog.logException(e);
                            }
                        }

                        @Override
                        public void onTouched() {
                            try {
                                updateLockIcon();
                            }catch(Exception e) {
                                AppLog.logException(e);
                            }
                        }
                    });
                    boardView.initBoard();
                    // Once the zoom layout is ready, the board animates to centre over 1000 ms.
                    zoomLayout.setOnZoomReadyListener(new ZoomLayout.OnZoomReadyListener() {
                        @Override
                        public void onZoomReady(ZoomLayout zl, ZoomLayout.ZoomState state) {
                            boardView.animateCentered(1000);
                        }
                    });
                    zoomLayout.setOnDoubleTapListener(new ZoomLayout.OnDoubleTapListener() {
                        @Override
                        public boolean onDoubleTap(ZoomLayout zl, ZoomLayout.ZoomState state) {
                            // Storing 100 marks double tap as used, so onFocusClick stops showing
                            // its double-tap toast.
                            Prefs.getInstance(PuzzlePlayPortraitActivity.this).putString("gameBoardDoubleTapUsageCounter", "100");
                            return false;
                        }
                    });
                    zoomLayout.enableZoom();
                    boardView.attachZoom(zoomLayout, true);
                    boardView.setOnPuzzleBoardCompleteListener(new PuzzleBoardView.OnBoardCompleteListener() {
                        @Override
                        public void onComplete() {
                            onPuzzleCompleted(500, true);
                        }
                    });
                    // Every board save request tries a save and then the one-shot edge-filter
                    // hint.
                    boardView.setOnPuzzleBoardSaveRequestListener(new PuzzleBoardView.OnBoardSaveRequestListener() {
                        @Override
                        public void onSaveRequested() {
                            PuzzlePlayPortraitActivity.this.onSaveRequested(false);
                            showEdgeFilterHint(500);
                        }
                    });
                    // A piece dropped outside any owner goes back into the tray at its index,
                    // unless the board already holds it, which keeps the piece from existing
                    // twice.
                    pieceInventory.setOnItemDragEndWithNoOwnerListener(new PuzzlePieceInventory.OnItemDragEndListener() {
                        @Override
                        public void onItemDragEnd(int index, puzzle.PuzzlePiece item, boolean snapToCorner, boolean notifyListener) {
                            if (boardView != null) {
                                if (boardView.containsPiece(item)) {
                                    AppLog.logInfo("PuzzlePlayPortraitActivity", "This item is already available on the board ..");
                                } else {
                                    if (pieceInventory != null) {
                                        pieceInventory.addItem(index, item, snapToCorner, notifyListener);
                                        AppLog.logInfo("PuzzlePlayPortraitActivity", "setOnItemDragEndWithNoOwnerListener addItem 1");
                                    }
                                }
                            } else {
                                if (pieceInventory != null) {
                                    pieceInventory.addItem(index, item, snapToCorner, notifyListener);
                                    AppLog.logInfo("PuzzlePlayPortraitActivity", "setOnItemDragEndWithNoOwnerListener addItem 2");
                                }
                            }
                        }
                    });
                    // The touch side faces the board: TOP for a bottom tray, RIGHT for a left
                    // tray, LEFT otherwise.
                    GameTouchListener.TouchSide touchSide = GameTouchListener.TouchSide.LEFT;
                    if (trayPosition == TrayPosition.BOTTOM) {
                        touchSide = GameTouchListener.TouchSide.TOP;
                    } else {
                        if (trayPosition == TrayPosition.LEFT) {
                            touchSide = GameTouchListener.TouchSide.RIGHT;
                        }
                    }
                    // Tray touches use the board's on-screen bounds, return released pieces to the
                    // tray, and find pieces under the finger; an empty RectF or null stands in
                    // once the views are gone.
                    pieceInventory.setOnTouchListener(new GameTouchListener(this, touchSide, new GameTouchListener.TouchCallbacks() {
                        @Override
                        public RectF getBoardBounds() {
                            if (boardView != null) {
                                int[] itemLoc = new int[2];
                                boardView.getLocationOnScreen(itemLoc);
                                int x = itemLoc[0];
                                int y = itemLoc[1];
                                return new RectF(x, y, x + boardView.getWidth(), y + boardView.getHeight());
                            } else {
                                return new RectF();
                            }
                        }

                        @Override
                        public void onPieceReleased(DraggablePiece draggableItem, int touchId) {
                            if (draggableItem != null && pieceInventory != null) {
                                draggableItem.returnToTray(draggableItem.index, trayPosition, touchId);
                            }
                        }

                        @Override
                        public DraggablePiece pickPieceAt(MotionEvent e) {
                            if (pieceInventory != null) {
                                return pieceInventory.findPieceAt(e.getX(), e.getY());
                            }
                            return null;
                        }
                    }));
                    backgroundDialog = new BackgroundThemeDialog(this, trayPosition, new BackgroundThemeDialog.BackgroundThemeListener() {
                        @Override
                        public void onThemeSelected(BackgroundTheme theme) {
                            if (theme != null) {
                                applyBackgroundTheme(theme);
                            }
                        }
                    });
                    // The saved theme is applied directly here, without the analytics call that
                    // applyBackgroundTheme makes.
                    BackgroundTheme currentBackgroundTheme = backgroundDialog.getSelectedTheme();
                    if (boardView != null && pieceInventory != null) {
                        boardView.setTheme(currentBackgroundTheme.getBoardColor(), currentBackgroundTheme.getBoardAlpha());
                        pieceInventory.setInventoryBackgroundImage(currentBackgroundTheme.getInventoryImage());
                    }
                    musicDialog = new BackgroundMusicDialog(this, new BackgroundMusicDialog.MusicDialogListener() {
                        @Override
                        public void onMusicOff() {
                            toggleBackgroundMusic();
                        }

                        @Override
                        public void onMusicSelected(String id) {
                            if (id != null) {
                                applyBackgroundMusic(id);
                            }
                        }
                    });
                    optionsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onOptionsMenuClick();
                        }
                    });
                    focusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                onFocusClick();
                            } catch (Exception e) {
                                AppLog.logException(e);
                            }
                        }
                    });
                    panLockButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                onPanLockClick();
                            } catch (Exception e) {
                                AppLog.logException(e);
                            }
                        }
                    });
                    edgeFilterButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            toggleEdgeFilter();
                        }
                    });
                    // On API 35 and above the main container's margins follow the system bar
                    // insets, and the insets are consumed so child views do not apply them again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        ViewCompat.setOnApplyWindowInsetsListener(mainContainer, new OnApplyWindowInsetsListener() {
                            @Override
                            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
                                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                                mlp.leftMargin = insets.left;
                                mlp.bottomMargin = insets.bottom;
                                mlp.topMargin = insets.top;
                                mlp.rightMargin = insets.right;
                                view.setLayoutParams(mlp);
                                return WindowInsetsCompat.CONSUMED;
                            }
                        });
                    }
                    // Runs on the UI thread. A Boolean true continues the start-up flow, and an
                    // Exception is logged and finishes the activity. The zoom layout returns to
                    // its default scale whether or not the board reports ready.
                    buildPuzzlePiecesAsync(mainRect, mainFrame, new ResultCallback() {
                        @Override
                        public void onResult(Object data) {
                            if (!(data instanceof Exception)) {
                                if ((Boolean) data) {
                                    AppLog.logDebug("PuzzlePlayPortraitActivity", "buildPuzzlePieces callback");
                                    boolean boardReady = boardView.isBoardReady();
                                    if (boardReady) {
                                        zoomLayout.zoomToDefault(true);
                                    } else {
                                        zoomLayout.zoomToDefault(true);
                                    }
                                    hideLoading();
                                    // A restored, already complete puzzle shows completion
                                    // instead, so the start-up extras below are skipped.
                                    boolean alreadyCompleted = checkAlreadyCompleted();
                                    if (!alreadyCompleted) {
                                        // Start-up order: the background picture fades after 1200
                                        // ms, the tutorial follows at 2000 ms, then start
                                        // analytics, side ads and the interstitial and rewarded
                                        // requests.
                                        fadeOutBackground(1200);
                                        scheduleTutorial(2000, false);
                                        logGameStart();
                                        loadAds();
                                        requestInterstitial();
                                    }
                                }
                            } else {
                                AppLog.logException((Exception) data);
                                finish();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                AppLog.logException(e);
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Status messages are toasts lasting 4500 ms.
     */
    public void showStatusRes(int mResource) {
        showStatusText(getResources().getString(mResource));
    }

    public void showStatusText(String message) {
        showToast(message, 4500);
    }

    /**
     * Ignored before completion; afterwards the message goes to the completion view.
     */
    @Override
    public void setCompletionMessage(String message) {
        try {
            if(puzzleCompleted && completionView != null) {
                completionView.setMessage(message);
            }
        } catch(Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Builds the dialog on the UI thread whatever thread the caller is on.
     */
    @Override
    public void showDialog(final String header, final String message, final ResultCallback callback) {
        if(isMainThread()) {
            showMessage(header, message, callback);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessage(header, message, callback);
                }
            });
        }
    }

    @Override
    public void showToastRes(int mResource, long duration) {
        showToast(getResources().getString(mResource), duration);
    }

    /**
     * Like showDialog, it moves to the UI thread when needed, since displayToast touches views.
     */
    @Override
    public void showToast(final String message, final long duration) {
        if (isMainThread()) {
            displayToast(message, duration);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayToast(message, duration);
                }
            });
        }
    }

    /**
     * Each action is tested on its own, so one value runs one handler. TUTORIAL passes true, which
     * sends showTutorial to the intro path. Any exception is logged so a menu action cannot crash
     * the game.
     */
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
                togglePreview();
            }
            if(action == GameAction.GHOST_IMAGE) {
                toggleGhostImage();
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
                showTutorial(true);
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
        }catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Type 1 shows for 5000 ms; any other type for 4000 ms.
     */
    @Override
    public void showTimedToast(String text, int type) {
        long duration = 4000;
        try {
            if (type == 1) {
                duration = 5000;
            }
            showToast(text, duration);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Back is ignored while loading and while a piece is being dragged. With the menu present it
     * asks to confirm exit; otherwise the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (!loadingPuzzle) {
            if(optionsMenuFragment != null) {
                if(dragContainer != null && dragContainer.isDragging()) {
                    AppLog.logDebug("PuzzlePlayPortraitActivity", "no back button while dragging.");
                } else {
                    optionsMenuFragment.confirmExit(true, true);
                    AppLog.logDebug("PuzzlePlayPortraitActivity", "onBackPressed 1");
                }
            } else {
                super.onBackPressed();
                AppLog.logDebug("PuzzlePlayPortraitActivity", "onBackPressed 2");
            }
        }
    }

    /**
     * If canStart refuses, no layout is set and nothing else runs. A bundle marked completed
     * returns home after 200 ms, as logged, to handle pending rewards there. Otherwise buildUI
     * runs 300 ms later with the launch extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!canStart()) {
            return;
        }
        setContentView(R.layout.activity_puzzle_play_portrait);
        AppLog.logDebug("PuzzlePlayPortraitActivity", "inventory_alignment -> " + "portrait");
        AppLog.logInfo("PuzzlePlayPortraitActivity", "onCreate");
        showLoading();
        if (savedInstanceState != null &&
                savedInstanceState.getBoolean("PuzzleCompletedSavedState", false)) {
            AppLog.logDebug("PuzzlePlayPortraitActivity", "returning To Already Completed Puzzle");
            AppLog.logInfo("PuzzlePlayPortraitActivity", "Going back to home screen to handle any pending rewards there");
            navigateBackToHome(200);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    buildUI(getIntent().getExtras());
                }
            }, 300);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.logInfo("PuzzlePlayPortraitActivity", "onDestroy");
        // Runs before anything is released, while both views still exist to check and save.
        checkSaveProgress();
        if (puzzleCompleted) {
            if (completionView != null) {
                completionView.logClose("onDestroy");
                completionView.setMessage("destroy");
            }
        } else {
            if (templatedPuzzle) {
                logEvent("templated_game_skipped", "onDestroy", "PuzzleNotCompleted");
            }
        }
        // Clearing loadingPuzzle makes a still-running build stop at its next check, without
        // calling back.
        loadingPuzzle = false;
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
        if(pieceInventory != null) {
            pieceInventory.release();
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
        // Drops every delayed tutorial, hint, check and navigation runnable before the references
        // below are nulled.
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // The nulled fields make any later callback's null checks skip work.
        previewWindow = null;
        boardView = null;
        pieceInventory = null;
        musicDialog = null;
        backgroundDialog = null;
        completionView = null;
        nextPuzzleView = null;
        nextPuzzles = null;
        // Pending pref writes are committed last, after checkSaveProgress and the releases have
        // written theirs.
        if (Prefs.needsSave()) {
            Prefs.getInstance(this).commit();
        }
    }

    /**
     * Pausing the board and then saving with reloaded true stores progress whenever the activity
     * leaves the foreground, subject to the onSaveRequested guards.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();
            AppLog.logInfo("PuzzlePlayPortraitActivity", "onPause");
            if(boardView != null) {
                boardView.pause();
                onSaveRequested(true);
            }
            if(adManager != null) {
                adManager.pause();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppLog.logInfo("PuzzlePlayPortraitActivity", "onRestart");
    }

    /**
     * Resumes the board and ads, then checks again whether the game is near its end and ads should
     * preload.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppLog.logInfo("PuzzlePlayPortraitActivity", "onResume 1");
        if(boardView != null) {
            boardView.resume();
            AppLog.logInfo("PuzzlePlayPortraitActivity", "onResume 2");
        }
        if(adManager != null) {
            adManager.resume();
            AppLog.logInfo("PuzzlePlayPortraitActivity", "onResume 3");
            maybeLoadAds();
            AppLog.logInfo("PuzzlePlayPortraitActivity", "onResume 4");
        }
    }

    /**
     * Only a completed puzzle adds the flag, and onCreate reads it to go home instead of
     * rebuilding the game.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLog.logDebug("PuzzlePlayPortraitActivity", "onSaveInstanceState");
        if(puzzleCompleted) {
            AppLog.logDebug("PuzzlePlayPortraitActivity", "PuzzleCompletedSavedState -> true");
            outState.putBoolean("PuzzleCompletedSavedState", true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLog.logInfo("PuzzlePlayPortraitActivity", "onStop");
    }
}
