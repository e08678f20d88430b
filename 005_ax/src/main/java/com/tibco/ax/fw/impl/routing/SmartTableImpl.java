/*
 * Matches routing requests against configured route entries. addRouteEntry indexes each enabled
 * entry by its serial under each base field value and keeps the entry in RTABLE. getRoute
 * intersects the serial sets of the first four fields, treating entries stored under '*' as
 * matching any value. conclude then tests the operation path and the protocol specifics of the
 * candidates in ascending serial order, and the first fit wins. A miss still produces a Decision,
 * with an empty smart ID.
 */
package com.tibco.ax.fw.impl.routing;

import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.cfg.routing.IRequest;
import com.tibco.ax.fw.cfg.routing.IRouteEntry;
import com.tibco.ax.fw.cfg.routing.ISmartTable;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public final class SmartTableImpl implements ISmartTable
{
	public	static final String ANYTHING 	 = "*";
	public	static final String SUBANYTHING  = "**";

	/**
	 * Each sector maps a field value, including a literal '*', to a TreeSet of entry serials, and
	 * RTABLE maps each serial to its entry. OP is filled but never read while matching; conclude
	 * compares operations segment by segment.
	 */
	private Hashtable PROTO=new Hashtable(), FROM=new Hashtable(),
							TO=new Hashtable(), OP=new Hashtable(), INITED=new Hashtable(),
							RTABLE=new Hashtable();
	private BCTrace mLog=TracerFactory.dft();

	public SmartTableImpl()
	{
	}

	/**
	 * A request lacking any base field gets null instead of a Decision.
	 */
	public IDecision getRoute(IRequest req)
	{
        if (!checkRequest(req))
                return null;

		String rid=req.hashCode()+"";
		if (mLog.isDebug())
			mLog.debug("Smart Routing: [#"+rid+"] Received private routing request with content: "+req.toString());
		RouteEntry re=null; // stands for routing entry
		boolean none=false;
		TreeSet candidates = getSectorMatches(req);
		if ((candidates==null)||(candidates.size()==0))
			none=true;
		if (!none)
		{
			re = conclude(req, candidates);
		}
		if ((none==true)||(re==null))
		{
			String id = req.getID();
			if (mLog.isDebug())
				mLog.debug("Smart Routing: [#"+rid+"] No private smart route configured for request"+(id==null?".":": '"+id+"'."));
			return new Decision(null, req);
		}
	
		return new Decision(re, req);
	}

	// check if an entry from a table already exists in the table.
	public void reExists(IRouteEntry re)
	{
		// Looks up exact values only, not the '*' sets, so it finds entries whose protocol, from,
		// to and direction equal this one's. The first set is cloned so that retainAll never
		// shrinks the index.
		if (!re.isEnabled()) return;
		Hashtable[] sectors = {PROTO, FROM, TO, INITED};
		String[] fields = {re.getProt(), re.getFrom(), re.getTo(), re.getInited()};	
		TreeSet existing=null;
		for (int i=0; i<sectors.length; i++)
		{
			TreeSet tree = (TreeSet)sectors[i].get(fields[i]);
			if (tree == null) return;
			if (existing == null)	existing = (TreeSet)tree.clone();
			else				 	existing.retainAll(tree);
		}

		if (existing==null || existing.size()==0) return;

		boolean gotit = false;
		RouteEntry ere=null;
		for (Iterator it=existing.iterator(); it.hasNext();)
		{
			ere = (RouteEntry)RTABLE.get((Integer)it.next());
			// A duplicate has the same operation and protocol specifics that are either both null
			// or both present and equal; the serial test keeps an entry from being reported as a
			// duplicate of itself.
			if ( ere.getOp().equals(re.getOp()) &&
					(
						(ere.getProtocolSpecs()!=null || re.getProtocolSpecs()==null)
						&&
						(ere.getProtocolSpecs()==null || re.getProtocolSpecs()!=null)
						&&
						( (ere.getProtocolSpecs()==null && re.getProtocolSpecs()==null) || ere.getProtocolSpecs().equals(re.getProtocolSpecs()) )
					)
					&&
					ere.getSerial() != re.getSerial()
					)
			{
				gotit=true;
				break;
			}
		}
		if (gotit)
			throw new BCRuntimeException("Smart Routing: Routing entry with specified properties already exists "+
			"in entry [" + ere.getSerial()+
			"]. The base and protocol specific fields may not be identical between entries.");
	}

	private boolean checkRequest(IRequest req)
	{
			return (req.getProt()     != null &&
                            req.getFrom()     != null &&
                            req.getTo()       != null &&
                            req.getInited()   != null &&
                            req.getOp()       != null);
	}

	/**
	 * For each sector the candidates are the serials stored under the request's value together
	 * with those under '*', intersected with the result of the earlier sectors. Example: entry 1
	 * has protocol AS2 and entry 2 has '*', so an AS2 request gives {1,2} after the first sector.
	 * Returns null once a sector matches nothing or the intersection is empty. The sets are cloned
	 * because addAll and retainAll would otherwise change the index.
	 */
	private TreeSet getSectorMatches(IRequest req)
	{
		Hashtable[] sectors = {PROTO, FROM, TO, INITED};
		String[] fields = {req.getProt(), req.getFrom(), req.getTo(), req.getInited()};	
		TreeSet candidates = null;	
		for (int i=0; i<sectors.length; i++)
		{
			TreeSet union=null;
			
			TreeSet tree1 = (TreeSet)sectors[i].get(fields[i]);
			TreeSet tree2 = (TreeSet)sectors[i].get(ANYTHING);
	
			if ((tree1 == null || tree1.size()==0) && (tree2 == null || tree2.size()==0))
		    	return null;
	
			if (tree1!=null) 	tree1 = (TreeSet)tree1.clone();
			if (tree2!=null) 	tree2 = (TreeSet)tree2.clone();
			if (tree1==null)	union = tree2;
			else        		if (tree2==null) union = tree1;
			else
			{
				tree1.addAll(tree2);
				union = tree1;
			}
			if (i==0)			candidates = union;
			else             	candidates.retainAll(union);
			if (candidates.size()==0)
				return null;
		}
		return candidates;
	}

	/**
	 * A disabled entry is only logged, so it never becomes a candidate.
	 */
	public void addRouteEntry(RouteEntry re, int serial) throws Exception
	{
		if (!re.isEnabled())
		{
			if (mLog.isDebug())
				mLog.debug("Smart Routing: Rule ["+ serial + "] disabled and ignored.");
			return;
		}
		insertEntry(PROTO,      re.getProt(),      serial);
		insertEntry(FROM,       re.getFrom(),      serial);
		insertEntry(TO,         re.getTo(),        serial);
		insertEntry(INITED,     re.getInited(),    serial);
		insertEntry(OP,         re.getOp(),        serial);
		RTABLE.put(new Integer(serial), re);
	}

	public void reset()
	{
		PROTO.clear();
		FROM.clear();
		TO.clear();
		INITED.clear();
		OP.clear();
		RTABLE.clear();
	}

        /**
         * Creates the serial set for a value on first use; the TreeSet keeps serials sorted and
         * ignores repeats.
         */
        protected void insertEntry(Hashtable prop, String p, int serial) throws Exception
        {
            TreeSet set = (TreeSet)prop.get(p);

            if (set == null) {
                    set = new TreeSet();
                    prop.put(p, set);
            }
            set.add(new Integer(serial));
        }

	protected RouteEntry conclude(IRequest req, Set candidates)
	{
		RouteEntry result=null;
		Iterator it;
		Integer routeserial = null;
		String opin = req.getOp();
		Vector opin_comp = new Vector(), op_candid = new Vector();;
		StringTokenizer st = new StringTokenizer(opin, "/");	
		while(st.hasMoreTokens())
			opin_comp.add(st.nextToken());
		for (it = candidates.iterator(); it.hasNext();)
		{
			op_candid.clear();
			routeserial = (Integer)it.next();
			RouteEntry re = (RouteEntry)RTABLE.get(routeserial);
			st = new StringTokenizer(re.getOp(), "/");

			// '*' stands for one path segment, '**' for all remaining segments
			int idx=0;
			while(st.hasMoreTokens())
			{
				String elem = st.nextToken();
				if (SUBANYTHING.equals(elem))
				{
					for (int sub=idx; sub<opin_comp.size(); sub++)
					{
						elem = (String)opin_comp.get(sub);
						op_candid.add(elem);
					}
					break;
				}
				else
					if (idx>=opin_comp.size())
					{
						// Pattern segments past the end of the request lengthen the built list, so it cannot match.
						op_candid.add(elem);
						break;
					}
					else if (ANYTHING.equals(elem))
						elem = (String)opin_comp.get(idx);
				op_candid.add(elem);
				idx++;
			}
			// When either side has no protocol specifics the entry matches; when the entry lists
			// no wildcard fields, the two maps must be equal.
			if (opin_comp.equals(op_candid))
			{
				ProtocolSpecs receivedps = (ProtocolSpecs)req.getProtocolSpecs();
				ProtocolSpecs routingps  = (ProtocolSpecs)re.getProtocolSpecs();
				Vector        wilds      = null;
				if (receivedps == null || routingps  == null ||
					(routingps!=null && (wilds=routingps.getWildFields()).size()==0))
				{
					if (receivedps == null || routingps  == null || receivedps.equals(routingps))
					{
						result = re;
						break;
					}
					continue;
				}
		
				// Removes the wildcard fields from copies of both maps before comparing. Example:
				// entry {x=*, y=1} and request {x=abc, y=1} both reduce to {y=1} and match, and a
				// request without x matches too.
				ProtocolSpecs croutingps = (ProtocolSpecs)routingps.clone(),
									creceivedps = (ProtocolSpecs)receivedps.clone();
				for (int i=0, ilim=wilds.size(); i<ilim; i++)
				{
					croutingps.remove(wilds.get(i));
					creceivedps.remove(wilds.get(i));
				}
				if (croutingps.equals(creceivedps))
				{
					result = re;
					break;
				}
				croutingps = null;
				creceivedps = null;
			}
		}
		// Stamps the matched entry with its table key, which Decision then reports as the entry
		// serial.
		if (result != null)
			result.setSerial(routeserial);

		return result;
	}

	public IRouteEntry createEntry(String proto, String from, String to, String inited, String op)
	{
		return new RouteEntry(proto, from, to, inited, op);
	}

	public IRequest createRequest(String proto, String from, String to, String inited, String op)
	{
		return new Request(proto, from, to, inited, op);
	}
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Table: "+RTABLE+"\r\n");
		sb.append("Proto: "+PROTO+"\r\n");
		sb.append("From: "+FROM+"\r\n");
		sb.append("To: "+TO+"\r\n");
		sb.append("Op: "+OP+"\r\n");
		sb.append("Dir: "+INITED+"\r\n");
		return sb.toString();
	}
}
