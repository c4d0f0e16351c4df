/*
 * Marks a tracking interface method with its action name, whether the event is stored before
 * sending, and which strategy sends the stored copy.
 */
package com.cv.media.lib.tracker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface TrackEvent {
    String action() default "";
    boolean isPending() default false;
    PendingStrategy strategy() default PendingStrategy.IMMEDIATE;
}
