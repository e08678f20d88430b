/*
 * Static factory for the daemon package: it builds a transport daemon chosen by name, plus the
 * concrete permission, attribute, directory and file objects behind the package interfaces.
 * createDaemon depends on the engine stored earlier by setProviderSupport and fails until that
 * engine has an environment whose config is a DMZConfig. The other methods need no setup but cast
 * their interface arguments to the Impl classes, so passing any other implementation ends in a
 * ClassCastException.
 */
package com.tibco.ax.fw.runtime.transport.daemons;

import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.IDaemon;
import com.tibco.ax.fw.runtime.transport.daemons.impl.AttrImpl;
import com.tibco.ax.fw.runtime.transport.daemons.impl.DirEntryImpl;
import com.tibco.ax.fw.runtime.transport.daemons.impl.DirImpl;
import com.tibco.ax.fw.runtime.transport.daemons.impl.FileImpl;
import com.tibco.ax.fw.runtime.transport.daemons.impl.PermImpl;
import com.tibco.ax.fw.webengine.app.AppEnv;
import com.tibco.ax.fw.webengine.app.IConfigInstance;
import com.tibco.ax.fw.webengine.app.ITunnelProvider;
import com.tibco.ax.fw.webengine.app.WebEngine;
import com.tibco.ax.fw.webengine.dmz.DMZConfig;

import java.util.Date;

public class ResourceFactory implements RuntimeConstants {

    /**
     * Null until setProviderSupport is called; createDaemon reads it afresh on every call, so a
     * later set replaces the engine for all following daemons.
     */
    private static WebEngine engine = null;

    public static void setProviderSupport(WebEngine e) {
        engine = e;
    }

  /**
   * Maps a transport name to a class name, loads that class reflectively and calls its constructor
   * taking an ITunnelProvider. Matching is exact and case-sensitive: "SFTPD" selects the SSH
   * daemon, while "sftpd" or null falls through to the Unsupported transport error.
   */
  public static IDaemon createDaemon(String transport) throws DaemonException {
    
    // A missing engine and an engine without an environment end in the same not-initialized error.
    AppEnv env = engine == null ? null : engine.getEnvironment();
    if (env == null) {
      throw new DaemonException("Engine support is not initialized");
    }

    IConfigInstance cfg = env.getConfigInstance();
    // Only a DMZConfig supplies the tunnel provider handed to the daemon constructor below.
    if (cfg == null || !(cfg instanceof DMZConfig)) {
      throw new DaemonException("Engine must be configured for DMZ services");
    }

    String className = null;
    if ("SFTPD".equals(transport)) {
      className = "com.tibco.ax.fw.runtime.transport.daemons.flavor.ssh.impl.SshdImpl";
    } else if ("FTPD".equals(transport)) {
      className = "com.tibco.ax.fw.runtime.transport.daemons.flavor.ftp.FTPDaemon";
    } else if ("PX".equals(transport)) {
      className = "com.tibco.ax.fw.gs.px.runtime.transport.PxDaemon";
    } else if ("TCM".equals(transport)) {
      className = "com.tibco.ax.fw.gs.tcm.runtime.transport.TCMDaemon";
    }
    else {
      throw new DaemonException("Unsupported transport: " + transport);
    }

    try {
      // The cast is unchecked, so a missing class, a class without the ITunnelProvider
      // constructor, a constructor that throws, or an object that is not an IDaemon all surface as
      // exceptions caught below.
      Class<IDaemon> c = (Class<IDaemon>)Class.forName(className);
      return  c.getConstructor(new Class[]{ITunnelProvider.class}).
          newInstance(new Object[]{((DMZConfig)cfg).getTunnelProvider()});
    } catch (Exception e) {
      // Whatever reflective failure occurred becomes the cause, so callers only ever see
      // DaemonException from this method.
      throw new DaemonException(e);
    }
  }

    public static IPermission createPermission(IPermFlag[] flags) throws DaemonException {
        return new PermImpl(flags);
    }

    /**
     * Builds owner, group and world permissions from three flag arrays, then sets names and
     * timestamps on the AttrImpl before returning it as an IAttr.
     */
    public static IAttr createEntryAttribute(IPermFlag[] aOwnerFlags, IPermFlag[] aGroupFlags,
            IPermFlag[] aWorldFlags, String aOwner, String aGroup, Date aCreated,
            Date aAccessed, Date aModified) throws DaemonException {

        AttrImpl attr = new AttrImpl(new PermImpl(aOwnerFlags), new PermImpl(aGroupFlags),
                new PermImpl(aWorldFlags));

        attr.setOwner(aOwner);
        attr.setGroup(aGroup);
        attr.setCreated(aCreated);
        attr.setAccessed(aAccessed);
        attr.setModified(aModified);
        return attr;
    }

    /**
     * Fixed attribute: owner gets ALL, group READ and WRITE, world READ, with the literal names
     * owner and group. Each date comes from its own new Date(), so the three can differ by a
     * millisecond.
     */
    public static IAttr getDefaultAttr() {
        String owner = "owner";
        String group = "group";
        Date created = new Date();
        Date accessed = new Date();
        Date modified = new Date();
        IAttr attr;
        try {
            attr = createEntryAttribute(new IPermFlag[]{IPermFlag.ALL},
                    new IPermFlag[]{IPermFlag.READ, IPermFlag.WRITE}, new IPermFlag[]{IPermFlag.READ}, owner,
                    group, created, accessed, modified);
        } catch (Exception e) {
            // Failures are swallowed, so callers must handle a null result rather than an
            // exception.
            attr = null;
        }
        return attr;
    }

    public static IDir createDir(String name, IDir parent, IAttr attr) throws DaemonException {
        // Parent and attr must be a DirImpl and an AttrImpl or null; any other implementation
        // throws ClassCastException before the directory is built.
        return new DirImpl(name, (DirImpl) parent, (AttrImpl) attr);
    }

    public static IDir createDir(String name, IDir parent, IAttr attr, IDirEntry[] files)
            throws DaemonException {
        // A null files array becomes an empty child list; otherwise entries are cast one by one in
        // order, so three entries give a three-element array and any entry not a DirEntryImpl
        // throws ClassCastException.
        DirEntryImpl[] dEntries = files == null ? new DirEntryImpl[0]
                : new DirEntryImpl[files.length];
        for (int i = 0; i < dEntries.length; i++) {
             dEntries[i] = (DirEntryImpl) files[i];
        }
        return new DirImpl(name, (DirImpl) parent,
                (AttrImpl) attr, dEntries);
    }

    public static IFile createFile(String name, long size, IDir parent, IAttr attr, Object payload)
            throws DaemonException {
        // Same casting rule for parent and attr as createDir; name, size and payload go to
        // FileImpl as given.
        return new FileImpl(name, size, (DirImpl) parent,
                (AttrImpl) attr, payload);
    }
}
