// Stand-in for the host class com.tibco.administrator.EntityAdapter.
package com.tibco.administrator;

public class EntityAdapter {
}
