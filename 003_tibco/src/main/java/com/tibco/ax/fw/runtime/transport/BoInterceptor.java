/*
 * Single hook that receives a message and returns a possibly replaced object.
 */
package com.tibco.ax.fw.runtime.transport;

public interface BoInterceptor {
    Object intercept(Object message); 
}
