/*
 * Implements the object cache on a distributed space, where each entry is a tuple whose key field
 * holds the cache key and whose value field holds a Java-serialized OmStoreItem. registerForSpace
 * sets up each session cookie: when the space has no members it reconnects to the metaspace and
 * defines the space if needed, then joins as a seeder and keeps the handle in mUserASInfo.
 * getCacheItem, putOCache and removeOCache find the space by the session's cookie and throw when
 * it is not registered. removeUserInfo leaves the space and disconnects the metaspace once no
 * members remain.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.as.space.ASException;
import com.tibco.as.space.FieldDef;
import com.tibco.as.space.Member;
import com.tibco.as.space.MemberDef;
import com.tibco.as.space.Metaspace;
import com.tibco.as.space.Space;
import com.tibco.as.space.SpaceDef;
import com.tibco.as.space.Tuple;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.store.SOSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AsCacheRegistry extends CfgCacheRegistry {
    
	private Metaspace mMetaspace = null;
    
    private static final String KEY = "key";
    private static final String VALUE = "value";
    /**
     * Used both as the metaspace connection name and as the space name.
     */
    private String mConnectionName = "bcconfigruntime";
    private int mReplicationCount = 1;
    private SpaceDef.DistributionPolicy mPolicy = SpaceDef.DistributionPolicy.DISTRIBUTED;
    
    /**
     * One entry per cookie; registering the same cookie again replaces its entry.
     */
    private Map<String, ASPerUserInfo> mUserASInfo = new HashMap<String, ASPerUserInfo>();
    
    public AsCacheRegistry(String cookieId, String uid) {
        iniz(cookieId, uid);
    }
    
    public void registerForSpace(String cookieId, String uid) {
        ASPerUserInfo userInfo = new ASPerUserInfo(cookieId, uid);
        
        // disconnectMetaSpace returns true when no metaspace is connected or the space has no
        // members, so the connection and space definition are rebuilt before joining.
        if (disconnectMetaSpace() ) {
           reconnectMeta();
        }
        
        Space s = getSpace(cookieId, uid);
        userInfo.setSpace(s);
        
        mUserASInfo.put(cookieId, userInfo);
    }
    
    @Override
    public void setConnectionName(String name) {
        if (name != null)
            mConnectionName = name;
    }

    @Override
    public String getConnectionName() {
        return mConnectionName;
    }
    
    void setReplicationCount(int count) {
        mReplicationCount = count;
    }
    
    Space getSpace(String cookie, String uid) {
        Space mBCConfigSpace = null;
		try {
			// Joins as seeder, so this member holds data for the space; failures are rethrown
			// unchecked.
			mBCConfigSpace = mMetaspace.getSpace(mConnectionName, Member.DistributionRole.SEEDER);
		} catch (ASException e) {
			throw new IllegalStateException("Unable to get space " + mConnectionName, e);
		}
        return mBCConfigSpace;
    }

    @Override
    public OmStoreItem getCacheItem(String key, SOSession session) throws Exception {
        Tuple tup = Tuple.create();
        Tuple result = null;
        try {
            tup.put(KEY, key);
            Space space = getSpace(session);
            if ( space == null) {
                throw new Exception("Space is deactivated for this cookie " + session.getCookie());
            }
            // get matches on the key field alone, since it is the space's key.
            result = space.get(tup);           

            if (result == null) 
                return null;
            
            // The deserialized copy is bound to the requesting session before it is returned.
            OmStoreItem item =  retrieveStoreItem(result.getBlob(VALUE));
            if (item != null)
                item.bind(session);
            return item;        
            
        }catch(Throwable e){
            throw e;
        }
    }
    
    @Override
    public void clearOCacheByPartition(String moniker ,SOSession session) {
        
    }

    @Override
    public void clearOCacheAll(SOSession session) {
        
    }
    
    public Space getSpace(SOSession session) {
        // Returns null when the cookie was never registered or has been removed.
        ASPerUserInfo info = mUserASInfo.get(session.getCookie());
        if ( info != null)
          return info.getSpace(session.getCookie(), null);
        return null;
    }
    
    public void removeUserInfo(SOSession session) {
        ASPerUserInfo info = mUserASInfo.remove(session.getCookie());
        if (info != null) {
        	Space s = info.getSpace(session.getCookie(), null);
        	if ( s != null) {
        		try {
					// Errors on leave are ignored so the checks below still run.
					s.leave();
				} catch (ASException e) {
					//do nothing
				}
        		// The metaspace is dropped only after the last member has left the space.
        		if (disconnectMetaSpace())
        			disconnectMeta();
        	}
        	info.setSpace(null);
        }
    }

    @Override
    public void removeOCache(String key, SOSession session) throws Exception {
        if ( key==  null)
            return;
        Tuple tup = Tuple.create();
        Tuple result = null;        
        try {
        	tup.put(KEY, key);
            Space space = getSpace(session);
            if ( space == null) {
                throw new Exception("Space is deactivated for this cookie " + session.getCookie());
            }
            // take removes the tuple with that key; a missing key raises nothing here.
            result = space.take(tup);
       } catch(Throwable e) {
            throw e;
        }
    }

    @Override
    public void putOCache(String key, OmStoreItem o, SOSession session) throws Exception {
        if (key == null ||  o == null)
            return ;

        Tuple tup = Tuple.create();
        Tuple result = null;        
        try {
        	tup.put(KEY, key);
        	tup.put(VALUE, storeItem(o));
            Space space = getSpace(session);
            if ( space == null) {
                throw new Exception("Space is deactivated for this cookie " + session.getCookie());
            }
            // Because key is the space key, put overwrites any existing entry for the same key.
            result = space.put(tup);
        } catch(Throwable e) {
            throw e;
        }
    }
    
    /**
     * Returns false only when a connected metaspace reports at least one member for the space; an
     * ASException counts as no members.
     */
    boolean disconnectMetaSpace() {
		if (mMetaspace != null) {
			try {
				Collection<Member> members = mMetaspace
						.getSpaceMembers(mConnectionName);
				if ((members == null) || (members.size() <= 0))
					return true;
				return false;
			} catch (ASException e) {
				return true;
			}
		}
		return true;
	}
    
    void disconnectMeta() {
    	if (mMetaspace != null) {
    		try {
    			mMetaspace.disconnect();
    			// Reset only when disconnect succeeds; on failure the old handle is kept.
    			mMetaspace = null;
    		}catch (ASException e) {
    			//do nothing
    		}
    	}
    }
    void reconnectMeta() {
		String formattype = System.getProperty(
				"bc.configstore.activespace.multicast.format", "tibrv");

		String discoveryFormat = null;
		// Any value other than "tibrv" selects the PGM discovery format.
		if (formattype.equals("tibrv")) {
			discoveryFormat = getMulticastRVFormat();
		} else {
			discoveryFormat = getMulticastPGMFormat();
		}

		String checkUnicast = getUnicastFormat();

		if ((checkUnicast.equals("tcp://0.0.0.0/0"))) {
			checkUnicast = "";
		}

		// Create a meta space member
		MemberDef memberDef = MemberDef.create();
		memberDef.setDiscovery(discoveryFormat);
		
		try {
			// A connection failure aborts registration with an unchecked exception.
			mMetaspace = Metaspace.connect(mConnectionName, memberDef);
		} catch(ASException ase) {
			throw new IllegalStateException("Unable to connect to metaspace " + mConnectionName, ase);
		}

		SpaceDef spaceDef = null;
		if (mMetaspace != null) {
			try {
				// Errors from the lookup and from defineSpace are ignored, so getSpace is the
				// first call to fail if the space is still unavailable.
				spaceDef = mMetaspace.getSpaceDef(mConnectionName);
			} catch (ASException e) {
				//do nothing
			}
			if (spaceDef == null) {
				spaceDef = createSpaceDef();
				try {
					mMetaspace.defineSpace(spaceDef);
				} catch (ASException e) {
					//do nothing
				}
			}
		}
	}

    
	protected void iniz(String cookieId, String uid) 
    {
    }
	
    private SpaceDef createSpaceDef() {
		// Two fields keyed on the key string, distributed, at least one seeder, and a replication
		// count of 1 unless setReplicationCount changed it.
		SpaceDef spaceDef = SpaceDef.create().setName(mConnectionName);

		spaceDef.setReplicationCount(mReplicationCount).setDistributionPolicy(
				mPolicy);

		spaceDef.putFieldDef(FieldDef.create(KEY, FieldDef.FieldType.STRING));
		spaceDef.putFieldDef(FieldDef.create(VALUE, FieldDef.FieldType.BLOB));
		spaceDef.setKey(new String[]{KEY});
		spaceDef.setMinSeederCount(1);
		
		return spaceDef;
	}

    @Override
    public void cleanup(SOSession session) {
        // Swallows exceptions so session cleanup never fails here.
        try {
            removeUserInfo(session);
        } catch (Exception e) {
        }
    }
    
	String getMulticastRVFormat() {
		String format = "tibrv://";
		String serv = System.getProperty(
				"bc.configstore.activespace.rvService", "7889");
		String network = System.getProperty(
				"bc.configstore.activespace.rvNetwork", ";239.8.8.9");
		String daemon = System.getProperty(
				"bc.configstore.activespace.rvDaemon", "7500");

		if ((serv == null) || (serv.trim().length() <= 0)) {
			serv = "7889";
		}
		format = format + serv + "/";

		if ((network == null) || (network.trim().length() <= 0)) {
			network = ";239.8.8.9";
		}
		format = format + network + "/";

		if ((daemon == null) || (daemon.trim().length() <= 0)) {
			daemon = "7500";
		}
		format = format + daemon;

		return format;
	}

	String getMulticastPGMFormat() {
		String format = "tibpgm://";

		String destport = System.getProperty(
				"bc.configstore.activespace.pgmDestinationPort", "7888");

		String multiinterface = System
				.getProperty("bc.configstore.activespace.pgmInterface", ";");

		String multicastgrp = System.getProperty(
				"bc.configstore.activespace.pgmMulticastGroup", "239.8.8.8");

		if ((destport == null) || (destport.trim().length() <= 0)) {
			destport = "7888";
		}

		format = format + destport + "/";

		if ((multiinterface == null) || (multiinterface.trim().length() <= 0)) {
			multiinterface = ";";
		}
		if ((multiinterface != null) && (!multiinterface.endsWith(";"))) {
			multiinterface += ";";
		}

		if ((multicastgrp == null) || (multicastgrp.trim().length() <= 0)) {
			multicastgrp = "239.8.8.8";
		}

		format = format + multiinterface + multicastgrp;

		return format;
	}

	String getUnicastFormat() {
		String format = "tcp://";
		String destport = System.getProperty(
				"bc.configstore.activespace.unicastPort", "0");

		String multiinterface = System.getProperty(
				"bc.configstore.activespace.unicastInterface", "0.0.0.0");

		if ((destport == null) || (destport.trim().length() <= 0)) {
			destport = "0";
		}

		if ((multiinterface == null) || (multiinterface.trim().length() <= 0)) {
			multiinterface = "0.0.0.0";
		}

		format = format + multiinterface + "/" + destport;

		return format;
	}

    private OmStoreItem retrieveStoreItem(byte[] msg) throws Exception {

        // A tuple with no value blob yields null; the stored class must be loadable in this JVM.
        if ( msg == null)
            return null;
        InputStream bis = null;
        if (msg instanceof byte[])
            bis = new ByteArrayInputStream(msg);
       
        ObjectInputStream ois = new ObjectInputStream(bis);        
        OmStoreItem item = (OmStoreItem)ois.readObject();
        bis.close();
        ois.close();
        
        return item;
    }

  
    
    /**
     * Serialization failure becomes an IllegalStateException; the bytes are read after the streams
     * close, and closing the object stream flushes it into bos.
     */
    private  byte[] storeItem(OmStoreItem o){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out=null;
        try { 
          out=new ObjectOutputStream(bos);
            out.writeObject(o);
        }catch(Exception e) {  
            throw new IllegalStateException("Unable to serialize store item", e);
        }finally {
        try {
            out.close();
            bos.close();
        }catch (IOException ex) {}
        }
        return bos.toByteArray();
    }
}
