// Stand-in for the process designer's (Eclipse) com.tibco.bw.core.design.common.CommonIconConstants: the common icons, taken from the workbench's shared images.
package com.tibco.bw.core.design.common;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public interface CommonIconConstants {
    enum ICON {
        ADD(ISharedImages.IMG_OBJ_ADD), DELETE(ISharedImages.IMG_TOOL_DELETE);

        private final String mKey;

        ICON(String key) {
            mKey = key;
        }

        public Image getImage() {
            return PlatformUI.getWorkbench().getSharedImages().getImage(mKey);
        }
    }
}
