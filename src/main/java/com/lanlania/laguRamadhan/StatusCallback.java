/*
 * Receives an item's new cache state, with the item named by a string id.
 */
package com.lanlania.laguRamadhan;

import com.lanlania.laguRamadhan.CacheItem.CacheState;

public interface StatusCallback
{
	void onStatusChanged(String id, CacheState newStatus);
}
