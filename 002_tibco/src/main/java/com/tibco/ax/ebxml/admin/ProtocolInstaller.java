/*
 * Hooks the ebXML protocol into the administrator's plug-in installation. install does nothing,
 * and uninstall hands the work to a handler class inside another console's plug-in. To do that it
 * finds the console descriptor by name and takes its plug-in file's class loader. It then loads
 * the handler class through that loader, creates an instance with the no-argument constructor and
 * calls its single-String method with the protocol name. Loading through that loader lets this
 * code call a class it does not link against directly.
 */
package com.tibco.ax.ebxml.admin;

import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.administrator.model.AdministratorModel;
import com.tibco.pof.administrator.model.AdministratorPlugInFile;
import com.tibco.pof.administrator.model.InstallationPlugIn;
import com.tibco.pof.administrator.model.helpers.ConsoleFactory;
import com.tibco.pof.administrator.model.impl.ConsoleDescriptorImpl;
import com.tibco.util.plugin.PluginException;

import java.io.IOException;
import java.lang.reflect.Method;

public class ProtocolInstaller implements InstallationPlugIn {

	/**
	 * Nothing to install for ebXML.
	 */
	public void install(MutableAdminDomain domain,
			AdministratorPlugInFile pluginBeingInstalled,
			String previousVersionNo)
			throws PluginException,
			IOException, IllegalAccessException,
			ClassNotFoundException, InstantiationException {

	}




	/**
	 * Delegates the protocol uninstall to the BusinessConnect UninstallHandler.
	 */
	public void uninstall(MutableAdminDomain mutableAdminDomain, AdministratorPlugInFile administratorPlugInFile)
			throws ClassNotFoundException, PluginException, InstantiationException, IllegalAccessException {

		try{
			AdministratorModel administratorModel = ConsoleFactory.getAdministratorModel(mutableAdminDomain);
			ConsoleDescriptorImpl consoleDescriptor =
				(ConsoleDescriptorImpl)administratorModel.getConsoleDescriptorByName("BusinessConnect");


			AdministratorPlugInFile file = consoleDescriptor.getAdministratorPluginFile();
			ClassLoader bcCL = file.getClassLoader();

			String protocolName = "ebXML";

			String handlerClass = "com.tibco.ax.gui.bcwebadmin.consoles.common.UninstallHandler";
			String interMethod= "uninstallProtocol";

			Class bcClass = bcCL.loadClass(handlerClass);

			Object bcObj = bcClass.newInstance();

			// getDeclaredMethod finds the method only when the handler class declares it itself,
			// not when it is inherited.
			Method bcMethod = bcClass.getDeclaredMethod(interMethod, new Class[]{String.class});

			 bcMethod.invoke(bcObj, new Object[]{protocolName});

		} catch(Throwable t){
			System.out.println("Failed to Uninstall BusinessConnect Protocol ebXML");
			t.printStackTrace();
			PluginException pue = new PluginException(14, t.getMessage());
			pue.setCause(t);
			throw pue;
		}


	}
}
