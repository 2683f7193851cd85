package no.nordicsemi.android.support.v18.scanner;

import java.lang.ref.WeakReference;
import java.util.List;

// Forwards scan callbacks to a callback that is only weakly referenced.
class r_2 extends ScanCallback {
    private final WeakReference<ScanCallback> a;

    r_2(ScanCallback callback) {
        this.a = new WeakReference<>(callback);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // The callback is held weakly, so this forwarder does not keep it alive; once it has been
        // collected, events are dropped silently.
        ScanCallback callback = this.a.get();
        if (callback != null) {
            callback.onScanResult(callbackType, result);
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        ScanCallback callback = this.a.get();
        if (callback != null) {
            callback.onBatchScanResults(results);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        ScanCallback callback = this.a.get();
        if (callback != null) {
            callback.onScanFailed(errorCode);
        }
    }

    /**
     * True once the referenced callback has been collected and nothing will be delivered any more.
     */
    boolean e() {
        return this.a.get() == null;
    }

    ScanCallback d() {
        return this.a.get();
    }
}
