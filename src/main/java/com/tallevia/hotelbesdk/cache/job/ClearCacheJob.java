/*
 * Job that passes its yyyy-MM-dd cutoff straight to HotelbeCache.clearRoomRates.
 */
package com.tallevia.hotelbesdk.cache.job;

import com.tallevia.hotelbesdk.cache.HotelbeCache;

/**
 * 清除缓存：删除过期的房型价格
 */
public class ClearCacheJob {

    /**
     * @param endTime 日期 yyyy-MM-dd，删除入住日期在此之前的房型价格
     */
    public static void work(String endTime) {
        HotelbeCache.clearRoomRates(endTime);
    }
}
