package se.melterel.keso.pim.zaldero;

import java.util.Iterator;

/**
 * Supplies the nodes that {@link VEncoder} writes: the head node, the body nodes and the trailing
 * node, each of which may be null.
 */
public interface VProducer<T> {

	VNode open(VEncoder encoder);

	Iterator<VNode> nodes();

	VNode close(VEncoder encoder);
}
