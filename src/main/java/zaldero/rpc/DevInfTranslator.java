/*
 * Turns a server's parsed device information back into one IDataInformation per DataStore,
 * reversing what IDataInformationTranslator writes. translate walks the stores in document order.
 * For each store it fills uri, content types, content information and alert types from child
 * elements. The children helper keeps only direct ParentNode children with an exactly matching
 * name, while texts takes the text of matching nodes of any kind. Large object support is read
 * once from the DevInf root and copied into every store's information.
 */
package zaldero.rpc;

import java.util.ArrayList;

import se.melterel.keso.sync.devinf.DevInf;
import se.melterel.keso.sync.devinf.DevInfAttributes;
import se.melterel.keso.sync.representation.DocumentNode;
import se.melterel.keso.sync.representation.DocumentUtil;
import se.melterel.keso.sync.representation.ParentNode;

import sync.service.rpc.ICTType;
import sync.service.rpc.IContentInformation;
import sync.service.rpc.IDataInformation;
import sync.service.rpc.IParameterInformation;
import sync.service.rpc.IPropertyInformation;

/**
 * Reads the stores of a server's device information, the reverse of
 * {@link IDataInformationTranslator}.
 */
public class DevInfTranslator {

    /**
     * @return one information per DataStore: its SourceRef as uri, the content types received and
     *         sent (preferred first), a content information per CTCap, the sync types as alert
     *         codes and the hierarchical sync and large object support
     */
    public IDataInformation[] translate(DevInf devInf) {
        final ParentNode[] stores = devInf.getDataStores();
        // SupportLargeObjs sits at the device level, not in a store, so its mere presence is
        // checked once and applies to all stores below.
        final boolean largeObjects = child(devInf.getDevInf(), DevInfAttributes.SupportLargeObjs) != null;
        final IDataInformation[] result = new IDataInformation[stores.length];
        for (int i = 0; i < stores.length; i++) {
            final ParentNode store = stores[i];
            final IDataInformation info = new IDataInformation();
            // The store's SourceRef text becomes the uri a data service is later matched by.
            info.uri = DocumentUtil.getText(store, DevInfAttributes.SourceRef);
            info.receivable = types(store, DevInfAttributes.Rx_Pref, DevInfAttributes.Rx);
            info.transmittable = types(store, DevInfAttributes.Tx_Pref, DevInfAttributes.Tx);
            final ArrayList<IContentInformation> contents = new ArrayList<IContentInformation>();
            for (ParentNode capabilities : children(store, DevInfAttributes.CTCap)) {
                contents.add(content(capabilities));
            }
            // A store without CTCap elements gets an empty array, not null.
            info.contentInformation = contents.toArray(new IContentInformation[contents.size()]);
            final DocumentNode<?> syncCap = child(store, DevInfAttributes.SyncCap);
            // With no SyncCap, or one that is not a ParentNode, alertTypes is not set here.
            if (syncCap instanceof ParentNode) {
                final ArrayList<String> syncTypes = texts((ParentNode) syncCap, DevInfAttributes.SyncType);
                info.alertTypes = new int[syncTypes.size()];
                for (int j = 0; j < info.alertTypes.length; j++) {
                    // Surrounding white space in a SyncType is tolerated, but non-numeric text
                    // makes parseInt throw NumberFormatException and ends the whole translation.
                    final int type = Integer.parseInt(syncTypes.get(j).trim());
                    // Sync types 1 to 6 become alert codes 200 to 205, for example type 2 gives
                    // 201, and type 7 becomes 206, which IDataInformationTranslator.syncTypes maps
                    // back to 7.
                    info.alertTypes[j] = type == 7 ? 206 : 199 + type;
                }
            }
            // Only the element's presence counts; its content is not read.
            info.supportsHierarchicalSync = child(store, DevInfAttributes.SupportHierarchicalSync) != null;
            info.supportsLargeObjectTransfers = largeObjects;
            result[i] = info;
        }
        return result;
    }

    private static IContentInformation content(ParentNode capabilities) {
        final IContentInformation content = new IContentInformation();
        // The CTCap's own CTType and VerCT name the type the properties below describe.
        content.ctType = new ICTType(DocumentUtil.getText(capabilities, DevInfAttributes.CTType),
                DocumentUtil.getText(capabilities, DevInfAttributes.VerCT));
        content.supportsFieldLevelModifications = child(capabilities, DevInfAttributes.FieldLevel) != null;
        final ArrayList<IPropertyInformation> properties = new ArrayList<IPropertyInformation>();
        for (ParentNode node : children(capabilities, DevInfAttributes.Property)) {
            final IPropertyInformation property = new IPropertyInformation();
            property.name = DocumentUtil.getText(node, DevInfAttributes.PropName);
            // A property without ValEnum elements gets null rather than an empty array, through
            // strings.
            property.valueEnumeration = strings(texts(node, DevInfAttributes.ValEnum));
            final Integer maxOccur = DocumentUtil.getInteger(node, DevInfAttributes.MaxOccur);
            // A missing or unreadable MaxOccur becomes 0, and so does MaxSize below.
            property.maxOccurrences = maxOccur == null ? 0 : maxOccur.intValue();
            final Integer maxSize = DocumentUtil.getInteger(node, DevInfAttributes.MaxSize);
            property.maxSize = maxSize == null ? 0 : maxSize.intValue();
            final ArrayList<IParameterInformation> parameters = new ArrayList<IParameterInformation>();
            for (ParentNode propParam : children(node, DevInfAttributes.PropParam)) {
                final IParameterInformation parameter = new IParameterInformation();
                parameter.name = DocumentUtil.getText(propParam, DevInfAttributes.ParamName);
                parameter.valueEnumeration = strings(texts(propParam, DevInfAttributes.ValEnum));
                parameters.add(parameter);
            }
            property.propertyParameters = parameters.toArray(new IParameterInformation[parameters.size()]);
            properties.add(property);
        }
        content.properties = properties.toArray(new IPropertyInformation[properties.size()]);
        return content;
    }

    /**
     * Preferred types are added first, so index 0 is the preferred one when one is given; append
     * relies on that order when it writes the store back.
     */
    private static ICTType[] types(ParentNode store, DevInfAttributes preferred, DevInfAttributes other) {
        final ArrayList<ICTType> types = new ArrayList<ICTType>();
        for (ParentNode type : children(store, preferred)) {
            types.add(new ICTType(DocumentUtil.getText(type, DevInfAttributes.CTType),
                    DocumentUtil.getText(type, DevInfAttributes.VerCT)));
        }
        for (ParentNode type : children(store, other)) {
            types.add(new ICTType(DocumentUtil.getText(type, DevInfAttributes.CTType),
                    DocumentUtil.getText(type, DevInfAttributes.VerCT)));
        }
        return types.toArray(new ICTType[types.size()]);
    }

    /**
     * The element names are compared as written, so Rx-Pref and the like are found.
     */
    private static ArrayList<ParentNode> children(ParentNode parent, DevInfAttributes name) {
        final ArrayList<ParentNode> result = new ArrayList<ParentNode>();
        // Only direct children are looked at; deeper elements with the same name are not found.
        for (DocumentNode<?> node : parent.getValue()) {
            // Text-only nodes are skipped even when their name matches, since the callers read
            // nested CTType and VerCT from each match.
            if (node instanceof ParentNode && name.toString().equals(node.getName())) {
                result.add((ParentNode) node);
            }
        }
        return result;
    }

    private static DocumentNode<?> child(ParentNode parent, DevInfAttributes name) {
        return DocumentUtil.getDirectChild(parent, name);
    }

    private static ArrayList<String> texts(ParentNode parent, DevInfAttributes name) {
        final ArrayList<String> result = new ArrayList<String>();
        for (DocumentNode<?> node : parent.getValue()) {
            // Unlike children, any node kind matches here, because ValEnum and SyncType elements
            // carry their value as text.
            if (name.toString().equals(node.getName())) {
                result.add(DocumentUtil.asString(node));
            }
        }
        return result;
    }

    private static String[] strings(ArrayList<String> list) {
        // An empty list gives null, so callers can tell that no value was listed.
        return list.isEmpty() ? null : list.toArray(new String[list.size()]);
    }
}
