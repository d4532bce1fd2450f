/*
 * Checks the licence code one unit at a time, with no server running. Values built by token() and
 * by fromPayload are checked against time limits and field parsing. LicenseCrypto,
 * LicenseApiClient, MachineFingerprint and LocalLicenseStore are each given bad input and expected
 * to throw. LicenseCommand's tab completion is counted. Every check uses fixed inputs and the
 * single NOW, so no test depends on another's state.
 */
package x.y;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Every hidden name reads as "", so the active status, the trial status and every payload field are all "".
class LicenseTest {
    /**
     * Captured once when the class loads, in epoch seconds. Every test compares against the same
     * instant, and offsets such as NOW + 60 are seconds.
     */
    private static final long NOW = Instant.now().getEpochSecond();

    private static C token(String status, long entitlementUntil, long offlineUntil) {
        // Only the status and the two limits vary; the issue time is NOW and the feature set is
        // empty.
        return new C(status, "", "", "", "", NOW, entitlementUntil, offlineUntil, Set.of(), "");
    }

    @Test
    void tokenIsOperationalOnlyWhileActiveAndWithinItsLimits() {
        assertTrue(token("", 0L, NOW + 60).operational(NOW), "active with no end date");
        assertTrue(token("", NOW + 60, NOW + 60).operational(NOW));
        assertFalse(token("", NOW - 1, NOW + 60).operational(NOW), "entitlement over");
        assertFalse(token("", 0L, NOW - 1).operational(NOW), "offline limit passed");
        assertFalse(token("TRIAL", NOW + 60, NOW + 60).operational(NOW), "any other status");
        C locked = C.locked("refused");
        assertFalse(locked.operational(NOW));
        assertEquals("refused", locked.message());
    }

    @Test
    void daysRemainingRoundsUpToWholeDays() {
        assertEquals(-1L, token("", 0L, 0L).daysRemaining(NOW));
        assertEquals(0L, token("", NOW - 10, 0L).daysRemaining(NOW));
        assertEquals(1L, token("", NOW + 1, 0L).daysRemaining(NOW));
        assertEquals(1L, token("", NOW + 86_400, 0L).daysRemaining(NOW));
        assertEquals(2L, token("", NOW + 86_401, 0L).daysRemaining(NOW));
    }

    @Test
    void payloadUpperCasesTheStatusAndReadsNumbersAndFeatures() {
        C text = C.fromPayload(Map.of("", "trial"));
        assertEquals("TRIAL", text.status());
        assertEquals("trial", text.customer());
        C number = C.fromPayload(G.object("{\"\": 1767225600}"));
        assertEquals(1_767_225_600L, number.entitlementUntil());
        assertEquals(1_767_225_600L, number.offlineUntil());
        assertEquals(Set.of("scan", "alerts"), C.fromPayload(Map.of("", List.of("scan", "alerts"))).features());
        C empty = C.fromPayload(Map.of());
        assertEquals(0L, empty.issuedAt());
        assertTrue(empty.features().isEmpty());
    }

    @Test
    void verifyTokenRefusesMalformedTokens() {
        // Both a null token and a two-part string checked against empty inputs are refused with
        // SecurityException.
        assertThrows(SecurityException.class, () -> LicenseCrypto.verifyToken(null, "", ""));
        assertThrows(SecurityException.class, () -> LicenseCrypto.verifyToken("payload.signature", "", ""));
    }

    @Test
    void apiCallFailsBeforeAnythingIsSent() throws Exception {
        // Port 0 picks a free port, the backlog is 1, and the socket listens only on loopback.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept gives up after 300 ms instead of blocking the test.
            server.setSoTimeout(300);
            LicenseApiClient api = new LicenseApiClient(new A("http://127.0.0.1:" + server.getLocalPort(), "", 1000, 1000, 6));
            assertThrows(IllegalArgumentException.class, () -> api.check("fingerprint", "1.0.0", "key"));
            // accept timing out shows no connection reached the socket during check, so the
            // IllegalArgumentException was thrown before any connection was attempted.
            assertThrows(SocketTimeoutException.class, server::accept);
        }
    }

    @Test
    void licenceFileAndMachineIdFailClosed(@TempDir Path folder) {
        assertThrows(IOException.class, () -> A.load(folder));
        assertThrows(IllegalArgumentException.class, () -> MachineFingerprint.create(""));
        // shortId upper-cases the input and keeps its first 24 characters: the 32-character input
        // becomes "0123456789ABCDEF01234567". A null input gives "".
        assertEquals("0123456789ABCDEF01234567", MachineFingerprint.shortId("0123456789abcdef0123456789abcdef"));
        assertEquals("", MachineFingerprint.shortId(null));
    }

    @Test
    void localStoreRefusesToKeepAKey(@TempDir Path folder) {
        // The store sits over the empty temporary folder. Setting a key throws
        // IllegalStateException, and reading it back gives "".
        LocalLicenseStore store = new LocalLicenseStore(folder, "fingerprint");
        assertThrows(IllegalStateException.class, () -> store.licenseKey("KEY-1"));
        assertEquals("", store.licenseKey());
    }

    @Test
    void licenceCommandCompletesItsHiddenSubCommands() {
        LicenseCommand command = new LicenseCommand();
        // The sender and command are null. An empty first argument completes to five entries, "s"
        // matches none, and a second argument position gets nothing.
        assertEquals(5, command.onTabComplete(null, null, "license", new String[]{""}).size());
        assertTrue(command.onTabComplete(null, null, "license", new String[]{"s"}).isEmpty());
        assertTrue(command.onTabComplete(null, null, "license", new String[]{"", ""}).isEmpty());
    }
}
