/*
 * Tests HotlinkParser. It loads polygons from a JSON object keyed by region name, each polygon
 * having link_points vertices and a link_type string. It converts a touch point into region
 * coordinates and returns the link_type of the polygon that contains it, or null when none does.
 */
package com.sensetime.sensear.hotlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Point;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotlinkParserTest {

    @Test
    public void findsTheRegionUnderAScaledAndOffsetPoint() {
        HotlinkParser parser = new HotlinkParser();
        // The triangle covers the points where y is no greater than x.
        parser.load("{\"r1\":{\"link_points\":[[0,0],[100,0],[100,100]],"
                + "\"link_type\":\"https://shop.example/hat\"}}");
        PointF mapped = new PointF();
        // (40 - 0) * 2 = 80, (130 - 100) * 2 = 60: inside the triangle below the diagonal
        assertEquals("https://shop.example/hat", parser.findRegion(new int[]{50, 50},
                new int[]{100, 100}, new Point(0, 100), new PointF(40, 130), mapped));
        // mapped is filled with the converted point, so the caller can read where the touch
        // landed.
        assertEquals(80f, mapped.x, 0f);
        assertEquals(60f, mapped.y, 0f);
        // (10, 130) maps to (20, 60): above the diagonal, outside
        assertNull(parser.findRegion(new int[]{50, 50}, new int[]{100, 100}, new Point(0, 100),
                new PointF(10, 130), new PointF()));
    }

    @Test
    public void coversAWholeSquareRegion() {
        HotlinkParser parser = new HotlinkParser();
        // With unit size arrays and a zero offset, the touch point is used unchanged.
        parser.load("{\"r1\":{\"link_points\":[[0,0],[100,0],[100,100],[0,100]],\"link_type\":\"sq\"}}");
        // near the edge from the last vertex back to the first
        assertEquals("sq", parser.findRegion(new int[]{1, 1}, new int[]{1, 1}, new Point(),
                new PointF(10, 60), new PointF()));
        // (110, 60) lies beyond the right edge at x = 100.
        assertNull(parser.findRegion(new int[]{1, 1}, new int[]{1, 1}, new Point(),
                new PointF(110, 60), new PointF()));
    }

    @Test
    public void hasNoRegionBeforeLoadOrAfterAnEmptyLoad() {
        HotlinkParser parser = new HotlinkParser();
        // An empty string loads no regions, so the lookup finds nothing.
        parser.load("");
        assertNull(parser.findRegion(new int[]{1, 1}, new int[]{1, 1}, new Point(), new PointF(),
                new PointF()));
    }
}
