/*
 * Contract for installing, updating and uninstalling a plugin in a repository, and for installing
 * or exporting its DDL. Every operation takes a class loader, and the DDL methods also take an int
 * and a RepoSystemJdbc.
 */
package com.tibco.ax.fw.cfg.factory;

import java.io.InputStream;

public interface BCPluginInstaller {
	/**
	 * Three distinct int codes, spaced ten apart.
	 */
	public static final int DDL_AUDIT = 10;
	public static final int DDL_NR = 20;
	public static final int DDL_RUNTIME = 30;

	public void install(IRepository rp, BCProductInfo pInfo, ClassLoader cl);

	public void installDDL(int db, boolean upg, RepoSystemJdbc jdbc,
			ClassLoader cl);

	public void update(IRepository rp, BCProductInfo pInfo, ClassLoader cl);

	public void uninstall(IRepository rp, BCProductInfo pInfo, ClassLoader cl);
	
	public InputStream exportDDL(int db, RepoSystemJdbc jdbc, ClassLoader cl);

}
