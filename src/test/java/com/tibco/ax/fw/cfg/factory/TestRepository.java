package com.tibco.ax.fw.cfg.factory;

import java.util.Properties;

/** Test helper: a product installed into an in-memory HSQLDB store (as InstallBCTest does) and opened as the default repository. */
public class TestRepository {
    public static Properties install(String name, String logDir) throws Exception {
        Properties p = InstallBCTest.props("jdbc:hsqldb:mem:" + name + ";hsqldb.write_delay=false;hsqldb.tx=mvcc", logDir);
        InstallBCTest.install(p);
        ConfigurationRepository.finz();
        ConfigurationRepository.init(p);
        return p;
    }
}
