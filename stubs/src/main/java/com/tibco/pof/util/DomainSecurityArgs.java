// Stand-in for the administration server's command-line tools for domain security: reads their "-name value" arguments and signs the given user in.
package com.tibco.pof.util;

import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.authorization.UserContext;

import java.util.HashMap;
import java.util.Map;

final class DomainSecurityArgs {
    private final Map mArgs = new HashMap();

    DomainSecurityArgs(String[] params) {
        for (int i = 0; i < params.length; i++) {
            if (params[i].startsWith("-")) {
                boolean hasValue = i + 1 < params.length && !params[i + 1].startsWith("-");
                mArgs.put(params[i].substring(1), hasValue ? params[++i] : "");
            }
        }
    }

    String get(String name) {
        return (String) mArgs.get(name);
    }

    boolean has(String name) {
        return mArgs.containsKey(name);
    }

    void signIn() throws Exception {
        String pw = get("pw");
        UserContext ctx = new UserContext(get("user"), new PasswordCredential(pw == null ? new char[0] : pw.toCharArray()));
        if (!ctx.isAuthenticated()) {
            throw new Exception("Could not authenticate user " + get("user") + " in domain " + get("domain"));
        }
    }
}
