package android.support.v4.b;

import android.util.LongSparseArray;

/**
 * Stand-in for support-v4's LongSparseArray as an obfuscated build names it
 * (android.support.v4.b.c), which the project's code was written against: a(long) get, a(int)
 * valueAt, b() size, b(long,E) put, c(long,E) append, c(long) delete, c() clear. It hands on to
 * android.util.LongSparseArray.
 */
public class c<E> {
	/**
	 * This wrapper needs API 16, unlike support-v4, which ships its own copy.
	 */
	private final LongSparseArray<E> array;

	public c() {
		array = new LongSparseArray<E>();
	}

	public c(int initialCapacity) {
		array = new LongSparseArray<E>(initialCapacity);
	}

	/**
	 * get; null when the key is absent.
	 */
	public E a(long key) {
		return array.get(key);
	}

	/**
	 * valueAt
	 */
	public E a(int index) {
		return array.valueAt(index);
	}

	/**
	 * put
	 */
	public void b(long key, E value) {
		array.put(key, value);
	}

	/**
	 * size
	 */
	public int b() {
		return array.size();
	}

	/**
	 * append (a put that is quickest for a key above all others)
	 */
	public void c(long key, E value) {
		array.append(key, value);
	}

	/**
	 * delete
	 */
	public void c(long key) {
		array.delete(key);
	}

	/**
	 * clear
	 */
	public void c() {
		array.clear();
	}
}
