package com.torromex.utils;

/**
 * A fixed-size ring buffer: add overwrites the oldest slot once the buffer is full, and getFirst
 * returns the oldest stored value.
 */
public class CircleArray<T> {
	private Object[] array;
	private int index = -1;
	
	public CircleArray(int size) {
		array = new Object[size];
	}
	
	public void clear() {
		for (int i = 0; i < array.length; i++) {
			array[i] = null;
		}
		index = -1;
	}
	
	public void add(T value) {
		if (++index == array.length) {
			index = 0;
		}
		array[index] = value;
	}
	
	@SuppressWarnings("unchecked")
	public T getFirst() {
		// Size 3 after adding a, b, c, d holds [d, b, c] with index 0, so slot 1 holds b, the
		// oldest value; before the first wrap that slot is null, so slot 0 is used.
		return (T) ((index + 1 < array.length && array[index + 1] != null) ? array[index + 1] : array[0]);
	}
}
