/*
 * An object array that gives each added element a stable integer index, so callers can later get
 * or remove it by that index without other elements moving. Removal nulls the slot instead of
 * shifting. New elements go to the first free slot after a moving cursor. Holes before the cursor
 * are reused only after enough removals; otherwise the array grows. size counts live slots, and
 * max_index bounds the scans in remove(Object) and clear.
 */
package com.telnevan;

import java.util.Arrays;

class RandomIndexArray<T> {
	private Object[] array;

	private int currentCapacity = 0;

	/**
	 * Number of removals that triggers a rescan from slot 0. It is kept at one fifth of capacity,
	 * e.g. 2 for the default 10.
	 */
	private int MOD_COUNT_THRESHOLD = 100;

	int size = 0;

	int currentIndex = 0;

	int modCount = 0;

	/**
	 * Removals since the last rescan from slot 0 or the last clear.
	 */
	int removed_dirty = 0;

	/**
	 * Highest index filled since the last clear. Removals never lower it.
	 */
	int max_index = 0;

	private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

	private static final int MIN_GROW_SIZE = 2;

	public RandomIndexArray(int capacity) {
		this.array = new Object[capacity];
		this.currentCapacity = array.length;
		this.MOD_COUNT_THRESHOLD = currentCapacity / 5;
	}

	public RandomIndexArray() {
		this(10);
	}

	public int add(T entity) {
		int index = getNextStorageIndex();
		array[index] = entity;
		size++;
		modCount++;
		if (index > max_index) {
			max_index = index;
		}
		return index;
	}

	private int getNextStorageIndex() {
		int index = getNextStorageIndex(currentIndex);
		if (index >= 0) {
			currentIndex = index + 1;
			return index;
		}
		// When no slot after currentIndex is free, earlier holes are searched only after enough
		// removals.
		if (index < 0 && removed_dirty >= MOD_COUNT_THRESHOLD) {
			removed_dirty = 0;
			index = getNextStorageIndex(0);
		}
		if (index < 0) {
			// With no free slot found, the array grows to at least two more slots and the search
			// resumes from size. For a full array of 10, it grows to 15 and the next index is 10.
			grow(currentCapacity + MIN_GROW_SIZE);
			currentIndex = size;
			return getNextStorageIndex();
		}
		currentIndex = index + 1;
		return index;
	}

	private int getNextStorageIndex(int from) {
		for (int i = from; i < currentCapacity; i++) {
			if (array[i] == null) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns null for empty slots and for indexes at or past capacity. A negative index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public T get(int index) {
		if (index >= currentCapacity) {
			return null;

		}
		return (T) array[index];
	}

	public T remove(int index) {
		if (index >= currentCapacity) {
			return null;
		}
		Object result = array[index];
		if (result != null) {
			array[index] = null;
			removed_dirty++;
			size--;
			modCount++;
		}
		return (T) result;
	}

	public int indexOf(T entity) {
		if (entity == null) {
			return -1;
		}
		for (int i = 0; i < currentCapacity; i++) {
			if (entity.equals(array[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Clears only the first slot equal to entity and returns its index, or -1 if none matches.
	 */
	public int remove(Object entity) {
		if (entity == null) {
			return -1;
		}
		for (int i = 0; i <= max_index; i++) {
			if (entity.equals(array[i])) {
				array[i] = null;
				removed_dirty++;
				modCount++;
				size--;
				return i;
			}
		}
		return -1;
	}

	/**
	 * Nulls the slots up to max_index and resets the cursor and counters. Capacity is kept.
	 */
	public void clear() {
		for (int i = 0; i <= max_index && i < array.length; i++) {
			array[i] = null;
		}
		size = 0;
		modCount++;
		currentIndex = 0;
		removed_dirty = 0;
		max_index = 0;
	}

	public int size() {
		return size;
	}

	private void grow(int minCapacity) {
		// overflow-conscious code
		int oldCapacity = array.length;
		// Grows by half, so 10 becomes 15. The minimum wins only for tiny arrays: capacity 1
		// becomes 3, because 1 + (1>>1) = 1 < 3.
		int newCapacity = oldCapacity + (oldCapacity >> 1);
		if (newCapacity - minCapacity < 0)
			newCapacity = minCapacity;
		if (newCapacity - MAX_ARRAY_SIZE > 0)
			newCapacity = hugeCapacity(minCapacity);
		array = Arrays.copyOf(array, newCapacity);
		this.currentCapacity = newCapacity;
		this.MOD_COUNT_THRESHOLD = currentCapacity / 5;
	}

	private static int hugeCapacity(int minCapacity) {
		if (minCapacity < 0) // overflow
			throw new OutOfMemoryError();
		return (minCapacity > MAX_ARRAY_SIZE) ? Integer.MAX_VALUE : MAX_ARRAY_SIZE;
	}
}
