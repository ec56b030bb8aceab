/*
 * Splits a comma-separated list of hotel codes into a list and passes it to UpdateHotelsCacheJob;
 * a null or empty string is refused, and any failure is logged, not rethrown.
 */
package com.tallevia.hotelbeloader.tools;

import com.tallevia.hotelbesdk.cache.job.UpdateHotelsCacheJob;
import com.tallevia.hotelbesdk.utils.Hotelbe_Biz_Exception;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;

public class UpdateHotelsCacheTool {
    private static Logger logger = Logger.getLogger(UpdateHotelsCacheTool.class);

    private String hotels;

    public String getHotels() {
        return hotels;
    }

    public void setHotels(String hotels) {
        this.hotels = hotels;
    }

    public void work() throws BuildException {
        try {
            if(StringUtils.isEmpty(hotels)) {
                throw new Hotelbe_Biz_Exception("酒店代码不能为空!");
            }
            List<String> hotelList = new ArrayList<String>();
            // "H1,H2" becomes [H1, H2]; tokens are not trimmed, and split drops trailing empty
            // tokens but keeps inner ones, so "H1,,H2" adds an empty code.
            for(String hotelCode : hotels.split(",")) {
                hotelList.add(hotelCode);
            }
            UpdateHotelsCacheJob.work(hotelList);
        }
        catch(Exception e) {
            logger.error(e.getMessage());
        }
    }
}
