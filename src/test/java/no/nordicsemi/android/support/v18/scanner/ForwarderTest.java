/*
 * Sends one call of each kind through UserScanCallbackWrapper and checks that the held callback
 * receives them in order with the same arguments, that get returns that callback and that isDead
 * is false while it is held. The target records the error code negated, so onScanFailed(2) shows
 * as -2 and cannot be mistaken for the callback type 1. The test sits in the library's package, so
 * package-visible members are reachable.
 */
package no.nordicsemi.android.support.v18.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The scanner library's UserScanCallbackWrapper hands the scan callbacks on to the callback it holds. */
public class ForwarderTest {
    @Test
    public void forwardsEveryCallback() {
        List<Object> seen = new ArrayList<>();
        ScanCallback target = new ScanCallback() {
            @Override public void onScanResult(int callbackType, ScanResult result) { seen.add(callbackType); }
            @Override public void onBatchScanResults(List<ScanResult> results) { seen.add(results); }
            @Override public void onScanFailed(int errorCode) { seen.add(-errorCode); }
        };
        UserScanCallbackWrapper forwarder = new UserScanCallbackWrapper(target);
        forwarder.onScanResult(1, null);
        forwarder.onBatchScanResults(Collections.emptyList());
        forwarder.onScanFailed(2);
        assertEquals(List.of(1, Collections.emptyList(), -2), seen);
        assertSame(target, forwarder.get());
        assertFalse(forwarder.isDead());
    }
}
