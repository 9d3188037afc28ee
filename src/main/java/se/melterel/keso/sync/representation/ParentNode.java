package se.melterel.keso.sync.representation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A parent node is a document node value that has children nodes.
 */
public class ParentNode extends DocumentNode<Collection<DocumentNode<?>>>{
    /**
     * Sorting order.
     */
    private String[] order;

    /**
     * Node sorter.
     */
    private ChildSorter sorter;

    /**
     * Create a new parent node.
     */
    public ParentNode(){
        this((String)null);
    }

    /**
     * Create a new parent node.
     * @param name Initial node name.
     */
    public ParentNode(Enum<?> name){
        this(name.name());
    }

    /**
     * Create a new parent node.
     * @param name Initial node name.
     */
    public ParentNode(String name){
        super(name, new ArrayList<DocumentNode<?>>());
    }

    /**
     * Append a child node.
     * @param child Child node to append.
     */
    public void append(DocumentNode<?> child){
        if(child != null && child != this){
            getValue().add(child);

            sort();
        }
    }

    /**
     * Insert a child node at the specified index.
     * @param index Index at which the child is to be inserted.
     * @param child Child node to insert.
     */
    public void appendAt(int index, DocumentNode<?> child){
        if(child != null && index > -1){
            ((List<DocumentNode<?>>)getValue()).add(index, child);

            sort();
        }
    }

    /**
     * Set the sorting order.
     * @param order Sorting order.
     */
    public void setOrder(String[] order){
        this.order = order;
        this.sorter = order == null ? null : new ChildSorter();

        sort();
    }

    /**
     * Sort this node according to the set order.
     */
    protected void sort(){
        if(order != null && order.length > 0){
            Collections.sort(((List<DocumentNode<?>>)getValue()), sorter);
        }
    }

    /**
     * @return A string representation of this node: {@code <name>value</name>}.
     */
    @Override
    public String toString(){
        return '<' + getName() + '>' + getValue() + "</" + getName() + '>';
    }

    /**
     * Child node sorter.
     */
    class ChildSorter implements Comparator<DocumentNode<?>>{
        private int orderIndex(String name){
            int index = Integer.MAX_VALUE;

            for(int i = 0; i < order.length && index == Integer.MAX_VALUE; i++){
                if(order[i].equals(name)){
                    index = i;
                }
            }

            return index;
        }

        @Override
        public int compare(DocumentNode<?> o1, DocumentNode<?> o2){
            return orderIndex(o1.getName()) - orderIndex(o2.getName());
        }
    }
}
