/*
 * Turns a day count into a cut-off date counted back from today in the JVM's default time zone and
 * passes it as text to ClearCacheJob; span must be set before work(), and every failure is logged,
 * not rethrown.
 */
package com.tallevia.hotelbeloader.tools;

import com.tallevia.hotelbesdk.cache.job.ClearCacheJob;
import com.tallevia.hotelbesdk.utils.Hotelbe_Biz_Exception;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;

public class ClearCacheTool {
    private static Logger logger = Logger.getLogger(ClearCacheTool.class);

    private String span;

    public String getSpan() {
        return span;
    }

    public void setSpan(String span) {
        this.span = span;
    }

    public void work() throws BuildException {
        try {
            if(StringUtils.isEmpty(span)) {
                throw new Hotelbe_Biz_Exception("时间间隔不能为空!");
            }
            
            DateTime now = DateTime.today(TimeZone.getDefault());
            // Span counts whole days: "7" moves today's date-only value back seven days;
            // non-numeric text fails here with NumberFormatException.
            int time = Integer.parseInt(span);
            DateTime last = now.minusDays(time);
            String endTime = last.toString();
            ClearCacheJob.work(endTime);
        }
        catch(Exception e){
            logger.error(e.getMessage());
        }
    }
    
}
