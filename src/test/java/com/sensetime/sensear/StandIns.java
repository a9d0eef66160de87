package com.sensetime.sensear;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sensetime.sensear.constant.ApiKeys;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared test steps: the ad-server stand-in that Maven starts, and waiting on the SDK's threads.
 */
public final class StandIns {
    public static final String APP_KEY = "demo-app";
    public static final String USER_TOKEN = "demo-token";

    private StandIns() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh service pointed at the stand-in, set up, and authorized as the data file's app.
     */
    public static SenseArMaterialService authorizedService() {
        ApiKeys.baseUrl = System.getProperty("arserver.url");
        ReportLogger.reportUrl = ApiKeys.baseUrl + "/ar/logreport";
        SenseArMaterialService.shareInstance().release();
        SenseArMaterialService service = SenseArMaterialService.shareInstance();
        service.initialize(context());
        assertTrue(service.authorizeWithAppId(APP_KEY, USER_TOKEN));
        return service;
    }

    /**
     * A material of a group as fetchMaterialsFromGroupId hands it out.
     */
    public static SenseArMaterial material(SenseArMaterialService service, String groupId, String id)
            throws Exception {
        final CompletableFuture<List<SenseArMaterial>> list = new CompletableFuture<>();
        service.fetchMaterialsFromGroupId(null, groupId, new SenseArMaterialService.FetchMaterialListener() {
            @Override
            public void onSuccess(List<SenseArMaterial> materials) {
                list.complete(materials);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                list.completeExceptionally(new AssertionError(errorMessage));
            }
        });
        for (SenseArMaterial material : list.get(10, TimeUnit.SECONDS)) {
            if (material.id.equals(id)) {
                return material;
            }
        }
        throw new AssertionError("no material " + id);
    }

    /**
     * Downloads the material into the cache and waits for the listener's result: null on success,
     * else the error code.
     */
    public static Integer download(SenseArMaterialService service, SenseArMaterial material,
                                   final List<Float> progress) throws Exception {
        final CompletableFuture<Integer> result = new CompletableFuture<>();
        service.downloadMaterial(context(), material, new SenseArMaterialService.DownloadMaterialListener() {
            @Override
            public void onSuccess(SenseArMaterial material) {
                result.complete(null);
            }

            @Override
            public void onFailure(SenseArMaterial material, int errorCode, String errorMessage) {
                result.complete(errorCode);
            }

            @Override
            public void onProgress(SenseArMaterial material, float value, int size) {
                if (progress != null) {
                    progress.add(value);
                }
            }
        });
        await(result::isDone);
        return result.get();
    }

    /**
     * Waits until the stand-in has printed a request line holding every part.
     */
    public static void serverSaw(final String... parts) throws Exception {
        final File log = new File(System.getProperty("arserver.log"));
        await(() -> {
            for (String line : Files.readAllLines(log.toPath())) {
                boolean all = true;
                for (String part : parts) {
                    all &= line.contains(part);
                }
                if (all) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
