// Stand-in for the host class com.tibco.pof.authorization.User.
package com.tibco.pof.authorization;

public class User {
}
