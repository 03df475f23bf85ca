/*
 * Holds one entry's refresh rule: refreshPeriod is in seconds, because isStale compares it against
 * milliseconds divided by 1000, and an optional cron expression can only lower it.
 */
package org.ellaria.confluence.cache.library.bean;

import java.io.Serializable;

public class CacheSetting implements Serializable {
	
	private static final long serialVersionUID = -4281586622829786489L;
	
	private long refreshPeriod;
	private String cronExpression;

	
	
    public long getRefreshPeriod() {
		return refreshPeriod;
	}
	public void setRefreshPeriod(long refreshPeriod) {
		this.refreshPeriod = refreshPeriod;
	}
	
	/**
	 * @return the cronExpression
	 */
	public String getCronExpression() {
		return cronExpression;
	}
	/**
	 * @param cronExpression the cronExpression to set
	 */
	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

}
