/*
 * Keeps a small keyed pool of StatefulMediaPlayer instances so that a player released for a key
 * can be handed back when that key is acquired again. acquire tries an idle player with the same
 * key first. If there is none, it creates a player or resets an arbitrary idle one once the pool
 * is full, then records the player in the active map. release moves the player back to the idle
 * map or releases it. A single spare reference marks a player that releaseSpare will drop from the
 * idle map and release, and reusing or evicting that player clears the reference.
 */
package com.linecorp.multimedia.util;

import android.content.Context;
import android.os.Looper;

import com.linecorp.multimedia.LineMediaPlayer;
import com.linecorp.multimedia.MMConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StatefulMediaPlayerPool<KEY> {
    /**
     * Default factory that wraps a new LineMediaPlayer in a StatefulMediaPlayer bound to the given
     * context and looper.
     */
    public static class DefaultPlayerCreator implements PlayerCreator {

        @Override
        public final StatefulMediaPlayer create(Context context, Looper looper) {
            return new StatefulMediaPlayer(context, looper, new LineMediaPlayer());
        }
    }

    public static interface PlayerCreator {
        StatefulMediaPlayer create(Context context, Looper looper);
    }
    
    public StatefulMediaPlayerPool() {
        this(Looper.getMainLooper(), new DefaultPlayerCreator());
    }

    public StatefulMediaPlayerPool(Looper looper, PlayerCreator playerCreator) {
        // The cap counts idle and active players together, and it only limits creation while an
        // idle player is available for reuse.
        maxPoolSize = 3;

        this.looper = looper;
        this.playerCreator = playerCreator;
    }
    
    /**
     * Remembers a player to be released later by {@link #releaseSpare()}.
     */
    public final synchronized void setSpare(StatefulMediaPlayer spare) {
        this.spare = spare;
    }
    
    public final synchronized void releaseSpare() {
        final StatefulMediaPlayer player = this.spare;
        if (player == null) {
            return;
        }
        
        // Check if spare is inside the idle players
        KEY key = null;
        // The spare is stored without its key, so it is found by identity. If it is not idle, no
        // entry is removed, but the player is still released below.
        Iterator<Map.Entry<KEY, StatefulMediaPlayer>> iter = idlePlayers.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<KEY, StatefulMediaPlayer> entry = iter.next();
            StatefulMediaPlayer value = entry.getValue();
            if (this.spare == value) {
                key = entry.getKey();
                break;
            }
        }
        
        if (key != null) {
            idlePlayers.remove(key);
        }
        
        player.release(true);
        this.spare = null;
    }
    
    public final synchronized StatefulMediaPlayer acquire(Context context, KEY key) {
        
        // Without MediaCodec support there is no pooling: each call creates a fresh player, and
        // release always frees it.
        if (!MMConfig.isMediaCodecSupported()) {
            final StatefulMediaPlayer player = createPlayer(context);
            activePlayers.put(player, key);
            return player;
        }
        
        // (3) get player with specified key
        StatefulMediaPlayer player = idlePlayers.remove(key);
        if (player == null) {
            
            int idleSize = idlePlayers.size();
            int activeSize = activePlayers.size();
            
            // (4) Create a new one
            if (idleSize <= 0 || maxPoolSize > idleSize + activeSize) {
                player = createPlayer(context);
            }

            // (5) Cannot allocate() anymore. Reuse previous
            else {
                // Get any player from the map
                Map.Entry<KEY, StatefulMediaPlayer> entry = idlePlayers.entrySet().iterator().next();
                Object previousKey = entry.getKey();
                player = idlePlayers.remove(previousKey);
                player.reset();
            }
        }
        
        // A reused player stops being the spare, so releaseSpare will not free a player that is
        // now in use.
        if (spare == player) {
            spare = null;
        }
        
        activePlayers.put(player, key);
        return player;
    }

    public final synchronized boolean release(StatefulMediaPlayer player) {
        // The player leaves the active map first on every path, so a false return means the pool
        // no longer tracks it.
        KEY key = activePlayers.remove(player);
        
        if (!MMConfig.isMediaCodecSupported()) {
            if (player != null) {
                player.release(true);
            }
            return false;
        }

        // A player that was not acquired from this pool has no key; it gets false here and is not
        // released by this method.
        if (key == null || player == null) {
            return false;
        } else if (!player.isAvailable()) {
            player.release(true);
            return false;
        }

        // Release duplicated player
        if (player.dataSource == null && idlePlayers.containsKey(key)) {
            player.release(true);
            return false;
        }

        // Each key holds at most one idle player. A different player already stored under the key
        // is replaced and released, after its spare mark is cleared.
        final StatefulMediaPlayer previous = idlePlayers.put(key, player);
        if (previous != null && previous != player) {
            if (spare == previous) {
                spare = null;
            }
            previous.release(true);
        }
        return true;
    }
    
    public final synchronized void releaseAll() {
        // Idle
        for (StatefulMediaPlayer player : idlePlayers.values()) {
            // Idle players are released with true and active ones with false; both maps end up
            // empty.
            player.release(true);
        }
        idlePlayers.clear();

        // Active
        for (StatefulMediaPlayer player : activePlayers.keySet()) {
            player.release(false);
        }
        activePlayers.clear();
    }
    
    private StatefulMediaPlayer createPlayer(Context context) {
        // Falls back to the context-only constructor when there is no creator or the creator
        // returns null; that path does not receive the pool's looper.
        StatefulMediaPlayer player = null;
        if (playerCreator != null) {
            player = playerCreator.create(context, looper);
        }
        
        if (player == null) {
            player = new StatefulMediaPlayer(context);
        }

        return player;
    }

    private final Looper looper;
    /**
     * Idle players by key, at most one per key.
     */
    private final Map<KEY, StatefulMediaPlayer> idlePlayers = new HashMap<KEY, StatefulMediaPlayer>();
    /**
     * Reverse map from each player currently handed out to the key it was acquired with; its size
     * counts toward maxPoolSize.
     */
    private final Map<StatefulMediaPlayer, KEY> activePlayers = new HashMap<StatefulMediaPlayer, KEY>();
    private StatefulMediaPlayer spare;
    
    private final int maxPoolSize;
    private final PlayerCreator playerCreator;
}
