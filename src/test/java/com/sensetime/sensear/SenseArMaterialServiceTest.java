/*
 * Covers the service lifecycle and its server calls: a single shared instance that initialize sets
 * up and release replaces, authorization that stores the signing key, client configuration limited
 * to allowed types and exact classes, listing groups and materials, validation, and upload of
 * cached logs on authorize. Server answers arrive through listeners, which the helpers fetchGroups
 * and validate turn into blocking results with a 10-second limit.
 */
package com.sensetime.sensear;

import static com.sensetime.sensear.StandIns.authorizedService;
import static com.sensetime.sensear.StandIns.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sensetime.sensear.SenseArMaterialService.ConfigStatus;
import com.sensetime.sensear.api.ApiClient;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SenseArMaterialServiceTest {

    @Test
    public void setsUpOnceAndStartsAgainAfterRelease() {
        // Nulling these statics proves that initialize is what sets them.
        ReportLogger.logDir = null;
        SenseArBroadcasterClient.sharedPreferences = null;
        SenseArMaterialService service = SenseArMaterialService.shareInstance();
        assertSame(service, SenseArMaterialService.shareInstance());
        service.initialize(context());
        assertTrue(ReportLogger.logDir.startsWith(context().getExternalCacheDir().getPath()));
        assertNotNull(SenseArBroadcasterClient.sharedPreferences);
        // 143 is the SDK version code this build reports.
        assertEquals(143, SenseArMaterialService.getSdkVersionCode());
        service.release();
        // After release, shareInstance builds a new service.
        assertNotSame(service, SenseArMaterialService.shareInstance());
    }

    @Test
    public void authorizesOnlyAnAppTheServerKnows() {
        authorizedService();
        assertNotNull(ApiClient.signingKey);
        SenseArMaterialService.shareInstance().release();
        // A new service that is not initialized is refused for an app id the server does not know.
        assertFalse(SenseArMaterialService.shareInstance().authorizeWithAppId("other-app", StandIns.USER_TOKEN));
    }

    @Test
    public void configuresOnlyAnAllowedTypeWithItsExactClientClass() {
        SenseArMaterialService.shareInstance().release();
        SenseArBroadcasterClient broadcaster = new SenseArBroadcasterClient();
        // Before authorization, no type may be configured.
        assertEquals(ConfigStatus.CONFIG_CLIENT_NOT_ALLOWED, SenseArMaterialService.shareInstance()
                .configureClientWithType(SenseArClient.Type.Broadcaster, broadcaster));

        SenseArMaterialService service = authorizedService();
        assertEquals(ConfigStatus.CONFIG_OK,
                service.configureClientWithType(SenseArClient.Type.Broadcaster, broadcaster));
        // Configuring copies the type's report flag onto the client.
        assertTrue(broadcaster.reportEnabled);
        assertEquals(ConfigStatus.CONFIG_OK, service.configureClientWithType(SenseArClient.Type.ShortVideo,
                new SenseArShortVideoClient()));
        // A broadcaster instance cannot be configured as an audience, even for an allowed type.
        assertEquals(ConfigStatus.CONFIG_CLIENT_NOT_ALLOWED,
                service.configureClientWithType(SenseArClient.Type.Audience, broadcaster));
        // Others with a plain SenseArClient is refused.
        assertEquals(ConfigStatus.CONFIG_CLIENT_NOT_ALLOWED,
                service.configureClientWithType(SenseArClient.Type.Others, new SenseArClient()));
    }

    @Test
    public void listsTheMaterialGroups() throws Exception {
        List<SenseArMaterialGroupId> groups = fetchGroups(authorizedService());
        // Groups come back in the server's order.
        assertEquals(2, groups.size());
        assertEquals("g1", groups.get(0).mId);
        assertEquals("Hats", groups.get(0).mName);
        assertEquals("Glasses", groups.get(1).mName);
    }

    @Test
    public void aRequestSignedWithAnotherKeyIsRefused() throws Exception {
        SenseArMaterialService service = authorizedService();
        // Replacing the key makes the server reject the request; the refusal reaches onFailure as
        // code 4.
        ApiClient.signingKey = "not-the-key";
        try {
            fetchGroups(service);
            throw new AssertionError("a wrongly signed request was served");
        } catch (java.util.concurrent.ExecutionException e) {
            // fetchGroups rethrows the failure wrapped in ExecutionException, with the code as its
            // message.
            assertEquals("4", e.getCause().getMessage());
        }
    }

    @Test
    public void listsAGroupsMaterialsWithTheirFields() throws Exception {
        SenseArMaterial material = StandIns.material(authorizedService(), "g1", "m2");
        assertEquals("g1", material.groupId);
        assertEquals("Blue cap", material.name);
        assertEquals(1, material.type);
        assertEquals(1, material.pricingType);
        assertEquals("2", material.price);
        assertEquals(20, material.usingTime);
        assertEquals(500, material.audienceCount);
        assertEquals(60, material.intervalTime);
        assertEquals(4, material.triggerActionId);
        assertEquals("open your mouth", material.triggerActionTip);
        assertTrue(material.materials.endsWith("/packages/m2.zip"));
        assertTrue(material.thumbnail.endsWith("/packages/m2.png"));
        // extend_info is carried through unchanged, here for m3 in group g2.
        assertEquals("sunny", StandIns.material(SenseArMaterialService.shareInstance(), "g2", "m3").extend_info);
    }

    @Test
    public void validatesAListedMaterialAndRefusesAnUnknownOne() throws Exception {
        SenseArMaterialService service = authorizedService();
        assertEquals("valid", validate(service, StandIns.material(service, "g1", "m1")));
        SenseArMaterial unknown = new SenseArMaterial();
        unknown.id = "nope";
        // An id the server does not list fails with code 4 rather than coming back as invalid.
        assertEquals("failed 4", validate(service, unknown));
    }

    @Test
    public void uploadsAndDeletesCachedLogsOnAuthorize() throws Exception {
        File dir = Files.createTempDirectory("log").toFile();
        // The first two files each hold one comma-ended event whose error_code is the file name's
        // first digit, 1 or 2; the third file is empty.
        File[] logs = {new File(dir, "1000.txt"), new File(dir, "2000.txt"), new File(dir, "3000.txt")};
        for (File log : logs) {
            FileWriter writer = new FileWriter(log);
            if (log != logs[2]) {
                writer.write("{\"id\":1004,\"data\":{\"error_code\":" + log.getName().charAt(0) + "}},");
            }
            writer.close();
        }
        ReportLogger.logDir = dir.getPath() + File.separator;
        authorizedService();
        // Authorization uploads the logs in the background and deletes every file, including the
        // empty one.
        StandIns.await(() -> !logs[0].exists() && !logs[1].exists() && !logs[2].exists());
        // The body checked is the second file's event wrapped in a JSON array without its trailing
        // comma.
        StandIns.serverSaw("/ar/logreport", "[{\"id\":1004,\"data\":{\"error_code\":2}}]");
    }

    private static List<SenseArMaterialGroupId> fetchGroups(SenseArMaterialService service) throws Exception {
        final CompletableFuture<List<SenseArMaterialGroupId>> result = new CompletableFuture<>();
        service.fetchAllGroups(new SenseArMaterialService.FetchGroupslListener() {
            @Override
            public void onSuccess(List<SenseArMaterialGroupId> groups) {
                result.complete(groups);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // The error code becomes the exception message, so callers can assert on it.
                result.completeExceptionally(new Exception(String.valueOf(errorCode)));
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    private static String validate(SenseArMaterialService service, SenseArMaterial material) throws Exception {
        final CompletableFuture<String> result = new CompletableFuture<>();
        service.validateMaterial(material, new SenseArMaterialService.ValidateMaterialListener() {
            @Override
            public void onSuccess(SenseArMaterial material, boolean isValid) {
                // A successful answer maps to "valid" or "invalid", and a failure to "failed" plus
                // the code, so one string covers every outcome.
                result.complete(isValid ? "valid" : "invalid");
            }

            @Override
            public void onFailure(SenseArMaterial material, int errorCode, String errorMessage) {
                result.complete("failed " + errorCode);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }
}
