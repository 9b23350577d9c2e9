/*
 * Builds lists with addToTail, changes them with addAfter, addBefore, unlink and the head and tail
 * removals, and reads them back from head to tail. The helper values follows next links from the
 * head and compares the count with size(), so every check also proves that the links and the
 * stored size agree.
 */
package monitor.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The linked list under the disassembly lines, the view histories, the trace sequences and the
 * tree.
 */
public class NodeLinkedListTest {

    private static List<String> values(NodeLinkedList<String> list) {
        List<String> values = new ArrayList<String>();
        for (NodeLinkedList.Node<String> node = list.getHead(); node != null; node = node.getNext())
            values.add(node.value);
        assertEquals(values.size(), list.size());
        return values;
    }

    private static NodeLinkedList<String> listOf(String... values) {
        NodeLinkedList<String> list = new NodeLinkedList<String>();
        for (String value : values)
            list.addToTail(value);
        return list;
    }

    @Test
    public void insertsAfterNullAtHeadAndBeforeNodes() {
        NodeLinkedList<String> list = listOf("c");
        NodeLinkedList.Node<String> a = new NodeLinkedList.Node<String>("a");
        // A null anchor puts the node at the head, in front of "c".
        list.addAfter(null, a);
        list.addBefore(list.getTail(), new NodeLinkedList.Node<String>("b"));
        list.addAfter(list.getTail(), "d");
        assertEquals(List.of("a", "b", "c", "d"), values(list));
        assertNull(list.getHead().getPrev());
        assertEquals("c", list.getTail().getPrev().value);
    }

    @Test
    public void unlinksRangesAndEnds() {
        NodeLinkedList<String> list = listOf("a", "b", "c", "d", "e");
        NodeLinkedList.Node<String> c = list.getHead().getNext().getNext();
        // unlink takes an inclusive range from first to last: here "a" through "b". That leaves
        // "c" as the head with no previous link.
        list.unlink(list.getHead(), c.getPrev());
        assertEquals(List.of("c", "d", "e"), values(list));
        assertNull(c.getPrev());
        // Removes "d" and "e", the range from c's successor to the tail.
        list.unlink(c.getNext(), list.getTail());
        assertEquals(List.of("c"), values(list));
        list.removeTail();
        list.removeHead();
        // Both end removals together empty the list, so the tail is null as well.
        assertEquals(List.of(), values(list));
        assertNull(list.getTail());
    }

    @Test
    public void appendingAListCopiesItsValues() {
        NodeLinkedList<String> queue = listOf("a");
        NodeLinkedList<String> children = listOf("b", "c");
        // Adding a whole list appends its values. The removeHead and the final check show that the
        // source list still holds "b" and "c" unchanged.
        queue.addToTail(children);
        queue.removeHead();
        assertEquals(List.of("b", "c"), values(queue));
        assertEquals(List.of("b", "c"), values(children));
    }
}
