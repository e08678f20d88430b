// Stand-in for the administration server's com.tibco.pof.util.ImportDomainSecurity: adds the users of a file written by ExportDomainSecurity to the domain.
package com.tibco.pof.util;

import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.User;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.security.ObfuscationEngine;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

public class ImportDomainSecurity {
    private final DomainSecurityArgs mArgs;

    public ImportDomainSecurity(String[] params) {
        mArgs = new DomainSecurityArgs(params);
    }

    public void doImport() throws Exception {
        mArgs.signIn();
        Properties p = new Properties();
        InputStream in = new FileInputStream(mArgs.get("file"));
        try {
            p.load(in);
        } finally {
            in.close();
        }
        MutableAuthDomain d = AuthorizationDomain.getMutableDomain();
        for (Iterator it = p.stringPropertyNames().iterator(); it.hasNext();) {
            String name = (String) it.next();
            User u = d.getUserByName(name);
            if (u == null) {
                u = d.addUser(name);
            }
            String pw = p.getProperty(name);
            if (pw.length() > 0) {
                u.setPassword(ObfuscationEngine.decrypt(pw));
            }
        }
        d.commit();
    }
}
