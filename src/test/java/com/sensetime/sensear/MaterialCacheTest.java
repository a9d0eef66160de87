/*
 * Runs the material cache through the service: a download with progress, a download of a package
 * the server lacks, eviction when the size limit shrinks, and clearing. StandIns.download blocks
 * until the listener fires and returns null on success or the failure code. MaterialCache shares
 * its files with the service, so tests can check the files on disk.
 */
package com.sensetime.sensear;

import static com.sensetime.sensear.StandIns.authorizedService;
import static com.sensetime.sensear.StandIns.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sensetime.sensear.constant.ErrorCode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaterialCacheTest {

    @Test
    public void downloadsAMaterialIntoTheCacheWithProgress() throws Exception {
        SenseArMaterialService service = authorizedService();
        // Clearing first makes the isMaterialDownloaded check below meaningful even if an earlier
        // test already fetched m2.
        service.clearCache(context());
        SenseArMaterial material = StandIns.material(service, "g1", "m2");
        assertFalse(service.isMaterialDownloaded(context(), material));
        List<Float> progress = new ArrayList<>();
        assertNull(StandIns.download(service, material, progress));
        // Progress is reported as a fraction, with 0 as the first value and 1 as the last.
        assertEquals(0f, progress.get(0), 0f);
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
        assertTrue(service.isMaterialDownloaded(context(), material));
        assertTrue(new File(MaterialCache.getInstance(context()).getMaterialPath("m2")).isFile());
    }

    @Test
    public void aPackageTheServerDoesNotHaveFailsToDownload() throws Exception {
        SenseArMaterialService service = authorizedService();
        SenseArMaterial material = StandIns.material(service, "g1", "m1");
        // The id and the package file name are both changed, so neither the cache entry nor the
        // server download can match a real package.
        material.id = "gone";
        material.materials = material.materials.replace("m1.zip", "gone.zip");
        // a failure with no listener still ends the task, so a later request starts a new one
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        final long done = pool.getCompletedTaskCount();
        service.downloadMaterial(context(), material, null);
        StandIns.await(() -> pool.getCompletedTaskCount() > done);
        // Idling the main looper delivers any result the failed task posted there before the
        // second request is made.
        shadowOf(Looper.getMainLooper()).idle();
        // A second request for the same material reaches the server again and fails with
        // DOWNLOAD_FAILED instead of hanging on the finished task.
        assertEquals(Integer.valueOf(ErrorCode.DOWNLOAD_FAILED), StandIns.download(service, material, null));
        assertFalse(service.isMaterialDownloaded(context(), material));
    }

    @Test
    public void evictsTheLeastRecentMaterialAndClearsEverything() throws Exception {
        SenseArMaterialService service = authorizedService();
        service.clearCache(context());
        // This is the baseline size of the cleared cache; each download must then raise the size
        // above it.
        long empty = service.getMaterialCacheSize(context());
        // each package is about 0.6 MB, so a 1 MB cache holds only the later one
        SenseArMaterial first = StandIns.material(service, "g2", "m3");
        SenseArMaterial second = StandIns.material(service, "g1", "m2");
        assertNull(StandIns.download(service, first, null));
        assertNull(StandIns.download(service, second, null));
        assertTrue(service.getMaterialCacheSize(context()) > empty);
        File firstFile = new File(MaterialCache.getInstance(context()).getMaterialPath("m3"));
        File secondFile = new File(MaterialCache.getInstance(context()).getMaterialPath("m2"));
        try {
            // Shrinking the limit to 1 evicts the older download, m3, while keeping m2, which was
            // fetched later.
            service.setMaterialCacheSize(context(), 1);
            assertFalse(firstFile.exists());
            assertFalse(service.isMaterialDownloaded(context(), first));
            assertTrue(service.isMaterialDownloaded(context(), second));
            assertTrue(secondFile.exists());
        } finally {
            // Restoring the limit in finally keeps a failed assertion from leaving a 1 MB cache
            // for later tests.
            service.setMaterialCacheSize(context(), 250);
        }
        // A log directory is created so the test can show that clearCache removes ReportLogger's
        // directory along with the materials.
        ReportLogger.logDir = context().getExternalCacheDir() + "/log/";
        new File(ReportLogger.logDir).mkdirs();
        service.clearCache(context());
        assertEquals(0, service.getMaterialCacheSize(context()));
        assertFalse(service.isMaterialDownloaded(context(), second));
        assertFalse(new File(ReportLogger.logDir).exists());
    }
}
