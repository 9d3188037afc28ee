/*
 * Supplies the single DevInf 1.2 tag page to CodeSpace for token lookups in both directions.
 */
package se.melterel.keso.sync.wbxml.cp;

import se.melterel.keso.sync.wbxml.CodeSpace;

/**
 * OMA DevInf 1.2 tags, code page 0.
 */
public class SyncMLDevInf12Codespace extends CodeSpace {

	/**
	 * Index i holds token 0x05 + i, so "DevInf" is 0x0A and the null at 0x2F makes
	 * byteToQualifiedName throw. Every instance shares this array, and only the code page is per
	 * instance.
	 */
	private static final String[][] TAGS = {
		{
			"CTCap", "CTType", "DataStore", "DataType", "DevID", "DevInf", "DevTyp", "DisplayName", "DSMem", // 0x05-0x0D
			"Ext", "FwV", "HwV", "Man", "MaxGUIDSize", "MaxID", "MaxMem", "Mod", "OEM", "ParamName", // 0x0E-0x17
			"PropName", "Rx", "Rx-Pref", "SharedMem", "MaxSize", "SourceRef", "SwV", "SyncCap", "SyncType", // 0x18-0x20
			"Tx", "Tx-Pref", "ValEnum", "VerCT", "VerDTD", "XNam", "XVal", "UTC", "SupportNumberOfChanges", // 0x21-0x29
			"SupportLargeObjs", "Property", "PropParam", "MaxOccur", "NoTruncate", null, "Filter-Rx", // 0x2A-0x30
			"FilterCap", "FilterKeyword", "FieldLevel", "SupportHierarchicalSync" // 0x31-0x34
		}
	};

	public SyncMLDevInf12Codespace() {
		// The string is what WBXMLWriter.startDocument writes as the public id.
		super(0x1203, "-//SYNCML//DTD DevInf 1.2//EN", TAGS);
	}
}
