package com.tibco.ax.fw.runtime.sfws.wsdlexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.runtime.bcws.impl.BCWSRegistryFactory;
import com.tibco.ax.fw.runtime.sfws.inbound.impl.IBSFWSHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;

import org.junit.Test;

/**
 * J17: the store-and-forward WSDL, registered as the export tool does, is adjusted for the
 * protocol and the DMZ machines, written, and read back by a standard WSDL parser.
 */
public class SFWSWSDLExportTest {

	private static final String TNS = "http://www.tibco.com/2008/AX/BC/StoreForwardService";

	@Test
	public void exportedWsdlCarriesProtocolActionsAndOnePortPerMachine() throws Exception {
		// the repository settings the README's command gives (no vendor)
		for (String p : new String[] { "driver", "url", "user", "password" }) {
			System.setProperty("bc.repo.db." + p, "unused");
		}
		SFWSWSDLExport export = new SFWSWSDLExport();
		export.setProtocol("EZComm");
		BCWSRegistryFactory fact = BCWSRegistryFactory.getInstance();
		fact.registerWSDLMapping("com/tibco/ax/fw/runtime/bcws/resource", "com/tibco/ax/fw/runtime/sfws/resource",
				"com/tibco/ax/fw/runtime/sfws/resource/SFWService.wsdl", "EZComm", IBSFWSHandler.class.getName(), null, true);
		Definition wsdl = fact.getWSDLDefinition(null, "EZComm", null);
		assertNotNull(wsdl);
		export.fixWSDLSOAPAction(wsdl);
		export.updateServiceBinding(wsdl, Arrays.asList("dmz1", "dmz2"));

		// the tool writes the abstract schema beside the WSDL, where the WSDL's import finds it
		File dir = Files.createTempDirectory("sfws").toFile();
		File out = new File(dir, "SFWService.wsdl");
		FileOutputStream fos = new FileOutputStream(out);
		WSDLFactory.newInstance().newWSDLWriter().writeWSDL(wsdl, fos);
		fos.close();
		InputStream xsd = getClass().getClassLoader().getResourceAsStream("com/tibco/ax/fw/runtime/bcws/resource/BCWS-Abstract-1.0.xsd");
		Files.copy(xsd, new File(dir, "BCWS-Abstract-1.0.xsd").toPath());
		xsd.close();

		Definition read = WSDLFactory.newInstance().newWSDLReader().readWSDL(out.getPath());
		Service svc = read.getService(new QName(TNS, "StoreForwardService"));
		Port second = svc.getPort(SFWSWSDLExport.M_SFWSSERVICEPORT + "1");
		assertNotNull(second);
		assertTrue(((SOAPAddress) second.getExtensibilityElements().get(0)).getLocationURI().endsWith("dmz2:<port not set>/SFWS"));
		List ops = svc.getPort(SFWSWSDLExport.M_SFWSSERVICEPORT).getBinding().getBindingOperations();
		assertEquals(10, ops.size());
		for (Object o : ops) {
			BindingOperation bop = (BindingOperation) o;
			SOAPOperation so = (SOAPOperation) bop.getExtensibilityElements().get(0);
			assertEquals("/EZComm/" + bop.getName(), so.getSoapActionURI());
		}
	}
}
