/*
 * Builds single puzzle pieces from solid red bitmaps and checks each rule through the piece's own
 * setters and queries, with no board view around it. Each piece starts at its origin with a list
 * of correct neighbour ids. The tests then move it with setLeft and setTop, and measure its
 * distance from the spot where it belongs or from another piece's displacement.
 */
package puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;
import util.AppLog;

/**
 * The piece rules the board rests on: joining, aligning, locking, rotating, dragging and saving.
 * Pieces are 100x100 opaque squares on a 1000x1000 board (mdpi: snap threshold 50 px).
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzlePieceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The trailing ids become the piece's correct neighbours, which sharesIdWith also checks.
     */
    private PuzzlePiece piece(String id, boolean edge, int w, int h, int originX, int originY, Integer... correctIds) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return new PuzzlePiece(context, id, edge, 1000, 1000, bitmap, originX, originY, 0, 0, 0,
                new ArrayList<>(Arrays.asList(correctIds)));
    }

    @Test
    public void onlyTrueNeighboursInTheirRelativePlaceMerge() {
        PuzzlePiece a = piece("0", false, 100, 100, 0, 0, 1);
        PuzzlePiece b = piece("1", false, 100, 100, 100, 0, 0);
        b.setLeft(300);
        b.setTop(200);

        // b sits 200 px right and down of its origin, so a belongs at (200, 200): 5 px off joins.
        a.setLeft(200);
        a.setTop(205);
        assertTrue(a.canMergeWith(b));
        // sharesIdWith holds because each piece lists the other's id as a correct neighbour.
        assertTrue(a.sharesIdWith(b));

        a.setLeft(600);
        a.setTop(600);
        // At (600, 600), a is 400 px right of and 395 px below its joining spot, far past the snap
        // threshold.
        assertFalse("too far from the joining spot", a.canMergeWith(b));

        PuzzlePiece far = piece("5", false, 100, 100, 500, 500, 4);
        far.setLeft(300);
        far.setTop(200);
        PuzzlePiece c = piece("2", false, 100, 100, 0, 0, 3);
        c.setLeft(200);
        c.setTop(205);
        // c sits where a did, but far is not its neighbour and its displacement is measured from
        // origin (500, 500), so nothing lines up.
        assertFalse("origins do not touch", c.canMergeWith(far));
        assertFalse("no shared or correct ids", c.sharesIdWith(far));

        PuzzlePiece turned = piece("0", false, 100, 100, 0, 0, 1);
        // Same place and ids as a, but a quarter turn against b's 0 degrees blocks the join.
        turned.rotateClockwise();
        turned.setLeft(200);
        turned.setTop(205);
        assertFalse("different rotation", turned.canMergeWith(b));
    }

    @Test
    public void idsOfJoinedGroupsAreMatchedAsSets() {
        PuzzlePiece group = piece("1|4|8", false, 100, 100, 0, 0);
        // Ids are matched as whole members of a set: a subset matches, one foreign id fails it,
        // and 4 never matches 41.
        assertTrue(group.matchesPiece(piece("4|8", false, 10, 10, 0, 0)));
        assertFalse(group.matchesPiece(piece("4|9", false, 10, 10, 0, 0)));
        assertFalse(piece("4", false, 10, 10, 0, 0).matchesPiece(piece("41", false, 10, 10, 0, 0)));
        // Non-numeric parts and repeats are dropped, and first-seen order is kept.
        assertEquals(Arrays.asList(3, 7), piece("3|x|3|7", false, 10, 10, 0, 0).getIdList());
        assertEquals(3, group.countIds());
    }

    @Test
    public void alignWithFollowsTheTargetsDisplacementAndSnapReturnsHome() {
        PuzzlePiece a = piece("0", false, 100, 100, 0, 0, 1);
        PuzzlePiece b = piece("1", false, 100, 100, 100, 0, 0);
        b.setLeft(300);
        b.setTop(200);
        a.setLeft(640);
        // a ends at its origin (0, 0) shifted by b's displacement (200, 200), wherever a was
        // before.
        a.alignWith(b);
        assertEquals(200, a.getBounds().left);
        assertEquals(200, a.getBounds().top);

        // snapToOrigin returns the piece to (0, 0) whatever its alignment was.
        a.snapToOrigin();
        assertEquals(0, a.getLeft());
        assertEquals(0, a.getTop());
    }

    @Test
    public void onlyAnEdgePieceInItsSnapAreaLocks() {
        PuzzlePiece inner = piece("5", false, 100, 100, 300, 300);
        // Only edge pieces can lock, so the request on an inner piece is ignored.
        inner.setLocked(true);
        assertFalse(inner.isLocked());

        PuzzlePiece edge = piece("0", true, 100, 100, 300, 300);
        // The piece is 20 px off its origin, inside its snap area, so the lock takes.
        edge.setLeft(320);
        edge.setLocked(true);
        assertTrue(edge.isLocked());

        // A locked piece ignores drops and goes home.
        edge.drop(900, 900);
        assertEquals(300, edge.getLeft());

        edge.setLocked(false);
        // At 400 px away, the lock request is refused.
        edge.setLeft(700);
        edge.setLocked(true);
        assertFalse("out of its snap area", edge.isLocked());
    }

    @Test
    public void quarterTurnsSwapTheSidesAroundTheCentre() {
        // The piece starts at its origin, so it is in its snap area.
        PuzzlePiece p = piece("0", false, 200, 100, 300, 300);
        assertTrue(p.isInSnapArea());
        p.rotateClockwise();
        assertEquals(90, p.getAngle());
        assertEquals(100, p.getWidth());
        assertEquals(200, p.getHeight());
        // Rotation keeps the centre at (400, 350), so the turned 100x200 bounds start at 400 - 50
        // and 350 - 100.
        assertEquals(350, p.getBounds().left);
        assertEquals(250, p.getBounds().top);
        assertFalse("a turned piece is never in place", p.isInSnapArea());

        p.rotateBy(45);
        assertEquals("only quarter turns", 90, p.getAngle());
        // Turns add up modulo 360: 90 plus 270 gives 0 and restores the 200 px width.
        p.rotateBy(270);
        assertEquals(0, p.getAngle());
        assertEquals(200, p.getWidth());
    }

    @Test
    public void trayDragOffsetLeansTowardsTheTrayAndDropsAreClampedToTheBoard() {
        PuzzlePiece p = piece("0", false, 200, 100, 0, 0);
        p.setTrayDragOffset(TrayPosition.LEFT);
        // For a 200 px wide piece, the grip sits at 65 px with the tray on the left and 135 px
        // with it on the right. These mirror each other around the 100 px centre used for a bottom
        // tray.
        assertEquals(65, p.getDragOffsetX());
        p.setTrayDragOffset(TrayPosition.RIGHT);
        assertEquals(135, p.getDragOffsetX());
        p.setTrayDragOffset(TrayPosition.BOTTOM);
        assertEquals(100, p.getDragOffsetX());
        // 100 px is taller than twice the 48 px touch size, so the grip moves up to 95%.
        assertEquals(95, p.getDragOffsetY());

        // The drop point minus the grip gives the position: 500 - 100 = 400 and 400 - 95 = 305.
        // The grip then resets to -1.
        p.drop(500, 400);
        assertEquals(400, p.getLeft());
        assertEquals(305, p.getTop());
        assertEquals(-1, p.getDragOffsetX());

        p.setDragStart(10, 10);
        // A drop far off the board is clamped so the piece stays inside it: 1000 - 200 = 800 and
        // 1000 - 100 = 900.
        p.drop(5000, 5000);
        assertEquals(800, p.getBounds().left);
        assertEquals(900, p.getBounds().top);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aJoinedPieceAwayFromTheCornerShowsArrowsBesideTheJoin() {
        PuzzlePiece group = piece("1|2", false, 200, 100, 500, 500);
        group.startFadeIn(60000, piece("3", false, 200, 100, 500, 500));
        // The test's native graphics mode makes the canvas render real pixels, which the asserts
        // read back from this bitmap.
        Bitmap board = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        group.draw(new Canvas(board), 500, 500);

        // The join's centre square (38 px at mdpi) is centred on (600, 550); the arrows go one
        // square up-left and one down-right of it, where the group is opaque.
        int arrow = AppLog.getHighlightBitmap(context).getPixel(16, 16);
        assertEquals(arrow, board.getPixel(562, 512));
        assertEquals(arrow, board.getPixel(638, 588));
    }

    @Test
    public void toJsonHoldsWhatARestoreNeeds() throws Exception {
        PuzzlePiece p = piece("1|2", true, 100, 100, 40, 60);
        p.setLocked(true);
        // A locked edge piece at its origin gives known values for every field a restore reads.
        JSONObject json = p.toJson();
        assertEquals("1|2", json.getString("ids"));
        assertTrue(json.getBoolean("locked"));
        assertEquals(40, json.getInt("left"));
        assertEquals(60, json.getInt("top"));
        assertEquals(0, json.getInt("angle"));
    }
}
