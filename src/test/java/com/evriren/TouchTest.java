/*
 * Sends built MotionEvents through the main view and reads what the engine's onInputEvent was
 * given. Arguments 0 and 2 are eight-float arrays: the first holds only the pointers this action
 * concerns, the second every tracked pointer. Argument 4 is the action type, observed as 0 for
 * down, 1 for move and 2 for a pointer up.
 */
package com.evriren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;

import com.mivadex.host.ShadowAMTRoot;

import org.junit.Test;

/** MainView's touch packing: four x/y pairs by pointer id, -1 for none, in this event and in all. */
public class TouchTest extends GameTest
{
    /**
     * Each pointer is given as {id, x, y}; the id is stored in the float array and cast back, so
     * it must be a whole number.
     */
    private static MotionEvent event(int action, float[]... pointers)
    {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++)
        {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = (int) pointers[i][0];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][1];
            coords[i].y = pointers[i][2];
        }
        // Down and event times, meta and button state, device, edge flags, source and flags are
        // all 0, with precision 1, so only action, ids and coordinates vary between events.
        return MotionEvent.obtain(0, 0, action, pointers.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Counting onInputEvent calls before dispatch and waiting for the count to grow makes the
     * returned call belong to this event rather than an earlier one.
     */
    private ShadowAMTRoot.Call send(MotionEvent e)
    {
        int before = ShadowAMTRoot.calls("onInputEvent").size();
        mainView().dumpEvent(e);
        runUntil(() -> ShadowAMTRoot.calls("onInputEvent").size() > before);
        return ShadowAMTRoot.last("onInputEvent");
    }

    @Test
    public void pointersArePackedByIdAndALiftedOneIsReportedOnceMore()
    {
        float[] first = {0, 10, 20};
        float[] second = {1, 30, 40};
        ShadowAMTRoot.Call down = send(event(MotionEvent.ACTION_DOWN, first));
        assertArrayEquals(new float[] {10, 20, -1, -1, -1, -1, -1, -1}, (float[]) down.arg(0), 0);
        assertEquals(0, down.arg(4));

        // The pointer index 1 is shifted into the action's index bits, so the second pointer (id
        // 1) is the one going down; the event array carries only it.
        ShadowAMTRoot.Call pointerDown = send(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), first, second));
        assertArrayEquals(new float[] {-1, -1, 30, 40, -1, -1, -1, -1}, (float[]) pointerDown.arg(0), 0);
        assertArrayEquals(new float[] {10, 20, 30, 40, -1, -1, -1, -1}, (float[]) pointerDown.arg(2), 0);

        ShadowAMTRoot.Call move = send(event(MotionEvent.ACTION_MOVE, new float[] {0, 11, 21}, new float[] {1, 31, 41}));
        assertArrayEquals(new float[] {11, 21, 31, 41, -1, -1, -1, -1}, (float[]) move.arg(0), 0);
        assertEquals(1, move.arg(4));

        // Pointer 1 lifts at a new position (32, 42), which both arrays report, while the
        // all-pointers array still includes pointer 0.
        ShadowAMTRoot.Call up = send(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {0, 11, 21}, new float[] {1, 32, 42}));
        assertArrayEquals(new float[] {-1, -1, 32, 42, -1, -1, -1, -1}, (float[]) up.arg(0), 0);
        assertArrayEquals(new float[] {11, 21, 32, 42, -1, -1, -1, -1}, (float[]) up.arg(2), 0);
        assertEquals(2, up.arg(4));

        // On the next move the lifted pointer is gone: slots 2 and 3 are back to -1.
        ShadowAMTRoot.Call after = send(event(MotionEvent.ACTION_MOVE, new float[] {0, 12, 22}));
        assertArrayEquals(new float[] {12, 22, -1, -1, -1, -1, -1, -1}, (float[]) after.arg(2), 0);
    }

    @Test
    public void allTrackedPointersAreReportedAfterTheFirstLifts()
    {
        float[] first = {0, 10, 20};
        float[] second = {1, 30, 40};
        float[] third = {2, 50, 60};
        send(event(MotionEvent.ACTION_DOWN, first));
        send(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), first, second));
        send(event(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), first, second, third));
        // No index bits means index 0, so pointer id 0 lifts while ids 1 and 2 stay down.
        send(event(MotionEvent.ACTION_POINTER_UP, first, second, third));

        ShadowAMTRoot.Call move = send(event(MotionEvent.ACTION_MOVE, second, third));
        // Ids 1 and 2 now sit at event indices 0 and 1, yet still land in slots by id: positions
        // 2–5, with id 0's slot at -1.
        assertArrayEquals(new float[] {-1, -1, 30, 40, 50, 60, -1, -1}, (float[]) move.arg(2), 0);
    }

    @Test
    public void touchesAreDroppedWhileFramesAreSkipped()
    {
        mainView().setFramesToSkip(1000);
        // With frames being skipped, dumpEvent returns false and no onInputEvent is awaited.
        assertFalse(mainView().dumpEvent(event(MotionEvent.ACTION_DOWN, new float[] {0, 1, 2})));
    }
}
