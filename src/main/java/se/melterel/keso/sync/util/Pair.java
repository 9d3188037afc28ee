package se.melterel.keso.sync.util;

import java.util.Arrays;

/**
 * Holder class to be used when a class needs to use a pair of objects 
 * locally. A recommended usage is small tuples or calls with multiple 
 * returns.
 * 
 */
public class Pair <A, B> {
	
	/**
	 * First object in the pair
	 */
	public A first;
	
	/**
	 * Second object in the pair
	 */
	public B second;
	
	/**
	 * Both elements start as null.
	 */
	public Pair() {
		
	}
	
	/**
	 * Create a pair initialized with the given arguments
	 * 
	 * @param first first object in the pair
	 * @param second second object in the pair
	 */
	public Pair(A first, B second) {
		// Goes through the setters, so a subclass that overrides them also sees the constructor
		// values.
		this.setFirst(first);
		this.setSecond(second);
	}
	
	/**
	 * Helper method to check equality of the two objects, comparing
	 * array contents.
	 * 
	 * @param a object to be checked for equality
	 * @param b object used in the equality check
	 * @return true if both objects are equal
	 */
	private boolean equals(Object a, Object b) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		
		Class<?> aClass = a.getClass(), bClass = b.getClass();
		
		if (aClass.isArray() && bClass.isArray()) {
			// Compare content of arrays since Object.equals only checks for 
			// identity
			
			Class<?> 
				aComp = aClass.getComponentType(), 
				bComp = bClass.getComponentType();
			
			boolean 
				aPrim = aComp.isPrimitive(), 
				bPrim = bComp.isPrimitive();

			// Two reference arrays are compared element by element with equals, so nested arrays
			// inside them are compared by identity.
			if (!(aPrim || bPrim)) return Arrays.equals((Object[]) a, (Object[]) b);
			// An array of primitives never equals an array of references, and int[] {1} never
			// equals long[] {1}, because the component types must match.
			if (!(aPrim && bPrim && aComp.equals(bComp))) return false;
			if (aComp.equals(int.class)) return Arrays.equals((int[]) a, (int[]) b);
			if (aComp.equals(boolean.class)) return Arrays.equals((boolean[]) a, (boolean[]) b);
			if (aComp.equals(long.class)) return Arrays.equals((long[]) a, (long[]) b);
			if (aComp.equals(short.class)) return Arrays.equals((short[]) a, (short[]) b);
			if (aComp.equals(byte.class)) return Arrays.equals((byte[]) a, (byte[]) b);
			if (aComp.equals(char.class)) return Arrays.equals((char[]) a, (char[]) b);
			if (aComp.equals(float.class)) return Arrays.equals((float[]) a, (float[]) b);
			if (aComp.equals(double.class)) return Arrays.equals((double[]) a, (double[]) b);
			
			return false;
		}
		
		// Non-arrays, or an array paired with a non-array, fall back to the first object's equals.
		return a.equals(b);
	}
	
	/**
	 * Helper hash method for classes and arrays. Will use 
	 * {@link Object#hashCode()} unless the argument used is an array.
	 * 
	 * @param o object to return hash code for
	 */
	private int hash(Object o) {
		// Null hashes to 0, which fits equals treating two nulls as equal.
		if (o == null) return 0;
		
		Class<?> oClass = o.getClass();
		if (oClass.isArray()) {
			Class<? > component = oClass.getComponentType();
			if (component.isPrimitive()) {
				// Guard for primitives
				
				if (component.equals(int.class)) return Arrays.hashCode((int[]) o);
				if (component.equals(boolean.class)) return Arrays.hashCode((boolean[]) o);
				if (component.equals(long.class)) return Arrays.hashCode((long[]) o);
				if (component.equals(short.class)) return Arrays.hashCode((short[]) o);
				if (component.equals(byte.class)) return Arrays.hashCode((byte[]) o);
				if (component.equals(char.class)) return Arrays.hashCode((char[]) o);
				if (component.equals(float.class)) return Arrays.hashCode((float[]) o);
				if (component.equals(double.class)) return Arrays.hashCode((double[]) o);

				return 0;
			}
			
			// Arrays hash by content so that pairs equal by array content also get equal hash
			// codes.
			return Arrays.hashCode((Object[]) o);
		}
		
		return o.hashCode();
	}
	
	/**
	 * @return true if the argument equals this pair
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean equals(Object object) {
		if (object instanceof Pair) {
			// The cast is only read as Object, so the other pair's type arguments do not matter.
			Pair<Object, Object> p = (Pair<Object, Object>) object;
			return  equals(this.first, p.first) && equals(this.second, p.second);
		}
		
		// Anything that is not a Pair is compared by identity.
		return super.equals(object);
	}
	
	/**
	 * First object in the pair
	 */
	public A getFirst() {
		return first;
	}
	
	/**
	 * Get second object in the pair
	 */
	public B getSecond() {
		return second;
	}

	/**
	 * Return the hash code of the Pair.
	 */
	@Override
	public int hashCode() {
		// For example, a pair of two nulls gives 17 * (0 + 299) + 0 = 5083. Swapping first and
		// second generally changes the hash.
		return 17 * (hash(first) + 299) + hash(second);
	}
	
	/**
	 * Set first object in the pair
	 * 
	 * @param first first object in the pair
	 */
	public void setFirst(A first) {
		this.first = first;
	}
	
	/**
	 * Set the second object in this pair 
	 * 
	 * @param second second object
	 */
	public void setSecond(B second) {
		this.second = second;
	}
}
