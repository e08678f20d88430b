// Stand-in for the host class com.tibco.administrator.UserContextManager.
package com.tibco.administrator;

public class UserContextManager {
}
