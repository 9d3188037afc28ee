package se.melterel.keso.sync.devinf;

/**
 * DevInf 1.2 element names. toString() gives the element name, which for Rx-Pref, Tx-Pref and
 * Filter-Rx is not a Java name.
 */
public enum DevInfAttributes {
    CTCap, CTType, DataStore, DataType, DevID, DevInf, DevTyp, DisplayName, DSMem, FwV, HwV, Man,
    MaxGUIDSize, Mod, OEM, ParamName, PropName, Rx, Rx_Pref("Rx-Pref"), MaxSize,
    SourceRef, SwV, SyncCap, SyncType, Tx, Tx_Pref("Tx-Pref"), ValEnum, VerCT, VerDTD, UTC,
    SupportNumberOfChanges, SupportLargeObjs, Property, PropParam, MaxOccur, NoTruncate, Filter_Rx("Filter-Rx"),
    FilterCap, FieldLevel, SupportHierarchicalSync;

    private final String elementName;

    DevInfAttributes() {
        this(null);
    }

    DevInfAttributes(String elementName) {
        this.elementName = elementName;
    }

    @Override
    public String toString() {
        return elementName != null ? elementName : name();
    }
}
