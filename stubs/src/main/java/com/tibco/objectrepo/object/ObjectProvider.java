// Stand-in for the design-time repository's com.tibco.objectrepo.object.ObjectProvider: project resources as objects, read from the project's files by registered factories.
package com.tibco.objectrepo.object;

import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.NotSupportedException;
import com.tibco.objectrepo.ObjectRepoException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObjectProvider {
    /** Reads a project file of one extension into an object. */
    public interface Factory {
        Object read(File file) throws Exception;
    }

    private static final Pattern VAR = Pattern.compile("%%([^%]+)%%");

    private final File mRoot;
    private final Properties mVars;
    private final Map mObjects = new HashMap();
    private final Map mFactories = new HashMap();

    public ObjectProvider(File root, Properties vars) {
        mRoot = root;
        mVars = vars;
    }

    /** Registers the factory for files with the extension; a second registration is refused. */
    public synchronized void registerFactory(String ext, String className, Factory factory, boolean replace)
            throws NotAllowedException {
        String key = ext + ":" + className;
        if (mFactories.containsKey(key) && !replace) {
            throw new NotAllowedException("A factory for ." + ext + " is registered already");
        }
        mFactories.put(key, factory);
    }

    public synchronized Object getObject(String uri, Class type, boolean lock) throws ObjectRepoException {
        Object o = mObjects.get(uri);
        if (type.isInstance(o)) {
            return o;
        }
        int dot = uri.lastIndexOf('.');
        Factory f = dot < 0 ? null : (Factory) mFactories.get(uri.substring(dot + 1) + ":" + type.getName());
        if (f == null) {
            throw new NotSupportedException("No factory reads " + uri + " as " + type.getName());
        }
        File file = new File(mRoot, uri.startsWith("/") ? uri.substring(1) : uri);
        if (!file.isFile()) {
            throw new NotFoundException(uri);
        }
        try {
            o = f.read(file);
        } catch (Exception e) {
            throw new ObjectRepoException("Cannot read " + uri, e);
        }
        mObjects.put(uri, o);
        return o;
    }

    public void setObject(String uri, Object obj) {
        setObject(uri, obj, false);
    }

    public synchronized void setObject(String uri, Object obj, boolean save) {
        mObjects.put(uri, obj);
    }

    /** Forgets the object, so the next get reads it again. */
    public synchronized void flush(Object obj) {
        mObjects.values().remove(obj);
    }

    public synchronized Iterator getObjects() {
        return new ArrayList(mObjects.values()).iterator();
    }

    /** Replaces each %%name%% by the global variable's value. */
    public String substitute(String s) {
        if (s == null) {
            return null;
        }
        Matcher m = VAR.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v = mVars.getProperty(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public String substitute(String s, String project, boolean recursive) {
        return substitute(s);
    }
}
