// Stand-in for the administration server's com.tibco.pof.admindomain.ContainerConfiguration: the JVM settings of a service container.
package com.tibco.pof.admindomain;

public class ContainerConfiguration {
    private final int mInitialHeap;
    private final int mMaximumHeap;
    private final int mThreadStack;

    public ContainerConfiguration(int initialHeap, int maximumHeap, int threadStack) {
        mInitialHeap = initialHeap;
        mMaximumHeap = maximumHeap;
        mThreadStack = threadStack;
    }

    public int getInitialJVMHeapSize() {
        return mInitialHeap;
    }

    public int getMaximumJVMHeapSize() {
        return mMaximumHeap;
    }

    public int getJVMThreadStackSize() {
        return mThreadStack;
    }
}
