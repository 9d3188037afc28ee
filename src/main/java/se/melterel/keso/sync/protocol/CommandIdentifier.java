/*
 * Identifies a SyncML command by message ID, command ID and command type, and defines ordering,
 * equality and hashing over those three fields. Every field can be changed through a setter.
 * Changing one after the object is placed in a hashed or sorted collection alters its hash and its
 * position in the order.
 */
package se.melterel.keso.sync.protocol;

public class CommandIdentifier implements Comparable<CommandIdentifier> {

    private SyncMLCommands cmd;
    private String cmdID;
    private String msgID;

    public CommandIdentifier() {
        this(null, null, null);
    }

    /**
     * Arguments are passed in the (cmd, msgID, cmdID) order the three-argument constructor
     * expects. A null toCopy throws NullPointerException.
     */
    public CommandIdentifier(CommandIdentifier toCopy) {
        this(toCopy.getCmd(), toCopy.getMsgID(), toCopy.getCmdID());
    }

    public CommandIdentifier(SyncMLCommands cmd, String msgID, String cmdID) {
        this.cmd = cmd;
        this.cmdID = cmdID;
        this.msgID = msgID;
    }

    /**
     * Null-tolerant comparison. Identical references, including two nulls, give 0, and null sorts
     * before any non-null value.
     */
    private <T extends Comparable<T>> int compareOrNull(T self, T other) {
        if (self == other) {
            return 0;
        }
        else if (self == null || other == null) {
            return self == null ? -1
                                : 1;
        }
        return self.compareTo(other);
    }

    private boolean isEqual(Object self, Object other) {
        return (self == other) || (self != null && other != null && self.equals(other));
    }

    /**
     * Orders by message ID, then command ID, then command type. The IDs compare as strings, so
     * "10" sorts before "9". The enum type compares by declaration order.
     */
    @Override
    public int compareTo(CommandIdentifier that) {
        int value = compareOrNull(this.msgID, that.msgID);
        if (value == 0) {
            value = compareOrNull(this.cmdID, that.cmdID);
            if (value == 0) {
                value = compareOrNull(this.cmd, that.cmd);
            }
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // For an argument that is not a CommandIdentifier, Object.equals is used, which gives
        // false because the argument cannot be this object.
        boolean value = (o instanceof CommandIdentifier);
        if(value) {
            CommandIdentifier that = (CommandIdentifier)o;
            value = (this == that);
            if(!value) {
                // Enum constants can be compared by reference, while the ID strings are compared
                // null-safely.
                value = that.cmd == this.cmd && isEqual(that.cmdID, this.cmdID) && isEqual(that.msgID, this.msgID);
            }
        }
        else {
            value = super.equals(o);
        }
        return value;
    }

    public SyncMLCommands getCmd() {
        return cmd;
    }

    public String getCmdID() {
        return cmdID;
    }

    public String getMsgID() {
        return msgID;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal identifiers hash equally. A null field
        // contributes 0.
        int value = 23;
        value = 7 * value + (cmdID == null ? 0 : cmdID.hashCode());
        value = 13 * value + (msgID == null ? 0 : msgID.hashCode());
        value = 17 * value + (cmd == null ? 0 : cmd.hashCode());
        return value;
    }

    public void setCmd(SyncMLCommands cmd) {
        this.cmd = cmd;
    }

    public void setCmdID(String cmdID) {
        this.cmdID = cmdID;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }

}
