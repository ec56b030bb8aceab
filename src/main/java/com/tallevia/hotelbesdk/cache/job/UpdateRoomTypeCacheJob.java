package com.tallevia.hotelbesdk.cache.job;

import com.tallevia.hotelbesdk.cache.HotelbeCache;

/**
 * 更新房型缓存：重新载入时间段内房型有变化的酒店的房型
 */
public class UpdateRoomTypeCacheJob {

    /**
     * @param startTime 开始时间 yyyyMMddHHmm
     * @param endTime 结束时间 yyyyMMddHHmm
     */
    public static void work(String startTime, String endTime) throws Exception {
        // Only roomtype rows are replaced; other kinds of the changed hotels stay as cached.
        HotelbeCache.reloadChanged("roomtype", startTime, endTime, "roomtype");
    }
}
