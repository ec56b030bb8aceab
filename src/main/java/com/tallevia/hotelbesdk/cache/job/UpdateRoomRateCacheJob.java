package com.tallevia.hotelbesdk.cache.job;

import com.tallevia.hotelbesdk.cache.HotelbeCache;

/**
 * 更新价格缓存：重新载入时间段内价格有变化的酒店的价格计划、房型价格和担保政策
 */
public class UpdateRoomRateCacheJob {

    /**
     * @param startTime 开始时间 yyyyMMddHHmm
     * @param endTime 结束时间 yyyyMMddHHmm
     */
    public static void work(String startTime, String endTime) throws Exception {
        // Only rate changes select hotels, and only rate kinds are reloaded.
        HotelbeCache.reloadChanged(HotelbeCache.RATE_KINDS, startTime, endTime, HotelbeCache.RATE_KINDS);
    }
}
