/*
 * Supplies retrying HTTP transport factories and hands out one reference-counted sync manager that
 * all callers share. newManager creates the manager on first use and counts every caller. Each
 * onDestroy on the shared manager lowers the count, and only the call that brings it to zero tears
 * down the manager and the factory and clears the cached instance. Both paths lock the same
 * object, so the count and the instance stay in step.
 */
package sync.service;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.logging.Logger;

import se.melterel.keso.sync.transport.HttpTransport;

/**
 * @see EverdroidSyncManager
 */
public class EverdroidSyncManagerFactory extends
        BasicSyncManagerFactory<BasicOMADSListener, EverdroidSyncOperation,
        EverdroidSyncManager, HttpTransport, HttpTransportFactory> {

  /**
   * Cached shared manager; null before first use and again after the last reference is released.
   */
  private EverdroidSyncManager mInstance;

  private final Object mLock = new Object();

  public EverdroidSyncManagerFactory(Context context) {
    super(context);
  }

  @Override
  protected HttpTransportFactory newTransportFactory() {
    return newHttpTransportFactory();
  }

  @Override
  protected HttpTransportFactory newHttpTransportFactory(int connectTimeout,
      int readTimeout, int writeTimeout) {
    RetryingHttpTransportFactory res = new
            RetryingHttpTransportFactory(getContext(), getLogger(),
            connectTimeout, readTimeout, writeTimeout, false);
    // Registers HTTP 408 in the retrying factory's list of HTTP errors.
    res.addHttpError(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
    return res;
  }

  /**
   * Returns the shared {@link EverdroidSyncManager} instance, creating it if
   * needed. This method will increment the reference count.
   *
   * @return Returns the shared {@link EverdroidSyncManager} instance.
   * @see #onDestroy()
   */
  public EverdroidSyncManager newManager() {
    synchronized (mLock) {
      // Counted on every call, even when the instance already exists, so teardown waits until each
      // caller has made a matching onDestroy call.
      getReferenceCount().incrementAndGet();
      if (mInstance == null) {
        mInstance = new AndroidSharedSyncManager(getContext(),
                getCallbackList(), getSettingsLoader(),
                getTransportFactory(), getLogger());
      }
      return mInstance;
    }
  }

  class AndroidSharedSyncManager extends EverdroidSyncManager {

    public AndroidSharedSyncManager(Context context,
        Product.AbstractISyncCallbackList callbackList,
        BasicSettingsLoader settingsLoader,
        TransportFactory<?> transportFactory,
        Logger logger) {
      super(context, callbackList, settingsLoader, transportFactory, logger);
    }

    /**
     * Decrements the reference count and destroys the shared manager when
     * it is no longer referenced.
     *
     * @see #newManager()
     */
    public void onDestroy(Runnable successHandler) {
      synchronized (mLock) {
        int count = getReferenceCount().decrementAndGet();
        if (count == 0) {
          super.onDestroy(successHandler);
          EverdroidSyncManagerFactory.this.onDestroy();
          // Cleared last, so a later newManager builds a new instance instead of returning the
          // destroyed one.
          mInstance = null;
        }
      }
    }
  }
}
