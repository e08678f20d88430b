package com.tibco.ax.fw.xml5;

import com.tibco.ax.fw.util.B2BRuntimeException;

import java.io.IOException;
import java.io.Serializable;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * EntityResolver that can chain another EntityResolver to itself.
 * A chained ("base") entity resolver is supplied
 * at construction time or with a call to chainEntityResolver().  If in
 * resolveEntity() the system Id is not found by this entity resolver
 * (typically by a factory call that returns null) then the resolveEntity()
 * functionality invokes that same method on the first base entity resolver
 * that was chained.
 */ 

public abstract class ChainableEntityResolver implements EntityResolver, Serializable
{
	EntityResolver mChainedER;
	
	public ChainableEntityResolver()
	{
		this(null);
	}

	public ChainableEntityResolver(EntityResolver chainedER)
	{
		mChainedER = chainedER;
	}

	/**
	 * Chain the specified entity resolver with the resolver. If there is
	 * already a base entity resolver attached, the new one is chained onto
     * a chainable base, or otherwise takes the place of the base.
	 */
	public void chainEntityResolver(EntityResolver chainedER)
	{
        if (chainedER==this)
        {
            throw new B2BRuntimeException("Chaining looping is happening, chainging: "+chainedER + " \nonto: "+this);
        }
		if (mChainedER == null)
        {
			mChainedER = chainedER;
        }
        else
        {
            if (mChainedER instanceof ChainableEntityResolver)
            {
                ((ChainableEntityResolver)mChainedER).chainEntityResolver(chainedER);
            }
            else
            {
                if (chainedER instanceof ChainableEntityResolver)
                {
                    ((ChainableEntityResolver)chainedER).chainEntityResolver(mChainedER);
                    mChainedER = chainedER;
                }
                else
                {
                    mChainedER = chainedER;
                }
            }
        }
	}
    
    protected InputSource resolveUsingBaseER(String publicID, String systemID)
    throws SAXException, IOException
    {
        if (mChainedER!=null)
        {
            return mChainedER.resolveEntity(publicID, systemID);
        }
        return null;
    }
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer(this.getClass().getName());
        sb.append("--");
        if (mChainedER!=null)
        {
            sb.append(mChainedER.toString());
        }
        return sb.toString();
    }
}
