// Stand-in for the maker's bus library interface TibrvFtMemberCallback: told when a fault-tolerance member is to activate or deactivate.
package com.tibco.tibrv;

public interface TibrvFtMemberCallback
{
	void onFtAction( TibrvFtMember member, String groupName, int action );
}
