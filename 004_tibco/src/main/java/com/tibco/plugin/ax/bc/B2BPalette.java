/*
 * Designer palette registered under the resource type b2b.palette; when a document's version
 * changes, it either runs a PaletteMigrator over that document or shows the migrator's error code
 * in an error dialog.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.ae.designerapi.DesignerApp;
import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.ui.Palette;
import com.tibco.ae.designerapi.ui.PaletteRegistry;
import com.tibco.ae.tools.designer.WindowTracker;
import com.tibco.plugin.ax.tools.PaletteMigrator;

import javax.swing.JOptionPane;

public class B2BPalette extends Palette {
	public static final String TYPE = "b2b.palette";
	
	@Override
	public void register(PaletteRegistry registry, DesignerApp app) {
		super.register(registry, app);
	}

   public String getResourceType() { return TYPE; }
	
	/**
	 * Migration takes priority: the error code is checked only when needMigrate() returns false.
	 */
	public void  versionUpdated(DesignerDocument doc) {
		PaletteMigrator migrator;

      // migrate this palette if needed
      if (PaletteMigrator.needMigrate()) {
          migrator = new PaletteMigrator();
          migrator.migrate(doc);
          migrator.dispose();
		} else if (PaletteMigrator.errorCode() != null) {			
			try {
				// The error code is wrapped in a B2BException, and the catch shows that
				// exception's message in an error dialog over the tracked dialog parent.
				throw new B2BException(PaletteMigrator.errorCode());
			} catch (Exception ex) {
					JOptionPane.
						showMessageDialog(
										  WindowTracker.getDialogParent(),
										  ex.getMessage(),
										  "Error",
										  JOptionPane.ERROR_MESSAGE);				
			}			
		} 
		
   }
}
