/*
 * Keeps a process-wide registry of realtime socket subscriptions, nested three levels deep:
 * distribution key, then owner object, then the tag id from each item's net options, which maps to
 * the SocketRealtimeItemsInfo. Callers get the one shared instance through getInstance. They add
 * or replace entries with registerRealtimeDistributionInfo, drop single tags with
 * unregisterRealtimeDistributionInfo, drop whole owners with removeRealtimeDistributionInfo, and
 * can dump the tree to the log. All three levels are ConcurrentHashMaps, so null keys or values
 * raise NullPointerException, and iterating them does not throw ConcurrentModificationException.
 */
package m.client.android.library.core.networks.socket;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

public class SocketRealtimePacketManager {

    private final String CLASS_TAG = "SOCKET_REALTIME_PACKET_MANAGER";
    
    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile SocketRealtimePacketManager instance = null;
    /**
     * Declared with Object values, but every value put here is a Map from owner to a Map from tag
     * id to item; the casts in the methods below rely on that.
     */
    private Map<String, Object> trItems = new ConcurrentHashMap<String, Object>();
    
    /**
     * The first check avoids locking once the instance exists; the second, inside the lock, stops
     * two threads that both saw null from creating two instances.
     */
    public static SocketRealtimePacketManager getInstance() {
        if(instance == null) {
            synchronized ( SocketRealtimePacketManager.class ) {
                if(instance == null) {
                    instance = new SocketRealtimePacketManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the live map itself, so changes made through it are seen by this manager.
     */
    public Map<String, Object> getRealtimeDistribInfo(){
        return this.trItems;
    }

    /**
     *
     * @param strDistrib
     * @param objDistrib
     * @param objOwner
     * @return false if the tag was already registered for the owner, otherwise true
     */
    public boolean registerRealtimeDistributionInfo( String strDistrib, SocketRealtimeItemsInfo objDistrib, Object objOwner ) {
        // Starts true and turns false only when the same owner already holds the same tag id under
        // this key.
        boolean bWillAdd = true;
        if( this.trItems.containsKey( strDistrib ) ) {
            Map<Object, Map<String, SocketRealtimeItemsInfo>> owner = (Map<Object, Map<String, SocketRealtimeItemsInfo>>)this.trItems.get( strDistrib );
            if( owner.containsKey( objOwner ) ) {
                // [owner]-[send options]
                Map<String, SocketRealtimeItemsInfo> items = owner.get( objOwner );
                // For an existing tag the new item still replaces the old one; only the return
                // value differs. Example: registering tag "A" twice for one owner returns true,
                // then false, and keeps the second item.
                if( items.containsKey( objDistrib.getNetOptions().tagId ) ) {
                    items.put( objDistrib.getNetOptions().tagId, objDistrib );
                    bWillAdd = false;
                }
                else {
                    items.put( objDistrib.getNetOptions().tagId, objDistrib );
                }
            }
            else {
                // A new owner under a known key gets its own tag map holding just this item.
                Map<String, SocketRealtimeItemsInfo> items = new ConcurrentHashMap<String, SocketRealtimeItemsInfo>();
                items.put( objDistrib.getNetOptions().tagId, objDistrib );

                owner.put( objOwner, items );
            }
        }
        else {
            Map<String, SocketRealtimeItemsInfo> items = new ConcurrentHashMap<String, SocketRealtimeItemsInfo>();
            items.put( objDistrib.getNetOptions().tagId, objDistrib );

            // For an unknown key, both inner levels are built before the outer entry is published.
            Map<Object, Map<String, SocketRealtimeItemsInfo>> owner = new ConcurrentHashMap<Object, Map<String, SocketRealtimeItemsInfo>>();
            owner.put( objOwner, items );
            this.trItems.put( strDistrib, owner );
        }
        PLog.i( CLASS_TAG, "Will register request ["+bWillAdd+"]" );
        return bWillAdd;
    }
    
    /**
     * @param strDistrib
     * @param objDistrib
     * @param objOwner
     * @return true if the tag was removed
     */
    public boolean unregisterRealtimeDistributionInfo( String strDistrib, SocketRealtimeItemsInfo objDistrib, Object objOwner ) {
        // False is returned when the key, the owner or the tag is absent, and nothing is changed
        // then.
        boolean bWillRemove = false;
        if( this.trItems.containsKey( strDistrib ) ) {
            Map<Object, Map<String, SocketRealtimeItemsInfo>> owner = (Map<Object, Map<String, SocketRealtimeItemsInfo>>)this.trItems.get( strDistrib );
            if( owner != null && owner.containsKey( objOwner ) ) {
                // ownerObj - TAG ( if none of item if, TAG item stale. )
                Map<String, SocketRealtimeItemsInfo> items = owner.get( objOwner );
                if( items.containsKey( objDistrib.getNetOptions().tagId ) ) {
                	// Only the tag entry is removed; an owner map that becomes empty stays
                	// registered under the key, and so does the key.
                	items.remove( objDistrib.getNetOptions().tagId );
                	bWillRemove = true;
                	PLog.i( CLASS_TAG, "Will unregister request ["+bWillRemove+"], will remove["+objDistrib.getNetOptions().tagId+"]" );
                }
            }
        }
        PLog.i( CLASS_TAG, "Will unregister request ["+bWillRemove+"]" );
        return bWillRemove;
    }
    
    
    
    /**
     *
     * @param obj
     */
    public void removeRealtimeDistributionInfo( Object obj ) {
        // Walks every distribution key and removes this owner from each; keys whose owner maps
        // become empty are kept.
        if( trItems != null ) {
            Iterator<String> ex = this.trItems.keySet().iterator();
            while ( ex.hasNext() ) {
                Map<Object, Map<String, SocketRealtimeItemsInfo>> owner = (Map<Object, Map<String, SocketRealtimeItemsInfo>>)this.trItems.get( ex.next() );
                owner.remove( obj );
            }
        }
    }
    
    public void removeAllRealtimeDistributionInfo(){
        // Drops every key, owner and tag at once.
        this.trItems.clear();
    }
    
    
    
    
    public void showRealtimeDistributionInfo() {
        
        // Builds one log line per key, such as "RManager INFO->KEY[WIN<id>[t1,t2,], ]", with a
        // comma after each tag.
        Iterator<String> exItems = this.trItems.keySet().iterator();
        while ( exItems.hasNext() ) {
            StringBuffer strOwners = new StringBuffer();
            strOwners.append("RManager INFO->");
            
            String each = exItems.next();
            strOwners.append(each);
            strOwners.append("[");
            Map<Object, Map<String, SocketRealtimeItemsInfo>> owner = (Map<Object, Map<String, SocketRealtimeItemsInfo>>)this.trItems.get( each );
            Iterator<Object> exOwners = owner.keySet().iterator();
            while( exOwners.hasNext() ) {
                // Every owner must be an AbstractActivity here; any other owner type makes this
                // cast throw ClassCastException.
                AbstractActivity objWin = (AbstractActivity)exOwners.next();
                strOwners.append("WIN<");
                strOwners.append(objWin.getClassId());
                strOwners.append(">[");
                // ownerObj - TAG ( if none of item if, TAG item stale. )
                Map<String, SocketRealtimeItemsInfo> items = owner.get( objWin );
                Iterator<SocketRealtimeItemsInfo> exItems2 = items.values().iterator();
                while( exItems2.hasNext() ) {
                    SocketRealtimeItemsInfo info = exItems2.next();
                    strOwners.append(info.getNetOptions().tagId);
                    strOwners.append(",");
                }
                strOwners.append("], ");
            }
            strOwners.append("]");
            
            PLog.i( CLASS_TAG, strOwners.toString() );
        }
    }
}
