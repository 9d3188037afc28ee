/*
 * Builds each sync operation for a URI: every call to newSyncOperation takes a new transport from
 * the transport factory and a new listener for that URI. It applies the session settings to the
 * operation before returning it.
 */
package sync.service;

import android.content.Context;
import android.net.Uri;

import java.util.logging.Logger;

import se.melterel.keso.sync.transport.Transport;

public class EverdroidSyncManager
        extends BasicSyncManager<BasicOMADSListener, EverdroidSyncOperation> {

  public EverdroidSyncManager(Context context, Product.AbstractISyncCallbackList callbackList,
      BasicSettingsLoader settingsLoader, TransportFactory<?> transportFactory, Logger logger) {
    super(context, callbackList, settingsLoader, transportFactory, logger);
  }

  @Override
  protected EverdroidSyncOperation newSyncOperation(Uri uri,
      long sessionId, long[] serverNext, boolean doClientSide) {
    Logger logger = getLogger();
    Transport transport = getTransportFactory().newInstance();
    EverdroidSyncOperation res = new EverdroidSyncOperation(getContext(),
            transport, new BasicOMADSListener(
        uri, getSettingsLoader(), getCallbackList()), logger);
    res.setSessionSettings(getSettingsLoader(), uri,
            sessionId, serverNext, doClientSide);
    // Fixed values set last, after the session settings, so the caller gets an operation it does
    // not have to configure further.
    res.setErrorOnCancel(1, 536870920);
    return res;
  }
}
