/*
 * Builds the DataStore element of a device information document from a source reference, preferred
 * and accepted content types, content capabilities, a hierarchical-sync flag and sync types. The
 * constructor fixes the child order first, then appends SourceRef and an empty SyncCap node. Each
 * later call appends one more child. Sync types go into the SyncCap node held in a field, so they
 * can be added after any other child.
 */
package se.melterel.keso.sync.devinf;

import se.melterel.keso.sync.protocol.SyncMLUtil;
import se.melterel.keso.sync.representation.ParentNode;

/**
 * A DataStore element of a DevInf. Children are kept in the order of the DevInf 1.2 DTD,
 * whatever order they are added in.
 */
public class DataStore extends ParentNode {

    /**
     * The entries are toString() names, so Rx_Pref is listed as Rx-Pref and Filter_Rx as
     * Filter-Rx.
     */
    private static final String[] ORDER = {
        DevInfAttributes.SourceRef.toString(),
        DevInfAttributes.DisplayName.toString(),
        DevInfAttributes.MaxGUIDSize.toString(),
        DevInfAttributes.Rx_Pref.toString(),
        DevInfAttributes.Rx.toString(),
        DevInfAttributes.Tx_Pref.toString(),
        DevInfAttributes.Tx.toString(),
        DevInfAttributes.CTCap.toString(),
        DevInfAttributes.DSMem.toString(),
        DevInfAttributes.SupportHierarchicalSync.toString(),
        DevInfAttributes.SyncCap.toString(),
        DevInfAttributes.Filter_Rx.toString(),
        DevInfAttributes.FilterCap.toString()
    };

    /**
     * Appended once by the constructor, so a DataStore always holds a SyncCap, even with no sync
     * type added.
     */
    private final ParentNode syncCap;

    public DataStore(String sourceRef) {
        super(DevInfAttributes.DataStore);
        setOrder(ORDER);
        append(SyncMLUtil.newText(DevInfAttributes.SourceRef, sourceRef));
        syncCap = new ParentNode(DevInfAttributes.SyncCap);
        append(syncCap);
    }

    /**
     * Each call appends another Rx-Pref; no earlier one is replaced.
     */
    public void setRxPref(ContentType type) {
        append(contentType(DevInfAttributes.Rx_Pref, type));
    }

    public void addRx(ContentType type) {
        append(contentType(DevInfAttributes.Rx, type));
    }

    public void setTxPref(ContentType type) {
        append(contentType(DevInfAttributes.Tx_Pref, type));
    }

    public void addTx(ContentType type) {
        append(contentType(DevInfAttributes.Tx, type));
    }

    public void addContentCapabilities(ContentCapabilities capabilities) {
        append(capabilities);
    }

    public void setSupportHierarchicalSync(boolean supported) {
        append(SyncMLUtil.newFlag(DevInfAttributes.SupportHierarchicalSync, supported));
    }

    /**
     * @param syncType a DevInf sync type, 1 (two-way) to 7 (server alerted)
     */
    public void addSyncType(int syncType) {
        // For example, addSyncType(1) appends a SyncType with the text "1" inside SyncCap.
        syncCap.append(SyncMLUtil.newText(DevInfAttributes.SyncType, Integer.toString(syncType)));
    }

    /**
     * Builds a node called name holding CTType from the MIME type and VerCT from the version.
     */
    private static ParentNode contentType(DevInfAttributes name, ContentType type) {
        return SyncMLUtil.newParent(name, DevInfAttributes.CTType, type.getMIMEType(), DevInfAttributes.VerCT, type.getVersion());
    }
}
