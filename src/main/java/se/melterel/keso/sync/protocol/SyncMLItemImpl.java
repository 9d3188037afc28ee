/*
 * Builds a store Item from a SyncML command node and one of its item nodes. It reads the target
 * and parent ids, the payload node, the MIME type, the declared total size and the deleted and
 * more-data flags. The setters also let callers fill an instance field by field. When the item's
 * own Meta lacks the type or size, the command's Meta supplies it.
 */
package se.melterel.keso.sync.protocol;

import se.melterel.keso.sync.representation.DocumentNode;
import se.melterel.keso.sync.representation.DocumentUtil;
import se.melterel.keso.sync.representation.ParentNode;
import se.melterel.keso.sync.store.Item;

public class SyncMLItemImpl implements Item {

    private DocumentNode<?> data;
    private boolean deleted;
    /**
     * Set only through setFirst; fromCommand does not touch it, so it keeps its previous value,
     * false on a new instance.
     */
    private boolean first;
    private String id;
    private String mimeType;
    private boolean moreData;
    private String parentId;
    /**
     * Declared total size of the whole object, returned by getTotalSize. A value of -1 means
     * unknown.
     */
    private int size;

    /**
     * Starts with size -1, so a hand-built item reports an unknown total until setSize is called.
     */
    public SyncMLItemImpl() {
        setSize(-1);
    }

    public SyncMLItemImpl(ParentNode command, DocumentNode<?> item) {
        fromCommand(command, item);
    }

    public void fromCommand(ParentNode command, DocumentNode<?> item) {
        // Both nodes are required; a null command or item is rejected before any field is changed.
        if (command == null || item == null) {
            throw new IllegalArgumentException();
        }
        DocumentNode<?> commandMeta = SyncMLUtil.getDirectChild(command, SyncMLAttributes.Meta);
        DocumentNode<?> itemMeta = SyncMLUtil.getDirectChild(item, SyncMLAttributes.Meta);
        setDeleted((SyncMLCommands.valueOf(command.getName()) == SyncMLCommands.Delete));
        setId(SyncMLUtil.getLocURI(item, SyncMLAttributes.Target));
        setParentId(SyncMLUtil.getLocURI(item, SyncMLAttributes.TargetParent));
        setMoreData(SyncMLUtil.getDirectChild(item, SyncMLAttributes.MoreData) != null);
        setData(SyncMLUtil.getDirectChild(item, SyncMLAttributes.Data));
        String text = SyncMLUtil.getText(itemMeta, SyncMLAttributes.Type);
        // A Type in the item's Meta takes precedence; the command's Meta is used only when the
        // item gives none.
        setMimeType((text == null) ? SyncMLUtil.getText(commandMeta, SyncMLAttributes.Type) : text);
        Integer sizeAttr = SyncMLUtil.getInteger(itemMeta, SyncMLAttributes.Size);
        if (sizeAttr == null) {
            sizeAttr = SyncMLUtil.getInteger(commandMeta, SyncMLAttributes.Size);
        }
        // Size comes from item Meta first, then command Meta. If neither gives a size, a chunked
        // item (MoreData present) gets -1, because its full length is not yet known, and any other
        // item gets the byte size of its own Data.
        setSize((sizeAttr != null) ? sizeAttr.intValue() : (isMoreData() ? -1 : DocumentUtil.getSizeInBytes(data)));
    }

    @Override
    public DocumentNode<?> getData() {
        return data;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getParentId() {
        return parentId;
    }

    @Override
    public int getSize() {
        // Computed from the current data on each call, unlike getTotalSize, which returns the
        // declared total that may span several chunks.
        return DocumentUtil.getSizeInBytes(data);
    }

    @Override
    public int getTotalSize() {
        return size;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public boolean isFirst() {
        return first;
    }

    @Override
    public boolean isMoreData() {
        return moreData;
    }

    public void setData(DocumentNode<?> data) {
        this.data = data;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setMoreData(boolean moreData) {
        this.moreData = moreData;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setSize(int size) {
        this.size = size;
    }

}
