// Stand-in for the maker's bus library interface TibrvTimerCallback: receives the ticks of a timer.
package com.tibco.tibrv;

public interface TibrvTimerCallback
{
	void onTimer( TibrvTimer timer );
}
