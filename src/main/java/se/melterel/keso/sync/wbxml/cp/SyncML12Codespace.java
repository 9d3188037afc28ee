/*
 * Supplies the SyncML 1.2 tag tables to CodeSpace, which maps tokens to names and back.
 */
package se.melterel.keso.sync.wbxml.cp;

import se.melterel.keso.sync.wbxml.CodeSpace;

/**
 * OMA SyncML 1.2 tags: code page 0 SyncML, code page 1 MetInf.
 */
public class SyncML12Codespace extends CodeSpace {

	/**
	 * Index i holds token 0x05 + i, so qualifiedNameToToken("Meta") gives 0x1A and "Anchor" on
	 * page 1 gives 0x105. The null at 0x30 makes byteToQualifiedName throw.
	 */
	private static final String[][] TAGS = {
		{
			"Add", "Alert", "Archive", "Atomic", "Chal", "Cmd", "CmdID", "CmdRef", "Copy", "Cred", "Data", // 0x05-0x0F
			"Delete", "Exec", "Final", "Get", "Item", "Lang", "LocName", "LocURI", "Map", "MapItem", "Meta", // 0x10-0x1A
			"MsgID", "MsgRef", "NoResp", "NoResults", "Put", "Replace", "RespURI", "Results", "Search", // 0x1B-0x23
			"Sequence", "SessionID", "SftDel", "Source", "SourceRef", "Status", "Sync", "SyncBody", "SyncHdr", // 0x24-0x2C
			"SyncML", "Target", "TargetRef", null, "VerDTD", "VerProto", "NumberOfChanges", "MoreData", // 0x2D-0x34
			"Field", "Filter", "Record", "FilterType", "SourceParent", "TargetParent", "Move", "Correlator" // 0x35-0x3C
		},
		{
			"Anchor", "EMI", "Format", "FreeID", "FreeMem", "Last", "Mark", "MaxMsgSize", "Mem", "MetInf", // 0x05-0x0E
			"Next", "NextNonce", "SharedMem", "Size", "Type", "Version", "MaxObjSize", "FieldLevel" // 0x0F-0x16
		}
	};

	public SyncML12Codespace() {
		// WBXMLWriter.startDocument writes this string into the document's string table.
		super(0x1201, "-//SYNCML//DTD SyncML 1.2//EN", TAGS);
	}
}
