package monitor.misc;

/**
 * A simple tree. Each node in the tree has variable number of children, including 0 children
 * (i.e. leaf nodes). Each node also has a value reference and a parent node reference, except for the
 * root node, which has a null parent node reference.
 *
 * @param <E> The type of value the node will contain.
 */
public class Tree<E>
{
	public interface Visitor<E>
	{
		void visit(Node<E> node);
	};

	public static class Node<E>
	{
		/**
		 * Package-private: outside the package, nodes come only from the Tree constructor or
		 * addChild, so each node's parent is set at creation.
		 */
		Node(E value, Node<E> parent)
		{
	        this.value = value;  
	        this.parent = parent;
	        
	        this.childList = null;
	    }
		
		public Node<E> getParent()
		{
			return parent;
		}
		
		public NodeLinkedList<Node<E>> getChildList()
		{
			return childList;
		}
		
		public Node<E> addChild(E value)
		{
			Node<E> childNode = new Node<E>(value, this);
			
			// The child list is created on the first child; leaf nodes keep it null, which isLeaf
			// and the traversals handle.
			if(childList == null)
			{
				childList = new NodeLinkedList<Node<E>>();
			}
			
			childList.addToTail(childNode);
			
			return childNode;
		}
		
		public boolean isLeaf()
		{
			return ((childList == null) || (childList.size() == 0));
		}
		
	    public String toString()
	    {
	        return toString("");
	    }
	    
	    /**
	     * Each depth level adds four spaces of indent. A null value throws here, since
	     * value.toString() is called directly.
	     */
	    private String toString(String prefix)
	    {
	    	StringBuilder str = new StringBuilder();
	    	
	        // Add current Node value
	        str.append(prefix);
	        str.append(value.toString());

	        // Add any child Node values in depth-first order
	        if(childList != null)
	        {
	            prefix += "    "; // used to indent this node compared to its parent

	            for(NodeLinkedList.Node<Node<E>> curNode = childList.getHead(); curNode != null; curNode = curNode.getNext())
	            {
	                str.append('\n');
	                str.append(curNode.value.toString(prefix));
	            } 
	        } 
	        
	        return str.toString();
	    }
	    
	    /**
	     * Causes a depth-first traversal, where each node's value is visited, followed by its child nodes starting from left to right.
	     */
		public void depthTraversal(Visitor<E> visitor)
		{
			// Visit the node's value
			visitor.visit(this);
			
			if(childList != null)
			{
				for(NodeLinkedList.Node<Node<E>> curChildNode = childList.getHead(); curChildNode != null; curChildNode = curChildNode.next)
				{
					curChildNode.value.depthTraversal(visitor);
				}
			}
		}
		
		
		/**
		 * Causes a breadth-first traversal (i.e. nodes visited left to right, then further down into the tree each time).
		 */
		public void breadthTraversal(Visitor<E> visitor)
		{
			NodeLinkedList<Node<E>> nodesToVisit = new NodeLinkedList<Node<E>>();
		    
		    nodesToVisit.addToTail(this);
		    
		    // The queue holds nodes still to visit; children join at the tail, giving
		    // level-by-level order.
		    while(nodesToVisit.size() > 0)
		    {
		        Node<E> node = nodesToVisit.getHead().value;  // obtain first node in queue
		        visitor.visit(node);
		        
		        // Any child nodes should be visited next
		        NodeLinkedList<Node<E>> nodeChildList = node.getChildList();
		        
		        if(nodeChildList != null)
		        {
		        	nodesToVisit.addToTail(nodeChildList);
		        }
		        
		        // The head is removed only after its children are queued, so the queue is never
		        // empty while nodes remain.
		        nodesToVisit.removeHead();		// the head node has been processed (i.e. visited and its children are inserted into to queue)
		    }
		}

		/**
		 * Public and mutable; a node's value can be replaced at any time.
		 */
		public E value;

		
	    private Node<E> parent;
	    private NodeLinkedList<Node<E>> childList;
	};

	public Tree(E rootNodeValue)
	{
		this.rootNode = new Node<E>(rootNodeValue, null);
	}
	
	public Node<E> getRootNode()
	{
		return rootNode;
	}
	
	@Override
	public String toString()
	{
		return rootNode.toString();
	}
	
	private Node<E> rootNode;
}
