/*
 * Insertion-ordered string map with checks of its keys against expected key sets.
 */
package com.ralvivik.util.lang;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 
 * An insertion ordered String to String map.
 * 
 */
public class StringMap extends LinkedHashMap<String,String>{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Returns the keys from the given ones that are absent or map to an empty value, in the order
	 * given.
	 */
	public Set<String> checkValuesPresent(Collection<String> keys){
		LinkedHashSet<String> ret = new  LinkedHashSet<String>();
		for (String k : keys) {
			String v = get(k);
			if(v==null || v.isEmpty())ret.add(k);
		}
		return ret;
	}
	
	
	/**
	 * Returns the keys in this map that the allowed collection does not contain, in insertion
	 * order.
	 */
	public Set<String> findExtraKeys(Collection<String> allowedKeys){
		LinkedHashSet<String> ret = new LinkedHashSet<String>();		
		for (String k : keySet()) {
			if(!allowedKeys.contains(k))ret.add(k);
		}
		return ret;
	}

}
