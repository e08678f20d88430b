/*
 * Writes one Java source file per model type, each holding an interface of string constants that
 * name the type, its properties, their storage field names and its associations. The public
 * genConstants walks every type in the factory and derives the file and interface name from
 * intfName. It prepends an optional package line and writes the text built by the private
 * genConstants overload, which uses the prefix helpers to form constant names. main loads a model
 * from a classpath resource and runs the generator once.
 */
package com.tibco.ax.fw.model;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Generates constant interfaces for the types of a model.
 *
 **/
public class CodeGen
{

    public static void genConstants(MTypeFactory fac,
                                    String packageID,
                                    String rootDir) throws Exception
    {
        // Every value in the type map is cast to MUserDefined, so a factory holding any other kind
        // of type fails with a ClassCastException.
        Iterator it = fac.getTypes().values().iterator();
        while (it.hasNext()) {
            MUserDefined ud = (MUserDefined)it.next();
            try {
                // For a type named User the file is rootDir/IUser.java; an existing file with that
                // name is overwritten.
                String path = rootDir + "/" + intfName(ud) + ".java";
                OutputStream out = new FileOutputStream(path);
                String s = genConstants(ud);
                StringBuffer buf = new StringBuffer(1024);
                // The package line is added only for a non-null, non-empty packageID; otherwise
                // the interface lands in the default package.
                if (StringUtils.isNotEmpty(packageID)) {
                    buf.append("package " + packageID + ";\n\n");
                }
                buf.append(s);
                s = buf.toString();
                // getBytes() encodes the text with the platform default charset.
                out.write(s.getBytes());
                out.close();
            } catch (Exception e) {
                throw e;
            }
        }
    }

    private static String intfName(MUserDefined ud)
    {
        return "I" + ud.getName();
    }

    /**
     * Association constants put R_ in front of the upper-cased name, so roles becomes R_ROLES;
     * propName and fieldName below do the same with P_ and F_.
     */
    private static String assocName(MAssociation assoc)
    {
        String p = assoc.getName().toUpperCase();
        p = "R_" + p;
        return p;
    }

    private static String propName(MProperty prop)
    {
        String p = prop.getName().toUpperCase();
        p = "P_" + p;
        return p;
    }

    private static String fieldName(MProperty prop)
    {
        String p = prop.getFieldName().toUpperCase();
        p = "F_" + p;
        return p;
    }

    private static String genConstants(MUserDefined ud)
    {
        StringBuffer buf = new StringBuffer(1024);
        StringBuffer pb = new StringBuffer(1024);
        StringBuffer fb = new StringBuffer(1024);
        String id = ud.getName();
        String n = ud.getDomainName();
        String pad = "    ";
        buf.append("public interface " + intfName(ud) + "\n{\n");
        // P_DOMAINNAME is emitted only when the type has a domain name, while P_CLASSNAME is
        // always emitted.
        if (n != null) {
            buf.append(pad).append("public static final String P_DOMAINNAME=\"").
                    append(n).append("\";\n");
        }
        buf.append(pad).append("public static final String P_CLASSNAME=\"").
                append(id).append("\";\n\n");
        // Property and field constants go to separate buffers, so all P_ lines come first and the
        // F_ lines follow as one block. A property email with field EMAIL_ADDR gives
        // P_EMAIL="email" and F_EMAIL_ADDR="EMAIL_ADDR".
        Iterator it = ud.getProperties().values().iterator();
        while (it.hasNext()) {
            MProperty prop = (MProperty)it.next();
            String pn = prop.getName();
            String fn = prop.getFieldName();
            pb.append(pad).
                    append("public static final String ").
                    append(propName(prop)).append("=\"").
                    append(pn).append("\";\n");
            // Properties with a null or empty field name get no F_ constant.
            if (StringUtils.isNotEmpty(fn)) {
                fb.append(pad).
                        append("public static final String ").
                        append(fieldName(prop)).append("=\"").
                        append(fn).append("\";\n");
            }
        }
        buf.append(pb);
        buf.append("\n");
        buf.append(fb);
        buf.append("\n");
        it = ud.getAssociations().values().iterator();
        while (it.hasNext()) {
            MAssociation assoc = (MAssociation)it.next();
            String an = assoc.getName();
            buf.append(pad).
                    append("public static final String ").
                    append(assocName(assoc)).append("=\"").
                    append(an).append("\";\n");
        }
        return buf.append("}\n").toString();
    }

    public static void main(String[] args)
    {
        try {
            Properties props = new Properties();
            props.put("bc.model.rc",
                      "com/tibco/ax/fw/impl/resource/tibcobc_cs-schema.xml");
            MModel.realize(props);
            genConstants(MModel.dft(),
                         "com.tibco.ax.fw.impl.xxx", "c:/temp/zz");

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


}
