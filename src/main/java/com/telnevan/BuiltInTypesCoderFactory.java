/*
 * Fills the id-to-class table inherited from SimpleMapCoderFactory with the model's built-in
 * types, so create can instantiate each by its HZHTYPE id through a no-arg constructor and
 * getTypeArray lists those ids.
 */
package com.telnevan;

import com.telnevan.app.SimpleMapCoderFactory;
import com.telnevan.model.HZHArray;
import com.telnevan.model.HZHByte;
import com.telnevan.model.HZHByteArray;
import com.telnevan.model.HZHDouble;
import com.telnevan.model.HZHEvent;
import com.telnevan.model.HZHEventBus;
import com.telnevan.model.HZHFloat;
import com.telnevan.model.HZHInt;
import com.telnevan.model.HZHLong;
import com.telnevan.model.HZHMap;
import com.telnevan.model.HZHNotification;
import com.telnevan.model.HZHPeer;
import com.telnevan.model.HZHRequest;
import com.telnevan.model.HZHResponse;
import com.telnevan.model.HZHString;

/**
 * The model's own types under their HZHTYPE ids. HZHLazyLoader (1003) is left out: it has no
 * no-arg constructor to be created with.
 */
public class BuiltInTypesCoderFactory extends SimpleMapCoderFactory {

	/**
	 * register puts into a map keyed by id, so a repeated id would keep only the last class; the
	 * order of these calls does not matter to getTypeArray, which reads the sorted TreeMap keys.
	 */
	public BuiltInTypesCoderFactory() {
		register(HZHEvent.HZHTYPE, HZHEvent.class);
		register(HZHPeer.HZHTYPE, HZHPeer.class);
		register(HZHEventBus.HZHTYPE, HZHEventBus.class);
		register(HZHString.HZHTYPE, HZHString.class);
		register(HZHInt.HZHTYPE, HZHInt.class);
		register(HZHLong.HZHTYPE, HZHLong.class);
		register(HZHFloat.HZHTYPE, HZHFloat.class);
		register(HZHDouble.HZHTYPE, HZHDouble.class);
		register(HZHByte.HZHTYPE, HZHByte.class);
		register(HZHArray.HZHTYPE, HZHArray.class);
		register(HZHMap.HZHTYPE, HZHMap.class);
		register(HZHByteArray.HZHTYPE, HZHByteArray.class);
		register(HZHRequest.HZHTYPE, HZHRequest.class);
		register(HZHResponse.HZHTYPE, HZHResponse.class);
		register(HZHNotification.HZHTYPE, HZHNotification.class);
	}

}
