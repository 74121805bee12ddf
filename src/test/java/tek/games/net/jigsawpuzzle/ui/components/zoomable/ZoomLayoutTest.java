/*
 * Drives ZoomLayout with a 1000 x 600 board, recording scale changes, touch reports, zoom-ready
 * calls and double taps in fields the tests read. setUp must run first in each test: it sets the
 * ratio and target inset, wires the listeners, enables zoom and lays the view out, which fires
 * zoom-ready. Expected areas are the board rectangle visible at the current scale. assertArea also
 * checks that the last reported change carried the same top-left.
 */
package tek.games.net.jigsawpuzzle.ui.components.zoomable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tek.games.net.jigsawpuzzle.TestViews.drag;
import static tek.games.net.jigsawpuzzle.TestViews.idle;
import static tek.games.net.jigsawpuzzle.TestViews.layout;
import static tek.games.net.jigsawpuzzle.TestViews.tap;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;

@RunWith(RobolectricTestRunner.class)
public class ZoomLayoutTest {
    /**
     * Each entry holds scale, x, y and fromUser from onScaleChanged, in call order.
     */
    private final List<Object[]> changes = new ArrayList<>();
    private int touched;
    private int ready;
    private boolean takeDoubleTap;
    private int doubleTaps;
    private ZoomLayout zoom;
    private View board;

    /** A 1000 x 600 layout holding a 1000 x 600 board with the given target area. */
    private void setUp(float ratio, Rect inset) {
        zoom = new ZoomLayout(RuntimeEnvironment.getApplication(), null);
        board = new View(RuntimeEnvironment.getApplication());
        zoom.addView(board);
        // The last two arguments are the board size minus the inset size; for Rect(50, 50, 950,
        // 550) they are 600 - 500 = 100 and 1000 - 900 = 100.
        zoom.setLayout(ratio, inset, 600 - inset.height(), 1000 - inset.width());
        zoom.setOnScaleChangedListener(new ZoomableLayout.OnScaleChangedListener() {
            @Override
            public void onScaleChanged(float scale, int x, int y, boolean fromUser) {
                changes.add(new Object[] { scale, x, y, fromUser });
            }

            @Override
            public void onTouched() {
                touched++;
            }
        });
        zoom.setOnZoomReadyListener(new ZoomLayout.OnZoomReadyListener() {
            @Override
            public void onZoomReady(ZoomLayout view, ZoomLayout.ZoomState defaultState) {
                ready++;
            }
        });
        zoom.setOnDoubleTapListener(new ZoomLayout.OnDoubleTapListener() {
            @Override
            public boolean onDoubleTap(ZoomLayout view, ZoomLayout.ZoomState defaultState) {
                doubleTaps++;
                // The returned value decides the outcome: true leaves the scale unchanged, false
                // lets the layout zoom itself.
                return takeDoubleTap;
            }
        });
        zoom.enableZoom();
        layout(zoom, 1000, 600);
    }

    private void doubleTap(float x, float y) {
        tap(zoom, x, y);
        // 100 ms between the taps keeps them one double tap; the 400 ms after lets its handling
        // settle before asserts.
        idle(100);
        tap(zoom, x, y);
        idle(400);
    }

    /**
     * Builds a two-finger event at y 300, with pointer 0 at x1 and pointer 1 at x2, for pinch
     * steps.
     */
    private static MotionEvent fingers(long down, int action, float x1, float x2) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x1 : x2;
            coords[i].y = 300;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Compares both the current area and the last reported top-left; it throws if no change was
     * reported yet.
     */
    private void assertArea(Rect expected) {
        assertEquals(expected, zoom.getArea());
        Object[] last = changes.get(changes.size() - 1);
        assertEquals(expected.left, last[1]);
        assertEquals(expected.top, last[2]);
    }

    @Test
    public void pinchTakesTheGestureFromTheBoardAndZoomsAroundTheFingers() {
        setUp(1f, new Rect(50, 50, 950, 550));
        // At scale 1 the whole board is visible.
        assertEquals(new Rect(0, 0, 1000, 600), zoom.getArea());
        final int[] cancels = new int[1];
        board.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Counts the cancels the board receives once the layout takes the gesture from it.
                cancels[0] += event.getActionMasked() == MotionEvent.ACTION_CANCEL ? 1 : 0;
                return true;
            }
        });
        long down = SystemClock.uptimeMillis();
        zoom.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 400, 300, 0));
        zoom.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 600));
        zoom.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, 300, 700));
        zoom.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, 200, 800));

        // span 400 -> 600 around x 500: scale 1.5, the board point under the fingers stays there
        assertEquals(1.5f, zoom.getScale(), 0.01f);
        assertTrue(zoom.isZoomed());
        // Visible width 1000 / 1.5 ≈ 667 centred on 500 gives 167 to 833; height 600 / 1.5 = 400
        // centred on 300 gives 100 to 500.
        assertArea(new Rect(167, 100, 833, 500));
        assertEquals(Boolean.TRUE, changes.get(changes.size() - 1)[3]);
        assertEquals(1.5f, board.getScaleX(), 0.01f);
        // The board shifts left by the area's left times the scale, about -250 px.
        assertEquals(-167 * 1.5f, board.getTranslationX(), 1f);
        assertEquals(1, cancels[0]);
    }

    @Test
    public void doubleTapAsksTheListenerFirstAndDragPansUnlessLocked() {
        setUp(1f, new Rect(50, 50, 950, 550));
        // The listener claims the double tap, so the scale stays 1.
        takeDoubleTap = true;
        doubleTap(200, 150);
        assertEquals(1, doubleTaps);
        assertEquals(1f, zoom.getScale(), 0f);

        takeDoubleTap = false;
        doubleTap(200, 150);
        assertEquals(2, doubleTaps);
        assertEquals(2f, zoom.getScale(), 0.001f);
        // At scale 2 the tap point (200, 150) stays put: left = 200 - 200 / 2 = 100, top = 150 -
        // 150 / 2 = 75, giving a 500 x 300 area.
        assertArea(new Rect(100, 75, 600, 375));

        drag(zoom, 500, 300, -100, -50);
        // A drag of -100, -50 screen px at scale 2 moves the area by +50, +25 board px.
        assertArea(new Rect(150, 100, 650, 400));
        assertEquals(0, touched);

        // With pan locked the area stays put, and the drag is reported once through onTouched
        // instead.
        zoom.setPanLockState(true);
        drag(zoom, 500, 300, -100, -50);
        assertEquals(new Rect(150, 100, 650, 400), zoom.getArea());
        assertEquals(1, touched);

        // A double tap while zoomed returns to scale 1.
        doubleTap(200, 150);
        assertEquals(1f, zoom.getScale(), 0.001f);
        assertFalse(zoom.isZoomed());
    }

    @Test
    public void extraSpaceGivesADefaultZoomOnTheTargetAndFocusFitsIt() {
        setUp(1.5f, new Rect(250, 150, 750, 450));
        // ready counts the single zoom-ready call from the first layout.
        assertEquals(1, ready);
        assertEquals(1f, zoom.getMinScale(), 0f);
        assertEquals(1.5f, zoom.getDefaultScale(), 0.001f);
        // The default scale 1.5 gives the same centred 667 x 400 area as the pinch test.
        assertEquals(new Rect(167, 100, 833, 500), zoom.getArea());
        assertEquals(new Rect(125, 75, 875, 525), zoom.getDefaultVisiblePuzzleTargetAreaRect());
        assertEquals(1000, board.getWidth());

        // Focus mode fits the 500 px wide target: 1000 / 500 = 2, so the visible area becomes the
        // target itself.
        zoom.setFocusMode(true);
        idle(500);
        assertEquals(2f, zoom.getScale(), 0.001f);
        assertArea(new Rect(250, 150, 750, 450));
        assertTrue(zoom.isZoomed());

        // the end of an animated zoom-out is reported once more, as final
        zoom.fitCenter(true);
        idle(500);
        assertArea(new Rect(0, 0, 1000, 600));
        assertEquals(Boolean.TRUE, changes.get(changes.size() - 1)[3]);
        assertFalse(zoom.isZoomed());

        // Without animation the default area is restored at once.
        zoom.zoomToDefault(false);
        assertArea(new Rect(167, 100, 833, 500));
        // A second layout pass must not fire zoom-ready again.
        layout(zoom, 1000, 600);
        assertEquals(1, ready);
    }
}
