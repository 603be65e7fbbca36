/*
 * Keeps key-value nodes in a doubly linked chain from head to tail, and size counts them. Lookups
 * and removals scan from head, so they take time linear in size. Every iterator handed out is
 * recorded in a weak map. Before remove relinks a node's neighbours, it tells each recorded
 * iterator about that node. equals, hashCode and toString all walk the entries through iterator,
 * so each call to them also registers a new iterator.
 */
package app.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class LinkedEntryMap implements Iterable {

    public Node head;
    public Node tail;
    public final WeakHashMap activeIterators = new WeakHashMap();
    public int size = 0;

    public Node findNode(Object key) {
        Node node = head;
        // Returns the first node whose key equals the argument, or null when none does, including
        // on an empty chain.
        while (node != null && !node.key.equals(key)) {
            node = node.next;
        }
        return node;
    }

    public Object remove(Object key) {
        Node node = findNode(key);
        if (node == null) return null;
        size--;
        // Live iterators must step past the node before it is unlinked.
        if (!activeIterators.isEmpty()) {
            // Iterators are weak keys, so ones that are no longer reachable drop out of the map
            // and are not notified.
            for (RemovalListener listener : (Set<RemovalListener>) activeIterators.keySet()) {
                listener.onRemoved(node);
            }
        }
        Node previous = node.previous;
        // A node with no previous was the head, so head moves to its successor; in the same way, a
        // node with no next was the tail.
        if (previous != null) {
            previous.next = node.next;
        } else {
            head = node.next;
        }
        Node next = node.next;
        if (next != null) {
            next.previous = previous;
        } else {
            tail = previous;
        }
        node.next = null;
        node.previous = null;
        return node.value;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LinkedEntryMap)) {
            return false;
        }
        LinkedEntryMap linkedEntryMap = (LinkedEntryMap) obj;
        if (size != linkedEntryMap.size) {
            return false;
        }
        Iterator it = this.iterator();
        Iterator it2 = linkedEntryMap.iterator();
        // Entries are compared pairwise in order, so two maps with the same entries in a different
        // order are unequal.
        while (it.hasNext() && it2.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Object next = it2.next();
            if ((entry != null || next != null) && (entry == null || !entry.equals(next))) {
                return false;
            }
        }
        return (it.hasNext() || it2.hasNext()) ? false : true;
    }

    public final int hashCode() {
        Iterator it = this.iterator();
        int hashCode = 0;
        while (it.hasNext()) {
            // The hash is the sum of the entry hashes, so it does not depend on order, and
            // overflow simply wraps.
            hashCode += ((Map.Entry) it.next()).hashCode();
        }
        return hashCode;
    }

    public final Iterator iterator() {
        EntryIterator entryIterator = new EntryIterator(head, tail, 0);
        activeIterators.put(entryIterator, false);
        return entryIterator;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("[");
        Iterator it = this.iterator();
        while (it.hasNext()) {
            sb.append(((Map.Entry) it.next()).toString());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
