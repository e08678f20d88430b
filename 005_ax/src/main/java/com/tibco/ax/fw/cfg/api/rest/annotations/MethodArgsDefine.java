/*
 * Runtime method annotation that pairs argument names with argument types by position, so request
 * parameters can be bound by reflection.
 */
package com.tibco.ax.fw.cfg.api.rest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface MethodArgsDefine {
    
    String[] names()  ;
    
    Class<?>[] types() ;
    
}
