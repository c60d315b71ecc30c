package jp.quatenex.toybox.system;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Hands out one shared lock per key while any caller still holds a reference; callers lock and
 * unlock it themselves.
 */
public final class KeyedLocks<K> {
	
	//key식별로 locker를 얻는다.
    private final HashMap<K, LockEntry> locks = new HashMap<K, LockEntry>();

    public final synchronized ReentrantLock acquire(final K key) {
    	//주어진 key로 LockEntry를 얻는다.
        LockEntry entry = locks.get(key);
        
        //null이면 없는놈이다. 새로 만든다.
        if (entry == null) {
            entry = new LockEntry();
            locks.put(key, entry);
        }
        
        //사용 횟수 증가.
        entry.refCount += 1;
        
        //Locker를 리턴
        return entry.lock;
    }


    /**
     * Must pair with an earlier acquire of the same key, or the entry is null and this throws. At
     * zero the entry is dropped and the next acquire gets a new lock.
     */
    public final synchronized void release(final K key) {
    	//해제, 회수 감소.
        final LockEntry entry = locks.get(key);
        entry.refCount -= 1;
        if (entry.refCount <= 0) {
            locks.remove(key);
        }
    }

    
    static final class LockEntry {
        final ReentrantLock lock = new ReentrantLock();
        int refCount = 0;
    }
}
