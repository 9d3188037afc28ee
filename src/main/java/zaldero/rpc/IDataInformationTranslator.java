/*
 * Builds a DevInf DataStore from one IDataInformation and adds it to the given device information.
 * It is the counterpart of DevInfTranslator. The first receivable and transmittable types become
 * the preferred ones, each content information becomes a CTCap through capabilities, and alert
 * codes are turned into sync types by syncTypes. Null arrays in the information are skipped,
 * except alertTypes, where null means every sync type.
 */
package zaldero.rpc;

import se.melterel.keso.sync.devinf.ContentCapabilities;
import se.melterel.keso.sync.devinf.ContentType;
import se.melterel.keso.sync.devinf.DataStore;
import se.melterel.keso.sync.devinf.DevInf;
import se.melterel.keso.sync.devinf.PropertyParameter;

import sync.service.rpc.ICTType;
import sync.service.rpc.IContentInformation;
import sync.service.rpc.IDataInformation;
import sync.service.rpc.IParameterInformation;
import sync.service.rpc.IPropertyInformation;

/**
 * Describes a data service's store in the client's device information: one DataStore per
 * {@link IDataInformation}.
 */
public class IDataInformationTranslator {

    /** The DevInf sync types of a store that names no alert types: all of them. */
    private static final int[] ALL_SYNC_TYPES = { 1, 2, 3, 4, 5, 6, 7 };

    /**
     * Adds a DataStore for the information: SourceRef, the preferred and further content types
     * received and sent, a CTCap per content, hierarchical sync and the sync types.
     */
    public void append(DevInf devinf, IDataInformation info) {
        // The uri is written as the store's SourceRef, which DevInfTranslator reads back as uri.
        final DataStore store = new DataStore(info.uri);
        if (info.receivable != null) {
            for (int i = 0; i < info.receivable.length; i++) {
                // Array order decides preference: entry 0 is written as Rx-Pref and the rest as
                // Rx, and the same applies to Tx below.
                if (i == 0) {
                    store.setRxPref(contentType(info.receivable[i]));
                } else {
                    store.addRx(contentType(info.receivable[i]));
                }
            }
        }
        if (info.transmittable != null) {
            for (int i = 0; i < info.transmittable.length; i++) {
                if (i == 0) {
                    store.setTxPref(contentType(info.transmittable[i]));
                } else {
                    store.addTx(contentType(info.transmittable[i]));
                }
            }
        }
        // A null contentInformation adds no CTCap; an empty array does the same.
        if (info.contentInformation != null) {
            for (IContentInformation content : info.contentInformation) {
                store.addContentCapabilities(capabilities(content));
            }
        }
        store.setSupportHierarchicalSync(info.supportsHierarchicalSync);
        for (int syncType : syncTypes(info.alertTypes)) {
            store.addSyncType(syncType);
        }
        devinf.addDataStore(store);
    }

    private static ContentType contentType(ICTType type) {
        return new ContentType(type.ctType, type.ctVersion);
    }

    private static ContentCapabilities capabilities(IContentInformation content) {
        final ContentCapabilities capabilities = new ContentCapabilities(contentType(content.ctType),
                content.supportsFieldLevelModifications);
        if (content.properties != null) {
            for (IPropertyInformation property : content.properties) {
                // Stays null when the property lists no parameters.
                PropertyParameter[] parameters = null;
                if (property.propertyParameters != null) {
                    parameters = new PropertyParameter[property.propertyParameters.length];
                    for (int i = 0; i < parameters.length; i++) {
                        final IParameterInformation parameter = property.propertyParameters[i];
                        // Only the name and the value enumeration of a parameter are carried over.
                        parameters[i] = new PropertyParameter(parameter.name, null, parameter.valueEnumeration, null);
                    }
                }
                // Both limits are always boxed, so an unset value of 0 is passed as Integer 0, not
                // as null.
                capabilities.addSupportedProperty(property.name, null, Integer.valueOf(property.maxOccurrences),
                        Integer.valueOf(property.maxSize), Boolean.FALSE, property.valueEnumeration, null, parameters);
            }
        }
        return capabilities;
    }

    /**
     * Alert codes 200 to 205 are the sync types 1 to 6, the server alerted codes 206 to 210 are
     * type 7. No alert types means every sync type.
     */
    private static int[] syncTypes(int[] alertTypes) {
        // The shared ALL_SYNC_TYPES array is returned itself; append only iterates over it.
        if (alertTypes == null || alertTypes.length == 0) {
            return ALL_SYNC_TYPES;
        }
        // Slots 1 to 7 flag sync types; slot 0 stays unused because unknown codes map to 0 and are
        // dropped.
        final boolean[] types = new boolean[8];
        int count = 0;
        for (int alertType : alertTypes) {
            // For example, 201 gives 2, 208 gives 7, and 199 or 211 gives 0.
            final int type = alertType >= 200 && alertType <= 205 ? alertType - 199
                    : alertType >= 206 && alertType <= 210 ? 7 : 0;
            // Duplicates are counted once: 206 and 210 both yield type 7, so count rises by one.
            if (type > 0 && !types[type]) {
                types[type] = true;
                count++;
            }
        }
        final int[] result = new int[count];
        // The output is ascending whatever the input order; for example, {206, 201, 200} gives {1,
        // 2, 7}.
        for (int type = 1, i = 0; type < types.length; type++) {
            if (types[type]) {
                result[i++] = type;
            }
        }
        return result;
    }
}
