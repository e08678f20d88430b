/*
 * Describes one attachment of a stored message: its identifiers, file name, content type, size,
 * state, password and compression flags, and a payload held either as an object or as an input
 * stream, with getOwner returning the ISFMessage it belongs to.
 */
package com.tibco.ax.fw.db;

import java.io.InputStream;

/**
 * Base attachment interface
 *
 */
public interface IMessageAttachment {

    String getID();

    String getAttachmentID();

    void setAttachmentID(String s);

    boolean isCompressed();

    void setCompressed(boolean ic);

    long getPayloadSize();

    void setPayloadSize(long size);

    String getFileName();

    void setFileName(String fileName);

    String getContentID();

    void setContentID(String id);

    String getContentType();

    void setContentType(String contentType);

    void setState(int state);

    int getState();

    String getSharedKey();

    boolean isPasswordProtected();

    void setPayloadAsStream(InputStream s);

    boolean isPayloadStream();

    InputStream getPayloadAsStream();

    Object getPayload();

    Object getPayload(int payloadType);

    void setPayload(Object payload);

    Object getPayload(int payloadType, String key, String salt);

    /**
     * The no-argument shouldCompress reads, and the boolean overload sets, a flag declared
     * separately from the isCompressed and setCompressed pair.
     */
    boolean shouldCompress();

    void shouldCompress(boolean shouldCompress);

    ISFMessage getOwner();
}
