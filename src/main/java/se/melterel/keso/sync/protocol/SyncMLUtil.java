/*
 * Builds the SyncML command trees a sync session sends (header, Alert, Sync, Replace, Delete, Map,
 * Get, Put, Results and Status) as ParentNode trees, using the DocumentUtil builders it extends.
 * Most builders check their required strings first and throw IllegalArgumentException when one is
 * null or empty, then nest CmdID, Meta, Item and Target/Source address nodes. Optional parts can
 * be passed as null, because newParent skips null entries, so an absent LocName, Last anchor,
 * empty binary data or false MoreData flag produces no element. getLocURI reads an address URI
 * back out of a tree, and isSynchronizationAlert classifies an Alert code.
 */
package se.melterel.keso.sync.protocol;

import java.io.IOException;

import org.xml.sax.SAXException;

import se.melterel.keso.sync.SyncException;
import se.melterel.keso.sync.devinf.DevInf;
import se.melterel.keso.sync.representation.BinaryNode;
import se.melterel.keso.sync.representation.DocumentNode;
import se.melterel.keso.sync.representation.DocumentUtil;
import se.melterel.keso.sync.representation.ParentNode;
import se.melterel.keso.sync.store.Item;

/**
 * Utility methods for creation of WBXML that deals with SyncML.
 * 
 * This class is not intended to be subclassed.
 */
public class SyncMLUtil extends DocumentUtil {

    protected static final String CMD_ID    = "CmdID";
    protected static final String DATA      = "Data";
    protected static final String ITEM      = "Item";
    protected static final String MSG_ID    = "MsgID";
    
    private static final boolean DEBUG = true;
    
    /**
     * Object size in bytes (102400) written into an anchored Alert's MaxObjSize when the caller
     * passes zero or a negative limit.
     */
    private static final int DEFAULT_MAX_OBJ_SIZE = 100 * 1024;

    

    /**
     * Finds the direct child called name, then reads that child's own direct LocURI text; returns
     * null if either is missing, since getText returns null for a null node.
     */
    public static String getLocURI(DocumentNode<?> node, Enum<?> name) {
        return getText(getDirectChild(node, name), SyncMLAttributes.LocURI);
    }

    /**
     * True only for codes 200 through 206 inclusive; 199 and 207 fall outside the strict bounds.
     */
    public static boolean isSynchronizationAlert(int data) {
        boolean error = data > 199 && data < 207;
        return error;
    }

    /**
     * Returns null instead of an empty address when name is null or locURI is null or empty;
     * newParent skips such a null, so the address is simply left out.
     */
    public static ParentNode newAddress(Enum<?> name, String locURI, String locName) {
        if (name != null && !isEmpty(locURI)) {
            ParentNode parent = new ParentNode(name);
            parent.append(newText(SyncMLAttributes.LocURI, locURI));
            parent.append(newText(SyncMLAttributes.LocName, locName)); // locName does not have to be present, that is also indicated with newText() allowing a null value here
            return parent;
        }
        return null;
    }

    /**
     * Plain Alert: CmdID, the numeric code as Data text, and an Item holding Target then Source
     * addresses without LocName; unlike the anchored overload, no Meta is added.
     */
    public static ParentNode newAlert(final int data, final String cmdID, final String targetURI, final String sourceURI) {
        if (isEmpty(cmdID) || isEmpty(targetURI) || isEmpty(sourceURI)) {
            throw new IllegalArgumentException();
        }
        final ParentNode alert = new ParentNode(SyncMLCommands.Alert);
        alert.append(newText(SyncMLAttributes.CmdID, cmdID));
        alert.append(newText(SyncMLAttributes.Data, Integer.toString(data)));
        alert.append(newParent(SyncMLAttributes.Item, newAddress(SyncMLAttributes.Target, targetURI, null), newAddress(SyncMLAttributes.Source, sourceURI, null)));
        return alert;
    }

    /**
     * Anchored Alert: next is required, but last may be null.
     */
    public static ParentNode newAlert(final int data, final String cmdID, final String targetURI, final String sourceURI, String last, String next, final int maxObjSize) {
        if (isEmpty(cmdID) || isEmpty(next) || isEmpty(targetURI) || isEmpty(sourceURI)) {
            throw new IllegalArgumentException("One or more empty/null parameters, cmdID=" + cmdID +
                    ", next=" + next + ", targetURI=" + targetURI + ", sourceURI=" + sourceURI);
        }
        // newParent skips a name whose value is null, so last=null with next="7" gives an Anchor
        // containing only Next=7.
        final ParentNode anchor = newParent(SyncMLAttributes.Anchor, SyncMLAttributes.Last, last, SyncMLAttributes.Next, next);
        ParentNode alert = new ParentNode(SyncMLCommands.Alert);
        alert.append(newText(SyncMLAttributes.CmdID, cmdID));
        alert.append(newText(SyncMLAttributes.Data, Integer.toString(data)));
        // maxObjSize goes in as an Integer, which newParent writes as decimal text; 0 or -1 become
        // 102400.
        ParentNode meta = newParent(SyncMLAttributes.Meta, anchor, SyncMLAttributes.MaxObjSize, maxObjSize > 0 ? maxObjSize : DEFAULT_MAX_OBJ_SIZE);
        // The Meta sits inside the Item after both addresses, not directly under Alert.
        alert.append(newParent(SyncMLAttributes.Item, newAddress(SyncMLAttributes.Target, targetURI, null), newAddress(SyncMLAttributes.Source, sourceURI, null), meta));
        return alert;
    }

    /**
     * The record id travels as the Item's Source LocURI; no Meta or Data is added.
     */
    public static ParentNode newDelete(final String cmdID, final String id) {
        if (isEmpty(cmdID) || isEmpty(id)) {
            throw new IllegalArgumentException();
        }
        ParentNode del = new ParentNode(SyncMLCommands.Delete);
        del.append(newText(SyncMLAttributes.CmdID, cmdID));
        del.append(newParent(SyncMLAttributes.Item, newAddress(SyncMLAttributes.Source, id, null)));
        return del;
    }

    public static ParentNode newDevInfGet(String cmdID, String targetURI) {
        if (isEmpty(cmdID) || isEmpty(targetURI)) {
            throw new IllegalArgumentException();
        }
        final ParentNode get = new ParentNode(SyncMLCommands.Get);
        get.append(newText(SyncMLAttributes.CmdID, cmdID));
        // Types the request's Meta so the peer answers with device info in WBXML form.
        final ParentNode meta = newParent(SyncMLAttributes.Meta, SyncMLAttributes.Type, "application/vnd.syncml-devinf+wbxml");
        get.append(meta);
        get.append(newParent(SyncMLAttributes.Item, newAddress(SyncMLAttributes.Target, targetURI, null)));
        return get;
    }

    /**
     * Serializes the DevInf through toByteArray; IOException and SAXException from it are both
     * wrapped in a SyncException with ClientError, so callers handle one exception type.
     */
    public static ParentNode newDevInfPut(final String cmdID, final DevInf devInf) throws SyncException {
        if (isEmpty(cmdID) || devInf == null) {
            throw new IllegalArgumentException();
        }
        final ParentNode put = new ParentNode(SyncMLCommands.Put);
        put.append(newText(SyncMLAttributes.CmdID, cmdID));
        final ParentNode meta = newParent(SyncMLAttributes.Meta, SyncMLAttributes.Type, devInf.getMimeType());
        put.append(meta);
        try {
            // If toByteArray returns null or an empty array, newBinary returns null and the Item
            // carries only the Source address.
            put.append(newParent(SyncMLAttributes.Item, newAddress(SyncMLAttributes.Source, devInf.getURI(), null), newBinary(SyncMLAttributes.Data, devInf.toByteArray())));
        } catch (final IOException ioe) {
            throw new SyncException(SyncException.Error.ClientError, ioe);
        } catch (final SAXException saxe) {
            throw new SyncException(SyncException.Error.ClientError, saxe);
        }
        return put;
    }

    /**
     * The database URIs become the command's Target and Source, followed by one MapItem pairing
     * targetID with sourceID; each call maps exactly one record.
     */
    public static ParentNode newMap(String cmdID, String sourceURI, String targetURI, String sourceID, String targetID) {
        if (isEmpty(cmdID) || isEmpty(sourceURI) || isEmpty(targetURI) || isEmpty(sourceID) || isEmpty(targetID)) {
            throw new IllegalArgumentException();
        }
        final ParentNode map = new ParentNode(SyncMLCommands.Map);
        map.append(newText(SyncMLAttributes.CmdID, cmdID));
        map.append(newAddress(SyncMLAttributes.Target, targetURI, null));
        map.append(newAddress(SyncMLAttributes.Source, sourceURI, null));

        final ParentNode mapItem = newParent(SyncMLAttributes.MapItem, newAddress(SyncMLAttributes.Target, targetID, null), newAddress(SyncMLAttributes.Source, sourceID, null));
        map.append(mapItem);

        return map;
    }

    public static ParentNode newReplace(String cmdID, Item item) {
        // The nested checks run in the same order as the condition (cmdID, item, deleted state,
        // MIME type), so the message names the first rule that fails; deleted items are rejected
        // here.
        if (isEmpty(cmdID) || item == null || item.isDeleted() || item.getMimeType() == null) {
            if (isEmpty(cmdID)) {
                throw new IllegalArgumentException("Invalid CmdID, empty or null");
            } else if (item == null) {
                throw new IllegalArgumentException("Invalid Item, null");
            } else if (item.isDeleted()) {
                throw new IllegalArgumentException("Invalid Item, item is a Delete");
            } else if (item.getMimeType() == null) {
                throw new IllegalArgumentException("Invalid Item, missing MIME-type");
            } else {
                throw new IllegalArgumentException();
            }
        }
        // A TextNode payload is converted to its UTF-8 bytes, while a BinaryNode is used as is,
        // window included.
        final BinaryNode data = asBinaryNode(item.getData());
        // A chunk may be smaller than the whole item but never empty or larger: 4000 bytes of a
        // 10000-byte item passes, 11000 bytes throws.
        if (data == null || data.getCount() == 0 || data.getCount() > item.getTotalSize()) {
            if (data == null) {
                throw new IllegalArgumentException("Invalid data, null");
            } else if (data.getCount() == 0) {
                throw new IllegalArgumentException("Invalid data, length is 0");
            } else if (data.getCount() > item.getTotalSize()) {
                throw new IllegalArgumentException("Invalid data, available data (" + data.getCount() + "bytes) exceeds item size (" + item.getTotalSize() + "bytes)");
            } else {
                throw new IllegalArgumentException();
            }
        }
        final ParentNode meta = newParent(SyncMLAttributes.Meta, SyncMLAttributes.Type, item.getMimeType());
        // Size announces the full length only on the first chunk of a split item: the first 4000
        // of 10000 bytes gets Size=10000, later chunks get none, and single-chunk items never get
        // it.
        if (item.isMoreData() && item.isFirst()) {
            meta.append(newText(SyncMLAttributes.Size, Integer.toString(item.getTotalSize())));
        }
        final ParentNode replace = new ParentNode(SyncMLCommands.Replace);
        replace.append(newText(SyncMLAttributes.CmdID, cmdID));
        // Order inside Item is Source, SourceParent, Meta, Data, MoreData; SourceParent drops out
        // when the parent id is null or empty, and MoreData is present only while more chunks
        // follow.
        replace.append(newParent(SyncMLAttributes.Item, newAddress(SyncMLAttributes.Source, item.getId(), null), newAddress(SyncMLAttributes.SourceParent, item.getParentId(), null), meta, newBinary(SyncMLAttributes.Data, data), newFlag(SyncMLAttributes.MoreData, item.isMoreData())));
        return replace;
    }

    /**
     * Answers a device-info Get: MsgRef and CmdRef echo the request's identifier, and the DevInf
     * URI serves both as TargetRef and as the Item Source; unlike newDevInfPut, serialization
     * errors propagate unwrapped.
     */
    public static ParentNode newResults(String cmdID, CommandIdentifier ci, DevInf devInf) throws IOException, SAXException {
        if (isEmpty(cmdID) || ci == null || devInf == null || devInf.getURI() == null) {
            throw new IllegalArgumentException();
        }
        final ParentNode results = new ParentNode(SyncMLCommands.Results);
        results.append(newText(SyncMLAttributes.CmdID, cmdID));
        results.append(newText(SyncMLAttributes.MsgRef, ci.getMsgID()));
        results.append(newText(SyncMLAttributes.CmdRef, ci.getCmdID()));
        results.append(newParent(SyncMLAttributes.Meta, SyncMLAttributes.Type, devInf.getMimeType()));
        results.append(newText(SyncMLAttributes.TargetRef, devInf.getURI()));

        results.append(newParent(SyncMLAttributes.Item, newAddress(SyncMLAttributes.Source, devInf.getURI(), null), newBinary(SyncMLAttributes.Data, devInf.toByteArray())));
        return results;
    }

    /**
     * MsgRef, CmdRef and Cmd copy the referenced command's identifier, with Cmd written as the
     * enum constant's name, and Data holds the numeric status code as decimal text.
     */
    public static ParentNode newStatus(final String cmdID, final Status status) {
        if (isEmpty(cmdID) || status == null) {
            throw new IllegalArgumentException();
        }
        CommandIdentifier ci = status.getCommandIdentifier();
        ParentNode stat = new ParentNode(SyncMLCommands.Status);
        stat.append(newText(SyncMLAttributes.CmdID, cmdID));
        stat.append(newText(SyncMLAttributes.MsgRef, ci.getMsgID()));
        stat.append(newText(SyncMLAttributes.CmdRef, ci.getCmdID()));
        stat.append(newText(SyncMLAttributes.Cmd, ci.getCmd().name()));
        stat.append(newText(SyncMLAttributes.TargetRef, status.getTargetRef()));
        stat.append(newText(SyncMLAttributes.SourceRef, status.getSourceRef()));
        stat.append(newText(SyncMLAttributes.Data, Integer.toString(status.getErrorCode().code())));
        // Only a status for an Alert carries the next anchor back, inside Item/Data/Anchor/Next.
        if (ci.getCmd() == SyncMLCommands.Alert && status.getNext() != null) {
            final ParentNode next = newParent(SyncMLAttributes.Data, newParent(SyncMLAttributes.Anchor, SyncMLAttributes.Next, status.getNext()));
            final ParentNode item = newParent(SyncMLAttributes.Item, next);

            stat.append(item);
        }
        return stat;
    }

    public static ParentNode newSync(final String cmdID, final String sourceURI, final String targetURI) {
        if (isEmpty(cmdID) || isEmpty(sourceURI) || isEmpty(targetURI)) {
            throw new IllegalArgumentException();
        }
        // Returns only CmdID, Target and Source; no child commands are added here.
        final ParentNode sync = new ParentNode(SyncMLCommands.Sync);
        sync.append(newText(SyncMLAttributes.CmdID, cmdID));
        sync.append(newAddress(SyncMLAttributes.Target, targetURI, null));
        sync.append(newAddress(SyncMLAttributes.Source, sourceURI, null));
        return sync;
    }

    public static ParentNode newSyncHdr(String VerDTD, String VerProto, String SessionID, String MsgID, String clientTargetURI, String serverTargetLocName, String clientSourceURI, String clientSourceLocName, ParentNode cred, final long obexMaxMsgSize) {
        // None of the header fields is validated: a null version, session or message id makes
        // newText return null, and an empty URI makes newAddress return null. Target comes before
        // Source, and either address may carry a LocName.
        ParentNode syncHdr = new ParentNode(SyncMLCommands.SyncHdr);
        syncHdr.append(newText(SyncMLAttributes.VerDTD, VerDTD));
        syncHdr.append(newText(SyncMLAttributes.VerProto, VerProto));
        syncHdr.append(newText(SyncMLAttributes.SessionID, SessionID));
        syncHdr.append(newText(SyncMLAttributes.MsgID, MsgID));

        syncHdr.append(newAddress(SyncMLAttributes.Target, clientTargetURI, serverTargetLocName));
        syncHdr.append(newAddress(SyncMLAttributes.Source, clientSourceURI, clientSourceLocName));

        syncHdr.append(cred);
        // MaxMsgSize is written only for a positive limit, as the decimal text of the long.
        if (obexMaxMsgSize > 0) {
            syncHdr.append(DocumentUtil.newParent(SyncMLAttributes.Meta, SyncMLAttributes.MaxMsgSize, obexMaxMsgSize));
        }
        return syncHdr;
    }
}
