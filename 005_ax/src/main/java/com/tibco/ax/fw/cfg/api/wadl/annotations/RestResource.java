/*
 * Runtime method-level annotation holding a single string value, readable by reflection from the
 * annotated method.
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
public @interface RestResource {

    String value() ;


}
