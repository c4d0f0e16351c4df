/*
 * Adds a fixed key and value to every call of the marked method, overriding any argument with the
 * same key.
 */
package com.cv.media.lib.tracker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface TrackEventParam {
    String key() default "";
    String value() default "";
}
