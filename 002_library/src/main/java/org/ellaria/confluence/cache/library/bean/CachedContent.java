/*
 * Base for cached values: wraps an object together with its CacheSetting and metadata for last
 * access time, estimated size and checksum. Subclasses define how the checksum and size are
 * computed. updateMetaData fills all three and runs each time DefaultCacheAdministrator stores the
 * content. Instances order ascending by last access time.
 */
package org.ellaria.confluence.cache.library.bean;

import java.io.Serializable;
import java.util.Calendar;

import org.ellaria.confluence.cache.library.util.Constants;

public abstract class CachedContent implements Serializable,Comparable<CachedContent> {
    
    private static final long serialVersionUID = -5977758717290359327L;
    private Object content;
    private CacheSetting cacheSetting;
    /**
     * Epoch milliseconds. It is 0 until updateMetaData or setLastAccessTime sets it.
     */
    private long lastAccessTime; 
    protected long checksum;
    protected long contentSize; 
    
    public CachedContent(Object content, CacheSetting cacheSetting){
    	this.content = content;
    	this.cacheSetting = cacheSetting;
    }
    
    public CachedContent(Object content){
    	// The default setting has Constants.DEFAULT_REFRESH as its period and no cron expression.
    	this(content,getDefaultSetting());
    }
    
    public abstract long generateChecksum();
	public abstract long calculateContentSize();
	
    public Object getContent() {
		return content;
	}
    
    public long getLastAccessTime() {
        return this.lastAccessTime;
    }
    
    public void setLastAccessTime(long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }
    
    public long getContentSize() {
        return contentSize;
    }

    public void setContentSize() {
    	// For example, a calculated size of 1000 gives 1300.
    	contentSize = 300 + calculateContentSize(); //Additional 300 bytes for Metadata. 
    }
    
    public long getChecksum() {
        return checksum;
    }

    public void setChecksum() {
        checksum = generateChecksum();
    }

    public boolean isValid(long checksum) {
        // The stored checksum is 0 until setChecksum or updateMetaData runs.
        return checksum == this.checksum;
    }
    
    public void updateMetaData(){
    	setLastAccessTime(Calendar.getInstance().getTimeInMillis());
        setContentSize();
        setChecksum();
    }
    
	public CacheSetting getCacheSetting() {
		return cacheSetting;
	}

	public void setCacheSetting(CacheSetting cacheSetting) {
		this.cacheSetting = cacheSetting;
	}
	
	private static CacheSetting getDefaultSetting(){
		CacheSetting defaultSetting = new CacheSetting();
		defaultSetting.setRefreshPeriod(Constants.DEFAULT_REFRESH);
		return defaultSetting;
	}


	@Override
	public int compareTo( CachedContent compareCachedContent) {
		// A null argument compares as equal.
		if (compareCachedContent == null) {
			return 0;
		}
		long compareLastAccessTime = compareCachedContent.getLastAccessTime();  
        // ascending order
        return Long.compare(this.getLastAccessTime(), compareLastAccessTime);
	}
	
	
	

}
