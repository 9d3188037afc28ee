/*
 * Handles, on the client side, the OMA DS commands and statuses that arrive from a sync server.
 * Each command handler checks its node, counts the command and acts on the current store session's
 * store. It then queues a Status in the shared session, usually one Status per Item. The order of
 * calls matters. syncHdr validates the versions and resets per-message state. The SyncHdr status
 * sets the header-ok flag, which gates every other status. A synchronization Alert, and a good
 * status for our own Alert, must both reach a store session before syncStart makes it current.
 * Add, Replace and Delete work only while a store session is current, until syncEnd clears it.
 */
package se.melterel.keso.sync.protocol;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

import se.melterel.keso.sync.StoreSettings;
import se.melterel.keso.sync.SyncException;
import se.melterel.keso.sync.devinf.DevInf;
import se.melterel.keso.sync.devinf.DevInfAttributes;
import se.melterel.keso.sync.representation.DocumentNode;
import se.melterel.keso.sync.representation.DocumentReader;
import se.melterel.keso.sync.representation.DocumentUtil;
import se.melterel.keso.sync.representation.ParentNode;
import se.melterel.keso.sync.store.StoreException;
import se.melterel.keso.sync.util.Pair;

/**
 * Handles the OMA DS commands and statuses received from the server.
 */
@SuppressWarnings({"ThrowableResultOfMethodCallIgnored", "RawUseOfParameterizedType", "unchecked"})
public class OMADSProtocolBase extends SyncMLProtocolBase<OMADSListener> {

  // Keeps the DTD and protocol versions so syncHdr can compare the server's VerDTD and VerProto
  // against them exactly. It installs the adapter singleton as the listener, so getListener() has
  // a target from construction on.
  public OMADSProtocolBase(final String verDTD, final String verProto, final Logger logger) {
    super(verDTD, verProto, logger);

    setListener(OMADSListenerAdapter.INSTANCE);
  }

  // Increments the per-message command counter, which syncHdr sets back to 0. Alert, Add, Delete,
  // Get, Put, Replace, Results and Sync call it; SyncHdr, status and syncEnd do not.
  private void commandReceived() {
    session.setCommandsReceived(session.getCommandsReceived() + 1);
  }

  // A null command or one without Items rejects the whole Add with 400, and an Add outside a Sync
  // fails with 500. Otherwise each Item gets its own Status, starting at ItemAdded. A bad or
  // failing Item changes only its own Status, and the loop goes on to the rest.
  @Override
  public void add(final ParentNode source) throws CommandException {
    if (source == null) {
      throw new CommandException(SyncMLErrorCodes.BadRequest);
    }

    commandReceived();

    if (SyncMLUtil.getNumberOfDirectChildren(source, SyncMLAttributes.Item) == 0) {
      logger.warning("Received Add without Item(s) (400)");

      throw new CommandException(SyncMLErrorCodes.BadRequest);
    }

    // The current store session is set by syncStart and cleared by syncEnd, so null here means the
    // Add arrived outside a Sync element.
    final StoreSession storeSession = session.getCurrentStoreSession();
    if (storeSession == null) {
      logger.warning("Received Add outside of Sync (500).");

      throw new CommandException(SyncMLErrorCodes.Failed);
    } else {
      final StoreSettings settings = storeSession.getSettings();

      logger.info("Performing Add on " + settings.getClientURI() + " with data from " + settings.getServerURI());

      for (final Iterator<DocumentNode<?>> items = SyncMLUtil.getDirectChildren(source, SyncMLAttributes.Item); items.hasNext();) {
        final DocumentNode<?> item = items.next();
        final Status status = new Status(SyncMLErrorCodes.ItemAdded, session.getServerMsgID(), source, item);
        // The Item's Source LocURI becomes the local half of the Map pair, joined to the id the
        // store returns from insert.
        final String localId = SyncMLUtil.getLocURI(item, SyncMLAttributes.Source);

        // Both the Source LocURI and a Data child are required. If either is missing, this Item
        // alone is answered with 400 and the store is not touched.
        if (localId == null || SyncMLUtil.getDirectChild(item, SyncMLAttributes.Data) == null) {
          logger.warning("Received Add is missing required attribute(s) (400).");

          status.setErrorCode(SyncMLErrorCodes.BadRequest);
        } else {
          try {
            final SyncMLItemImpl syncItem = new SyncMLItemImpl(source, item);

            // The item is marked as first unless an earlier chunk of a large object is still open,
            // so the store can tell a new object from a continuation.
            syncItem.setFirst(!storeSession.isReceivingLargeObject());

            final String globalId = settings.getStore().insert(syncItem);

            // A null id has two meanings. If the item still has more data, this chunk is accepted
            // with 213 and no Map entry is made yet. Otherwise the insert failed with 500. For
            // example, a three-chunk object gets 213, 213 and then a real id on its last chunk.
            if (globalId == null) {
              if (syncItem.isMoreData()) {
                logger.info("Chunked item accepted. Expecting next chunk (213)");
                status.setErrorCode(SyncMLErrorCodes.ChunkedItemAccepted);
              } else {
                logger.warning("Store returned no new item identifier. Add failed (500).");
                status.setErrorCode(SyncMLErrorCodes.Failed);
                // The failed insert sets the store session's anchor-no-update flag, as the
                // exception branches below also do.
                storeSession.setAnchorNoUpdate(true);
              }
            } else {
              logger.info("New item created. Enqueueing Map between " + globalId + " and " + localId);

              // The first argument of onItemReceived identifies the kind of change: 0 here for
              // Add, 1 in replace and 2 in delete.
              getListener().onItemReceived(0, settings);

              // The pair stays unsent until a Map or Sync status found through findMarkedMap
              // removes it, in mapStatus or syncStatus.
              settings.addUnsentMapping(globalId, localId);
            }

            // Runs only when insert returns normally, so the next Item's first flag follows this
            // Item's MoreData. On an exception the large-object flag keeps its old value.
            storeSession.setReceivingLargeObject(syncItem.isMoreData());
          } catch (IllegalArgumentException e) {
            logger.log(Level.WARNING, "Error reading Item. Add malformed (400).", e);

            status.setErrorCode(SyncMLErrorCodes.BadRequest);
            storeSession.setAnchorNoUpdate(true);
          } catch (StoreException e) {
            logger.log(Level.WARNING, "Error inserting new Item. Add failed (500)", e);

            status.setErrorCode(SyncMLErrorCodes.Failed);
            storeSession.setAnchorNoUpdate(true);
          }
        }
        // The listener hears about each failing Item once, and the Status is queued whatever its
        // code.
        if (SyncMLErrorCodes.isError(status.getErrorCode())) {
          listener.onStoreError(settings, status.getErrorCode().code());
        }
        session.addStatus(status);
      }
    }
  }

  // Add statuses get no Add-specific handling; they go through the shared store-status path.
  protected void addStatus(final ParentNode source, final SyncMLCommands command, final String msgRef, final String cmdRef, final int statusCode) {
    genericSyncStatus(source, command, msgRef, cmdRef, statusCode);
  }

  // A null command or one without integer Data is a 400. Synchronization alert codes are handled
  // per Item by syncAlert, and all other codes go to otherAlert.
  @Override
  public void alert(final ParentNode source) throws CommandException {
    if (source == null) {
      throw new CommandException(SyncMLErrorCodes.BadRequest);
    }

    commandReceived();

    // Retrieve the integer data
    final Integer code = DocumentUtil.getInteger(source, SyncMLAttributes.Data);
    if (code == null) {
      throw new CommandException(SyncMLErrorCodes.BadRequest);
    }

    if (SyncMLUtil.isSynchronizationAlert(code)) {
      final StoreSettings.SynchronizationType synchronizationType = StoreSettings.SynchronizationType.getSynchronizationType(code);

      // A synchronization Alert needs at least one Item and a code that maps to a known
      // SynchronizationType; otherwise the whole Alert is answered with 400.
      if (SyncMLUtil.getFirstChild(source, SyncMLAttributes.Item) == null || synchronizationType == null) {
        throw new CommandException(400);
      }

      // Each Item names one source and target pair, so one Alert can open several store sessions,
      // and each Item gets its own Status.
      for (final Iterator<DocumentNode<?>> items = SyncMLUtil.getDirectChildren(source, SyncMLAttributes.Item); items.hasNext();) {
        syncAlert(source, items.next(), synchronizationType);
      }
    } else {
      otherAlert(source, code);
    }
  }

  // Matches the server's status to the store session marked for our Alert by command, MsgRef and
  // CmdRef. syncStart later checks the alert-sent-ok flag set here. With no matching store
  // session, any error status is treated as fatal to the whole session.
  protected void alertStatus(final ParentNode source, final SyncMLCommands command, final String msgRef, final String cmdRef, final int statusCode) {
    final StoreSession storeSession = session.findMarkedStoreSession(command, msgRef, cmdRef);
    final boolean isError = SyncMLErrorCodes.isError(statusCode);

    if (storeSession != null) {
      if (isError) {
        logger.warning("Synchronization Alert between " + storeSession.getSettings().getClientURI() + " and " + storeSession.getSettings().getServerURI() + " failed by server.");

        final StoreSettings settings = storeSession.getSettings();

        // Notify listener.
        listener.onStoreError(settings, statusCode);

        // Without a confirmed Alert, syncStart answers this store's Sync with 404.
        storeSession.setAlertSentOk(false);

        // Only resuming synchronization types tell the store that the run ended unsuccessfully; a
        // failure in that notice is only logged.
        if (settings.getSynchronizationType().isResuming()) {
          try {
            settings.getStore().finalNotification(false);
          } catch (StoreException e) {
            logger.log(Level.WARNING, "Error notifying store of error", e);
          }
        }
      } else {
        logger.info("Synchronization Alert between " + storeSession.getSettings().getClientURI() + " and " + storeSession.getSettings().getServerURI() + " confirmed by server.");

        // Update status
        storeSession.setAlertSentOk(true);

        // This check sits in the non-error branch, so it takes effect only when isError does not
        // class 508 as an error.
        if (statusCode == SyncMLErrorCodes.RefreshRequired.code()) {
          logger.info("Refresh required (508), changing synchronization type to " + StoreSettings.SynchronizationType.SYNC_SLOW);

          final StoreSettings settings = storeSession.getSettings();

          // After 508 the store falls back to slow sync, client modifications stop being blocked
          // and resuming is cleared. In syncStart, that blocked flag decides whether a
          // reset-required type actually empties the store.
          settings.setSynchronizationType(StoreSettings.SynchronizationType.SYNC_SLOW);
          settings.setBlockClientModifications(false);
          storeSession.setResuming(false);
        }
      }
    } else {
      if (isError) {
        logger.warning("Alert failed (" + statusCode + "), ending session");

        // The session error is derived from the status code, and the FAILED state stops the
        // session.
        session.setError(SyncException.Error.getGenericError(statusCode));
        session.setSessionState(SyncMLSession.SessionState.FAILED);
      }
    }
  }

  @Override
  public boolean isSuspendSupported() {
    return false;
  }

  // Follows the same checks as add: no command or no Items gives 400, and no current store session
  // gives 500. Each Item names the record to remove by its Target LocURI and starts with a 200
  // Status. Unlike Add and Replace, a failed delete does not set the anchor-no-update flag.
  @Override
  public void delete(final ParentNode source) throws CommandException {
    if (source == null) {
      throw new CommandException(SyncMLErrorCodes.BadRequest);
    }

    commandReceived();

    if (SyncMLUtil.getNumberOfDirectChildren(source, SyncMLAttributes.Item) == 0) {
      logger.warning("Received Delete without Item(s) (400)");

      throw new CommandException(SyncMLErrorCodes.BadRequest);
    }

    final StoreSession storeSession = session.getCurrentStoreSession();
    if (storeSession == null) {
      logger.warning("Received Delete outside of Sync (500).");

      throw new CommandException(SyncMLErrorCodes.Failed);
    } else {
      final StoreSettings settings = storeSession.getSettings();

      logger.info("Performing Delete on " + settings.getClientURI() + " with data from " + settings.getServerURI());

      for (final Iterator<DocumentNode<?>> items = SyncMLUtil.getDirectChildren(source, SyncMLAttributes.Item); items.hasNext();) {
        final DocumentNode<?> item = items.next();
        final Status status = new Status(SyncMLErrorCodes.Ok, session.getServerMsgID(), source, item);
        final String target = SyncMLUtil.getLocURI(item, SyncMLAttributes.Target);

        if (target == null) {
          logger.warning("Received Delete is missing required attribute(s) (400).");

          status.setErrorCode(SyncMLErrorCodes.BadRequest);
        } else {
          try {
            logger.info("Deleting " + target + " from " + settings.getClientURI());

            // A false return from the store means nothing was deleted, which is answered with
            // ItemNotDeleted rather than a failure.
            if (!settings.getStore().delete(target)) {
              status.setErrorCode(SyncMLErrorCodes.ItemNotDeleted);
            }

            // The listener is told of the change whenever delete returns, including when it
            // returned false.
            getListener().onItemReceived(2, settings);
          } catch (StoreException e) {
            logger.log(Level.WARNING, "Error. Delete failed (500)", e);

            status.setErrorCode(SyncMLErrorCodes.Failed);
          }
        }
        if (SyncMLErrorCodes.isError(status.getErrorCode())) {
          listener.onStoreError(settings, status.getErrorCode().code());
        }
        session.addStatus(status);
      }
    }
  }

  // Delete statuses use the shared store-status path.
  protected void deleteStatus(final ParentNode source, final SyncMLCommands command, final String msgRef, final String cmdRef, final int statusCode) {
    genericSyncStatus(source, command, msgRef, cmdRef, statusCode);
  }

  /**
   * Reads the DevInf documents carried in the Items of the command and passes the first one found to the listener.
   *
   * @param source contains an Item with Data with the DevInf data
   * @param mimeType the MIME type of the message
   * @throws CommandException if any error occurs
   */
  protected void dispatchDevInf(final ParentNode source, final String mimeType) throws CommandException {
    // We might get many items, but we only support one at the moment.
    for (final Iterator<DocumentNode<?>> items = SyncMLUtil.getDirectChildren(source, SyncMLAttributes.Item); items.hasNext();) {
      final DocumentNode<?> data = SyncMLUtil.getDirectChild(items.next(), SyncMLAttributes.Data);
      final DocumentReader documentReader = new DocumentReader();
      // A new reader and listener are made for each Item, so a parse of one Item carries no state
      // into the next.
      final DevInf.DevInfListener devInfReader = new DevInf.DevInfListener();

      documentReader.addDocumentListener(DevInfAttributes.DevInf, devInfReader);

      try {
        // The Item's Data node is turned into a stream and parsed according to the MIME type
        // chosen by getDeviceInformationMimeType.
        documentReader.readDocument(DocumentUtil.asStream(data), mimeType);

        final DevInf devInf = devInfReader.getDevInf();

        if (devInf != null) {
          getListener().onServerDeviceInformation(getClientSettings(), devInf);

          // Marks that at least one DevInf document has been received from the server.
          settings.setDeviceInformationReceived(true);

          break;
        }
      } catch (IOException e) {
        // Both I/O and SAX failures become a 400 with the cause attached, and any Items after the
        // failing one are not read.
        logger.log(Level.WARNING, "Caught I/O exception reading DevInf document", e);

        throw new CommandException(SyncMLErrorCodes.BadRequest, e);
      } catch (SAXException e) {
        logger.log(Level.WARNING, "Caught SAX exception reading DevInf document", e);

        throw new CommandException(SyncMLErrorCodes.BadRequest, e);
      }
    }
  }

  // The base class handles the error first. Inside a Sync the failure is reported against the
  // current store; otherwise it goes to the listener as an internal error.
  @Override
  public void error(final ParentNode source, final CommandException e) {
    super.error(source, e);

    final StoreSession storeSession = getSession().getCurrentStoreSession();

    if (storeSession == null) {
      getListener().onInternalError(e);
    } else {
      getListener().onStoreError(storeSession.getSettings(), e.getCode().code());
    }
  }

  // Shared handler for Add, Delete, Move and Replace statuses. A status that matches no marked
  // store session is only logged, and a non-error status needs no action. An error for Add,
  // Replace, Delete, Move or Copy with code 418, 419 or 423 is logged and not reported. For
  // example, Replace with 419 is only logged, while Replace with 404 reaches onStoreError.
  protected void genericSyncStatus(final ParentNode source, final SyncMLCommands command, final String msgRef, final String cmdRef, final int statusCode) {
    final StoreSession storeSession = session.findMarkedStoreSession(command, msgRef, cmdRef);

    if (storeSession == null) {
      logger.info("Unable to find StoreSession matching a " + command.name() + " with the MsgID: " + msgRef + " and CmdID: " + cmdRef);
    } else {
      if (SyncMLErrorCodes.isError(statusCode)) {
        // Some 4xx errors are forgivable for Add, Replace, Delete, Move & Copy
        final boolean forgiveable = (command == SyncMLCommands.Add
            || command == SyncMLCommands.Replace
            || command == SyncMLCommands.Delete
            || command == SyncMLCommands.Move
            || command == SyncMLCommands.Copy) && // These commands...
            (statusCode == 418 || // Already exists
                statusCode == 419 || // Conflict resolved with server data
                statusCode == 423); // Soft-delete conflict

        // A forgiven code leaves the store session untouched; only the log records it.
        if (forgiveable) {
          logger.info("Error code, " + statusCode + ", for " + command + " deemed forgivable (server resolved conflict)");
        } else {
          listener.onStoreError(storeSession.getSettings(), statusCode);
        }
      }
    }
  }

  // Answers each Item of a Get, and needs no current store session. An Item is answered with 200
  // only when it targets the URI of our own DevInf, and that DevInf has content. Every other Item
  // keeps the default 404.
  @Override
  public void get(final ParentNode source) throws CommandException {
    if (source == null) {
      throw new CommandException(SyncMLErrorCodes.BadRequest);
    }

    commandReceived();

    if (SyncMLUtil.getNumberOfDirectChildren(source, SyncMLAttributes.Item) == 0) {
      logger.warning("Received Get without Item(s) (400)");

      throw new CommandException(SyncMLErrorCodes.BadRequest);
    }

    for (final Iterator<DocumentNode<?>> items = SyncMLUtil.getDirectChildren(source, SyncMLAttributes.Item); items.hasNext();) {
      final DocumentNode<?> item = items.next();
      final Status status = new Status(SyncMLErrorCodes.NotFound, session.getServerMsgID(), source, item);

      final DevInf devInf = settings.getDevInf();
      if (devInf != null && devInf.getDevInf() != null && devInf.getURI() != null
          && devInf.getURI().equals(SyncMLUtil.getLocURI(item, SyncMLAttributes.Target))) {
        // Records a CommandIdentifier built from this Status's command identifier as the session's
        // DevInf results marker.
        session.setDevInfResults(new CommandIdentifier(status.getCommandIdentifier()));
        status.setErrorCode(SyncMLErrorCodes.Ok);
      } else {
        logger.warning("Unable to execute Get on " + SyncMLUtil.getLocURI(item, SyncMLAttributes.Target) + " (404).");
      }

      session.addStatus(status);
    }
  }

  // Picks the DevInf MIME type of a Put or Results, or returns null when the content is not device
  // information. A Type on the command's Meta wins. If it is a DevInf type it is used; any other
  // type gives null. With no command Type, the first Item that has Data and a DevInf item Type is
  // used. For example, Items typed text/plain and then devinf+wbxml give devinf+wbxml.
  protected String getDeviceInformationMimeType(final ParentNode source) {
    String mimeType = null;

    if (source != null) {
      String type = SyncMLUtil.getText(SyncMLUtil.getDirectChild(source, SyncMLAttributes.Meta), SyncMLAttributes.Type);

      if (type == null) {
        // No type on the command itself, use the first Item with Data and a DevInf type
        for (final Iterator<DocumentNode<?>> items = SyncMLUtil.getDirectChildren(source, SyncMLAttributes.Item); type == null && items.hasNext();) {
          // The loop condition stops scanning as soon as a type has been found, so later Items
          // cannot override it.
          final DocumentNode<?> item = items.next();
          final DocumentNode<?> data = SyncMLUtil.getDirectChild(item, SyncMLAttributes.Data);
          final String itemType = SyncMLUtil.getText(SyncMLUtil.getDirectChild(item, SyncMLAttributes.Meta), SyncMLAttributes.Type);

          if (itemType != null && data != null
              && (itemType.equals("application/vnd.syncml-devinf+wbxml")
                  || itemType.equals("application/vnd.syncml-devinf+xml"))) {
            type = itemType;
          }
        }
      } else if (!type.equals("application/vnd.syncml-devinf+wbxml")
          && !type.equals("application/vnd.syncml-devinf+xml")) {
        // mimeType is still null here, so a non-DevInf command type makes the caller skip DevInf
        // parsing.
        return mimeType;
      }

      mimeType = type;
    }

    return mimeType;
  }

  // Get statuses are accepted with no action.
  protected void getStatus(final ParentNode source, final SyncMLCommands command, final String msgRef, final String cmdRef, final int statusCode) {
  }

  // Reports a failing Map status for the marked store session. The mapping marked for this MsgRef
  // and CmdRef is then removed from the unsent mappings whatever the status code, so an error
  // status does not keep it queued.
  protected void mapStatus(final ParentNode source, final SyncMLCommands command, final String msgRef, final String cmdRef, final int statusCode) {
    final StoreSession storeSession = session.findMarkedStoreSession(command, msgRef, cmdRef);

    if (storeSession == null) {
      logger.warning("Unmatched Status (" + statusCode + ") for Map received!");
    } else {
      if (SyncMLErrorCodes.isError(statusCode)) {
        listener.onStoreError(storeSession.getSettings(), statusCode);
      }

      final Pair<String, String> mapping = session.findMarkedMap(msgRef, cmdRef);

      if (mapping != null) {
        storeSession.getSettings().removeMapping(mapping.getFirst(), mapping.getSecond());
      }
    }
  }

  // Move statuses use the shared store-status path.
  protected void moveStatus(final ParentNode source, final SyncMLCommands command, final String msgRef, final String cmdRef, final int statusCode) {
    genericSyncStatus(source, command, msgRef, cmdRef, statusCode);
  }

  // Handles every alert code that is not a synchronization alert. Only code 100 reads its Items,
  // handing each one to the listener as a message. Every code, 100 included, gets one Status with
  // no Item reference.
  protected void otherAlert(final ParentNode source, final int code) {
    if (code == 100) {
      logger.info("Alert 100 (Message) received.");

      for (final Iterator<DocumentNode<?>> items = SyncMLUtil.getDirectChildren(source, SyncMLAttributes.Item); items.hasNext();) {
        getListener().onMessage(items.next());
      }
    }

    // Any other alert is acknowledged with 200
    session.addStatus(new Status(200, session.getServerMsgID(), source, null));
  }

  @Override
  public void put(final ParentNode source) throws CommandException {
    if (source == null) {
      throw new CommandException(SyncMLErrorCodes.BadRequest);
    }

    commandReceived();

    final String mimeType = getDeviceInformationMimeType(source);
    if (mimeType != null) {
      dispatchDevInf(source, mimeType);
    }

    // We accept everything
    session.addStatus(new Status(SyncMLErrorCodes.Ok, session.getServerMsgID(), source, null));
  }

  // Uses the same outer checks as add. Each Item's Target LocURI names the existing record, and
  // Data is required. A chunk that still has more data is answered with 213, and the listener
  // hears about the change only when the last chunk arrives. All three failure branches set the
  // anchor-no-update flag.
  @Override
  public void replace(final ParentNode source) throws CommandException {
    if (source == null) {
      throw new CommandException(SyncMLErrorCodes.BadRequest);
    }

    commandReceived();

    if (SyncMLUtil.getNumberOfDirectChildren(source, SyncMLAttributes.Item) == 0) {
      logger.warning("Received Replace without Item(s) (400)");

      throw new CommandException(SyncMLErrorCodes.BadRequest);
    }

    final StoreSession storeSession = session.getCurrentStoreSession();
    if (storeSession == null) {
      logger.warning("Received Replace outside of Sync (500).");

      throw new CommandException(SyncMLErrorCodes.Failed);
    } else {
      final StoreSettings settings = storeSession.getSettings();

      logger.info("Performing Replace on " + settings.getClientURI() + " with data from " + settings.getServerURI());

      for (final Iterator<DocumentNode<?>> items = SyncMLUtil.getDirectChildren(source, SyncMLAttributes.Item); items.hasNext();) {
        final DocumentNode<?> item = items.next();
        final Status status = new Status(SyncMLErrorCodes.Ok, session.getServerMsgID(), source, item);
        final String globalUri = SyncMLUtil.getLocURI(item, SyncMLAttributes.Target);

        if (globalUri == null || SyncMLUtil.getDirectChild(item, SyncMLAttributes.Data) == null) {
          logger.warning("Received Replace is missing required attribute(s) (400).");

          status.setErrorCode(SyncMLErrorCodes.BadRequest);
        } else {
          try {
            final SyncMLItemImpl syncItem = new SyncMLItemImpl(source, item);

            // As in add, this marks the item as first unless an earlier chunk of a large object is
            // still being received.
            syncItem.setFirst(!storeSession.isReceivingLargeObject());

            settings.getStore().update(syncItem);

            if (!syncItem.isMoreData()) {
              getListener().onItemReceived(1, settings);
            } else {
              status.setErrorCode(SyncMLErrorCodes.ChunkedItemAccepted);
            }
            // Runs only after update succeeds, so the flag still reflects the last good chunk when
            // a later one fails.
            storeSession.setReceivingLargeObject(syncItem.isMoreData());
          } catch (StoreException.NoSuchItemException e) {
            logger.log(Level.WARNING, "Error updating existing Item. No such item (404)", e);

            storeSession.setAnchorNoUpdate(true);

            status.setErrorCode(SyncMLErrorCodes.NotFound);
          } catch (StoreException e) {
            logger.log(Level.WARNING, "Error updating existing Item. Replace failed (500)", e);

            storeSession.setAnchorNoUpdate(true);

            status.setErrorCode(SyncMLErrorCodes.Failed);
          } catch (IllegalArgumentException e) {
            logger.log(Level.WARNING, "Error reading Item. Replace failed (400).", e);

            status.setErrorCode(SyncMLErrorCodes.BadRequest);

            storeSession.setAnchorNoUpdate(true);
          }
        }
        if (SyncMLErrorCodes.isError(status.getErrorCode())) {
          listener.onStoreError(settings, status.getErrorCode().code());
        }
        session.addStatus(status);
      }
    }
  }

  protected void replaceStatus(final ParentNode source, final SyncMLCommands command, final String msgRef, final String cmdRef, final int statusCode) {
    genericSyncStatus(source, command, msgRef, cmdRef, statusCode);
  }

  // Treated like put: device information carried in the Results is parsed if detected, and the
  // command always gets 200 unless parsing throws first.
  @Override
  public void results(final ParentNode source) throws CommandException {
    if (source == null) {
      throw new CommandException(SyncMLErrorCodes.BadRequest);
    }

    commandReceived();

    final String mimeType = getDeviceInformationMimeType(source);
    if (mimeType != null) {
      dispatchDevInf(source, mimeType);
    }

    session.addStatus(new Status(SyncMLErrorCodes.Ok, session.getServerMsgID(), source, null));
  }

  // Turns a Status element into a call to the per-command status handler. Both Cmd and an integer
  // Data are required, or the answer is 400. The status for SyncHdr is always processed. Any other
  // status is acted on only when the header was acknowledged, and a command with no case here is
  // ignored.
  @Override
  public void status(final ParentNode source) throws CommandException {
    if (source == null) {
      throw new CommandException(SyncMLErrorCodes.BadRequest);
    }

    // Enum.valueOf throws IllegalArgumentException for a Cmd name that is not a SyncMLCommands
    // constant; a missing Cmd is a bad request.
    final String cmd = DocumentUtil.getText(source, SyncMLAttributes.Cmd);
    if (cmd == null) {
      throw new CommandException(SyncMLErrorCodes.BadRequest);
    }
    final SyncMLCommands command = SyncMLCommands.valueOf(cmd);
    final Integer statusCode = DocumentUtil.getInteger(source, SyncMLAttributes.Data);
    if (statusCode == null) {
      throw new CommandException(SyncMLErrorCodes.BadRequest);
    } else {
      final String cmdRef = DocumentUtil.getText(source, SyncMLAttributes.CmdRef);
      final String msgRef = DocumentUtil.getText(source, SyncMLAttributes.MsgRef);

      // The SyncHdr status is what sets the header-ok flag, so it must be handled before the gate
      // below.
      if (command == SyncMLCommands.SyncHdr) {
        syncHdrStatus(source, statusCode);
      } else if (session.isSyncHdrOk()) {
        logger.info("Status " + statusCode + " for " + command.name() + " received from server (MsgRef: " + msgRef + "; CmdRef: " + cmdRef + ")");
        switch (command) {
          case Alert:
            alertStatus(source, command, msgRef, cmdRef, statusCode);
            break;
          case Add:
            addStatus(source, command, msgRef, cmdRef, statusCode);
            break;
          case Delete:
            deleteStatus(source, command, msgRef, cmdRef, statusCode);
            break;
          case Replace:
            replaceStatus(source, command, msgRef, cmdRef, statusCode);
            break;
          case Map:
            mapStatus(source, command, msgRef, cmdRef, statusCode);
            break;
          case Move:
            moveStatus(source, command, msgRef, cmdRef, statusCode);
            break;
          case Sync:
            syncStatus(source, command, msgRef, cmdRef, statusCode);
            break;
          case Get:
            getStatus(source, command, msgRef, cmdRef, statusCode);
            break;
          // Put and Results share this branch, since either can carry our device information.
          case Put:
          case Results:
            // Record whether the server accepted our device information
            logger.info("Updating device information sent to " + (!SyncMLErrorCodes.isError(statusCode)));

            settings.setDeviceInformationSent(!SyncMLErrorCodes.isError(statusCode));
        }
      } else {
        // The guard skips building the long message when INFO logging is off.
        if (logger.isLoggable(Level.INFO)) {
          logger.info("Header not acknowledged, ignoring Status " + statusCode + " for " + command.name() + " received from server (MsgRef: " + msgRef + "; CmdRef: " + cmdRef + ")");
        }
      }
    }
  }

  // Starts the store session named by the Item, whose Source LocURI is the server id and whose
  // Target is the local id. The first Alert for a session adopts the server's synchronization type
  // and echoes the Next anchor in the Status. It also takes the server's MaxObjSize. A second
  // Alert for the same session gets 500, and an unknown pair gets 404. Every Item gets exactly one
  // Status.
  protected void syncAlert(final ParentNode source, final DocumentNode<?> item, final StoreSettings.SynchronizationType synchronizationType) throws CommandException {
    final Status status = new Status(200, session.getServerMsgID(), source, item);
    final String globalId = SyncMLUtil.getLocURI(item, SyncMLAttributes.Source);
    final String localId = SyncMLUtil.getLocURI(item, SyncMLAttributes.Target);
    final StoreSession storeSession = session.getStoreSession(globalId, localId);

    if (storeSession != null) {
      final StoreSettings settings = storeSession.getSettings();

      // The alert-received flag is set once, so a repeated Alert cannot change the type or anchor
      // again.
      if (!storeSession.isAlertReceived()) {
        storeSession.setAlertReceived(true);

        if (settings.getSynchronizationType() != synchronizationType) {
          logger.info("Server changes synchronization type from " + settings.getSynchronizationType() + " to " + synchronizationType);
        }

        // Set synchronization type as told by the server
        settings.setSynchronizationType(synchronizationType);

        // Update the next anchor in the status
        status.setNext(SyncMLUtil.findText(item, SyncMLAttributes.Next));

        // Update our maximum objects size from the server
        updateServerMaxObjSize(item, settings);
      } else {
        logger.warning("Session between " + settings.getClientURI() + " and " + settings.getServerURI() + " received more than 1 Alert! Returning 500.");

        status.setErrorCode(500);
      }
    } else {
      logger.warning("No matching session between " + localId + " and " + globalId + " found. Returning 404.");

      status.setErrorCode(404);
    }

    session.addStatus(status);
  }

  @Override
  public void syncEnd(final ParentNode source) throws CommandException {
    if (source == null) {
      throw new CommandException(SyncMLErrorCodes.BadRequest);
    }

    session.setCurrentStoreSession(null);
  }

  // Resets the per-message state, including the written-header and final flags and the command
  // counter. It stores the server's RespURI and MsgID; every Status built in this class uses that
  // MsgID. Versions must match exactly, or the session error is set and the header is rejected.
  @Override
  public void syncHdr(final ParentNode source) throws CommandException {
    if (source == null) {
      throw new CommandException(SyncMLErrorCodes.BadRequest);
    }

    syncHdrWritten = false;
    receivedFinalFlag = false;

    session.setResponseURI(DocumentUtil.getText(source, SyncMLAttributes.RespURI));
    session.setServerMsgID(DocumentUtil.getText(source, SyncMLAttributes.MsgID));
    session.setCommandsReceived(0);

    /*
     * Only the protocol and DTD versions this instance was created with are accepted.
     */
    final String dtdVersion = DocumentUtil.getText(source, SyncMLAttributes.VerDTD);
    final String protoVersion = DocumentUtil.getText(source, SyncMLAttributes.VerProto);

    // The protocol is checked before the DTD, so a header wrong in both is answered with 513 and
    // not 505.
    if (!verProto.equals(protoVersion)) {
      logger.warning("Unsupported protocol version, " + protoVersion + ", expected " + verProto + "; (513)");

      session.setError(SyncException.Error.ServerErrorUnsupportedProtocol);

      throw new CommandException(SyncMLErrorCodes.ProtocolVersionNotSupported);
    }

    if (!verDTD.equals(dtdVersion)) {
      logger.warning("Unsupported DTD version, " + dtdVersion + ", expected " + verDTD + "; (505)");

      session.setError(SyncException.Error.ServerErrorUnsupportedVersion);

      throw new CommandException(SyncMLErrorCodes.DTDVersionUnsupported);
    }

    // Maximum message size is given in the Meta section
    final ParentNode meta = (ParentNode) DocumentUtil.getDirectChild(source, SyncMLAttributes.Meta);
    final Integer maxMessageSize = DocumentUtil.getInteger(meta, SyncMLAttributes.MaxMsgSize);
    // Only a positive server value applies, and it can only shrink the limit. For example, a local
    // 10000 and a server 8000 give 8000; a server 0 or a missing value changes nothing.
    if (maxMessageSize != null && maxMessageSize > 0) {
      logger.info("Recevied maximum message size from server, " + maxMessageSize);

      // Set smallest
      settings.setMaximumMessageSize(Math.min(settings.getMaximumMessageSize(), maxMessageSize));
    }

    final Status status = new Status();
    // The header Status is filled from the SyncHdr node itself, with no msgRef or Item argument.
    status.fromCommand(null, source, null);

    session.addStatus(status);
  }

  // The header is acknowledged only for a non-error code other than 101. For authentication codes
  // the challenge is kept on the session and cleared from the settings. An authentication error
  // restarts the session from CLIENT_INIT, counting a failure only if the state really changed.
  // With the count at 0, 1 and 2 the session restarts. The next failure sees 3 and marks the
  // session FAILED.
  protected void syncHdrStatus(final ParentNode source, final int statusCode) {
    final DocumentNode<?> challenge = DocumentUtil.getDirectChild(source, SyncMLAttributes.Chal);

    session.setSyncHdrOk(!SyncMLErrorCodes.isError(statusCode) && statusCode != 101);

    if (SyncMLErrorCodes.isAuthentication(statusCode)) {
      setChallenge(challenge, session);
      setChallenge(null, settings);

      if (SyncMLErrorCodes.isError(statusCode)) {
        // No user id, which we need for authentication
        if (settings.getUserId() == null) {
          session.setError(SyncException.Error.AuthenticationRequired);
        }

        // Give up after three failed authentication attempts
        if (session.getAuthenticationFailures() >= 3) {
          logger.warning("Authentication failed, setting session state to FAILED.");

          session.setSessionState(SyncMLSession.SessionState.FAILED);
          session.setError(SyncException.Error.AuthenticationFailed);
        } else {
          logger.info("Resetting session state to CLIENT_INIT, resetting store session states.");

          // Count the failure only when the session state was actually changed
          if (session.setSessionState(SyncMLSession.SessionState.CLIENT_INIT)) {
            // The counter goes up only here, so a repeated 401 in one round, where the state is
            // already CLIENT_INIT, counts once.
            session.setAuthenticationFailures(session.getAuthenticationFailures() + 1);

            // Reset all store sessions as we're starting over
            for (final StoreSession storeSession : session.getStoreSessions()) {
              // Every store session is reset because the exchange starts over from the Alerts.
              storeSession.reset();
            }
          }
        }
      }
    } else {
      // Code 101 is not an error, but it still records a session error, matching its exclusion
      // from the header-ok flag above.
      if (SyncMLErrorCodes.isError(statusCode) || statusCode == 101) {
        session.setError(SyncException.Error.getGenericError(statusCode));
      }
      // For other codes the roles swap: any challenge is kept on the settings and the session copy
      // is cleared.
      setChallenge(null, session);
      setChallenge(challenge, settings);
    }
  }

  // A Sync is accepted only in a receiving session state with no other store session current;
  // otherwise the whole command fails with 500. The named store must have both received our Alert
  // and had our own Alert confirmed, or its Status is 404. If the store reset throws, the Status
  // is 500, and the session is neither marked as having received a Sync nor made current.
  @Override
  public void syncStart(final ParentNode source) throws CommandException {
    if (source == null) {
      throw new CommandException(SyncMLErrorCodes.BadRequest);
    }

    commandReceived();

    if (!session.getSessionState().isReceiving() || session.getCurrentStoreSession() != null) {
      logger.warning(
          "Invalid Sync tag, session state: " + session.getSessionState() +
              "; currently synchronized store: " +
              (session.getCurrentStoreSession() != null ? session.getCurrentStoreSession().toString() : "none")
      );

      throw new CommandException(500);
    } else {
      final Status status = new Status(SyncMLErrorCodes.Ok, session.getServerMsgID(), source, null);
      final StoreSession storeSession = session.getStoreSession(SyncMLUtil.getLocURI(source, SyncMLAttributes.Source), SyncMLUtil.getLocURI(source, SyncMLAttributes.Target));

      // The lookup uses the Sync's Source and Target in the same order as syncAlert, so both find
      // the same store session.
      if (storeSession == null || !storeSession.isAlertReceived() || !storeSession.isAlertSentOk()) {
        logger.warning("Cannot find a matching synchronization session between "
            + SyncMLUtil.getLocURI(source, SyncMLAttributes.Target) + " (client) and " + SyncMLUtil.getLocURI(source, SyncMLAttributes.Source) + " (server). Returning 404.");

        status.setErrorCode(SyncMLErrorCodes.NotFound);
      } else {
        logger.info("Received Sync between " + storeSession.getSettings().getClientURI() + " and " + storeSession.getSettings().getServerURI() + " from server.");

        try {
          final StoreSettings settings = storeSession.getSettings();

          // The store is reset on the first received Sync when the synchronization type requires it
          if (!storeSession.isSyncReceived() && settings.getSynchronizationType().isResetRequired()) {
            // A reset-required type empties the store only on the first Sync for the session, and
            // not while client modifications are blocked, as in a resumed session after a 508
            // fallback.
            if (!settings.isBlockingClientModifications()) {
              logger.info("Synchronization type requires reset of store on first received Sync, deleting contents of " + settings.getClientURI());
              settings.getStore().deleteAll();
            } else {
              logger.info("Skipping store reset of " + settings.getClientURI() + ", client modifications are blocked (resuming session?)");
            }
          }

          // This flag is set after the reset, so a later Sync in the same session never empties
          // the store again.
          storeSession.setSyncReceived(true);

          // Synchronization with the current store is starting
          session.setCurrentStoreSession(storeSession);

          // The element's presence is checked apart from its value. A missing NumberOfChanges is
          // logged, while a present value that getInteger cannot read is skipped with no log.
          if (SyncMLUtil.getDirectChild(source, SyncMLAttributes.NumberOfChanges) != null) {
            final Integer numberOfChanges = DocumentUtil.getInteger(source, SyncMLAttributes.NumberOfChanges);

            if (numberOfChanges != null) {
              getListener().onNumberOfChanges(numberOfChanges, settings);
            }
          } else {
            logger.info("Number of changes not recieved");
          }
        } catch (StoreException e) {
          logger.log(Level.WARNING, "Unable to reset store!", e);

          status.setErrorCode(SyncMLErrorCodes.Failed);
        }
      }

      session.addStatus(status);
    }
  }

  // A Sync status either reports an error to the listener or confirms our final Sync. A
  // confirmation ends the store run, passing whether the change log was used. Only if that end
  // call succeeds is the Sync marked sent ok; a StoreException is only logged. As in mapStatus,
  // any mapping marked for this message is removed whatever the code.
  protected void syncStatus(final ParentNode source, final SyncMLCommands command, final String msgRef, final String cmdRef, final int statusCode) {
    final StoreSession storeSession = session.findMarkedStoreSession(command, msgRef, cmdRef);

    if (storeSession == null) {
      logger.warning("Unmatched Status (" + statusCode + ") for Sync received!");
    } else {
      if (SyncMLErrorCodes.isError(statusCode)) {
        listener.onStoreError(storeSession.getSettings(), statusCode);
      } else if (storeSession.isSyncSent()) {
        logger.info("Final Sync from " + storeSession.getSettings().getClientURI() + " and " + storeSession.getSettings().getServerURI() + " confirmed by server. Marking Sync sent as OK.");

        final StoreSettings settings = storeSession.getSettings();

        final StoreSettings.SynchronizationType type = settings.getSynchronizationType();

        try {
          settings.getStore().end(type.isChangelogUsed());
          storeSession.setSyncSentOk(true);
        } catch (StoreException e) {
          logger.log(Level.WARNING, "Error finalizing synchronization of client modifications", e);
        }
      }

      final Pair<String, String> mapping = session.findMarkedMap(msgRef, cmdRef);

      if (mapping != null) {
        storeSession.getSettings().removeMapping(mapping.getFirst(), mapping.getSecond());
      }
    }
  }

  // Reads MaxObjSize from anywhere under the Item. A positive integer replaces the stored server
  // limit. Zero, negative and non-numeric values are logged and ignored, and an absent value
  // changes nothing. For example, "4096" gives 4096, while "0" and "abc" only log a warning.
  protected void updateServerMaxObjSize(final DocumentNode<?> item, final StoreSettings settings) {
    final String serverMaxObjSizeString = SyncMLUtil.findText(item, SyncMLAttributes.MaxObjSize);

    if (serverMaxObjSizeString != null) {
      try {
        final int serverMaxObjSize = Integer.parseInt(serverMaxObjSizeString);

        if (serverMaxObjSize > 0) {
          settings.setServerMaxObjSize(serverMaxObjSize);
        } else {
          logger.warning("Invalid MaxObjSize received from server, MaxObjSize=" + serverMaxObjSize);
        }
      } catch (NumberFormatException e) {
        logger.warning("Malformed MaxObjSize received from server, MaxObjSize=\"" + serverMaxObjSizeString + "\"");
      }
    }
  }

}
