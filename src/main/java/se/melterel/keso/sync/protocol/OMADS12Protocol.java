/*
 * Specialises the OMA DS base protocol for version 1.2. It fixes the DTD and protocol version
 * strings, and wraps the add, delete, move and replace status handlers so that the item's store is
 * told the result before the base class handles it. Status elements are processed when their
 * blocked element ends. suspend moves the shared session into a failed or suspending state under
 * the session lock, and OMADS12State carries out the suspension once the current request has been
 * written.
 */
package se.melterel.keso.sync.protocol;

import java.util.logging.Logger;

import se.melterel.keso.sync.SyncException;
import se.melterel.keso.sync.representation.ParentNode;

/**
 * SDK class for implementing OMA DS 1.2 client or server.&nbsp;&nbsp;It invokes
 * callback methods in the
 * base class and methods in the interface OMADSListener for feedback to
 * calling program.
 */
public class OMADS12Protocol extends OMADSProtocolBase {

    /**
     * This is the supported SyncML DTD version.
     */
    protected static final String VERDTD = "1.2";

    /**
     * This is the supported OMA DS protocol version.
     */
    protected static final String VERPROTO = "SyncML/1.2";
    
    /**
     * Fixed at construction; it is the value returned by isSuspendSupported.
     */
    private final boolean mSupportsSuspendAndResume;

    public OMADS12Protocol(Logger logger) {
        this(logger, false);
    }

    public OMADS12Protocol(Logger logger, OMADSListener listener) {
        this(logger, listener, false);
    }

    /**
     * A null listener is skipped, so the base class keeps whatever listener it had.
     */
    public OMADS12Protocol(Logger logger, OMADSListener listener,
            boolean supportsSuspendAndResume) {
        super(VERDTD, VERPROTO, logger);
        if (listener != null) {
            setListener(listener);
        }
        mSupportsSuspendAndResume = supportsSuspendAndResume;
    }

    /**
     * Sets no listener.
     */
    public OMADS12Protocol(Logger logger, boolean supportsSuspendAndResume) {
        super(VERDTD, VERPROTO, logger);
        mSupportsSuspendAndResume = supportsSuspendAndResume;
    }

    @Override
    protected void addStatus(ParentNode status, SyncMLCommands command, String sourceRef, String targetRef, int code) {
        // The application is notified before the base handler runs, and the same order is used for
        // delete, move and replace.
        notifyApplication(command, sourceRef, targetRef, code);
        super.addStatus(status, command, sourceRef, targetRef, code);
    }

    @Override
    public void blockedEnd(ParentNode node) throws CommandException {
        // Enum.valueOf throws IllegalArgumentException for an element name that is not a
        // SyncMLCommands constant. Only Status elements are processed.
        if (SyncMLCommands.valueOf(node.getName()) == SyncMLCommands.Status) {
            status(node);
        }
    }

    @Override
    public void blockedStart(ParentNode node) throws CommandException {
        // Do nothing.
    }

    @Override
    protected void deleteStatus(ParentNode status, SyncMLCommands command, String sourceRef, String targetRef, int code) {
        notifyApplication(command, sourceRef, targetRef, code);
        super.deleteStatus(status, command, sourceRef, targetRef, code);
    }

    @Override
    public boolean isSuspendSupported() {
        return mSupportsSuspendAndResume;
    }

    @Override
    protected void moveStatus(ParentNode status, SyncMLCommands command, String sourceRef, String targetRef, int code) {
        notifyApplication(command, sourceRef, targetRef, code);
        super.moveStatus(status, command, sourceRef, targetRef, code);
    }

    /**
     * Reports one status code to the store owning the item. The store is reached only when both a
     * marked store session and an item ID are found for the command and its refs. The delete flag
     * passed to notifyItem is true only for Delete, so Move is reported as a non-delete.
     */
    protected void notifyApplication(SyncMLCommands command, String sourceRef, String targetRef, int code) {
        if (command == SyncMLCommands.Add || command == SyncMLCommands.Replace) {
            if (code == SyncMLErrorCodes.ChunkedItemAccepted.code()) {
                // If chunking, we may get chunked item accepted status response on each
                // chunk. Don't report these to the application,
                // only the final status for the full item.
                return;
            }
        }

        StoreSession storeSession = session.findMarkedStoreSession(command, sourceRef, targetRef);
        if (storeSession != null) {
            String id = session.removeMarkedItemId(command, sourceRef, targetRef);
            if (id != null) {
                storeSession.getSettings().getStore().notifyItem(id, code,
                        command == SyncMLCommands.Delete);
            }
        }
    }

    @Override
    protected void replaceStatus(ParentNode status, SyncMLCommands command, String sourceRef, String targetRef, int code) {
        notifyApplication(command, sourceRef, targetRef, code);
        super.replaceStatus(status, command, sourceRef, targetRef, code);
    }

    /**
     * All changes happen under the session lock. Init states cannot be suspended and go straight
     * to FAILED. Modification states get a suspending state that OMADS12State acts on. Any other
     * state, including an existing suspension, is left unchanged. Every handled case records the
     * Suspended error.
     */
    @Override
    public void suspend() {
        SyncMLSession session = getSession();
        synchronized (session) {
            switch (session.getSessionState()) {
            case CLIENT_INIT:
            case REMOTE_INIT:
            case SERVER_INIT:
                session.setError(SyncException.Error.Suspended);
                session.setSessionState(SyncMLSession.SessionState.FAILED);
                break;
            case CLIENT_MODIFICATIONS:
                session.setError(SyncException.Error.Suspended);
                session.setSessionState(SyncMLSession.SessionState.SUSPENDING_CLIENT_MODIFICATIONS);
                break;
            case SERVER_MODIFICATIONS:
                session.setError(SyncException.Error.Suspended);
                session.setSessionState(SyncMLSession.SessionState.SUSPENDING_SERVER_MODIFICATIONS);
                break;
            }
        }
    }

}
