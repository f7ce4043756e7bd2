/*
 * Tests QtHardwarePatch's preview-size helpers and its log splitter directly, without opening a
 * camera. A Camera made by Shadow.newInstanceOf serves only to build Camera.Size values, since
 * Size is an inner class that needs an enclosing Camera. The activity is built before the patch
 * because the patch's constructor sets up the activity registered with QtNative.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest
{
    private QtHardwarePatch patch;
    private Camera camera;

    @Before
    public void launch()
    {
        Robolectric.buildActivity(QtActivity.class).setup();
        patch = new QtHardwarePatch();
        camera = Shadow.newInstanceOf(Camera.class);
    }

    private Camera.Size size(int w, int h)
    {
        return camera.new Size(w, h);
    }

    @Test
    public void nearestSizeUsesSquaredDistanceAndKeepsTheEarlierOnATie()
    {
        // Squared distance: (1280 − 960)² + (720 − 720)² = 320² = 102400.
        assertEquals(102400, patch.Dist(960, 720, size(1280, 720)));
        Camera.Size small = size(640, 480), hd = size(960, 720);
        List<Camera.Size> sizes = Arrays.asList(small, hd, size(1280, 720));
        // For 900x700 the distances are 116000 for 640x480, 4000 for 960x720 and 144800 for
        // 1280x720.
        assertSame(hd, patch.getNearestSize(900, 700, sizes));
        // For 800x600, both 640x480 and 960x720 give 40000; the one earlier in the list wins.
        assertSame(small, patch.getNearestSize(800, 600, sizes));
        // Both a null list and an empty list yield null.
        assertNull(patch.getNearestSize(800, 600, null));
        assertNull(patch.getNearestSize(800, 600, new ArrayList<Camera.Size>()));
    }

    @Test
    public void commonSizesKeepTheFirstListsOrder()
    {
        Camera.Size a = size(320, 240), b = size(640, 480), c = size(960, 720);
        List<Camera.Size> l1 = Arrays.asList(a, b, c);
        // Sizes match by width and height (Camera.Size equality), and the result keeps l1's order
        // even though l2 lists c first.
        assertEquals(Arrays.asList(a, c), patch.getCommonSizes(l1, Arrays.asList(size(960, 720), size(320, 240))));
        // A null second list returns the first list itself; a null first list returns null.
        assertSame(l1, patch.getCommonSizes(l1, null));
        assertNull(patch.getCommonSizes(null, l1));
    }

    @Test
    public void longInfoLogsPiecesOf4000()
    {
        // 8003 characters: 4000 a's, 4000 b's, then "end".
        String text = String.join("", Collections.nCopies(4000, "a")) + String.join("", Collections.nCopies(4000, "b")) + "end";
        QtHardwarePatch.longInfo(text);
        // Each piece is logged at INFO under the tag " " with a leading space, giving pieces of
        // 4000, 4000 and 3 characters.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(" ");
        assertEquals(3, logs.size());
        assertEquals(" " + text.substring(0, 4000), logs.get(0).msg);
        assertEquals(" " + text.substring(4000, 8000), logs.get(1).msg);
        assertEquals(" end", logs.get(2).msg);
        assertEquals(Log.INFO, logs.get(2).type);
    }
}
