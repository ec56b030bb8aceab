/*
 * Builds a window that ends now and starts span hours earlier and passes both ends, as
 * year-month-day-hour-minute strings, to UpdateCacheJob; a static flag keeps work() calls in this
 * JVM from overlapping, and failures are only logged.
 */
package com.tallevia.hotelbeloader.tools;

import com.tallevia.hotelbesdk.cache.job.UpdateCacheJob;
import com.tallevia.hotelbesdk.utils.Hotelbe_Biz_Exception;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;

public class UpdateCacheTool {

    /**
     * Shared by all instances; true means no run is in progress.
     */
    private static final AtomicBoolean update_flag = new AtomicBoolean(true);
    
    private static Logger logger = Logger.getLogger(UpdateCacheTool.class);

    private String span;

    public String getSpan() {
        return span;
    }

    public void setSpan(String span) {
        this.span = span;
    }

    public void work() throws BuildException {
        boolean updating = false;
        try {
            if (!update_flag.compareAndSet(true, false)) {
                System.out.println("等待return");
                return;
            }          
            // Set only after winning the flag, so the finally block never releases a flag held by
            // another call.
            updating = true;
            if(StringUtils.isEmpty(span)) {
                throw new Hotelbe_Biz_Exception("时间间隔不能为空!");
            }
            
            DateTime now = DateTime.now(TimeZone.getDefault());
            String endTime = now.format("YYYYMMDDhhmm");
            int time = Integer.parseInt(span);
            // The fourth argument is hours: span "3" at 10:15 gives a start of 07:15, crossing
            // into the previous day when needed.
            DateTime last = now.minus(0, 0, 0, time, 0, 0, 0, DateTime.DayOverflow.FirstDay); 
            String startTime = last.format("YYYYMMDDhhmm");
            UpdateCacheJob.work(startTime, endTime);
        }
        catch(Exception e){
            logger.error(e.getMessage());
        }
        finally {
            if (updating) {
                update_flag.set(true);
            }
        }
    }

}
