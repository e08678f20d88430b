/*
 * Holds a product's installation version as named values in the inherited value store, under the
 * keys major, minor, patch, hotfix, build and action, and reads them back through typed getters.
 * It can be filled from a BCProductInfo, and getVersionString joins the stored parts into one
 * display string.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCInstallType;
import com.tibco.ax.fw.cfg.common.IInstallationInfo;
import com.tibco.ax.fw.cfg.factory.BCProductInfo;
import com.tibco.ax.fw.util.StringUtil;

import org.apache.commons.lang.StringUtils;

public class OmInstallationInfo extends OmContextItem implements
		IInstallationInfo
{
	public static final String	MONIKER		= "InstallationInfo";
	public static final String	MAJOR		= "major";
	public static final String	MINOR		= "minor";
	public static final String	PATCH		= "patch";
	public static final String	HOTFIX		= "hotfix";
	public static final String	BUILD		= "build";
	public static final String	ACTION_TYPE	= "action";


	public static String getGlobalMoniker()
	{
		return MONIKER;
	}

	public OmInstallationInfo()
	{
		super(getGlobalMoniker());
	}

	/**
	 * Runs the no-argument constructor first so the moniker is set, then clears the parent and
	 * copies name, major, minor, patch and hotfix from the product; the build and install type are
	 * left unset here.
	 */
	public OmInstallationInfo(BCProductInfo prod)
	{
		this();
		setParent(null);
		this.setName(prod.getProduct());
		this.setMajor(prod.getMajor());
		this.setMinor(prod.getMinor());
		this.setPatch(prod.getPatch());
		this.setHotfix(prod.getHotfixID());
	}

	@Override
	public String getMoniker()
	{
		return MONIKER;
	}
	
	public BCInstallType getTypeOfInstall()
	{
		return BCInstallType.fromString(getValueAsString(ACTION_TYPE));
	}
	public void setTypeOfInstall(BCInstallType type)
	{
		setValue(ACTION_TYPE, type.toString());
	}

	public int getMajor()
	{
		return getValueAsInt(MAJOR);
	}

	public void setMajor(int v)
	{
		setValue(MAJOR, new Integer(v));
	}

	public int getMinor()
	{
		return getValueAsInt(MINOR);
	}

	public void setMinor(int v)
	{
		setValue(MINOR, new Integer(v));
	}

	public int getPatch()
	{
		return getValueAsInt(PATCH);
	}

	public void setPatch(int p)
	{
		setValue(PATCH, new Integer(p));
	}

	public String getHotfix()
	{
		return getValueAsString(HOTFIX);
	}

	public void setHotfix(String id)
	{
		setValue(HOTFIX, id);
	}

	public String getBuild()
	{
		return getValueAsString(BUILD);
	}

	public void setBuild(String id)
	{
		setValue(BUILD, id);
	}

	public String getVersionString()
	{
		// Writes dotted major.minor.patch, then the build after a space and the hotfix in
		// brackets, each only when not null or empty; for example major 5, minor 2, patch 1, build
		// B12 and hotfix 3 give "5.2.1 B12 [Hotfix 3]", and with neither it is "5.2.1".
		StringBuffer buf = StringUtil.sb(256);
		String hf = this.getHotfix();
		String bd = this.getBuild();
		buf.append(this.getMajor()).append(".")
				.append(this.getMinor()).append(".")
				.append(this.getPatch());
		if (StringUtils.isNotEmpty(bd))
		{
			buf.append(" ").append(bd);
		}
		if (StringUtils.isNotEmpty(hf))
		{
			buf.append(" [Hotfix ").append(hf).append("]");
		}
		return buf.toString();
	}

}
