/*
 * Pairs a name, kept by NamedObject, with an arbitrary object value, orders pairs by name, and
 * controls how the value is serialized. writeObject first test-writes a Serializable value to a
 * throwaway stream. The value is written only if that test succeeds; otherwise null is written. A
 * TibrvXml value that is not Serializable is written as a length followed by its raw bytes.
 * readObject mirrors this: it falls back to reading those bytes when the normal object read fails
 * with an IOException.
 */
package com.tibco.ax.fw.xml5.legacy;

import com.tibco.tibrv.TibrvXml;

import java.io.IOException;
import java.io.Serializable;

/**
 * Implements a simple name-value data class.
 * <p/>
 * The value of a name-value is held as an object.
 */
public class NameValue
        extends NamedObject
        implements Serializable, Comparable {
    private static final long serialVersionUID = -496677889609717886L;
    static boolean warnForNSData = true;

    static {
        // Setting the system property to "true" in any letter case turns warnForNSData off. Any
        // other value leaves it on.
        String prop =
                System.getProperty(
                        "Config.Primary.Compatibility.JobDataSerialization.NoWarnForNSData",
                        "false");
        if ("true".equalsIgnoreCase(prop))
            warnForNSData = false;
    }

    protected Object value;

    public NameValue() {
        this(null, null);
    }

    public NameValue(String name, Object value) {
        setName(name);
        this.value = value;
    }

    public NameValue(String name, Object value, boolean use_intern) {
        setName(name, use_intern);
        this.value = value;
    }

    public final void setValue(Object value) {
        this.value = value;
    }

    public final Object getValue() {
        return value;
    }

    public String toString() {
        return name + "=" + value;
    }

    public int compareTo(Object o) {
        if (o instanceof NameValue) {
            NameValue nv = (NameValue)o;
            // A null name compares as "". For example, "b" against a null name gives a positive
            // result. A value that is not a NameValue always compares as 0.
            String a = (null == this.name) ? "" : this.name;
            String b = (null == nv.name) ? "" : nv.name;
            return a.compareTo(b);
        }
        return 0;
    }

    private void readObject(java.io.ObjectInputStream s)
            throws java.io.IOException, ClassNotFoundException {
        try {
            // The raw TibrvXml form starts with primitive data, which makes readObject fail with
            // an IOException such as OptionalDataException. That failure triggers the byte
            // fallback.
            value = s.readObject();
        } catch (IOException ioe) {
            // For handling of TibrvXml transfer
            try {
                int len = s.readInt();
                byte[] b = new byte[len];
                for (int i = 0; i < len; i++)
                    b[i] = (byte)s.read();
                value = new TibrvXml(b);
            } catch (Throwable t) {
                // If the fallback fails too, the original exception is rethrown instead of the
                // fallback's own exception.
                throw ioe; // if bytes were already consumed, it will be a problem...
            }
        }
    }

    private void writeObject(java.io.ObjectOutputStream s)
            throws java.io.IOException {
        if (value instanceof Serializable)
            try {
                // Writing to a throwaway stream first means a failure deep inside the value leaves
                // nothing partial in s. The value is then written a second time for real.
                java.io.ObjectOutputStream probe =
                        new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream());
                probe.writeObject(value);
                probe.close();
                s.writeObject(value);
            } catch (IOException e) {
                // A value that fails the test write is replaced by null, so it does not survive
                // serialization.
                s.writeObject(null);
                if (null != value && warnForNSData) {
                }
            }
            // For handling of TibrvXml transfer
        else if (value instanceof TibrvXml) {
            TibrvXml x = (TibrvXml)value;
            // The byte count goes first, so readObject knows how many single bytes to read back.
            byte[] b = x.getBytes();
            s.writeInt(b.length);
            for (int i = 0; i < b.length; i++)
                s.write(b[i]);
        } else {
            s.writeObject(null);
            if (null != value && warnForNSData) {
            }
        }
    }
}
