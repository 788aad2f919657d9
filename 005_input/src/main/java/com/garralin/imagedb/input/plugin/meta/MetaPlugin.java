/*
 * Class annotation, visible at runtime, that gives a metadata plugin its display name and a
 * version defaulting to "1.0.0".
 */
package com.garralin.imagedb.input.plugin.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MetaPlugin {
    String name();
    String version() default "1.0.0";
}
