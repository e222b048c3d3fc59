/*
 * Hands out increasing request codes starting at 1, atomically, so concurrent callers get distinct
 * values.
 */
package velsazo.insurance.faqoflam.net;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fresh request code for each PendingIntent, so that two never stand for one another.
 */
public class PendingIntentIds {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
