/*
 * Storage contract for ICoder entities: insert, batch insert, find, update and delete, all driven
 * by an untyped query object.
 */
package com.telnevan;

import java.util.Collection;
import java.util.List;

public interface IRepository<T extends ICoder> {
	public int update(Object query);

	public int delete(Object query);

	public void insertBatch(Collection<T> ts);

	public T findOne(Object query);

	List<T> find(Object query);

	void insert(T t);

}
