/*
 * Forwards a city list, an init mode and an init type, each set through its setter, unchanged to
 * InitCacheJob; no value is checked here, so null or empty inputs reach the job as they are.
 */
package com.tallevia.hotelbeloader.tools;

import com.tallevia.hotelbesdk.cache.job.InitCacheJob;
import com.tallevia.hotelbesdk.cache.job.InitCacheJob.ENUM_INITMODE;
import com.tallevia.hotelbesdk.cache.job.InitCacheJob.ENUM_INITTYPE;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;

public class InitCacheTool {
    private static Logger logger = Logger.getLogger(InitCacheTool.class);
    
    private String cities;
    
    private ENUM_INITMODE mode;
    
    private ENUM_INITTYPE type;

    public String getCities() {
        return cities;
    }

    public void setCities(String cities) {
        this.cities = cities;
    }

    public ENUM_INITMODE getMode() {
        return mode;
    }

    public void setMode(ENUM_INITMODE mode) {
        this.mode = mode;
    }

    public ENUM_INITTYPE getType() {
        return type;
    }
    
    public void setType(ENUM_INITTYPE type) {
        this.type = type;
    }

    public void work() throws BuildException {
        try {
            InitCacheJob.work(cities, mode, type);
        }
        catch(Exception e) {
            // Any exception from the job is printed to standard error and logged by message only,
            // so the caller never sees a failure.
            e.printStackTrace();
            logger.error(e.getMessage());
        }
    }
    
}
