/*
 * Holds a status to be sent in reply to a received command: its result code, the identifier of the
 * command it answers, the source and target refs, an optional next value and the NoResp flag.
 * fromCommand fills the identifier, refs and flag from a command node and an optional target node.
 * Every constructor sets the code and a fresh, empty CommandIdentifier.
 */
package se.melterel.keso.sync.protocol;

import se.melterel.keso.sync.representation.DocumentNode;
import se.melterel.keso.sync.representation.DocumentUtil;
import se.melterel.keso.sync.representation.ParentNode;

public class Status {

    /**
     * Command ID used for statuses that answer a SyncHdr.
     */
    protected static final String SYNCHDR_CMDID = "0";

    private final CommandIdentifier commandIdentifier;
    private SyncMLErrorCodes errorCode;
    private String next;
    private boolean noResp;
    private String sourceRef; // Source LocURI of the original command
    private String targetRef; // Target LocURI of the original command

    public Status() {
        // Defaults to code 200.
        this(200);
    }

    /**
     * The int constructors route through setErrorCode(SyncMLErrorCodes), which rejects a null
     * lookup result, whereas setErrorCode(int) stores whatever valueOf returns.
     */
    public Status(int errorCode) {
        this(SyncMLErrorCodes.valueOf(errorCode));
    }

    public Status(int errorCode, String commandMessageId, ParentNode node, DocumentNode<?> target) {
        this(SyncMLErrorCodes.valueOf(errorCode), commandMessageId, node, target);
    }

    public Status(SyncMLErrorCodes errorCode) {
        this.commandIdentifier = new CommandIdentifier();
        setErrorCode(errorCode);
    }

    public Status(SyncMLErrorCodes errorCode, String commandMessageId, ParentNode node, DocumentNode<?> target) {
        this.commandIdentifier = new CommandIdentifier();
        setErrorCode(errorCode);
        fromCommand(commandMessageId, node, target);
    }

    /**
     * A null node throws IllegalArgumentException. Refs are read from the target first and then
     * from the node, and setURIRef fills them only while both are still null. So if the target
     * yields either ref, the node's refs are ignored.
     */
    public void fromCommand(String commandMessageId, ParentNode node, DocumentNode<?> target) {
        if (node == null) {
            throw new IllegalArgumentException();
        }
        setURIRef(target);
        setURIRef(node);
        try {
            // A node name that is not a SyncMLCommands constant leaves the command type null
            // rather than failing.
            commandIdentifier.setCmd(SyncMLCommands.valueOf(node.getName()));
        } catch (IllegalArgumentException e) {
            commandIdentifier.setCmd(null);
        }
        commandIdentifier.setMsgID(commandMessageId);
        commandIdentifier.setCmdID(DocumentUtil.getText(node, SyncMLAttributes.CmdID));
        if(commandIdentifier.getCmd() == SyncMLCommands.SyncHdr) {
            // A status for SyncHdr refers to the message, not a command;
            // the header is always given CmdID 0
            commandIdentifier.setMsgID(DocumentUtil.getText(node, SyncMLAttributes.MsgID));
            commandIdentifier.setCmdID(SYNCHDR_CMDID);
        }
        // NoResp is true whenever the node has a direct NoResp child, whatever its content.
        setNoResp(DocumentUtil.getDirectChild(node, SyncMLAttributes.NoResp) != null);
    }

    public CommandIdentifier getCommandIdentifier() {
        return commandIdentifier;
    }

    public SyncMLErrorCodes getErrorCode() {
        return errorCode;
    }

    public String getNext() {
        return next;
    }

    public String getSourceRef() {
        return sourceRef;
    }

    public String getTargetRef() {
        return targetRef;
    }

    public boolean isNoResp() {
        return noResp;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = SyncMLErrorCodes.valueOf(errorCode);
    }

    public void setErrorCode(SyncMLErrorCodes errorCode) {
        if (errorCode == null) {
            throw new IllegalArgumentException();
        }
        this.errorCode = errorCode;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public void setNoResp(boolean noResp) {
        this.noResp = noResp;
    }

    public void setSourceRef(String sourceRef) {
        this.sourceRef = sourceRef;
    }

    public void setTargetRef(String targetRef) {
        this.targetRef = targetRef;
    }

    /**
     * Reads both refs together from the first Source and Target children's LocURI. Once either ref
     * is set, including by an earlier setter call, later calls change nothing.
     */
    protected void setURIRef(DocumentNode<?> doc) {
        if (sourceRef == null && targetRef == null) {
            setSourceRef(DocumentUtil.getText(
                    DocumentUtil.getFirstChild(doc, SyncMLAttributes.Source), SyncMLAttributes.LocURI));
            setTargetRef(DocumentUtil.getText(
                    DocumentUtil.getFirstChild(doc, SyncMLAttributes.Target), SyncMLAttributes.LocURI));
        }
    }

}
