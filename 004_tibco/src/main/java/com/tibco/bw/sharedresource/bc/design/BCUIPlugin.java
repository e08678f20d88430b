/*
 * Eclipse UI plug-in activator that keeps its running instance in a static field between start and
 * stop, so static helpers and item providers can reach it as a resource locator and preference
 * source. On start it sets a default driver-folder preference under the BW home and resets the
 * tracer. On stop it disposes the icon images before clearing the instance. Each icon loads its
 * descriptor and image on first request and caches them on the enum constant.
 */
package com.tibco.bw.sharedresource.bc.design;

import com.tibco.bw.design.util.BWResourceUtil;
import com.tibco.plugin.ax.bc.B2BTracer;

import org.eclipse.emf.common.ui.EclipseUIPlugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.BundleContext;

/**
 * UI plug-in class for this plug-in.
 */
public class BCUIPlugin extends EclipseUIPlugin {

	
	/**
	 * Plug-in ID
	 */
	public static final String PLUGIN_ID = "com.tibco.bw.sharedresource.bc.design";

	/**
	 * Icons used by this plug-in. Descriptors and images are created lazily.
	 */
	public enum ICON {
		DATA_FORMAT_INPUT_HEADER("/icons/obj16/bc_input_header.gif");

		protected final String path;
		
		protected ImageDescriptor descriptor;
		protected Image image;
		
		ICON(String iconPath) {
			path = iconPath;
		}
		
		/**
		 * Synchronized on the enum constant. A null descriptor is not cached, so a later call
		 * tries the lookup again.
		 */
		public synchronized ImageDescriptor getImageDescriptor() {
			if (descriptor == null) {
				descriptor = imageDescriptorFromPlugin(PLUGIN_ID, path);
			}
			
			return descriptor;
		}
		
		/**
		 * The image is created once from the descriptor and then reused. If no descriptor is found
		 * it stays null and is retried on the next call.
		 */
		public synchronized Image getImage() {
			if (image == null) {
				ImageDescriptor imageDescriptor = getImageDescriptor();
				if (imageDescriptor != null) {
					image = imageDescriptor.createImage();
				}
			}
			
			return image;
		}
		
		/**
		 * Clearing the field after dispose lets a later getImage build a fresh image.
		 */
		protected synchronized void disposeImage() {
			if (image != null) {
				image.dispose();
				image = null;
			}
		}
		
		public static void dispose() {
			for (ICON icon : values()) {
				icon.disposeImage();
			}
		}
	}
	
	
	public static String PREF_JDBC_DRIVER = "tibco.preference.bw.palettes.jdbc.driverfolder";

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		String bwHome = BWResourceUtil.getBWHome();
		// The default is set only when the BW home is known: for example, "/opt/bw" gives
		// "/opt/bw/config/design/thirdparty". A value the user has stored still wins over this
		// default.
		if(bwHome!=null) {
			plugin.getPreferenceStore().setDefault(PREF_JDBC_DRIVER, bwHome+"/config/design/thirdparty");
		}
		B2BTracer.setTracer(null);
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		// Icons are disposed while the instance still exists, before the bundle stops.
		ICON.dispose();
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static BCUIPlugin getDefault() {
		return plugin;
	}
	
	public static String getDriverFolder(){
		BCUIPlugin plugin=getDefault();
		// Returns the stored value, or the default set in start.
		return plugin.getPreferenceStore().getString(PREF_JDBC_DRIVER);
	}
	
	private static BCUIPlugin plugin;
}
