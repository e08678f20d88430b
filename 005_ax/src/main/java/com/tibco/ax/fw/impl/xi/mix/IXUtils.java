/*
 * Compresses an uploaded file's content into a Base64 string; on any failure it logs the file URL
 * and returns an empty string instead of throwing.
 */
package com.tibco.ax.fw.impl.xi.mix;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.TracerFactory;

public class IXUtils implements BCConstants {

	private static BCTrace mTrace = TracerFactory.getTracer();

	public static String getBase64String(IUploadedFile uf) {
		try {
			return CompressionUtil.toCompressedBase64(uf.getContent());
		} catch (Exception e) {
			mTrace.error("Couldn't obtain content" + uf.getUrl());
			return "";
		}
	}

}
