// Stand-in for the administration server's com.tibco.pof.util.ExportDomainSecurity: writes the domain's users (passwords obfuscated) to the file given by -file.
package com.tibco.pof.util;

import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.User;
import com.tibco.security.ObfuscationEngine;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

public class ExportDomainSecurity {
    private final DomainSecurityArgs mArgs;

    public ExportDomainSecurity(String[] params) {
        mArgs = new DomainSecurityArgs(params);
    }

    public void doExport(boolean verbose) throws Exception {
        mArgs.signIn();
        Properties p = new Properties();
        for (Iterator it = AuthorizationDomain.instance().getUsers().iterator(); it.hasNext();) {
            User u = (User) it.next();
            char[] pw = u.getPassword();
            p.setProperty(u.getName(), pw == null ? "" : ObfuscationEngine.encrypt(pw));
            if (verbose) {
                System.out.println("Exported user " + u.getName());
            }
        }
        OutputStream out = new FileOutputStream(mArgs.get("file"));
        try {
            p.store(out, "users of domain " + mArgs.get("domain"));
        } finally {
            out.close();
        }
    }
}
