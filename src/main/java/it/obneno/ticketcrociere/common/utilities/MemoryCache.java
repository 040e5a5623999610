package it.obneno.ticketcrociere.common.utilities;

import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Holds drawables through soft references, so the garbage collector may reclaim them under memory
 * pressure. A reclaimed entry reads as null, just like a missing one. The loader threads of several
 * views share one cache, so each access holds its lock.
 */
public class MemoryCache {
	
	private HashMap<String, SoftReference<Drawable>> cache = new HashMap<String, SoftReference<Drawable>>();
	
	public synchronized Drawable get(String id){
		if(!cache.containsKey(id))
			return null;
		SoftReference<Drawable> ref = cache.get(id);		
		return ref.get();
	}
	
	public synchronized void put(String id, Drawable drawable){
		cache.put(id, new SoftReference<Drawable>(drawable));
	}
	
	public synchronized void clear() {
		cache.clear();
	}
}
