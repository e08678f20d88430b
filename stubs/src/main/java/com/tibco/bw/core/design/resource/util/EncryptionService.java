// Stand-in for the host class com.tibco.bw.core.design.resource.util.EncryptionService.
package com.tibco.bw.core.design.resource.util;

public class EncryptionService {
}
