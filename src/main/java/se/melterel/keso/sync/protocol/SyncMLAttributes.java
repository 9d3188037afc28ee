package se.melterel.keso.sync.protocol;

/**
 * SyncML and MetInf elements other than commands; each name is the element name.
 */
public enum SyncMLAttributes {
	Anchor, Chal, Cmd, CmdID, CmdRef, Cred, Data, Final, Format, Item, Last, LocName, LocURI, MapItem, MaxMsgSize,
	MaxObjSize, Meta, MoreData, MsgID, MsgRef, Next, NextNonce, NoResp, NumberOfChanges, RespURI, SessionID, Size,
	Source, SourceParent, SourceRef, SyncBody, SyncML, Target, TargetParent, TargetRef, Type, VerDTD, VerProto
}
