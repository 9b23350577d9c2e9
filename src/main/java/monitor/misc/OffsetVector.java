/*
 * Extends Vector so that callers address elements by a shifted index: each overridden method that
 * takes a position adds indexOffset, then calls the Vector method through super. Iterators and
 * sub-lists go through rawView, an adapter that subtracts the offset again, so they walk stored
 * positions 0 to size()-1. The offset can be changed at any time, and each later indexed call uses
 * the new value.
 */
package monitor.misc;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Overridden index-based methods add indexOffset before reaching Vector. With offset -1, get(1)
 * reads stored element 0. add(E), size(), iteration, indexOf(Object) and lastIndexOf(Object) still
 * use raw positions.
 */
public class OffsetVector<E> extends Vector<E>
{
	public OffsetVector(int offset)
	{
		super();
		
		indexOffset = offset;
	}

	public OffsetVector(int offset, Collection<? extends E> c)
	{
		super(c);
		
		indexOffset = offset;
	}

	public OffsetVector(int offset, int initialCapacity)
	{
		super(initialCapacity);
		
		indexOffset = offset;
	}

	public OffsetVector(int offset, int initialCapacity, int capacityIncrement)
	{
		super(initialCapacity, capacityIncrement);

		indexOffset = offset;
	}
	
	public void add(int index, E element)
	{
		// Vector's add(int, E) calls the overridden insertElementAt, which would shift the index twice.
		super.insertElementAt(element, index + indexOffset);
	}
	
	public boolean addAll(int index, Collection<? extends E> c)
	{
		return super.addAll(index + indexOffset, c);
	}
	
	public E elementAt(int index)
	{
		return super.elementAt(index + indexOffset);
	}
	
	public synchronized int hashCode()
	{
		// Keeps Vector's element-based hash, which ignores the offset; equals also requires equal
		// elements, so equal vectors still hash equally.
		return super.hashCode();
	}
	
	public boolean equals(Object o)
	{
		if(o instanceof OffsetVector<?>)
		{
			@SuppressWarnings("unchecked")
			OffsetVector<E> otherVector = (OffsetVector<E>)o;
			// Same elements with offsets 0 and -1 are not equal, and a plain Vector is never equal
			// from this side.
			return (super.equals(otherVector) && (indexOffset == otherVector.indexOffset));
		}
		else
		{
			return false;
		}
	}
	
	public E get(int index)
	{
		return super.get(index + indexOffset);
	}
	
	public int indexOf(Object elem, int index)
	{
		// Only the start is shifted and the result is raw: with offset -1, indexOf(x, 1) begins at
		// stored 0 and a match there returns 0.
		return super.indexOf(elem, index + indexOffset);
	}
	
	public int indexOf(Object elem)
	{
		// Passes 0 to super directly, because calling this class's indexOf(elem, 0) would add the
		// offset.
		return super.indexOf(elem, 0);
	}
	
	public boolean contains(Object elem)
	{
		return (super.indexOf(elem, 0) >= 0);
	}
	
	public void insertElementAt(E obj, int index)
	{
		super.insertElementAt(obj, index + indexOffset);
	}
	
	public int lastIndexOf(Object elem, int index)
	{
		return super.lastIndexOf(elem, index + indexOffset);
	}
	
	public int lastIndexOf(Object elem)
	{
		// size() - 1 is a raw position, so the search begins at the last stored element for any
		// offset.
		return super.lastIndexOf(elem, size() - 1);
	}

	public E remove(int index)
	{
		return super.remove(index + indexOffset);
	}

	public void removeElementAt(int index)
	{
		super.removeElementAt(index + indexOffset);
	}
	
	/**
	 * Removes at the raw position that indexOf(Object) returns. remove(Object) comes here too.
	 */
	public synchronized boolean removeElement(Object obj)
	{
		int index = indexOf(obj);
		if(index >= 0)
		{
			super.removeElementAt(index);
		}
		return (index >= 0);
	}

	public void removeRange(int fromIndex, int toIndex)
	{
		// Removes raw positions fromIndex+offset up to, but not including, toIndex+offset.
		super.removeRange(fromIndex + indexOffset, toIndex + indexOffset);
	}

	public E set(int index, E element)
	{
		return super.set(index + indexOffset, element);
	}

	public void setElementAt(E obj, int index)
	{
		super.setElementAt(obj, index + indexOffset);
	}
	
	public List<E> subList(int fromIndex, int toIndex)
	{
		// With offset -1, subList(1, 3) covers stored elements 0 and 1; the sub-list's calls reach
		// this vector through the adapter, so the offset is applied only once.
		return rawView().subList(fromIndex + indexOffset, toIndex + indexOffset);
	}
	
	public Iterator<E> iterator()
	{
		return rawView().iterator();
	}
	
	public ListIterator<E> listIterator()
	{
		return rawView().listIterator();
	}
	
	public ListIterator<E> listIterator(int index)
	{
		// The index is raw and is not shifted, so listIterator(0) starts at the first stored
		// element whatever the offset.
		return rawView().listIterator(index);
	}
	
	/**
	 * Vector's iterators and sub-lists pass raw positions to the overridden index-based methods,
	 * so they run over this view, which takes the offset back out.
	 */
	private List<E> rawView()
	{
		// Builds a fresh adapter on each call that reads indexOffset on every access, so it always
		// follows the current contents and offset.
		return new AbstractList<E>()
		{
			public E get(int index)
			{
				// Subtracting here cancels the addition in get, so adapter position p reaches
				// stored element p.
				return OffsetVector.this.get(index - indexOffset);
			}
			
			public E set(int index, E element)
			{
				return OffsetVector.this.set(index - indexOffset, element);
			}
			
			public void add(int index, E element)
			{
				OffsetVector.this.add(index - indexOffset, element);
			}
			
			public E remove(int index)
			{
				return OffsetVector.this.remove(index - indexOffset);
			}
			
			public int size()
			{
				return OffsetVector.this.size();
			}
		};
	}
	
	public void setIndexOffset(int indexOffset)
	{
		// No elements move; only the element that each later index reaches changes.
		this.indexOffset = indexOffset;
	}
	
	public int getIndexOffset()
	{
		return indexOffset;
	}
	
	/**
	 * Added to every index a caller passes; with 0, indexed calls behave as in Vector.
	 */
	private int indexOffset;
}
