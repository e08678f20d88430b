package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.common.BCImportExportException;
import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.util.IPProfileReader;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.impl.xi.v3.V3Constants;
import com.tibco.ax.fw.impl.xi.v3.V3PProfileReader;
import com.tibco.ax.fw.util.BCRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Imports participant profile documents from a file, a URL or a stream into a profile store. All
 * three read methods reach the stream overload. That overload stores the target store in mPS and
 * parses the document. On the first start tag, starte picks the reader by namespace: the V3 reader
 * for the legacy namespace and XiPProfileReader otherwise. The main method runs one import from
 * the command line.
 */
public class XiParticipantReader extends OmSaxHandler implements V3Constants,
		IPProfileReader {

	private IPProfileStore	mPS;

	/**
	 * A missing file is rethrown as an unchecked BCObjectModelException.
	 */
	public void read	(IPProfileStore store, File fp) {
		try {
			read(store, new FileInputStream(fp));
		} catch (FileNotFoundException e) { throw new BCObjectModelException(e); }
	}

	public void read	(IPProfileStore store, URL url) {
		try {
			// Failure to open the URL is also wrapped in BCObjectModelException.
			read(store, url.openStream());
		} catch (IOException e) { throw new BCObjectModelException(e); }
	}

	/**
	 * mPS has to be set before parse, because starte reads it. A BCRuntimeException passes through
	 * unchanged, and any other exception is wrapped in BCImportExportException. On any failure the
	 * finally block calls unlockItems on the store's repository.
	 */
	public void read  (IPProfileStore store, InputStream inputStream) {
		boolean ok = false;
		try {
			mPS = store;
			parse  (inputStream);
			ok = true;
		} catch (BCRuntimeException e) {
			throw e;
		} catch (Exception e ) {
			throw new BCImportExportException(e);
		} finally {
			if (!ok)
				store.getRepository().unlockItems();
		}
	}

	public String toXml() { return null; }
	public String toStore() { return null; }

	protected void starte(String uri, String ln, String qn, Map atts) throws SAXException {
		// legacy (v3) documents use the old namespace
		if ("http://www.tibco.com/AX/BC".equals(uri)) {
			// A legacy document can be imported only when the store already has a default host.
			if (mPS.getDefaultHost() == null)
				throw new BCImportExportException("Missing Host in the destination installation, cannot import legacy file");

			new V3PProfileReader(mPS, this);
		}
		else new XiPProfileReader(mPS, this);
	}

	protected void ende(String uri, String ln, String qn, String data) throws SAXException {}

	/**
	 * Opens the default repository for edit, imports the file named by args[0], then applies and
	 * closes the repository. The exit code is 0 only when every step succeeds. Otherwise it is -1:
	 * for example, with no argument the index error is caught, printed, and gives -1. finz runs in
	 * both cases.
	 */
	public static void main(String[] args) {
        int rc = -1;

        try {
            ConfigurationRepository.init();
            IRepository repo = ConfigurationRepository.dft()
               .openForEdit(null);
            IPProfileStore profileStore = repo.getPProfileStore();
            new XiParticipantReader().read(profileStore, new File(args[0]));
            repo.apply();
            repo.close();
            rc = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            ConfigurationRepository.finz();
        }

        System.exit(rc);
    }

}
