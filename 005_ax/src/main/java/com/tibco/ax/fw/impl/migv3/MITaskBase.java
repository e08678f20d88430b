/*
 * Runs one migration task: it opens the task's file, hands the stream to the subclass's work, and
 * then applies the repository. Failures from opening or working are wrapped in
 * BCImportExportException, and the stream is closed in every case.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.common.BCImportExportException;
import com.tibco.ax.fw.util.MiscUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public abstract class MITaskBase {

	protected MITaskBase(File cdata) {
		m_fp = cdata;
	}

	protected abstract void work(InputStream is);

	public void execute() {
		InputStream inp = null;
		try {
			work(inp = new FileInputStream(m_fp));
			checkpt();
		} catch (Exception e) {
			// checkpt exits the JVM instead of throwing, so only failures from opening the file or
			// from work reach this wrapper.
			throw new BCImportExportException(e);
		} finally {
			MiscUtil.safeClose(inp);
		}
	}
	
	public void execute(Object o, MIUtil miUtil) {
		InputStream inp = null;
		try {
			work(inp = new FileInputStream(m_fp));
			checkpt();
			// The completion marks are set only after the work has been applied, and the second
			// checkpt applies the marks themselves.
			miUtil.setCompleted(o, true);
			if(miUtil.isAllDone())
				miUtil.setAllDone();
			
			checkpt();
		} catch (Exception e) {
			e.printStackTrace();
			throw new BCImportExportException(e);
		} finally {
			MiscUtil.safeClose(inp);
		}
	}

	/**
	 * A failed apply ends the JVM with a non-zero exit code instead of throwing. The cause's message is
	 * used only when the exception has a two-level cause chain.
	 */
	private void checkpt() {
		try {
			MISaxBase.repo().apply();
		} catch (Exception e) {
			Object o = e.getCause();
			if (o!=null){
				o = e.getCause().getCause();
			}
			String msg = "System error. BusinessConnect is not installed properly. Doing exit....Caused: ";
			msg = o == null ? msg + e.getMessage() : msg + e.getCause().getMessage();
			
			if(MIWriteToReport.isInternal) e.printStackTrace();
			MIWriteToReport.printError(msg);
			System.exit(1);
		}
	}

	protected File m_fp;
}
