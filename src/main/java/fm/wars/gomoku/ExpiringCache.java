/*
 * Stores strings under "namespace:id" keys with a time-to-live and a size cap. Each put stamps the
 * entry with GoUtils.now(). get hides entries older than the TTL but leaves them in the map. Once
 * the map grows past maxSize, a put evicts the entry with the smallest timestamp.
 */
package fm.wars.gomoku;

import java.util.HashMap;

public class ExpiringCache {
    int maxSize;
    long ttlMillis;
    HashMap<String,Entry> cache;

    public ExpiringCache(long ttlSec, int maxSize) {
        ttlMillis = ttlSec * 1000;
        this.maxSize = maxSize;
        cache = new HashMap<String, Entry>();
    }

    public static String key(String namespace, String id) {
        return namespace + ":" + id;
    }

    class Entry {
        public String value;
        public long timestamp;
    }

    public String get(String key) {
        Entry en = cache.get(key);
        if (null == en) {
            return null;
        }
        long now = GoUtils.now();
        // With a 60 s TTL, an entry stamped at 1000 ms is returned until now reaches 60999 and
        // hidden from 61000 on.
        if (en.timestamp < 0 || now - en.timestamp >= ttlMillis) {
            return null;
        }
        return en.value;
    }

    public void remove(String key) {
        cache.remove(key);
    }

    public void put(String key, String value) {
        Entry en = new Entry();
        en.value = value;
        en.timestamp = GoUtils.now();
        cache.put(key, en);
        // Re-putting an existing key only refreshes its stamp and does not grow the map, so only
        // new keys trigger this linear scan for the oldest entry.
        if (cache.size() > maxSize) {
            // remove oldest
            String oldestKey = null;
            long oldestTime = -1;
            for (String k: cache.keySet())
            {
                Entry currEn = cache.get(k);
                if (oldestTime == -1 || currEn.timestamp < oldestTime) {
                    oldestTime = currEn.timestamp;
                    oldestKey = k;
                }
            }
            if (null != oldestKey) {
                cache.remove(oldestKey);
            }
        }
    }
}
