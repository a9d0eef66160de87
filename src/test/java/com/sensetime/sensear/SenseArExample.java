/*
 * Walks a broadcaster app's whole use of the SDK against a running test server and prints each
 * result instead of asserting. The order is required: initialize and authorize the shared service,
 * configure the broadcaster, list groups, then the first group's materials, download the first
 * material, start the broadcast, load the material into a render, render one frame, then end the
 * broadcast, clear the material and release the render. Each callback completes a
 * CompletableFuture, and the test blocks on it with a 10-second limit so results arrive in order.
 */
package com.sensetime.sensear;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sensetime.sensear.SenseArMaterialRender.SenseArImageFormat;
import com.sensetime.sensear.constant.ApiKeys;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: a broadcaster app's use of the SDK against the stand-ins, under Robolectric.
 * Run it with: mvn test -Dtest=SenseArExample
 */
@RunWith(RobolectricTestRunner.class)
public class SenseArExample {

    @Test
    public void broadcastWithAMaterial() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The server address comes from the arserver.url system property; without it baseUrl
        // becomes null.
        ApiKeys.baseUrl = System.getProperty("arserver.url");
        // Event logs are uploaded to the same server.
        ReportLogger.reportUrl = ApiKeys.baseUrl + "/ar/logreport";

        SenseArMaterialService service = SenseArMaterialService.shareInstance();
        // Initialization must come before authorization and any other service call.
        service.initialize(context);
        System.out.println("SDK version: " + SenseArMaterialService.getSdkVersionCode());
        System.out.println("authorized: " + service.authorizeWithAppId("demo-app", "demo-token"));

        SenseArBroadcasterClient broadcaster = new SenseArBroadcasterClient();
        broadcaster.id = "example-broadcaster";
        // Configuring succeeds only after authorization and only for a type the server allows.
        System.out.println("configure broadcaster: "
                + service.configureClientWithType(SenseArClient.Type.Broadcaster, broadcaster));

        final CompletableFuture<List<SenseArMaterialGroupId>> groups = new CompletableFuture<>();
        service.fetchAllGroups(new SenseArMaterialService.FetchGroupslListener() {
            @Override
            public void onSuccess(List<SenseArMaterialGroupId> list) {
                groups.complete(list);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                groups.completeExceptionally(new Exception(errorMessage));
            }
        });
        // The first group is used, so an empty list would fail here with an index error.
        SenseArMaterialGroupId group = groups.get(10, TimeUnit.SECONDS).get(0);
        System.out.println("groups: " + groups.get().size() + ", first: " + group.mId + " " + group.mName);

        final CompletableFuture<List<SenseArMaterial>> materials = new CompletableFuture<>();
        // Only the group id is used here; the first argument is passed as null.
        service.fetchMaterialsFromGroupId(null, group.mId, new SenseArMaterialService.FetchMaterialListener() {
            @Override
            public void onSuccess(List<SenseArMaterial> list) {
                materials.complete(list);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                materials.completeExceptionally(new Exception(errorMessage));
            }
        });
        SenseArMaterial material = materials.get(10, TimeUnit.SECONDS).get(0);
        System.out.println("materials: " + materials.get().size() + ", first: " + material.id + " "
                + material.name + " from " + material.materials);

        // Both outcomes complete the future with text, so a failed download is printed rather than
        // thrown.
        final CompletableFuture<String> download = new CompletableFuture<>();
        service.downloadMaterial(context, material, new SenseArMaterialService.DownloadMaterialListener() {
            @Override
            public void onSuccess(SenseArMaterial material) {
                download.complete("downloaded");
            }

            @Override
            public void onFailure(SenseArMaterial material, int errorCode, String errorMessage) {
                download.complete("failed " + errorCode + ": " + errorMessage);
            }

            @Override
            public void onProgress(SenseArMaterial material, float progress, int size) {
            }
        });
        // The loop keeps idling the main looper because the listener runs only when Robolectric's
        // main looper runs its queued messages.
        while (!download.isDone()) {
            // the download's result arrives on the main thread
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("download: " + download.get() + ", in cache: "
                + service.isMaterialDownloaded(context, material) + ", cache size: "
                + service.getMaterialCacheSize(context) + " bytes");

        // Rendering runs only while the configured client is active, so the broadcast must start
        // before frames are drawn.
        broadcaster.broadcastStart();
        SenseArMaterialRender render = SenseArMaterialRender.instanceWithModelPath(context, 0,
                SenseArMaterialService.MODEL_FILE_NAME);
        final CompletableFuture<SenseArMaterialRender.RenderStatus> loaded = new CompletableFuture<>();
        // setMaterial reports its status through the callback, which completes the future.
        render.setMaterial(material, loaded::complete);
        System.out.println("set material: " + loaded.get(10, TimeUnit.SECONDS));

        // The 16-byte buffers are only placeholders; the printed face count comes from the frame
        // just rendered.
        byte[] frame = new byte[16];
        byte[] out = new byte[16];
        System.out.println("render frame: " + render.renderMaterial(0, frame, 0, out,
                SenseArImageFormat.ST_PIX_FMT_RGBA8888) + ", faces: " + render.getCurrentFrameActionInfo().faceCount);

        broadcaster.broadcastEnd();
        final CompletableFuture<SenseArMaterialRender.RenderStatus> cleared = new CompletableFuture<>();
        // Setting a null material clears the render, again with the status passed to the callback.
        render.setMaterial(null, cleared::complete);
        System.out.println("clear material: " + cleared.get(10, TimeUnit.SECONDS));
        render.release();
    }
}
