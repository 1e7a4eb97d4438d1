/*
 * Counts upload and download traffic as lifetime totals and in a ring of ten one-second slots,
 * each keeping its volume and the time it was first written; UpdateTraffic feeds both and empties
 * stale slots, and the two-argument rate methods average the most recent complete seconds, falling
 * back to the lifetime average from startTick.
 */
package com.qihoo.pdown.uitls;

public class Traffic
{
     
	    /* 流量分窗数单位 秒 */
	    private int trafficWinsize = 10;
	    /* 下载与上传的总流量 */ 
	    private long downTraffic;
	    private long lastdownTraffic;
	    private long upTraffic;
	    /* 开始算流量的时间点 */
	    private long startTick;
	    /* 上次检测流量过期的时间点 */
	    private long chekTick;
	    /* trafficWinsize  - start_tick / 1000 % trafficWinsize*/
	    private long timeOffset;
	     /* 保存流量数组 */
	    private TrafficData trafficData[];
	    
	    public Traffic()
	    {
	    	this.downTraffic = 0;
	    	this.lastdownTraffic = 0;
	    	this.upTraffic = 0;
	    	
	    	/* 开始算流量的时间点 */
	    	this.startTick = System.currentTimeMillis();
	    	this.chekTick = this.startTick;
	    	// Shifts numbering so the starting second falls in slot 0: startTick 123456789 ms is
	    	// second 123456, offset 10 - 6 = 4, slot (123456 + 4) % 10 = 0.
	    	this.timeOffset = (trafficWinsize - (startTick / 1000) % trafficWinsize);
	    	trafficData = new TrafficData[trafficWinsize];
	    	for(int i = 0; i < trafficWinsize; i++){
	    		trafficData[i] = new TrafficData();
	    	}
	    }
	    /* 更新下载流量 */
	    public void UpdateDownloadTraffic(int size, long tick)
	    {
	    	UpdateTraffic(size, true, tick);
	    }
	    /* 更新上传流量 */
	    public void UpdateUploadTraffic(int size, long tick)
	    {
	    	UpdateTraffic(size, false, tick);
	    }
	    /* 获取下载流量 */
	    public long GetDownloadTraffic()
	    {
	    	return downTraffic;
	    }
	    /* 获取当前下载量 */
	    public long GeCurtDownloadTraffic()
	    {
	    	long iCurtDownTraffic = 0;
	    	// Returns the download added since the previous call and moves the mark up, so each
	    	// amount is reported once; 0 if nothing new arrived.
	    	if (downTraffic > lastdownTraffic)
	    	{
	    		iCurtDownTraffic = downTraffic - lastdownTraffic;
	    		lastdownTraffic = downTraffic;
	    	}
	    	return iCurtDownTraffic;
	    }
	    /* 获取上传流量 */
	    public long GetUploadTraffic()
	    {
	    	return upTraffic;
	    }
	    /* 获取上传速率 (每秒) */
	    public int GetUploadRate()
	    {
	    	long duration = System.currentTimeMillis() - startTick;
	    	// Lifetime average per second; a duration of 0 returns 0 instead of dividing by zero.
	    	return (duration == 0) ? 0 : (int)((upTraffic * 1000) / duration);
	    }
	    /* 获取下载速率 (每秒) */
	    public int GetDownloadRate()
	    {
	    	long duration = System.currentTimeMillis() - startTick;

	    	return (duration == 0) ? 0 : (int)((downTraffic * 1000) / duration);
	    }
	    /*获取上传速率 seconds 单位秒，表示截取最近seconds秒时间段内的流量均值，now当前时间*/
	    public int GetUploadRate(int seconds, long now)
	    {
	    	// A zero-size update clears stale slots for now before any are summed.
	    	UpdateUploadTraffic(0, now);
	    	if(0 == seconds)
	    	{
	    		return (this.GetUploadRate());
	    	}
	    	else
	    	{
	    		if(seconds > trafficWinsize)
	    		{
	    			seconds = trafficWinsize;
	    		}
	    		// With no more than seconds whole seconds elapsed, e.g. 4 s elapsed with 5
	    		// requested, the ring lacks enough history, so the lifetime average is used.
	    		if((now - startTick) / 1000 <= seconds)
	    		{
	    			return (GetUploadRate());
	    		}
	    		else
	    		{
	    			// The previous seconds slots, excluding the partial current second, divided by
	    			// seconds.
	    			return (GetRangeVolume(seconds, false, now) / seconds);
	    		}
	    	}
	    	
	    }
	    /*获取下载速率  seconds 单位秒，表示截取最近seconds秒时间段内的流量均值，now当前时间*/
	    public int GetDownloadRate(int seconds, long now)
	    {
	    	UpdateDownloadTraffic(0,now);
	    	if(0 == seconds)
	    	{
	    		return (this.GetDownloadRate());
	    	}
	    	else
	    	{
	    		if(seconds > trafficWinsize)
	    		{
	    			seconds = trafficWinsize;
	    		}
	    		if((now - startTick) / 1000 <= seconds)
	    		{
	    			return (GetDownloadRate());
	    		}
	    		else
	    		{
	    			return (GetRangeVolume(seconds, true, now) / seconds);
	    		}
	    	}
	    }
	    /* 流量更新 size更新的流量值 isdown更新是下载还是上传，true为下载 false为上传 chekTick当前时间点*/
	    public void UpdateTraffic(int size, boolean isdown, long chekTick)
	    {
	    	// A time earlier than the last check, as when the clock moves back, restarts totals
	    	// and start time but keeps slot contents.
	    	if(chekTick < this.chekTick) {
	    		
	    		trafficWinsize = 10;
	    		this.downTraffic = 0;
	    		this.lastdownTraffic = 0;
	    		this.upTraffic = 0;
	    		this.startTick = System.currentTimeMillis();
	    		this.chekTick = this.startTick;
	    		this.timeOffset = (trafficWinsize - (startTick / 1000) % trafficWinsize);
	    	}
	    	if(isdown)
	    	{
	    		this.downTraffic += size;
	    	}
	    	else
	    	{
	    		this.upTraffic += size;
	    	}
	    	long ntick = chekTick / 1000 + timeOffset;
	    	int nid = (int) (ntick % trafficWinsize);
	    	// A slot first written over 8 s ago is from an earlier lap of the ring, so it is
	    	// emptied before this second's traffic is added; tick 0 marks an empty slot.
	    	if(((chekTick - this.trafficData[nid].tick) > 8000))
	    	{
	    		trafficData[nid].downvolume = 0;
	    		trafficData[nid].upvolume = 0;
	    		trafficData[nid].tick = 0;
	    	}
	        // When over a second has passed since the last sweep, slots first written over 11 s
	        // ago are emptied, covering seconds that got no update.
	        if (((chekTick - this.chekTick) > 1000) || (chekTick < this.chekTick))
	    	{
	    		this.chekTick = chekTick;
	    		for(int i = 0; i < trafficWinsize; i++)
	    		{
	    			if(((chekTick - trafficData[i].tick) > 11000))
	    			{
	    				trafficData[i].downvolume = 0;
	    				trafficData[i].upvolume = 0;
	    				trafficData[i].tick = 0;
	    			}
	    		}
	    	}
	    	if(isdown)
	    	{
	    		trafficData[nid].downvolume += size;
	    	}
	    	else
	    	{
	    		trafficData[nid].upvolume += size;
	    	}
	    	// Only the first write in a slot's second stamps its tick, which both age checks
	    	// measure from.
	    	if(trafficData[nid].tick == 0){trafficData[nid].tick=chekTick;}
	    }
	    private int GetRangeVolume(int ranges, boolean isdown, long now)
	    {
	    	int nVolume = 0, currentSlot = __GetTimeSlot(now);
	    	// Sums the ranges slots just before the current one, wrapping past slot 0: current
	    	// slot 2 with ranges 5 sums slots 0, 1, 7, 8 and 9.
	    	if (currentSlot >= ranges)
	    	{
	    		for (int i = ranges; i > 0; i--)
	    		{
	    			nVolume += (isdown ? trafficData[currentSlot - i].downvolume : trafficData[currentSlot - i].upvolume);
	    		}
	    	}
	    	else
	    	{
	    		for (int i = 0; i < currentSlot; i++)
	    		{
	    			nVolume += (isdown ? trafficData[i].downvolume : trafficData[i].upvolume);
	    		}
	    		for (int i = ranges - currentSlot; i > 0; i--)
	    		{
	    			nVolume += (isdown ? trafficData[trafficWinsize - i].downvolume : trafficData[trafficWinsize - i].upvolume);
	    		}
	    	}
	    	return nVolume;
	    }
	    
	     private int __GetTimeSlot(long tick)
	    {
	    	return (int) (((tick / 1000) + timeOffset) % trafficWinsize);
	    }
	    
	     private void __check_outofdate(long tick)
	    {
	    	// Same sweep as in UpdateTraffic, but it also fires at exactly 1000 ms.
	    	if (tick - chekTick >= 1000)
	    	{
	    		chekTick = tick;
	    		for (int i = 0; i < trafficWinsize; i++)
	    		{
	    			if (tick - trafficData[i].tick > 11000)
	    			{
	    				trafficData[i].downvolume = 0;
	    				trafficData[i].upvolume = 0;
	    				trafficData[i].tick = 0;
	    			}
	    		}
	    	}
	    }
	    
	     private void __check_slot_outofdate(long tick, int nid)
	    {
	    	 if ((tick - trafficData[nid].tick) > 8000)
	    	 {
	    		 trafficData[nid].downvolume = 0;
	    		 trafficData[nid].upvolume = 0;
	    		 trafficData[nid].tick = 0;
	    	 }
	    }
}
