package monitor.misc;

/**
 * A doubly linked list whose nodes are open to its users, so that they can keep a node and walk,
 * insert or cut the list from it.
 *
 * @param <E> the type of the values held by the nodes
 */
public class NodeLinkedList<E> {

	/**
	 * A node of the list: a value and the links to its neighbours.
	 */
	public static class Node<E> {
		public E value;
		Node<E> prev;
		Node<E> next;

		public Node(E value) {
			this.value = value;
		}

		public Node<E> getPrev() {
			return prev;
		}

		public Node<E> getNext() {
			return next;
		}
	}

	private Node<E> head;
	private Node<E> tail;
	private int size;

	public Node<E> getHead() {
		return head;
	}

	public Node<E> getTail() {
		return tail;
	}

	/**
	 * @return the number of nodes in the list.
	 */
	public int size() {
		return size;
	}

	/**
	 * Removes every node.
	 */
	public void clear() {
		head = null;
		tail = null;
		size = 0;
	}

	/**
	 * Adds a new node holding the value at the tail.
	 * @return the new node.
	 */
	public Node<E> addToTail(E value) {
		Node<E> node = new Node<E>(value);
		addToTail(node);
		return node;
	}

	/**
	 * Links the (unlinked) node in at the tail.
	 */
	public void addToTail(Node<E> node) {
		addAfter(tail, node);
	}

	/**
	 * Adds new nodes holding the values of the other list, in its order, at the tail. The other
	 * list is not changed.
	 */
	public void addToTail(NodeLinkedList<E> list) {
		for (Node<E> node = list.head; node != null; node = node.next) {
			addToTail(node.value);
		}
	}

	/**
	 * Adds a new node holding the value after the given node.
	 * @return the new node.
	 */
	public Node<E> addAfter(Node<E> existing, E value) {
		Node<E> node = new Node<E>(value);
		addAfter(existing, node);
		return node;
	}

	/**
	 * Links the (unlinked) node in after the given node; a null node stands for the position before
	 * the head, so the new node becomes the head.
	 */
	public void addAfter(Node<E> existing, Node<E> node) {
		Node<E> after = (existing != null) ? existing.next : head;
		node.prev = existing;
		node.next = after;
		if (existing != null)
			existing.next = node;
		else
			head = node;
		if (after != null)
			after.prev = node;
		else
			tail = node;
		size++;
	}

	/**
	 * Links the (unlinked) node in before the given node of this list.
	 */
	public void addBefore(Node<E> existing, Node<E> node) {
		addAfter(existing.prev, node);
	}

	/**
	 * Removes the head node, if any.
	 */
	public void removeHead() {
		if (head != null)
			unlink(head);
	}

	/**
	 * Removes the tail node, if any.
	 */
	public void removeTail() {
		if (tail != null)
			unlink(tail);
	}

	/**
	 * Removes the node from the list.
	 */
	public void unlink(Node<E> node) {
		unlink(node, node);
	}

	/**
	 * Removes the nodes from <code>first</code> through <code>last</code>, which must follow it in
	 * this list (or be the same node). The removed nodes stay linked among themselves.
	 */
	public void unlink(Node<E> first, Node<E> last) {
		int count = 1;
		for (Node<E> node = first; node != last; node = node.next)
			count++;
		if (first.prev != null)
			first.prev.next = last.next;
		else
			head = last.next;
		if (last.next != null)
			last.next.prev = first.prev;
		else
			tail = first.prev;
		first.prev = null;
		last.next = null;
		size -= count;
	}
}
