// Stand-in for the data grid's com.tibco.as.admin.Admin: connects to a metaspace from a command string such as: name "x" multicast "..." unicast "...".
package com.tibco.as.admin;

import com.tibco.as.space.ASCommon;
import com.tibco.as.space.ASException;
import com.tibco.as.space.MemberDef;
import com.tibco.as.space.Metaspace;

import java.util.ArrayList;
import java.util.List;

public final class Admin {
    private Admin() {
    }

    public static Admin create() {
        return new Admin();
    }

    /** Connects as the command says, or returns this process's connection to that metaspace. */
    public Metaspace connect(String command) throws AdminException {
        List words = new ArrayList();
        StringBuffer sb = null;
        boolean quoted = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (c == '"') {
                if (quoted) {
                    words.add(sb.toString());
                    sb = null;
                } else {
                    sb = new StringBuffer();
                }
                quoted = !quoted;
            } else if (!quoted && Character.isWhitespace(c)) {
                if (sb != null) {
                    words.add(sb.toString());
                    sb = null;
                }
            } else {
                if (sb == null) {
                    sb = new StringBuffer();
                }
                sb.append(c);
            }
        }
        if (sb != null) {
            words.add(sb.toString());
        }
        String name = null;
        MemberDef def = MemberDef.create();
        for (int i = 0; i + 1 < words.size(); i += 2) {
            String k = (String) words.get(i);
            String v = (String) words.get(i + 1);
            if (k.equals("name")) {
                name = v;
            } else if (k.equals("multicast") || k.equals("discovery")) {
                def.setDiscovery(v);
            } else if (k.equals("member_name")) {
                def.setMemberName(v);
            } else if (k.equals("data_store")) {
                def.setDataStore(v);
            }
        }
        if (name == null) {
            throw new AdminException("No metaspace name in: " + command);
        }
        Metaspace ms = ASCommon.getMetaspace(name);
        if (ms != null) {
            return ms;
        }
        try {
            return Metaspace.connect(name, def);
        } catch (ASException e) {
            throw new AdminException(e.getMessage(), e);
        }
    }
}
