// Stand-in for the host class com.tibco.objectrepo.mapper.BWMigrationAssocUtils.
package com.tibco.objectrepo.mapper;

public class BWMigrationAssocUtils {
}
