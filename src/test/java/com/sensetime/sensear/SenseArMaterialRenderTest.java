/*
 * Drives SenseArMaterialRender through loading, clearing, frame rendering, part flags, ad reports
 * and click mapping. A material must be downloaded into the cache before setMaterial can load it;
 * otherwise the status is RENDER_MATERIAL_NOT_EXIST. Whether a frame renders depends on the
 * configured client: a broadcaster that has not started yields RENDER_UNKNOWN. For an audience,
 * the frame bytes carry the material info, so a frame can trigger a download, a load, reports and
 * hot-link regions. setMaterial works in the background and answers through a callback, so the
 * helper set waits for it.
 */
package com.sensetime.sensear;

import static com.sensetime.sensear.StandIns.authorizedService;
import static com.sensetime.sensear.StandIns.context;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Looper;

import com.sensetime.sensear.SenseArMaterialRender.RenderStatus;
import com.sensetime.sensear.SenseArMaterialRender.SenseArImageFormat;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SenseArMaterialRenderTest {
    private static final SenseArImageFormat RGBA = SenseArImageFormat.ST_PIX_FMT_RGBA8888;

    private final SenseArMaterialRender render =
            SenseArMaterialRender.instanceWithModelPath(context(), 0, "/models/action.model");

    /**
     * set waits for the status callback, then for an empty task on render.executor, which lets
     * work queued there before it run before the test checks any state.
     */
    private RenderStatus set(SenseArMaterial material) throws Exception {
        final CompletableFuture<RenderStatus> status = new CompletableFuture<>();
        render.setMaterial(material, status::complete);
        RenderStatus result = status.get(10, TimeUnit.SECONDS);
        render.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        return result;
    }

    /**
     * Downloads the material through the service and fails the test unless the download returns no
     * error code.
     */
    private SenseArMaterial downloaded(SenseArMaterialService service, String id) throws Exception {
        SenseArMaterial material = StandIns.material(service, "g1", id);
        assertNull(StandIns.download(service, material, null));
        return material;
    }

    @Test
    public void loadsADownloadedMaterialWithItsPartsAndClearsOnNull() throws Exception {
        SenseArMaterialService service = authorizedService();
        // With parts enabled, loading a material fills getCurrentMaterialPartsInfo.
        render.enablePartsFeature(true);
        assertEquals(RenderStatus.RENDER_SUCCESS, set(downloaded(service, "m1")));
        SenseArMaterialPart[] parts = render.getCurrentMaterialPartsInfo();
        assertEquals(1, parts.length);
        // In these test packages, the single part is named after the material id.
        assertEquals("m1", parts[0].partName);
        assertTrue(parts[0].partEnable);

        assertEquals(RenderStatus.RENDER_SUCCESS, set(null));
        assertNull(render.getCurrentMaterialPartsInfo());
        // Clearing also removes the parts held on the native side.
        assertNull(SenseArJni.getMaterialParts());

        SenseArMaterial missing = StandIns.material(service, "g2", "m3");
        missing.id = "never-downloaded";
        // A material whose id is not in the cache is refused without loading.
        assertEquals(RenderStatus.RENDER_MATERIAL_NOT_EXIST, set(missing));
    }

    @Test
    public void rendersFramesAndReportsTheFramesActions() throws Exception {
        SenseArMaterialService service = authorizedService();
        assertEquals(0, render.initGLResource());
        render.setFrameSize(2, 2);
        assertEquals(0, render.setParam(SenseArMaterialRender.SenseArParamType.ST_AR_BEAUTIFY_SMOOTH_STRENGTH, 0.5f));
        byte[] frame = {1, 2, 3, 4};
        // With the beauty parameter set, the frame comes back unchanged here.
        assertArrayEquals(frame, render.generateBeautyAndRenderInfo(frame, RGBA, 2, false, 2, 0, new byte[4], RGBA));

        assertEquals(RenderStatus.RENDER_SUCCESS, set(downloaded(service, "m1")));
        byte[] out = new byte[4];
        // The output buffer receives a copy of the input frame.
        assertEquals(RenderStatus.RENDER_SUCCESS, render.renderMaterial(0, frame, 0, out, RGBA));
        assertArrayEquals(frame, out);
        assertEquals(0, render.getCurrentFrameActionInfo().faceCount);

        SenseArBroadcasterClient broadcaster = new SenseArBroadcasterClient();
        service.configureClientWithType(SenseArClient.Type.Broadcaster, broadcaster);
        // Once a broadcaster is configured but has not called broadcastStart, it is inactive and
        // the frame is not rendered.
        assertEquals(RenderStatus.RENDER_UNKNOWN, render.renderMaterial(0, frame, 0, out, RGBA));

        render.releaseGLResource();
        // Releasing the GL resources also clears the native parts.
        assertNull(SenseArJni.getMaterialParts());
        // With no hot-link regions loaded, no click maps to a link.
        assertNull(render.getClickedMaterialURL(new PointF(), new int[]{1, 1}, new int[]{1, 1}, new Point()));
        render.release();
        // After release, instanceWithModelPath builds a new render.
        assertNotSame(render, SenseArMaterialRender.instanceWithModelPath(context(), 0, "/models/action.model"));
    }

    @Test
    public void partFlagsReachTheRendererOnTheNextFrame() throws Exception {
        SenseArMaterialService service = authorizedService();
        render.enablePartsFeature(true);
        SenseArMaterial material = downloaded(service, "m2");
        assertEquals(RenderStatus.RENDER_SUCCESS, set(material));
        SenseArMaterialPart[] parts = render.getCurrentMaterialPartsInfo();
        parts[0].partEnable = false;
        // enableMaterialParts returns -1 here, yet the flags are still applied on the next
        // rendered frame.
        assertEquals(-1, render.enableMaterialParts(parts));
        render.renderMaterial(0, new byte[4], 0, new byte[4], RGBA);

        set(material);
        // Reloading the same material shows the disabled flag that the last frame applied.
        assertFalse(render.getCurrentMaterialPartsInfo()[0].partEnable);
        parts[0].partEnable = true;
        render.enableMaterialParts(parts);
        render.renderMaterial(0, new byte[4], 0, new byte[4], RGBA);
    }

    @Test
    public void aBroadcasterReportsTheShownAndEndedMaterial() throws Exception {
        SenseArMaterialService service = authorizedService();
        SenseArMaterial material = downloaded(service, "m2");
        set(null);
        SenseArBroadcasterClient broadcaster = new SenseArBroadcasterClient();
        broadcaster.id = "b-ad";
        service.configureClientWithType(SenseArClient.Type.Broadcaster, broadcaster);
        broadcaster.broadcastStart();

        set(material);
        // Loading a material during a broadcast reports it with action_type 1, and clearing it
        // reports action_type 2.
        StandIns.serverSaw("broadcaster/ad/action", "\"user_id\":\"b-ad\"", "\"material_id\":\"m2\"",
                "\"action_type\":1");
        set(null);
        StandIns.serverSaw("broadcaster/ad/action", "\"user_id\":\"b-ad\"", "\"material_id\":\"m2\"",
                "\"action_type\":2");
        broadcaster.broadcastEnd();
    }

    @Test
    public void anAudienceFrameLoadsItsMaterialReportsItAndMapsClicks() throws Exception {
        SenseArMaterialService service = authorizedService();
        // An empty cache means the frame itself must trigger the download of m3.
        service.clearCache(context());
        set(null);
        SenseArAudienceClient audience = new SenseArAudienceClient(context());
        audience.id = "f-frame";
        service.configureClientWithType(SenseArClient.Type.Audience, audience);
        audience.watchBroadcastStart("b-frame");

        // An audience frame's bytes hold the material info as JSON, including its hot-link
        // triangle with corners (0,0), (100,0) and (100,100).
        String info = "{\"material_id\":\"m3\",\"defaultValidateTime\":5,\"action\":true,\"hotlink_data\":"
                + "{\"r1\":{\"link_points\":[[0,0],[100,0],[100,100]],\"link_type\":\"https://shop.example/m3\"}}}";
        assertEquals(RenderStatus.RENDER_SUCCESS, render.renderMaterial(0, info.getBytes(), 0, new byte[8], RGBA));
        StandIns.serverSaw("/sensear/v1/fans/ad ", "\"fan_id\":\"f-frame\"", "\"material_id\":\"m3\"");
        // The download and load run in the background, so the test waits until the native parts
        // name m3.
        StandIns.await(() -> {
            SenseArMaterialPart[] parts = SenseArJni.getMaterialParts();
            return parts != null && parts[0].partName.equals("m3");
        });
        assertTrue(service.isMaterialDownloaded(context(), render.material));

        // Advancing the main looper by one second lets the delayed fans/ad/show report go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StandIns.serverSaw("/sensear/v1/fans/ad/show", "\"fan_id\":\"f-frame\"", "\"material_id\":\"m3\"");

        // Taken relative to the Point (0,100), the first click sits at (40,30), inside the
        // triangle where x is not below y, and the second at (10,30), outside it.
        assertEquals("https://shop.example/m3", render.getClickedMaterialURL(new PointF(40, 130),
                new int[]{50, 50}, new int[]{100, 100}, new Point(0, 100)).toString());
        // A click on a link is reported with the raw click coordinates as "40.0,130.0".
        StandIns.serverSaw("/sensear/v1/fans/ad/action", "\"fan_id\":\"f-frame\"", "\"position\":\"40.0,130.0\"");
        assertNull(render.getClickedMaterialURL(new PointF(10, 130), new int[]{50, 50}, new int[]{100, 100},
                new Point(0, 100)));
        audience.watchBroadcastEnd();
    }

    @Test
    public void theLicenceCallsRefuse() {
        // Each licence call refuses here: the generate calls return null and the check calls
        // return false.
        Integer length = 64;
        assertNull(SenseArMaterialService.generateActiveCodeWithLicensePath("/licence/st.lic", length));
        assertNull(SenseArMaterialService.generateActiveCodeWithLicenseData(new byte[]{1}, length));
        assertFalse(SenseArMaterialService.checkActiveCodeWithLicensePath("code", "/licence/st.lic", length));
        assertFalse(SenseArMaterialService.checkActiveCodeWithLicenseData("code", new byte[]{1}, length));
    }
}
