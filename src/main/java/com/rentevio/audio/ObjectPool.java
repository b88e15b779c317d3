/*
 * Keeps spare objects in a synchronized list for reuse, up to a capacity of 16 unless a positive
 * size is given. obtain removes the oldest spare or falls back to the subclass's create, and
 * recycle drops objects once the pool is full.
 */
package com.rentevio.audio;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 对象池
 */
public abstract class ObjectPool<T> {
	
	private int capacity = 16;
	private List<T> pool;
	
	public ObjectPool() {
		this(16);
	}
	
	public ObjectPool(int size) {
		if (size > 0) {
			capacity = size;
		}
		pool = Collections.synchronizedList(new LinkedList<T>());
	}
	
	public void recycle(T obj) {
		if (pool.size() < capacity) {
			pool.add(obj);
		}
	}
	
	public abstract T create();
	
	public T obtain() {
		synchronized (pool) {
			if (pool.size() > 0) {
				return pool.remove(0);
			} else {
				return create();
			}
		}
	}
	
	public void clear() {
		pool.clear();
	}
}
