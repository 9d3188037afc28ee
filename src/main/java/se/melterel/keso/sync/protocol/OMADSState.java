/*
 * Drives the client side of an OMA DS (SyncML) session as a state machine that advances through
 * SessionState values. onRequestWritten fills each outgoing message: first a preamble of pending
 * Status, Map and Results commands, then the work of the current state, which is Alerts in
 * CLIENT_INIT, a Sync per store in CLIENT_MODIFICATIONS, or a 222 Alert in server-driven states.
 * onResponseRead acts once the server's package carries Final, keeps the StoreSessions that
 * completed each exchange, and moves the state along (SERVER_INIT to CLIENT_MODIFICATIONS,
 * SERVER_MODIFICATIONS to CLIENT_DATA_UPDATE), committing anchors once FINISHED. Every command is
 * written, checked with base.sizeOk and only then committed; work that does not fit stays flagged
 * on the StoreSession or queued in the session, and Final is withheld so the next message resumes
 * it.
 */
package se.melterel.keso.sync.protocol;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

import se.melterel.keso.sync.ClientSettings;
import se.melterel.keso.sync.StoreSettings;
import se.melterel.keso.sync.SyncException;
import se.melterel.keso.sync.protocol.SyncMLSession.SessionState;
import se.melterel.keso.sync.representation.DocumentWriter;
import se.melterel.keso.sync.representation.ParentNode;
import se.melterel.keso.sync.store.Item;
import se.melterel.keso.sync.store.Store;
import se.melterel.keso.sync.store.StoreException;
import se.melterel.keso.sync.util.Pair;

/**
 * The {@link SyncMLState} implementation for OMA Data Synchronization.
 */
public class OMADSState implements SyncMLState<OMADSListener> {
    protected static final boolean LOGD = true;
    protected static final boolean LOGE = true;

    /**
     * Shared instance; the class keeps no per-session fields, so all state it reads and changes
     * lives in the SyncMLSession, its StoreSessions and the StoreSettings passed in.
     */
    public static final OMADSState INSTANCE = new OMADSState();

    /**
     * Decides whether the message written in CLIENT_DATA_UPDATE ends the session. It returns true
     * if at least one store both received the server's Sync and had its own Sync acknowledged. It
     * finishes only when no store has an unsent mapping as well. Example: store A is synced with
     * no mappings and store B still has one queued, so synced=true and committed=false, and the
     * result is true with no Final and the state left unchanged. The preamble then sends B's Map
     * in the next message.
     */
    protected boolean clientDataUpdate(SyncMLProtocolBase<OMADSListener> base, SyncMLSession session, Logger log) {
        boolean synced = false, committed = true;
        for (StoreSession ss : session.getStoreSessions()) {
            StoreSettings settings = ss.getSettings();
            if (settings.peekUnsentMapping() != null) {
                log.info("Synchronization between "
                        + settings.getClientURI() + " and " + settings.getServerURI()
                        + " has unsent mappings.");
                committed = false;
            } else {
                log.info("Synchronization between "
                        + settings.getClientURI() + " and " + settings.getServerURI()
                        + " has no unsent mappings.");
            }

            // synced is an OR over all stores, so one completed store is enough; committed is an
            // AND, so a single pending mapping blocks the finish.
            if (ss.isSyncReceived() && ss.isSyncSentOk()) {
                synced = true;
            }
        }

        if (synced && committed) {
            // Setting FINISHED here makes onResponseRead call finished() on the server's reply,
            // which is where the anchors get committed.
            base.finalFlag(true);
            session.setSessionState(SyncMLSession.SessionState.FINISHED);
        }

        return synced;
    }

    /**
     * Builds the CLIENT_INIT message: an optional DevInf Put, a DevInf Get, and one Alert per
     * store not yet alerted. StoreSessions are created from the client's StoreSettings on the
     * first call only. If something does not fit, committed becomes false, Final is withheld and
     * the state stays CLIENT_INIT, so the next call picks up the remaining Alerts. It returns true
     * whenever it gets through without throwing.
     */
    protected boolean clientInit(SyncMLProtocolBase<OMADSListener> base, SyncMLSession session, DocumentWriter writer, Logger log)
            throws SAXException, IOException, SyncException {
        if (base == null || session == null || writer == null || log == null) {
            throw new SyncException(SyncException.Error.ClientError);
        }

        ClientSettings client = base.getClientSettings();
        if (client == null) {
            throw new SyncException(SyncException.Error.ClientError);
        }

        boolean committed = true;

        int written;
        // isDeviceInformationSent is set by results() once a Results carrying DevInf is committed.
        // Until then, each CLIENT_INIT message tries this Put again.
        if (!client.isDeviceInformationSent() && null != client.getDevInf()) {
            // Send DevInf once, if the Device Information exists in the client
            log.info("Sending DevInf document as a Put command to the server");
            written = writer.writeElement(
                    SyncMLUtil.newDevInfPut(base.getCommandId(), client.getDevInf()));

            if (base.sizeOk(written)) {
                writer.commit();
            } else {
                log.info("Cannot send DevInf in this document, document size too big"
                        + " (size=" + written + " bytes)");
                // A Put that does not fit withholds Final but does not stop the Alerts below from
                // being written.
                committed = false;
            }
        }

        // Unlike the Put, a Get that does not fit leaves committed unchanged, so Final can still
        // go out without it.
        if (!client.isDeviceInformationReceived()) {
            // We always send this as a Get ./devinf12
            written = writer.writeElement(
                    SyncMLUtil.newDevInfGet(base.getCommandId(), "./devinf12"));

            if (base.sizeOk(written)) {
                writer.commit();
            } else {
                log.info("Cannot request DevInf in this document, document size too big"
                        + " (size=" + written + " bytes)");
            }
        }

        // A non-zero count means an earlier CLIENT_INIT message already created the sessions, so
        // they are reused rather than duplicated. A null or empty settings collection aborts with
        // StoreRequired.
        if (session.getNumberOfStoreSessions() == 0) {
            Collection<StoreSettings> storeSettings = client.getStoreSettings();

            if (null == storeSettings || storeSettings.isEmpty()) {
                log.warning("No StoreSettings supplied, cannot start sync");
                throw new SyncException(SyncException.Error.StoreRequired,
                        "No StoreSettings supplied, cannot start sync");
            }

            for (StoreSettings settings : storeSettings) {
                session.createStoreSession(settings);
            }
        }

        for (StoreSession ss : session.getStoreSessions()) {

            // Stores alerted in an earlier message are skipped, which lets a CLIENT_INIT that ran
            // out of space continue with the stores that remain.
            if (ss.isAlertSent()) {
                continue;
            }

            StoreSettings settings = ss.getSettings();
            Store<Item> store = settings.getStore();
            // The store is set back to the saved previous anchor before its current anchor is read
            // below as the candidate next anchor.
            store.setAnchor(settings.getPreviousAnchor());

            StoreSettings.SynchronizationType syncType = settings.getSynchronizationType();
            // A resuming sync type is downgraded to SYNC_2WAY when the protocol base reports no
            // Suspend support. The downgraded type is also what setResuming records at the end of
            // the loop.
            if (syncType.isResuming() && !base.isSuspendSupported()) {
                log.log(Level.WARNING, "Cannot construct requested Alert for sync ("
                        + syncType + "), protocol does not support Suspend & Resume");
                syncType = StoreSettings.SynchronizationType.SYNC_2WAY;
            }
            
            int alertCode = syncType.getAlertCode();
            String nextAnchor = null, commandId = null;

            try {
                // When client modifications are blocked, the next anchor stays equal to the
                // previous one. If the previous anchor is null, the check below falls back to the
                // store's own anchor.
                if (settings.isBlockingClientModifications()) {
                    nextAnchor = settings.getPreviousAnchor();
                } else {
                    nextAnchor = store.getAnchor();
                }

                if (null == nextAnchor) {
                    nextAnchor = store.getAnchor();
                }
                commandId = base.getCommandId();

                // This is where the preferred sync mode is created and written.
                written = writer.writeElement(
                        SyncMLUtil.newAlert(
                                alertCode,
                                commandId,
                                settings.getServerURI(), settings.getClientURI(),
                                settings.getPreviousAnchor(), nextAnchor,
                                settings.getClientMaxObjSize()
                        ));
            } catch (IllegalArgumentException e) {
                // newAlert rejects bad arguments with IllegalArgumentException; this is turned
                // into a ClientError SyncException, which ends the whole init.
                log.log(Level.WARNING, "Error constructing Alert for sync (" + alertCode + ")", e);
                throw new SyncException(SyncException.Error.ClientError, e);
            }
            
            // The break leaves this and every later store with isAlertSent false, so they are
            // alerted in the next message. The Alert just written is not committed.
            if (!base.sizeOk(written)) {
                log.info("Cannot send all Alert(s) in this message, resume in next message"
                        + " (estimated size is: " + written + " bytes)");
                committed = false;
                break;
            }

            log.info("Sent Alert " + alertCode + " for synchronization between "
                    + settings.getClientURI() + " and " + settings.getServerURI()
                    + "; last anchor: " + settings.getPreviousAnchor()
                    + "; next anchor: " + nextAnchor);

            // These steps run only after the Alert fits. markStoreSession records the message and
            // command IDs so the server's Status for this Alert can be matched back to the store.
            ss.setNextAnchor(nextAnchor);
            writer.commit();
            session.markStoreSession(SyncMLCommands.Alert, session.getClientMsgId(), commandId, null, ss);
            ss.setAlertSent(true);
            ss.setResuming(syncType.isResuming());
        }

        if (committed) {
            session.setSessionState(SyncMLSession.SessionState.SERVER_INIT);
        }

        // Final goes out only when every Alert, and any DevInf Put, fit in this message.
        base.finalFlag(committed);
        return true;
    }

    /**
     * Writes one Sync element per store that has not finished sending. Items are pulled from the
     * Store, one at a time or as chunks, and sent as Replace or Delete until the store is
     * exhausted or the message is full. The loop stops at the first store that cannot finish, so
     * later stores wait for the next message. It returns false only when a SAXException or
     * StoreException ended the loop.
     */
    protected boolean clientModifications(SyncMLProtocolBase<OMADSListener> base, SyncMLSession session, DocumentWriter writer, Logger log) {
        boolean sent = true, committed = true;

        for (Iterator<StoreSession> it = session.getStoreSessions().iterator();
                it.hasNext() && committed && sent;) {
            StoreSession ss = it.next();

            if (ss.isSyncSent()) {
                continue;
            }

            try {
                StoreSettings settings = ss.getSettings();
                StoreSettings.SynchronizationType syncType = settings.getSynchronizationType();
                Store<Item> store = settings.getStore();

                // This runs every time the store's Sync is opened, so a store spread over three
                // messages reports a start three times and an end once.
                base.getListener().onStoreSessionStarted(settings);

                // When not sending, an empty Sync is still written, and the store is marked
                // started and finished in the same pass.
                boolean sending = syncType.isClientSendingData();
                if (sending) {
                    sending = !settings.isBlockingClientModifications();
                }

                log.info("Creating Sync between \"" + settings.getClientURI() + "\" and \"" + settings.getServerURI() + "\"");
                String syncId = base.getCommandId();
                ParentNode sync = SyncMLUtil.newSync(
                        syncId,
                        settings.getClientURI(), settings.getServerURI());
                // If even the opening Sync tag does not fit, nothing is committed for this store,
                // committed turns false and the outer loop stops.
                committed = base.sizeOk(writer.startElement(sync));

                if (committed) {
                    int written = writer.commit();
                    session.markStoreSession(SyncMLCommands.Sync, session.getClientMsgId(), syncId, null, ss);

                    Item item = null;
                    do {
                        // Each item gets the space that base.available reports for the last
                        // written size, minus a fixed 200 bytes. Example: if available returns
                        // 1200, the store may return a non-deleted item of at most 1000 bytes. If
                        // it returns 200 or less, the message ends here.
                        int availSpace = base.available(written) - 200; // keep 200 bytes in reserve
                        if (availSpace <= 0) {
                            log.info("Out of space, resuming in next package");
                            committed = false;
                            item = null;
                            break;
                        }

                        if (sending) {
                            // In later messages, the item cached at the end of the previous one is
                            // sent first. Only after that is the store asked for the next item.
                            if (ss.isSyncStarted()) {
                                // Use the item left over from the previous message, if any
                                item = ss.getCachedItem();
                                ss.setCachedItem(null);

                                if (null == item) {
                                    item = store.next(availSpace, syncType.isChangelogUsed());
                                }
                            } else {
                                // resume is used only on the first message of a resuming session,
                                // and only when the base supports suspend. Otherwise iteration
                                // begins with first.
                                if (base.isSuspendSupported() && ss.isResuming()) {
                                    log.fine("Resuming synchronization between " + settings.getClientURI() + " and " + settings.getServerURI());
                                    item = store.resume(availSpace, syncType.isChangelogUsed());
                                } else {
                                    log.fine("Starting synchronization between " + settings.getClientURI() + " and " + settings.getServerURI());
                                    item = store.first(availSpace, syncType.isChangelogUsed());
                                }

                                ss.setSyncStarted(true);
                            }

                            // Deleted items carry no data and are exempt. The StoreException
                            // thrown here is caught below, where the store loses its anchor update
                            // and the whole Sync phase ends with sent=false.
                            if (item != null && !item.isDeleted() && availSpace > 0 && item.getSize() > availSpace) {
                                // The Store must not return an item larger than the available space.
                                log.severe("Store returned an item (" + item.getSize()
                                        + " bytes) which exceeded the available space ("
                                        + availSpace + " bytes)");

                                throw new StoreException("Bad implementation used - Store implementations must"
                                        + " support chunked transfer encoding");
                            }
                        } else {
                            log.fine("Store not sending modifications in this session");
                            ss.setSyncStarted(true);
                        }

                        if (item != null) {
                            String commandId = base.getCommandId();
                            ParentNode toSend;
                            SyncMLCommands cmd;
                            if (item.isDeleted()) {
                                cmd = SyncMLCommands.Delete;
                                log.info("Sending Delete (CmdID: " + commandId + ") for " + item.getId());
                                toSend = SyncMLUtil.newDelete(commandId, item.getId());
                            } else {
                                cmd = SyncMLCommands.Replace;
                                log.info("Sending Replace (CmdID: " + commandId + ") for " + item.getId());
                                toSend = SyncMLUtil.newReplace(commandId, item);
                            }
                            written = writer.writeElement(toSend);

                            if (base.sizeOk(written)) {
                                writer.commit();

                                session.markStoreSession(cmd, session.getClientMsgId(), commandId, item.getId(), ss);
                                // An item with more data is one chunk of a large object. item is
                                // set to null and committed to false, which ends this message and
                                // leaves no cached item, so the next message calls store.next for
                                // the following chunk.
                                ss.setSendingLargeObject(item.isMoreData());

                                if (!item.isMoreData()) {
                                    // Reported only once an item is complete, passing 2 for a
                                    // Delete and 1 for a Replace.
                                    base.getListener().onItemSent(cmd == SyncMLCommands.Delete ? 2 : 1, settings);
                                } else {
                                    item = null; // don't fetch new item from store
                                    committed = false;
                                }

                            } else {
                                log.info("Size of element exceeds maximum message size (size="
                                        + written + " bytes)");
                                // The oversized element is dropped from the writer. item stays
                                // non-null, so setCachedItem below keeps it for the next message.
                                writer.reset();

                                committed = false;
                                break;
                            }
                        }
                    } while (item != null && committed);

                    // The cached value is the unsent item after an overflow. It is null when the
                    // store is exhausted, after a chunk, or after the out-of-space exit.
                    ss.setCachedItem(item);

                    // committed is still true only when the loop ended because the store returned
                    // no more items. That is what marks the store's Sync as fully sent.
                    if (committed) {
                        log.info("No more items to send from \"" + settings.getClientURI()
                                + "\" to \"" + settings.getServerURI() + "\"");
                        ss.setSyncSent(true);
                        base.getListener().onStoreSessionEnded(settings);
                    } else {
                        log.info("More items to send from \"" + settings.getClientURI()
                                + "\" to \"" + settings.getServerURI() + "\", continuing in next message");
                    }

                    // The Sync is always closed, even when items remain. A size overflow on the
                    // end tag is logged and then ignored by forcing sent back to true.
                    written = writer.endElement(sync);
                    sent = base.sizeOk(written);

                    if (!sent) {
                        log.warning("Size mismatch writing end element of Sync tag"
                                + ", size = " + written + " bytes (ignoring)");
                        sent = true;
                    }
                    writer.commit();
                }
            } catch (SAXException e) {
                // With anchorNoUpdate set, finished() clears this store's previous anchor instead
                // of committing the new one.
                ss.setAnchorNoUpdate(true);
                log.log(Level.WARNING, "Exception caught writing Sync(s) to the server.", e);
                sent = false;
                break;
            } catch (StoreException e) {
                ss.setAnchorNoUpdate(true);
                log.log(Level.WARNING, "Exception caught reading from a Store."
                        + " Synchronization anchor will not be updated", e);
                sent = false;
                break;
            }
        }

        // The move to SERVER_MODIFICATIONS, with Final, happens only when every store's Sync
        // completed in this message without error.
        if (sent && committed) {
            base.finalFlag(true);
            session.setSessionState(SyncMLSession.SessionState.SERVER_MODIFICATIONS);
        }

        return sent;
    }

    protected boolean earlyFinish(SyncMLProtocolBase<OMADSListener> base, SyncMLSession session, Logger log) {
        /* The session may finish early when the server asked for no response
         * and no mappings remain to be sent.
         */

        boolean finish = (session.getSessionState() == SessionState.CLIENT_DATA_UPDATE)
                && session.getDevInfResults() == null;

        if (finish) {
            // Every non-SyncHdr status must carry noResp. An empty queue leaves finish true.
            for (Iterator<Status> it = session.getStatusQueue().iterator(); finish && it.hasNext();) {
                Status status = it.next();

                // Commands other than SyncHdr must all have asked for no response:
                if (status.getCommandIdentifier().getCmd() != SyncMLCommands.SyncHdr) {
                    finish = status.isNoResp();
                    continue;
                }

                // A SyncHdr asking for no response ends the check:
                if (status.isNoResp()) {
                    break;
                }
            }
        }

        if (finish) {
            // Any store with a queued unsent mapping keeps the session open, because that mapping
            // still has to be sent as a Map.
            for (Iterator<StoreSession> it = session.getStoreSessions().iterator(); finish && it.hasNext();) {
                if (it.next().getSettings().peekUnsentMapping() == null) {
                    finish = true;
                } else {
                    finish = false;
                }
            }
        }

        if (finish) {
            log.info("Server requested no response to package, session is finished");
            session.setSessionState(SyncMLSession.SessionState.FINISHED);
        }

        return finish;
    }

    /**
     * Commits anchors for each store that both received the server's Sync and had its own Sync
     * acknowledged. Stores that did not reach that point are left untouched. The result is true if
     * at least one such store got through without error, including stores that block client
     * modifications, whose anchor is not advanced. Otherwise the session is marked FAILED with
     * StoreFailed.
     */
    protected boolean finished(SyncMLProtocolBase<OMADSListener> base, SyncMLSession session, Logger log) {
        boolean anchorsStored = false;

        for (StoreSession ss : session.getStoreSessions()) {
            StoreSettings settings = ss.getSettings();

            if (ss.isSyncReceived() && ss.isSyncSentOk()) {
                try {
                    if (!ss.isAnchorNoUpdate()) {

                        log.info("Committing anchors for session between "
                                + settings.getClientURI() + " and " + settings.getServerURI());

                        Store<Item> store = settings.getStore();
                        store.finalNotification(true);

                        // With client modifications blocked, the store is notified but its anchor
                        // is not committed, and the saved previous anchor stays as it was.
                        if (!settings.isBlockingClientModifications()) {
                            store.commitAnchor();

                            // The next anchor recorded when the Alert was sent becomes the
                            // previous anchor for the following session.
                            settings.setPreviousAnchor(ss.getNextAnchor());
                            ss.setAnchorStored(true);
                        }
                        anchorsStored = true;
                    } else {
                        log.warning("Error prevents session between "
                                + settings.getClientURI() + " and " + settings.getServerURI()
                                + " from updating their anchors");
                        // A store whose Sync hit an error has its saved previous anchor cleared
                        // rather than advanced.
                        settings.setPreviousAnchor(null);
                        ss.setAnchorStored(false);
                    }
                } catch (StoreException e) {
                    // A failed commit does not set anchorsStored, so if every qualifying store
                    // fails this way, the session ends FAILED.
                    log.log(Level.WARNING, "Error committing anchors for session between "
                            + settings.getClientURI() + " and " + settings.getServerURI(), e);
                    ss.setAnchorStored(false);
                }
            }
        }

        if (!anchorsStored) {
            log.log(Level.WARNING, "No store completed, no anchors committed. Session failed.");
            session.setError(SyncException.Error.StoreFailed);
            session.setSessionState(SyncMLSession.SessionState.FAILED);
        }

        return anchorsStored;
    }

    /**
     * Drains each store's queue of unsent mappings into Map commands. A mapping is only peeked
     * before writing and is popped after commit, so one that does not fit stays queued for the
     * next message. The first overflow stops the remaining stores as well. Each Map written adds
     * one to count.
     */
    protected boolean maps(SyncMLProtocolBase<OMADSListener> base, SyncMLSession session, DocumentWriter writer, Logger log, AtomicInteger count) throws SAXException {
        boolean sent = true;

        for (Iterator<StoreSession> it = session.getStoreSessions().iterator(); it.hasNext() && sent;) {
            StoreSession stores = it.next();
            StoreSettings settings = stores.getSettings();

            Pair pair = null;
            while ((pair = settings.peekUnsentMapping()) != null && sent) {
                String commandId = base.getCommandId();

                sent = base.sizeOk(writer.writeElement(
                        SyncMLUtil.newMap(
                                commandId,
                                settings.getClientURI(), settings.getServerURI(),
                                (String) pair.getFirst(), (String) pair.getSecond())));
                if (sent) {
                    log.info("Map between " + settings.getClientURI() + " and " + settings.getServerURI()
                            + " for " + pair.getFirst() + " and " + pair.getSecond() + " written.");
                    count.incrementAndGet();
                    writer.commit();

                    settings.popUnsentMapping();
                    // The mapping and the store are both recorded under this message and command
                    // ID, so the server's Status for the Map can be matched back to them.
                    session.markMap(session.getClientMsgId(), commandId, pair);

                    /* The local id serves as the tag for this mapping. */
                    session.markStoreSession(SyncMLCommands.Map, session.getClientMsgId(), commandId, (String) pair.getFirst(), stores);
                }
            }
        }

        return sent;
    }

    /**
     * Fills the outgoing message for the current state, always starting with the preamble. The
     * return value comes from the state handler, or is true after FINISHED and the server-driven
     * states. It is false when the session fails or the 222 Alert cannot be written.
     */
    @Override
    public boolean onRequestWritten(SyncMLProtocolBase<OMADSListener> base, SyncMLSession session, Logger log) throws SyncException {
        try {
            DocumentWriter writer = base.getWriter();

            // Always write the preamble: statuses, mappings and results
            int count = preamble(base, session, writer, log);

            switch (session.getSessionState()) {
                case FINISHED:
                    // In FINISHED only the preamble is written, which carries the statuses for the
                    // server's last package.
                    break;
                case CLIENT_INIT:
                    return clientInit(base, session, writer, log);

                case CLIENT_MODIFICATIONS:
                    return clientModifications(base, session, writer, log);

                case SERVER_INIT:
                case SERVER_MODIFICATIONS:
                    // If we did not create any responses
                    if (count == 0) {
                        log.info("No commands sent in a server-driven state."
                                + " Writing Alert for next message (222).");
                        ClientSettings client = base.getClientSettings();
                        boolean committed = base.sizeOk(
                                writer.writeElement(
                                    SyncMLUtil.newAlert(222, base.getCommandId(),
                                        client.getServerId(), client.getClientId()))
                        );

                        if (committed) {
                            writer.commit();
                            log.info("Wrote Alert for next message (222)");

                            // Reaching this point means the preamble had nothing to answer. If the
                            // server also sent no commands, the session is failed with ServerError
                            // so that empty 222 exchanges cannot loop forever.
                            if (session.getCommandsReceived() == 0) {
                                log.warning("We did not receive any commands from the server (Status/SyncHdr not counted)."
                                        + " Breaking potential hung session!");

                                session.setError(SyncException.Error.ServerError);
                                session.setSessionState(SyncMLSession.SessionState.FAILED);
                                return false;
                            }
                        } else {
                            log.warning("Could not write Alert for next message (222)!"
                                    + " Insufficient space!");
                            return false;
                        }
                    }
                    break;

                case CLIENT_DATA_UPDATE:
                    return clientDataUpdate(base, session, log);

                default:
                    log.warning("Unhandled session state (" + session.getSessionState()
                            + ") in #onRequestWritten(), terminating session");
                    session.setError(SyncException.Error.ClientError);
                    session.setSessionState(SyncMLSession.SessionState.FAILED);
                    return false;
            }

            return true;
        } catch (SAXException e) {
            // A SyncException carried as the cause is rethrown unchanged. An IOException cause
            // becomes TransportError, and any other SAX failure becomes RepresentationError.
            if (e.getCause() instanceof SyncException) {
                throw (SyncException) e.getCause();
            } else if (e.getCause() instanceof IOException) {
                throw new SyncException(SyncException.Error.TransportError, e.getCause());
            } else {
                throw new SyncException(SyncException.Error.RepresentationError, e);
            }
        } catch (IOException e) {
            if (e.getCause() instanceof SyncException) {
                throw (SyncException) e.getCause();
            } else {
                throw new SyncException(SyncException.Error.TransportError, e);
            }
        }
    }

    /**
     * Processes the server's reply while holding the session's monitor. SERVER_INIT and
     * SERVER_MODIFICATIONS check for surviving stores. FINISHED, and an early finish, go on to
     * commit anchors and return false. FAILED returns false, and every other state returns true
     * without reading anything.
     */
    @Override
    public boolean onResponseRead(SyncMLProtocolBase<OMADSListener> base, SyncMLSession session, Logger log) throws SyncException {
        synchronized (session) {
            boolean flag = false;
            switch (session.getSessionState()) {
                case SERVER_INIT:
                    return serverInit(base, session, log);

                case SERVER_MODIFICATIONS:
                    flag = serverModifications(base, session, log);
                    // A successful SERVER_MODIFICATIONS check can finish the session here. This
                    // happens when the server asked for no response and no mapping is pending, and
                    // it skips the CLIENT_DATA_UPDATE message.
                    if (flag && earlyFinish(base, session, log)) {
                        break;
                    }

                    return flag;

                case FAILED:
                    return false;

                case FINISHED:
                    break;

                default:
                    // We do not process responses in this state
                    return true;
            }

            // finished() runs at most once per call, on a FINISHED or early-finished session. Its
            // own result is ignored because false is returned either way.
            finished(base, session, log);
            return false;
        }
    }

    /**
     * Writes statuses, then maps, then DevInf results, each stage only if the previous one fit
     * completely. It returns the total count of commands written. Example: three queued statuses
     * without noResp, one unsent mapping and no DevInf request give 4. A return of 0 makes
     * onRequestWritten add an Alert 222 in server-driven states.
     */
    protected int preamble(SyncMLProtocolBase<OMADSListener> base, SyncMLSession session, DocumentWriter writer, Logger log) throws SAXException {
        AtomicInteger count = new AtomicInteger(0);

        boolean sent = statuses(base, session, writer, log, count);
        if (sent) {
            sent = maps(base, session, writer, log, count);
        }

        if (sent) {
            results(base, session, writer, log, count);
        }

        log.fine("Wrote " + count.get() + " SyncML commands (Status/Map/Results) in response to server commands");
        return count.get();
    }

    /**
     * Answers a pending server Get on device information with a Results carrying the client's
     * DevInf. On success it clears the pending request and marks DevInf as sent, which stops
     * clientInit from repeating the Put. If the Results does not fit, the request stays pending
     * and false is returned. If writing throws, the request is dropped and true is returned.
     */
    protected boolean results(SyncMLProtocolBase<OMADSListener> base, SyncMLSession session, DocumentWriter writer,
            Logger log, AtomicInteger count) throws SAXException {

        CommandIdentifier devInf = session.getDevInfResults();
        boolean written = true;
        if (null != devInf) {
            log.info("Creating Results for Get on device information.");
            try {
                written = base.sizeOk(
                        writer.writeElement(
                            SyncMLUtil.newResults(base.getCommandId(), devInf, base.getClientSettings().getDevInf())));

                if (written) {
                    writer.commit();
                    count.incrementAndGet();

                    session.setDevInfResults(null);
                    base.getClientSettings().setDeviceInformationSent(true);
                }
            } catch (SAXException | IOException e) {
                log.log(Level.WARNING, "Exception caught! Unable to send device information!", e);
                session.setDevInfResults(null);
            }
        }

        return written;
    }

    /**
     * Nothing changes until the server's package carries Final; before that, the method returns
     * true and the state stays SERVER_INIT. A store survives only if the server's Alert arrived
     * and its own Alert was both sent and acknowledged. One survivor moves the session to
     * CLIENT_MODIFICATIONS. If there is none, it fails with StoreFailed and returns false.
     */
    protected boolean serverInit(SyncMLProtocolBase<OMADSListener> base, SyncMLSession session, Logger log) {
        if (base.isFinalSet()) {
            boolean flag = false;
            log.info("Final received from server, checking for surviving StoreSessions");

            for (StoreSession stores : session.getStoreSessions()) {
                if (stores.isAlertReceived() && stores.isAlertSent() && stores.isAlertSentOk()) {
                    log.info("StoreSession between " + stores.getSettings().getClientURI()
                            + " and " + stores.getSettings().getServerURI() + " survived.");
                    flag = true;
                } else {
                    log.warning("StoreSession between " + stores.getSettings().getClientURI()
                            + " and " + stores.getSettings().getServerURI() + " is dead"
                            + "; alert received: " + stores.isAlertReceived()
                            + "; alert sent: " + stores.isAlertSent()
                            + "; server acknowledged our alert: " + stores.isAlertSentOk());
                }
            }
            SessionState state = null;
            if (flag) {
                state = SessionState.CLIENT_MODIFICATIONS;
            } else {
                session.setError(SyncException.Error.StoreFailed);
                state = SessionState.FAILED;
            }

            session.setSessionState(state);
            return flag;
        }

        return true;
    }

    /**
     * Nothing changes until the server's package carries Final. A store survives when its Sync was
     * acknowledged and the server's Sync arrived. One survivor moves the session to
     * CLIENT_DATA_UPDATE; otherwise the session fails with StoreError and returns false.
     */
    protected boolean serverModifications(SyncMLProtocolBase<OMADSListener> base, SyncMLSession session, Logger log) {
        if (base.isFinalSet()) {
            log.info("Final received from server, checking for surviving StoreSessions");
            boolean flag = false;

            for (StoreSession stores : session.getStoreSessions()) {
                if (stores.isSyncSentOk() && stores.isSyncReceived()) {
                    log.info("StoreSession between " + stores.getSettings().getClientURI()
                            + " and " + stores.getSettings().getServerURI() + " survived.");
                    flag = true;
                } else {
                    log.warning("StoreSession between " + stores.getSettings().getClientURI()
                            + " and " + stores.getSettings().getServerURI() + " is dead"
                            + "; Sync sent: " + stores.isSyncSentOk()
                            + "; Sync received: " + stores.isSyncReceived());
                }
            }

            SessionState state = null;
            if (flag) {
                state = SessionState.CLIENT_DATA_UPDATE;
            } else {
                session.setError(SyncException.Error.StoreError);
                state = SessionState.FAILED;
            }

            session.setSessionState(state);
            return flag;
        }

        return true;
    }

    /**
     * Writes a Status for each queued status that does not carry noResp, and removes it from the
     * queue only after commit. The first one that does not fit stops the loop and stays queued
     * with all later ones. noResp statuses are skipped but not removed, and earlyFinish later
     * inspects them.
     */
    protected boolean statuses(SyncMLProtocolBase<OMADSListener> base, SyncMLSession session, DocumentWriter writer, Logger log, AtomicInteger count) throws SAXException {
        boolean sent = true;

        if (session.getNumberOfStatuses() > 0) {
            for (Iterator<Status> it = session.getStatusQueue().iterator(); sent && it.hasNext();) {
                Status status = it.next();
                if (!status.isNoResp()) {
                    sent = base.sizeOk(
                            writer.writeElement(
                                    SyncMLUtil.newStatus(base.getCommandId(), status)));

                    if (sent) {
                        count.incrementAndGet();
                        writer.commit();
                        it.remove();
                    }
                }
            }
        }

        return sent;
    }
}
