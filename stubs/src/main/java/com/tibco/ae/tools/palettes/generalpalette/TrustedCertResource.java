// Stand-in for the host class com.tibco.ae.tools.palettes.generalpalette.TrustedCertResource.
package com.tibco.ae.tools.palettes.generalpalette;

public class TrustedCertResource {
}
