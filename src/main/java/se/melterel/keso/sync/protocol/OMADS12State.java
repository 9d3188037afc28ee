/*
 * Adds suspend handling to the OMA DS state machine. The shared INSTANCE holds no state;
 * everything lives in the session, and each hook runs under the session's lock. In a suspending
 * state, the request-written hook writes an interrupt alert plus any pending statuses and then
 * marks the session SUSPENDED. The response-read hook lets a server-modification suspension finish
 * processing what arrived. In SUSPENDED both hooks return false. All other states fall through to
 * the base behaviour.
 */
package se.melterel.keso.sync.protocol;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

import se.melterel.keso.sync.ClientSettings;
import se.melterel.keso.sync.SyncException;
import se.melterel.keso.sync.representation.DocumentWriter;

public class OMADS12State extends OMADSState {
    
    /**
     * Alert code written by suspend.
     */
    private static final int ALERT_INTERRUPT_SESSION = 224;
    
    public static final OMADS12State INSTANCE = new OMADS12State();
    
    /**
     * Returns whether the caller should go on at once. SAXException causes are mapped: a
     * SyncException cause is rethrown as is, an IOException becomes TransportError, and anything
     * else becomes RepresentationError.
     */
    @Override
    public boolean onRequestWritten(SyncMLProtocolBase<OMADSListener> protocol,
            SyncMLSession session, Logger logger) throws SyncException {
        boolean shouldContinueImmediately = false;
        synchronized (session) {
            switch (session.getSessionState()) {
            case SUSPENDING_CLIENT_MODIFICATIONS:
            case SUSPENDING_SERVER_MODIFICATIONS:
                try {
                    suspend(protocol, session, logger);
                    // True is returned even when the alert did not fit and the session is still in
                    // its suspending state.
                    shouldContinueImmediately = true;
                } catch (SAXException e) {
                    if (e.getCause() instanceof SyncException) {
                        throw (SyncException)e.getCause();
                    }
                    else if (e.getCause() instanceof IOException) {
                        throw new SyncException(SyncException.Error.TransportError, e.getCause());
                    }
                    throw new SyncException(SyncException.Error.RepresentationError, e);
                }
                break;
            case SUSPENDED:
                break;
            default:
                shouldContinueImmediately = super.onRequestWritten(protocol, session, logger);
            }
        }
        return shouldContinueImmediately;
    }
    
    @Override
    public boolean onResponseRead(SyncMLProtocolBase<OMADSListener> protocol, SyncMLSession session, Logger logger)
            throws SyncException {
        boolean shouldContinueImmediately = false;
        synchronized (session) {
            switch (session.getSessionState()) {
            // Nothing from the server needs handling here, so processing continues immediately.
            case SUSPENDING_CLIENT_MODIFICATIONS:
                shouldContinueImmediately = true;
                break;
            case SUSPENDING_SERVER_MODIFICATIONS:
                // Server modifications received in this response are still processed. If
                // earlyFinish then reports completion, finished runs and false is returned.
                shouldContinueImmediately = serverModifications(protocol, session, logger);
                if (shouldContinueImmediately && earlyFinish(protocol, session, logger)) {
                    shouldContinueImmediately = false;
                    finished(protocol, session, logger);
                }
                break;
            case SUSPENDED:
                break;
            default:
                shouldContinueImmediately = super.onResponseRead(protocol, session, logger);
            }
        }
        return shouldContinueImmediately;
    }

    /**
     * Throws ClientError when the settings, writer or logger is missing.
     */
    protected void suspend(SyncMLProtocolBase<OMADSListener> protocol, SyncMLSession session, Logger logger)
            throws SAXException, SyncException {
        DocumentWriter writer = protocol.getWriter();
        ClientSettings settings = protocol.getClientSettings();
        if (protocol == null || session == null || settings == null || writer == null || logger == null) {
            throw new SyncException(SyncException.Error.ClientError);
        }
        synchronized (session) {
            String uri = session.getResponseURI();
            // Without a response URI from the other side, the configured server ID is used as the
            // alert target.
            if (uri == null) {
                uri = settings.getServerId();
            }
            
            // The alert is committed only when sizeOk accepts its written size. Otherwise nothing
            // is committed and the state stays as it was.
            if (protocol.sizeOk(writer.writeElement(SyncMLUtil.newAlert(
                    ALERT_INTERRUPT_SESSION, protocol.getCommandId(), uri, settings.getClientId())))) {
                writer.commit();
                // Pending statuses are written after the alert, with a counter starting at 0.
                // Failing to write all of them is only logged.
                if (!statuses(protocol, session, writer, logger, new AtomicInteger(0))) {
                    logger.log(Level.WARNING, "Unable to write all pending Status commands when suspending session");
                }
                // SUSPENDED is set even when some statuses could not be written.
                session.setSessionState(SyncMLSession.SessionState.SUSPENDED);
            }
        }
    }
    
}
