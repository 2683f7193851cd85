package no.nordicsemi.android.support.v18.scanner;

import java.lang.ref.WeakReference;
import java.util.List;

// Forwards scan callbacks to a callback that is only weakly referenced.
class r_2 extends h3.p_2 {
    private final WeakReference<h3.p_2> a;

    r_2(h3.p_2 callback) {
        this.a = new WeakReference<>(callback);
    }

    @Override
    public void c(int callbackType, p_2 result) {
        // The callback is held weakly, so this forwarder does not keep it alive; once it has been
        // collected, events are dropped silently.
        h3.p_2 callback = this.a.get();
        if (callback != null) {
            callback.c(callbackType, result);
        }
    }

    @Override
    public void a(List<p_2> results) {
        h3.p_2 callback = this.a.get();
        if (callback != null) {
            callback.a(results);
        }
    }

    @Override
    public void b(int errorCode) {
        h3.p_2 callback = this.a.get();
        if (callback != null) {
            callback.b(errorCode);
        }
    }

    /**
     * True once the referenced callback has been collected and nothing will be delivered any more.
     */
    boolean e() {
        return this.a.get() == null;
    }

    h3.p_2 d() {
        return this.a.get();
    }
}
