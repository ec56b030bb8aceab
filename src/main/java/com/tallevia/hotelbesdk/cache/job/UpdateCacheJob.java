/*
 * The same eight kinds are used to find changed hotels and to reload them, so a change in any
 * hotel or rate kind refreshes all eight kinds for that hotel.
 */
package com.tallevia.hotelbesdk.cache.job;

import com.tallevia.hotelbesdk.cache.HotelbeCache;

/**
 * 更新缓存：重新载入时间段内有变化的酒店的酒店信息和价格数据
 */
public class UpdateCacheJob {

    /**
     * @param startTime 开始时间 yyyyMMddHHmm
     * @param endTime 结束时间 yyyyMMddHHmm
     */
    public static void work(String startTime, String endTime) throws Exception {
        String kinds = HotelbeCache.HOTEL_KINDS + "," + HotelbeCache.RATE_KINDS;
        HotelbeCache.reloadChanged(kinds, startTime, endTime, kinds);
    }
}
