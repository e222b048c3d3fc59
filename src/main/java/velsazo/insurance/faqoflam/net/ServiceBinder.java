/*
 * Hands a bound client the service object through a binder. The reference is weak, so the binder
 * does not keep the service alive, and get() may return null once it is gone.
 */
package velsazo.insurance.faqoflam.net;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a local service: hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
