/*
 * Runtime method annotation listing parameter names that must arrive with a non-blank first value
 * before the method is invoked.
 */
package com.tibco.ax.fw.cfg.api.wadl.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface RequiredArgs {
    
    String[] value() ;

}
