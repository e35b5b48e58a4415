/*
 * Stand-in for Firebase Realtime Database (not served here): marks a class whose unknown keys are
 * dropped silently when a snapshot is read into it (the stand-in always drops them).
 */
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
