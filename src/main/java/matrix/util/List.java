package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Spliterator;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import matrix.db.ErrorObject;

/**
 * This class implements a <tt>List</tt> which extends <tt>Vector</tt> and
 * contains objects of specified type in it. If you attempt to add object of wrong type
 * it will print a warning to stderr channel but will allow you to add it there
 * <p>
 */
public class List<T> extends Vector {

	/**
	 * Vector of data backing this class
	 */
	final Vector<Object> _data;

	/**
	 * This constructor creates empty List with initial capacity and capacity increment
	 * @param initialCapaicity initial capacity for this list
	 * @param capacityIncrement increment for the list dynamic growth
	 */
 	public List(int initialCapaicity, int capacityIncrement){
 		// The inherited Vector storage stays empty and all elements live in _data. Only methods
 		// overridden here see them; inherited fields such as elementCount stay zero.
 		super();
 		_data = new Vector<Object> (initialCapaicity, capacityIncrement);
 	}

	/**
	 * This constructor creates empty List with initial capacity
	 * @param initialCapaicity initial capacity for this list
	 */
 	public List(int initialCapaicity){
 		super();
 		_data = new Vector<Object> (initialCapaicity);
 	}

	/**
	 * Constructs empty List of specified type
 	 */
 	public List(){
	 	super();
 		_data = new Vector<Object> ();
 	}

 	/**
 	 * Creates a list containing data from the list passed to it
 	 * @param v the source list, may be null
 	 */
 	public List(ArrayList<T> v){
	 	super();
 		_data = new Vector<Object> ();
 		// A null or empty source gives an empty list. Each element goes through add and therefore
 		// through the type check.
 		if (v!=null && v.size()>0) // prevent problems with null parameter
 			for(T element : v)
 				add(element);
 	}


	public List(T element){
		 super();
	 	_data = new Vector<Object> ();
	 	add(element);
	}

	@SuppressWarnings("unchecked")
 	public List(T[] v){
		 super();
	 	_data = new Vector<Object> ();
	 	for(T element : v)
	 		add( element );
 	}

 	@SuppressWarnings("unchecked")
	public List(List<T> v){
	 	super();
 		_data = new Vector<Object> ();
 			for(Object o : v)
 				add(o);
 	}

	/**
	 * This method overrides default implementation of get to check the type of the returned object
	 * @return Object instance of object at this position
	 */

 	public Object get(int index){
 		Object temp = _data.get(index);
 		checkClassCompatibilty(temp);
 		return  temp;
 	}


	/**
	 * This method invokes default sort method from Collections with comparator specific to this class
	 */

	public void sort(){
		Collections.sort(_data, new Comparator<Object>(){
			public int compare(Object o1, Object o2) {
				 String s1;
				 String s2;
				 // When the first element is Sortable, the second is cast too, so Sortable and
				 // non-Sortable elements cannot be mixed.
				 if (o1 instanceof Sortable) {
					 s1 = ((Sortable)o1).getSortString();
					 s2 = ((Sortable)o2).getSortString();
				 } else {
					 // The lower-case copy comes first and the original breaks ties. So "a" sorts
					 // before "B", and "B" before "b" because "bB" precedes "bb".
					 s1 = o1.toString().toLowerCase() + o1.toString();
					 s2 = o2.toString().toLowerCase() + o2.toString();
				 }
			 return s1.compareTo(s2);
			}
		});
	}


	/**
	 * This method is analogous to argument1 > argument2
	 * @param o1 Object first argument
	 * @param o2 Object second argument of
	 * @return true if first argument is greater than second, false otherwise, i.e. if it's smaller or if it equals
	 * null is never greater than anything, and everything is greater than null
	 */
	protected boolean greaterThan(Object o1, Object o2){
		 String s1 = (o1 instanceof Sortable) ? ((Sortable)o1).getSortString() : o1.toString();
		 // when comparing nulls, first is never greater than 2nd
		if (s1 == null) {
			return false;
		}
		 String s2 = (o2 instanceof Sortable) ? ((Sortable)o2).getSortString() : o2.toString();
		 // non-null is greater than null
		 if (s2 == null) {
			 return true;
		 } else {
				 return s1.compareTo(s2) > 0;
		 }
	}



	/**
	 * This does not sort the list itself; it fills the array with indexes into the list
	 *   ordered from lowest to highest element (shell sort on the indexes).
	 *   To print the list in sorted form, go over the array and for each i print _data.get(indexes[i])
	 * @param indexes the array to fill, at least as long as the list
	 */


	public void  sortMap(int[] indexes ){
        int lo = 0;
		int hi =_data.size() - 1;
		int i, j, h;
   		// indexes must hold at least size() entries; an empty list leaves it untouched.
   		for (i = lo; i <= hi; i++)
   			indexes[i] = i;
		h = hi - lo + 1;
		while (h > 1) {
			if (h < 5)
				h = 1;
			else
				h = (5 * h - 1) / 11;
			for (i = hi - h; i >= lo; i--) {
				int vi = indexes[i];
				Object v = _data.get(vi);
				for (j = i + h; j <= hi && greaterThan(v , _data.get(indexes[j]));	j += h) {
					indexes[j - h] = indexes[j];
				}
				indexes[j - h] = vi;
			}
		}
	}


	/**
	 * This method overrides superclass to return the element from the backing data
	 * @return Object element in the list at given index
	 */
 	public Object elementAt(int index) {
 		// Unlike get, this reads without the type warning.
 		return _data.get(index);
 	}


 	@SuppressWarnings("unchecked")
	@Deprecated
	protected void addElement(T[] array){
 		for(Object element : array)
 			add( element );
 	}

 	/**
 	 * This method overrides super-method to add the element to the backing data.
 	 */
 	public synchronized void addElement(Object element){
 		add(element);
 	}

	private void checkClassCompatibilty(Object obj){
		// issue warning for wrong object only; null is never warned about
  		if (obj!= null && !getContainedClass().isAssignableFrom(obj.getClass())) {
  			System.err.println("Can't put object of type " + obj.getClass() + " into list of type " + getClass().getName()
					+ "\n This is warning that will become an error in future releases");
		}
 	}
	/**
	 * This method returns the class of contained object, so we can warn about incompatible objects
	 * @return Class class of the object in the list 
	 */

 	protected Class<?> getContainedClass(){		return Object.class;	}

	/**
	 * This method adds an object to the list
	 * @param o the object to add
	 * @return boolean
	 */
 	public boolean add(Object o){
 		checkClassCompatibilty(o);
 		return _data.add(o);
 	}

 	/**
 	 * This method stringifies all the stuff in the list and separates
 	 * them by separator
 	 * @param separator the separator to separate stuff
 	 * @return concatenated string separated by separator
 	 */
 	public String join(String separator){
 		StringBuilder sb = new StringBuilder();
 		boolean first = true;
 		for(Object object : this){
 			if (!first)
	 			sb.append(separator);
 			first = false;
 			sb.append(object.toString());
 		}
 		return sb.toString();
 	}


 	@SuppressWarnings("unchecked")
	protected  T _find(String _name){
 		// Only ErrorObject elements are matched by name; the first match is returned, otherwise
 		// null.
 		for (Object o : this)
 			if (o instanceof ErrorObject)
 				if (_name.equals(((ErrorObject)o).getName()))
 					return (T)o;
 		return null;
 	}

 	public String[] getNames(){
 		// One slot per element. Slots past the last ErrorObject stay null.
 		String[] strings = new String[_data.size()];
 		int i=0;
 		for (Object o : this)
 			if (o instanceof ErrorObject){
 				String name = ((ErrorObject)o).getName();
 				strings[i++] = name;
 			}
 		return strings;
 	}

	@SuppressWarnings("unchecked")
	public Iterator<T> iterator() {
		return (Iterator<T>) _data.iterator();
	} 

	@SuppressWarnings("unchecked")
	public void forEach(Consumer action) {
		_data.forEach(action);
	}

	@SuppressWarnings("unchecked")
	public boolean removeIf(Predicate filter) {
		return _data.removeIf(filter);
	}

	@SuppressWarnings("unchecked")
	public void replaceAll(UnaryOperator operator) {
		_data.replaceAll(operator);
	}

	@SuppressWarnings("unchecked")
	public void sort(Comparator c) {
		_data.sort(c);
	}

	public Spliterator spliterator() {
		return _data.spliterator();
	}

 	@SuppressWarnings("unchecked")
	public  java.util.List<T> getTypedList() {
 		ArrayList<T> ret = new ArrayList<T>(_data.size());
 		for (Object s : _data)
 			if (getContainedClass().isAssignableFrom(s.getClass()))
 				ret.add((T)s);
 		return ret;
	}

	public Enumeration<Object> elements() {
		return Collections.enumeration(_data);
	}



	public int size() {
		return _data.size();
	}



	@Deprecated
	public void setSize(int newSize) {
		_data.setSize(newSize);
	}



	public void ensureCapacity(int minCapacity) {
		_data.ensureCapacity(minCapacity);
	}



	public Object set(int index, Object o) {
		checkClassCompatibilty(o);
		return _data.set(index, o);
	}



	@Deprecated
	public void setElementAt(Object obj, int index) {
		set(index, obj);
	}



	public void clear() {
		_data.clear();
	}



	@Deprecated
	public void removeAllElements() {
		clear();
	}



	@Deprecated
	public boolean removeElement(Object obj) {
		return remove(obj);
	}




	public boolean remove(Object obj) {
		checkClassCompatibilty(obj);
		return _data.remove(obj);
	}


	@SuppressWarnings("unchecked")
	public  T getElement(int i) {
		return (T) get(i);
	}




	@Deprecated
	public void insertElementAt(Object obj, int index) {
		add(index, obj);
	}




	public void add(int index, Object obj) {
		checkClassCompatibilty(obj);
		_data.add(index, obj);
	}




	@Deprecated
	public void copyInto(Object[] anArray) {
		toArray(anArray);
	}


	public boolean addAll(Object[]a) {
		for (Object o : a)
			checkClassCompatibilty(o);
		return _data.addAll(Arrays.asList(a));
	}




	@Deprecated
	public Object lastElement() {
		// Throws on an empty list, since get(-1) is out of range.
		return _data.get(_data.size()-1);
	}




	public Object[] toArray(Object[] a) {
		return _data.toArray(a);
	}




	public boolean isEmpty() {
		return _data.isEmpty();
	}




	public boolean contains(Object o) {
		return _data.contains(o);
	}




	public Object[] toArray() {
		return _data.toArray();
	}




	public boolean containsAll(Collection c) {
		return _data.containsAll(c);
	}



	/**
	 * Adds without the type warning, unlike addAll(Object[]), which checks every element before
	 * adding any.
	 */
	public synchronized boolean addAll(Collection c) {
		return _data.addAll(c);
	}

	@SuppressWarnings("unchecked")
	public boolean addAll(List<T> l) {
		// A null list counts as a successful no-op.
		if (l == null) {
			return true;
		}
		
		for (int i = 0; i < l.size(); i++) {
			if (!add((T) l.get(i))) {
				return false;
			}
		}
		
		return true;
	} 



	public boolean addAll(int index, Collection c) {
		return _data.addAll(index, c);
	}




	public boolean removeAll(Collection c) {
		return _data.removeAll(c);
	}




	public boolean retainAll(Collection c) {
		return _data.retainAll(c);
	}




	public Object remove(int index) {
		return _data.remove(index);
	}




	public int indexOf(Object o) {
		return _data.indexOf(o);
	}




	public int lastIndexOf(Object o) {
		return _data.lastIndexOf(o);
	}



	public ListIterator<Object> listIterator() {
		return _data.listIterator();
	}




	public ListIterator<Object> listIterator(int index) {
		return _data.listIterator(index);
	}




	public java.util.List<Object> subList(int fromIndex, int toIndex) {
		return _data.subList(fromIndex, toIndex);
	}



	@Deprecated
	public void removeElementAt(int index) {
		_data.remove(index);
	}



	@SuppressWarnings("unchecked")
	public  T firstElement() {
		// Returns null on an empty list, where Vector.firstElement would throw.
		if (size() > 0)
			return (T) get(0);
		return null;
	}

	@Deprecated
	public synchronized int capacity() {
		return _data.capacity();
	}


	public String toString(){
		return _data.toString();
	}
}
