/*
 * Plays the small 12-piece puzzle through BoardRig with real touch events and checks both what the
 * board and tray show and what they report. The tests cover picking pieces up from each tray side,
 * returning them, and dropping them while zoomed. They also cover joining neighbours, locking,
 * turning on a rotating puzzle, the play clock, completing the puzzle, tray filters, and saving
 * and restoring across a fresh rig. Saved state is written by flushState and read by whichever rig
 * is built next.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import puzzle.PuzzlePiece;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp")
public class PuzzleBoardViewTest {

    @Test
    public void trayPieceIsDraggedOntoTheBoardOrBackToTheTray() throws Exception {
        BoardRig rig = new BoardRig(false);
        rig.tray.initPieces(rig.pieces, rig.activity);
        rig.idle();

        // a move along the strip scrolls it and picks nothing up
        rig.touch(MotionEvent.ACTION_DOWN, 1150, 650);
        // A 200 px drag along the vertical strip scrolls it by exactly 200.
        rig.touch(MotionEvent.ACTION_MOVE, 1150, 450);
        assertEquals(200, rig.tray.getScrollY());
        assertFalse(rig.container.isDragging());
        rig.touch(MotionEvent.ACTION_UP, 1150, 450);
        rig.tray.scrollTo(0, 0);

        // towards the board: the piece leaves the tray and follows the finger
        PuzzlePiece first = rig.piece(0);
        rig.touch(MotionEvent.ACTION_DOWN, 1150, 50);
        // A 40 px step towards the board picks up piece 0, so the tray drops to 11 items while the
        // piece is being dragged.
        rig.touch(MotionEvent.ACTION_MOVE, 1110, 50);
        assertTrue(rig.container.isDragging());
        assertEquals(11, rig.tray.getAllItemsCount());
        first.setTrayDragOffset(TrayPosition.RIGHT);
        int offsetX = first.getDragOffsetX(), offsetY = first.getDragOffsetY();
        rig.touch(MotionEvent.ACTION_MOVE, 600, 500);
        rig.touch(MotionEvent.ACTION_UP, 600, 500);
        rig.idle();
        assertFalse(rig.container.isDragging());
        assertSame(first, rig.board.getPieceAt(0));
        // Unzoomed, the board sits at screen (0, 0), so the piece's top-left equals the release
        // point minus the drag offset.
        assertEquals(600 - offsetX, first.getLeft());
        assertEquals(500 - offsetY, first.getTop());
        // Dropping the piece logs the tray count, one save and a first, non-idle hint check with
        // counter 1 out of 12 pieces.
        assertTrue(rig.events.containsAll(Arrays.asList("count 11 of 11", "save", "hint 0 1 12 false")));

        // released between board and tray, or over the tray: back at its place in the tray
        rig.dragFirst(1050, 300);
        rig.dragFirst(1150, 400);
        assertEquals(11, rig.tray.getAllItemsCount());
        assertSame(rig.piece(1), rig.tray.getAdapter().getItems().get(0));
        assertEquals(1, rig.board.getItemCount());
        // Sending a piece back to the tray logs no save; only the earlier drop did.
        assertEquals(1, rig.count("save"));

        // zoomed in twice with board point (200, 100) at the zoom layout's top-left
        rig.board.setPivotX(0);
        rig.board.setPivotY(0);
        rig.board.setScaleX(2f);
        rig.board.setScaleY(2f);
        rig.board.setTranslationX(-400);
        rig.board.setTranslationY(-200);
        // The container is told about the zoom directly, as the zoom listener would do in the
        // game.
        rig.container.updateZoom(2f, 200, 100);
        PuzzlePiece second = rig.piece(1);
        second.setTrayDragOffset(TrayPosition.RIGHT);
        offsetX = second.getDragOffsetX();
        offsetY = second.getDragOffsetY();
        rig.dragFirst(600, 500);
        // Screen x 600 is 300 board pixels past board x 200 at scale 2, so the piece lands at 500
        // minus its offset; y likewise gives 100 + 250.
        assertEquals(200 + 300 - offsetX, second.getLeft());
        assertEquals(100 + 250 - offsetY, second.getTop());
    }

    @Test
    public void bottomAndLeftTraysSendPiecesTowardsTheBoard() throws Exception {
        BoardRig rig = new BoardRig(false, TrayPosition.BOTTOM);
        rig.tray.initPieces(rig.pieces, rig.activity);
        rig.idle();
        // The bottom tray spans y 700 to 800; a horizontal 200 px move scrolls it sideways by 200.
        rig.touch(MotionEvent.ACTION_DOWN, 650, 750);
        rig.touch(MotionEvent.ACTION_MOVE, 450, 750);
        assertEquals(200, rig.tray.getScrollX());
        rig.touch(MotionEvent.ACTION_UP, 450, 750);
        rig.tray.scrollTo(0, 0);

        // The bottom rig is reused after its scroll check, and a left rig is built new; both must
        // drop onto the board the same way.
        for (BoardRig side : new BoardRig[] { rig, new BoardRig(false, TrayPosition.LEFT) }) {
            // Refilling with 0 and 1 makes piece 0 the first item.
            side.tray(0, 1);
            side.place(side.piece(0), 100, 100);
            assertEquals(side.piece(0).getUnionRect().left + 100, side.piece(0).getLeft());
            assertEquals(side.piece(0).getUnionRect().top + 100, side.piece(0).getTop());
            assertEquals(1, side.tray.getAllItemsCount());
        }
    }

    @Test
    public void neighboursJoinAndOtherPiecesDoNot() throws Exception {
        BoardRig rig = new BoardRig(false);
        rig.tray(5, 6, 0);
        // Piece 5 lands 60 px off its place, far enough that it is not snapped.
        rig.place(rig.piece(5), 60, 60);
        // a little off: it still fits piece 5 and snaps beside it
        rig.place(rig.piece(6), 70, 52);
        // The two joined into one board item holding two pieces.
        assertEquals(1, rig.board.getItemCount());
        PuzzlePiece group = rig.board.getPieceAt(0);
        assertEquals("5|6", group.getIds());
        assertEquals(2, rig.board.getItemInnerCount());
        Rect places = new Rect(rig.piece(5).getUnionRect());
        places.union(rig.piece(6).getUnionRect());
        // The group keeps piece 5's 60 px offset; only piece 6 moved to fit beside it.
        assertEquals(places.left + 60, group.getLeft());
        assertEquals(places.top + 60, group.getTop());
        // The group's place is the union of its members' places.
        assertEquals(places, group.getUnionRect());

        // piece 0 touches piece 5 only at a corner: no join
        rig.place(rig.piece(0), 60, 60);
        // Piece 0 stays its own item, so the board holds the group and piece 0.
        assertEquals(2, rig.board.getItemCount());
        assertTrue(rig.board.containsPiece(rig.piece(0)) && rig.board.containsPiece(rig.piece(6)));
        assertTrue(rig.board.hasLoosePieces());
    }

    @Test
    public void edgePieceLocksInPlaceAndInnerPieceStaysLoose() throws Exception {
        BoardRig rig = new BoardRig(false);
        rig.tray(0, 5);
        PuzzlePiece edge = rig.piece(0);
        // Dropped 12 px right and 10 px up of its place, the edge piece is snapped exactly into
        // place and locked.
        rig.place(edge, 12, -10);
        assertTrue(edge.isLocked());
        assertEquals(edge.getUnionRect().left, edge.getLeft());
        assertEquals(edge.getUnionRect().top, edge.getTop());
        assertFalse(rig.board.hasUnlockedItems());
        // A drag of 200 px leaves a locked piece where it is.
        rig.dragOnBoard(edge, 200, 200);
        assertEquals(edge.getUnionRect().left, edge.getLeft());

        PuzzlePiece inner = rig.piece(5);
        // Even dropped exactly at its place, the inner piece stays loose and can still be moved.
        rig.place(inner, 0, 0);
        assertFalse(inner.isLocked());
        assertTrue(rig.board.hasUnlockedItems());
        rig.dragOnBoard(inner, 150, 100);
        assertEquals(inner.getUnionRect().left + 150, inner.getLeft());
        // After the inner piece is dragged off its place, its id is reported as the last
        // incorrectly placed one.
        assertEquals("5", rig.board.getLastIncorrectlyPlacedPuzzlePieceIds());
    }

    @Test
    public void tapTurnsAPieceOfARotatingPuzzle() throws Exception {
        // Pieces of a rotating puzzle come with angles already set; the test uses the first one
        // turned by 90.
        BoardRig rig = new BoardRig(true);
        PuzzlePiece turned = null;
        for (PuzzlePiece piece : rig.pieces) {
            if (piece.getAngle() == 90 && turned == null) {
                turned = piece;
            }
        }
        // The turned piece goes first into the tray, followed by piece 1 if the turned piece is 0,
        // otherwise piece 0.
        rig.tray(Integer.parseInt(turned.getIds()), turned == rig.piece(0) ? 1 : 0);
        rig.place(turned, 0, 0);
        assertTrue(rig.events.contains("rotationHint 1"));
        // saved turned, and turned so again on resume, whatever angle the fresh pieces have
        rig.board.flushState();
        BoardRig again = new BoardRig(true);
        again.board.countMatches(again.pieces);
        assertEquals(90, again.board.getPieceAt(0).getAngle());
        for (int angle : new int[] { 180, 270, 0 }) {
            // A drag of zero is a tap, and each tap adds 90 degrees: 90 becomes 180, then 270,
            // then wraps to 0.
            rig.dragOnBoard(turned, 0, 0);
            assertEquals(angle, turned.getAngle());
        }
        // Four saves: one for the drop and one for each of the three turns.
        assertEquals(4, rig.count("save"));
        assertTrue(rig.events.contains("rotationHint 3"));
        assertFalse(rig.events.contains("rotationHint 4"));
    }

    @Test
    public void smallPuzzleIsPlayedToCompletionByTouch() throws Exception {
        BoardRig rig = new BoardRig(false);
        rig.tray.initPieces(rig.pieces, rig.activity);
        rig.idle();
        assertTrue(rig.board.isBoardReady());
        long played = rig.board.getGamePlayDuration();
        // While paused, 10 virtual seconds add nothing to the play time; after resume, 2 seconds
        // add exactly 2000 ms.
        rig.board.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(played, rig.board.getGamePlayDuration());
        rig.board.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(played + 2000, rig.board.getGamePlayDuration());

        // one piece dropped astray, then moved to its place on the board
        rig.place(rig.piece(0), 150, 200);
        rig.dragOnBoard(rig.piece(0), -150, -200);
        assertTrue(rig.piece(0).isLocked());
        for (int id = 1; id < 12; id++) {
            // The puzzle must not count as complete before the last piece is placed.
            assertFalse(rig.board.isCompleted());
            rig.place(rig.piece(id), 0, 0);
        }
        // Completion is reported once, and all 12 pieces form one board item with an empty tray.
        assertEquals(1, rig.count("complete"));
        assertTrue(rig.board.isCompleted());
        assertEquals(1, rig.board.getItemCount());
        assertEquals(12, rig.board.getItemInnerCount());
        assertEquals(0, rig.tray.getAllItemsCount());
    }

    @Test
    public void trayFiltersAndCounts() throws Exception {
        BoardRig rig = new BoardRig(false);
        rig.tray.initPieces(rig.pieces, rig.activity);
        rig.idle();
        // Ten of the twelve pieces are edge pieces.
        assertEquals(10, rig.tray.getEdgeItemsCount());

        // With the edge filter on, the two other pieces are hidden and the tray reports 10 of 12.
        rig.tray.setEdgeFilter(true, true);
        assertEquals(10, rig.tray.getVisibleItemsCount());
        assertEquals(2, rig.tray.getHiddenItemsCount());
        assertTrue(rig.events.contains("count 10 of 12"));
        // Coordinates are tray-local; x 150 lies past the 100 px-wide tray, so nothing is found
        // there.
        assertSame(rig.piece(4), rig.tray.findPieceAt(50, 450).piece);
        assertNull(rig.tray.findPieceAt(150, 50));

        rig.tray.setEdgeFilter(false, false);
        // The box filter keeps only pieces whose places fall in the left half of the board, in
        // their tray order.
        rig.tray.setBoundingBoxInventoryFilter(new Rect(0, 0, 500, 700));
        assertTrue(rig.tray.isBoundingBoxFilterOn());
        assertEquals(Arrays.asList(rig.piece(0), rig.piece(1), rig.piece(4), rig.piece(5), rig.piece(8), rig.piece(9)),
                rig.tray.getAdapter().getItems());
        // Point (50, 650) lies below the six filtered items, so it finds nothing.
        assertNull(rig.tray.findPieceAt(50, 650));
        // The test expects "3|9" with true to give piece 9, which is in the filtered list, and "3"
        // with false to give piece 3, which is not.
        assertSame(rig.piece(9), rig.tray.findByIds("3|9", true));
        assertSame(rig.piece(3), rig.tray.findByIds("3", false));
        assertSame(rig.piece(0), rig.tray.findFirstVisible(true));

        // Removing item 0 removes piece 0, leaving 11 pieces in the tray.
        rig.tray.getAdapter().removeItem(0, true);
        assertFalse(rig.tray.isPieceInInventory(rig.piece(0)));
        assertEquals(11, rig.tray.getAllInnerItemsCount());
        // Passing null turns the box filter off, so all 11 remaining pieces show again.
        rig.tray.setBoundingBoxInventoryFilter(null);
        assertEquals(11, rig.tray.getVisibleItemsCount());
        rig.tray.clearInventory();
        // Clearing the tray reports 0 shown of 0.
        assertTrue(rig.events.contains("count 0 of 0"));
    }

    @Test
    public void boardAndTrayAreSavedAndReloaded() throws Exception {
        BoardRig rig = new BoardRig(false);
        rig.tray(5, 6, 0, 1, 2, 3, 4, 7, 8, 9, 10, 11);
        // Pieces 5 and 6 both land 60 px off and join; piece 0 lands 5 px off and locks in place.
        rig.place(rig.piece(5), 60, 60);
        rig.place(rig.piece(6), 60, 60);
        rig.place(rig.piece(0), 5, 5);
        int groupLeft = rig.board.getPieceAt(1).getLeft();
        // The tray has changes not yet written, and no saved state exists so far.
        assertTrue(rig.tray.hasPendingItems());
        assertFalse(rig.tray.hasSavedState());
        // the screen is released while the save thread is still to flush
        rig.tray.release();
        rig.board.release();
        rig.tray.flushState();
        rig.board.flushState();
        assertFalse(rig.tray.hasPendingItems());

        // the game screen opens again with fresh pieces
        BoardRig again = new BoardRig(false);
        assertTrue(again.tray.hasSavedState() && again.board.hasPieces());
        // The tray expects 9 and 9, one for each of the 12 pieces not placed; the board expects 2
        // items holding 3 pieces.
        assertEquals(Arrays.toString(new int[] { 9, 9 }), Arrays.toString(again.tray.applyPieces(again.pieces, again.activity)));
        assertEquals(Arrays.toString(new int[] { 2, 3 }), Arrays.toString(again.board.countMatches(again.pieces)));
        assertTrue(again.board.getPieceAt(0).isLocked());
        assertEquals("5|6", again.board.getPieceAt(1).getIds());
        assertEquals(groupLeft, again.board.getPieceAt(1).getLeft());
        // With 5, 6 and 0 gone, piece 1 heads the restored tray.
        assertSame(again.piece(1), again.tray.getAdapter().getItems().get(0));

        // a fresh start empties the board, and its saved state with it
        again.board.setItems(new java.util.ArrayList<>());
        again.board.flushState();
        assertFalse(again.board.hasPieces());
    }
}
