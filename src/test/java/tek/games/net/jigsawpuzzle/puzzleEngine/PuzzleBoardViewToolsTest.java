/*
 * Robolectric tests with native graphics, on a 1280 by 800 dp screen, exercise PuzzleBoardView's
 * helper features through a BoardRig: sweeping loose pieces back to the tray, scattering the tray
 * over an area, auto-play to completion, hint choice, the ghost background preview, the preview
 * bitmap and background music. Each test builds its own rig and collects callback values in
 * results. Timed work only moves when a test advances the main looper by hand. Drawing checks
 * render the whole board into a bitmap and compare single pixels before and after a change.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import puzzle.PuzzlePiece;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;
import tek.games.net.jigsawpuzzle.ui.components.zoomable.ZoomLayout;
import util.Prefs;
import util.PuzzleAssets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp")
public class PuzzleBoardViewToolsTest {
    /**
     * Receives every value a board callback hands back (passed as results::add), so a test can
     * check both the values and their order; JUnit makes a new instance for each test, so the list
     * starts empty.
     */
    private final List<Object> results = new ArrayList<>();

    /**
     * rig.place takes an offset from the piece's own place, so subtracting the union rect's corner
     * turns an absolute top-left into that offset: a piece whose rect starts at left 120 and is
     * put at 100 gets an offset of -20.
     */
    private static void putAt(BoardRig rig, PuzzlePiece piece, int left, int top) {
        rig.place(piece, left - piece.getUnionRect().left, top - piece.getUnionRect().top);
    }

    @Test
    public void sweepReturnsLoosePiecesAndKeepsJoinedAndLockedOnes() throws Exception {
        BoardRig rig = new BoardRig(false);
        rig.tray(5, 6, 0, 3, 10, 11);
        // Pieces 5 and 6 get the same offset, so they stay joined as one item, which the sweep has
        // to leave on the board.
        rig.place(rig.piece(5), 60, 60);
        rig.place(rig.piece(6), 60, 60);
        // An offset of 0, 0 is piece 0's own place, so it counts as placed and is not loose.
        rig.place(rig.piece(0), 0, 0);
        putAt(rig, rig.piece(3), 100, 350);
        putAt(rig, rig.piece(10), 600, 20);
        // Events from the placements are dropped so that only what the sweep itself reports is
        // checked.
        rig.events.clear();
        // The callback gets a single list holding every loose piece, which here means pieces 3 and
        // 10 in that order.
        rig.board.collectItems(results::add, false, TrayPosition.RIGHT);
        assertEquals(Arrays.asList(Arrays.asList(rig.piece(3), rig.piece(10))), results);
        // The two items left are the 5 and 6 group and piece 0.
        assertEquals(2, rig.board.getItemCount());
        assertTrue(rig.board.containsPiece(rig.piece(0)) && rig.board.containsPiece(rig.piece(6)));
        assertFalse(rig.board.hasLoosePieces());
        assertEquals(Arrays.asList("save"), rig.events);
        // The raw cast is needed because results holds plain Objects; the swept pieces go after
        // 11, the only piece still in the tray.
        rig.tray.addPieces((ArrayList) results.get(0));
        assertEquals(Arrays.asList(rig.piece(11), rig.piece(3), rig.piece(10)), rig.tray.getPieceList());
    }

    @Test
    public void scatterLaysTheTrayOutInsideTheArea() throws Exception {
        BoardRig rig = new BoardRig(false);
        rig.tray.initPieces(rig.pieces, rig.activity);
        Rect area = new Rect(100, 50, 600, 500);
        // Every tray piece moves onto the board, and each piece's centre lands inside area; the
        // tray ends empty.
        rig.board.attachTray(rig.tray.getPieceList(), area, TrayPosition.RIGHT);
        // Lets the looper run the posted work, which includes the save checked below.
        rig.idle();
        assertEquals(0, rig.tray.getAllItemsCount());
        assertEquals(12, rig.board.getItemCount());
        for (PuzzlePiece piece : rig.pieces) {
            assertTrue(piece.getIds(), area.contains(piece.getBounds().centerX(), piece.getBounds().centerY()));
        }
        assertTrue(rig.events.contains("save"));
    }

    @Test
    public void autoPlayCompletesTheSmallPuzzle() throws Exception {
        BoardRig rig = new BoardRig(false);
        rig.tray.initPieces(rig.pieces, rig.activity);
        rig.board.attachTray(rig.tray.getPieceList(), PuzzleAssets.BOARD, TrayPosition.RIGHT);
        // autoPlay runs on its own thread and posts its steps through a main-looper Handler.
        Thread player = new Thread(() -> rig.board.autoPlay(new Handler(Looper.getMainLooper()), false));
        player.start();
        // Robolectric's main looper only moves when told to, so the test keeps advancing it in 100
        // ms steps while the player thread lives; otherwise the posted steps would never run.
        while (player.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        rig.idle();
        assertEquals(1, rig.count("complete"));
        // All 12 pieces end up inside one item, the finished picture.
        assertEquals(1, rig.board.getItemCount());
        assertEquals(12, rig.board.getItemInnerCount());
    }

    @Test
    public void hintsPickTheRightPieceAndTellWhetherTheyShowed() throws Exception {
        BoardRig rig = new BoardRig(false);
        ZoomLayout view = new ZoomLayout(rig.activity, null);
        view.layout(0, 0, 400, 300);
        rig.board.attachZoom(view, true);
        Rect area = view.getArea();
        rig.tray(3, 10, 0);
        // With no piece there is nothing to hint, and the callback gets false.
        rig.board.hintPiece(null, TrayPosition.RIGHT, 250, results::add);
        // zoomed out, the visible area starts left of the board: a tray piece's image sets out
        // from there, not at its place
        ZoomLayout wide = new ZoomLayout(rig.activity, null);
        wide.setLayout(1f, new Rect(0, 0, 600, 700), 0, 0);
        wide.layout(0, 0, 400, 300);
        wide.fitCenter(false);
        rig.board.attachZoom(wide, true);
        Rect place = rig.piece(3).getUnionRect();
        // Pixel at piece 3's place before the hint, to show below that the hint image does not
        // start there.
        int bare = pixel(rig, place.centerX(), place.centerY());
        rig.board.hintPiece(rig.piece(3), TrayPosition.LEFT, 250, results::add);
        assertEquals(bare, pixel(rig, place.centerX(), place.centerY()));
        // The first false comes from the null hint; the true comes from the tray hint on piece 3.
        assertEquals(Arrays.asList(false, true), results);
        rig.board.attachZoom(view, true);

        // Piece 3 lies just inside the visible area, piece 10 past its bottom-right corner, and
        // piece 0 at its own place.
        putAt(rig, rig.piece(3), area.left + 10, area.top + 10);
        putAt(rig, rig.piece(10), area.right + 100, area.bottom + 100);
        rig.place(rig.piece(0), 0, 0);
        assertSame(rig.piece(10), rig.board.getLastIncorrectlyPlacedPuzzlePiece());
        assertSame(rig.piece(3), rig.board.getLastLoosePuzzlePieceInVisibleArea());
        assertSame(rig.piece(10), rig.board.getLastLoosePuzzlePieceInPlayArea());

        results.clear();
        // Piece 0 is already placed, so its hint reports false, while the hint on loose piece 10
        // reports true and starts it pulsing.
        rig.board.hintPiece(rig.piece(0), TrayPosition.RIGHT, 250, results::add);
        rig.board.showPieceHint(rig.piece(10), 200, true, results::add);
        assertEquals(Arrays.asList(false, true), results);
        assertTrue(rig.piece(10).isPulseRunning());

        // The idle hint goes to piece 3, the loose piece in view, and logs an event naming it.
        rig.board.showIdleHint();
        assertTrue(rig.events.contains("hint 3 3 3 true"));
        assertTrue(rig.piece(3).isPulseRunning());

        // A sweep with no callback clears the stored piece reference but keeps its ids as text.
        rig.board.collectItems(null, false, TrayPosition.RIGHT);
        assertNull(rig.board.getLastIncorrectlyPlacedPuzzlePiece());
        assertEquals("10", rig.board.getLastIncorrectlyPlacedPuzzlePieceIds());
    }

    /**
     * A fresh 1000 by 700 bitmap on each call, so each reading shows only the board as it is drawn
     * now.
     */
    private static int pixel(BoardRig rig, int x, int y) {
        Bitmap shot = Bitmap.createBitmap(1000, 700, Bitmap.Config.ARGB_8888);
        rig.board.draw(new Canvas(shot));
        return shot.getPixel(x, y);
    }

    @Test
    public void ghostImageShowsFadesAndHides() throws Exception {
        BoardRig rig = new BoardRig(false);
        rig.tray.initPieces(rig.pieces, rig.activity);
        rig.board.setTheme("#204080", 255);
        // The same colour as the theme string, with full alpha.
        int board = 0xFF204080;
        assertEquals(board, pixel(rig, 500, 350));

        rig.board.showBackgroundPreview(200, 2);
        assertTrue(rig.board.isBackgroundPreviewVisible());
        int shown = pixel(rig, 500, 350);
        assertNotEquals(board, shown);
        // A corner pixel stays the board colour: the preview covers only part of the board.
        assertEquals(board, pixel(rig, 5, 5));
        rig.board.hideBackgroundPreview(0L);
        assertFalse(rig.board.isBackgroundPreviewVisible());
        assertEquals(board, pixel(rig, 500, 350));

        // Fades the preview in over 900 ms up to alpha 200, the alpha of the shown pixel above; it
        // starts fully transparent.
        rig.board.fadeInBackgroundPreview(900L, 200);
        assertTrue(rig.board.isBackgroundPreviewVisible());
        assertEquals(board, pixel(rig, 500, 350));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        // Halfway through, at 450 ms, the alpha is near 100, so the pixel lies between the board
        // and the full preview.
        int half = pixel(rig, 500, 350);
        assertTrue(half != board && half != shown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shown, pixel(rig, 500, 350));
        rig.board.setBackgroundPreviewAlpha(100);
        // Setting alpha 100 by hand gives the same pixel as the halfway point of the fade.
        assertEquals(half, pixel(rig, 500, 350));
        // The view reports hidden at once, while the picture takes the full 900 ms to fade away.
        rig.board.hideBackgroundPreview(900L);
        assertFalse(rig.board.isBackgroundPreviewVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(board, pixel(rig, 500, 350));
    }

    @Test
    public void previewBitmapPicturesTheTargetArea() throws Exception {
        BoardRig rig = new BoardRig(false);
        rig.tray.initPieces(rig.pieces, rig.activity);
        // Rendered at a quarter of the 900 by 620 size, so 225 by 155.
        Bitmap preview = rig.board.renderPreview(4);
        assertEquals(900 / 4, preview.getWidth());
        assertEquals(620 / 4, preview.getHeight());
        Rect image = new Rect(rig.piece(0).getUnionRect());
        image.union(rig.piece(11).getUnionRect());
        // The offsets are the top-left of the union of the first and last pieces' rects, divided
        // by the given factor, 5 here.
        assertEquals(Arrays.toString(new int[] { image.left / 5, image.top / 5 }), Arrays.toString(rig.board.getPreviewOffsets(5)));
        assertNotEquals(preview.getPixel(2, 2), preview.getPixel((image.centerX() - 50) / 4, (image.centerY() - 40) / 4));
    }

    @Test
    public void musicPlaysTheChosenTrackWhenTheSettingIsOn() throws Exception {
        BoardRig rig = new BoardRig(false);
        // Registers the raw track with a 1000 ms duration so ShadowMediaPlayer can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rig.activity,
                Uri.parse("android.resource://" + rig.activity.getPackageName() + "/" + R.raw.music_bright)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // No track is chosen yet, so preparing reports false; once MUSIC_NAME_KEY names the track
        // it reports true.
        rig.board.prepareMusic(results::add);
        rig.idle();
        Prefs.getInstance(rig.activity).putString(PuzzleBoardView.MUSIC_NAME_KEY, "music_bright");
        rig.board.prepareMusic(results::add);
        rig.idle();
        assertEquals(Arrays.asList(false, true), results);
        rig.board.playMusic();
        assertTrue(rig.board.isMusicPlaying());
        rig.board.pause();
        assertFalse(rig.board.isMusicPlaying());
        rig.board.resume();
        assertTrue(rig.board.isMusicPlaying());
        // Preparing again with no callback stops the playing track.
        rig.board.prepareMusic(null);
        assertFalse(rig.board.isMusicPlaying());
        // With the music setting off, playMusic starts nothing.
        Prefs.getInstance(rig.activity).putString("isInGameBackgroundMusicOn", "false");
        rig.board.playMusic();
        rig.idle();
        assertFalse(rig.board.isMusicPlaying());
        rig.board.release();
        assertFalse(rig.board.isBoardReady());
    }
}
