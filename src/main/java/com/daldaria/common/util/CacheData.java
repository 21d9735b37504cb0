/*
 * Keeps values by string key in one Hashtable and each key's last write or refresh time, in
 * milliseconds, in a second Hashtable. Entries expire once cacheTime has passed since that time. A
 * put that finds the cache over capacity first evicts a share of entries and hands the evicted
 * values back to the caller. Expiry runs on demand through reqCheckIfOld or doCheckTime, as a
 * one-off task through doRefreshAll, or as a repeating task that the timed constructors start
 * through doCheckTimeAuto. Writes change both maps together inside the shared lock, so their key
 * sets stay aligned.
 */
package com.daldaria.common.util;

import com.daldaria.process.ThreadManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CacheData<T> 
{
  /**
   * Share of cacheSize, in percent, that reqPut evicts once the cache is over capacity.
   */
  private static final int REMOVE_PERCENT = 30;
  private Hashtable<String, Long> keyTimes;
  private Hashtable<String, T> cache;
  /**
   * Defaults are 1000 entries and 60000 ms. The no-argument constructor keeps them and starts no
   * periodic expiry check.
   */
  private int cacheSize = 1000, cacheTime = 60 * 1000;
  private Object lock = new Object();
  
  public CacheData()
  {
    keyTimes = new Hashtable<String, Long>();  
    cache = new Hashtable<String, T>();
  }
  
  /**
   * Sets capacity only, keeping the one-minute lifetime, and starts no periodic check.
   */
  private CacheData(int cache_size)
  {
    keyTimes = new Hashtable<String, Long>();  
    cache = new Hashtable<String, T>();
    cacheSize = cache_size;
  }
  
  /**
   * A non-positive lifetime becomes 600000 ms. The periodic check then runs every cacheTime / 10
   * ms, for example every 6000 ms for a 60000 ms lifetime.
   */
  public CacheData(int cache_size, int cache_time)
  {
    keyTimes = new Hashtable<String, Long>();  
    cache = new Hashtable<String, T>();
    this.cacheSize = cache_size;
    this.cacheTime = cache_time;
    if (this.cacheTime <= 0)
      this.cacheTime = 10 * 60 * 1000;
    this.startCheckTime();
  }
  
  /**
   * Same as the two-argument constructor, but the check interval is given by the caller instead of
   * being derived from the lifetime.
   */
  public CacheData(int cache_size, int cache_time, int time_check)
  {
    keyTimes = new Hashtable<String, Long>();  
    cache = new Hashtable<String, T>();
    this.cacheSize = cache_size;
    this.cacheTime = cache_time;
    if (this.cacheTime <= 0)
      this.cacheTime = 10 * 60 * 1000;
    this.doCheckTimeAuto(time_check);
  }
  
  public synchronized T reqData(String key)
  {
    return cache.get(key);
  }
  
  /**
   * The capacity test uses a strict greater-than and runs before the insert. With cacheSize 1000,
   * a cache holding 1000 entries grows to 1001, and the next put first evicts 300. Returns the
   * evicted values, or null when nothing was evicted.
   */
  public synchronized List<T> reqPut(String key, T data)
  {
    List<T> lst = null;
    if (cache.size() > cacheSize)
      lst = reqDel(REMOVE_PERCENT); 
    
    long now = new Date().getTime();
    synchronized (lock) 
    {
      keyTimes.put(key, now);
      cache.put(key, data);
    }
    return lst;
  }
  
  public boolean canHave(String key)
  {
    return cache.containsKey(key);
  }

  public synchronized T reqDel(String key)
  {
    synchronized (lock) {
      keyTimes.remove(key);
      return cache.remove(key);
    }
  }
  
  /**
   * Percent is clamped: above 100 becomes 100 and negative becomes 10, and 90 or more clears
   * everything. The eviction count is based on cacheSize, not on the current size: 30 * 1000 / 100
   * = 300. Keys are taken in Hashtable iteration order, not by age. Because the counter is tested
   * after each removal, a percent of 0 still removes one entry.
   */
  public synchronized List<T> reqDel(int percent)
  {
    if (percent > 100)
      percent = 100;
    if (percent < 0)
      percent = 10;
    List<T> lst = new ArrayList<T>();
    if (percent >= 90)
    {
      synchronized (lock) {
      lst.addAll(cache.values());
      cache.clear();
      keyTimes.clear();
      }
      return lst;
    }
    
    int nbRem = percent * cacheSize / 100;
    synchronized (lock) {
    for (Iterator<String> keys = keyTimes.keySet().iterator(); keys.hasNext();) 
    {
      String k = keys.next();
      lst.add(cache.remove(k));
      keys.remove();
      nbRem--;
      if (nbRem <= 0)
        break;
    }
    }
    return lst;
  }
  
  public synchronized List<T> doClear()
  {
    List<T> lst = new ArrayList<T>();
    lst.addAll(cache.values());
    synchronized (lock) {
    cache.clear();
    keyTimes.clear();
    }
    return lst;
  }
  
  /**
   * A null limit falls back to cacheTime. An entry stored at time 0 with limit 60000 is removed
   * and returned when checked at 60001. Otherwise, and for unknown keys, the result is null.
   */
  public T reqCheckIfOld(String key, Integer timeLim)
  {
    if (timeLim == null)
      timeLim = cacheTime;
    Long time = keyTimes.get(key);
    if (time == null)
      return null;
    time += timeLim;
    long now = new Date().getTime();
    if (now > time)
      return reqDel(key);
    return null;
  }
  
  /**
   * Same expiry test as the two-argument form, always using cacheTime as the limit.
   */
  public T reqCheckIfOld(String key)
  {
    Long time = keyTimes.get(key);
    if (time == null)
      return null;
    time += cacheTime;
    long now = new Date().getTime();
    if (now > time)
      return reqDel(key);
    return null;
  }
  
  /**
   * Only keys that already have a timestamp are refreshed, so no timestamp is created without a
   * matching value.
   */
  public void doRefresh(String key)
  {
    Long time = keyTimes.get(key);
    if (time == null)
      return;
    long now = new Date().getTime();
    synchronized (lock) {
    keyTimes.put(key, now);
    }
  }

  /**
   * refreshThread stays non-null while a sweep is pending, which makes further doRefreshAll calls
   * return at once. The sweep clears it at the end of its run.
   */
  private Thread refreshThread = null, checkThread = null;
  
  /**
   * Despite the name, timestamps are not renewed: the task handed to ThreadManager deletes every
   * entry older than cacheTime.
   */
  public void doRefreshAll()
  {
    if (refreshThread != null)
      return;
    if (keyTimes.size() == 0)
      return;
    refreshThread = new Thread()
    {
      @Override
      public void run() {
      synchronized (lock) {
      long now = new Date().getTime();
      long time;
      for (Iterator<String> keys = keyTimes.keySet().iterator(); keys.hasNext();) 
      {
        String k = keys.next();
        time = keyTimes.get(k);
        time += cacheTime;
        if (now > time)
        {
          // Removing through the iterator keeps the keyTimes iteration valid. The value is then
          // dropped from cache by the same key.
          keys.remove();
          cache.remove(k);
        }
      }
      }
      refreshThread = null;
      }
    };
    ThreadManager.doExecute(refreshThread, 1000L);
  }
  
  /**
   * Runs the same expiry sweep on the calling thread.
   */
  public void doCheckTime()
  {
    if (keyTimes.size() == 0)
      return;
    synchronized (lock) {
    long now = new Date().getTime();
    long time;
    for (Iterator<String> keys = keyTimes.keySet().iterator(); keys.hasNext();) 
    {
      String k = keys.next();
      time = keyTimes.get(k);
      time += cacheTime;
      if (now > time)
      {
        keys.remove();
        cache.remove(k);
      }
    }
    }
  }

  private void startCheckTime()
  {
    doCheckTimeAuto(cacheTime / 10);
  }
  
  /**
   * Any earlier periodic task is first withdrawn, so one cache has at most one repeating checker.
   * That checker uses interval as both its first delay and its period.
   */
  public void doCheckTimeAuto(int interval)
  {
    if (checkThread != null)
    {
      ThreadManager.doRemoveInfini(checkThread);
    }
    checkThread = new Thread()
    {
      @Override
      public void run() {
      // Expired keys are collected first and deleted in a second pass, so neither map is changed
      // while keyTimes is being iterated.
      List<String> lst = new ArrayList<String>();
      long now = new Date().getTime();
      long time;
      synchronized (lock) {
      for (Iterator<String> keys = keyTimes.keySet().iterator(); keys.hasNext();) 
      {
        String k = keys.next();
        time = keyTimes.get(k);
        time += cacheTime;
        if (now > time)
          lst.add(k);
      }
      for (String k : lst)
      {
        keyTimes.remove(k);
        cache.remove(k);
      }
      }
      }
    };
    ThreadManager.doExecuteInfini(checkThread, interval, interval);
  }

  public int reqSize()
  {
    return cache.size();
  }

  /**
   * These are live Hashtable views, so their contents change as entries expire or are evicted.
   */
  public Set<String> reqKeys()
  {
    return cache.keySet();
  }

  public Collection<T> reqDatas()
  {
    return cache.values();
  }
}
