/*
 * Marks a controller class with the DeviceType it drives; runtime retention lets that value be
 * read by reflection.
 */
package com.zalraria.device.annotation;

import com.zalraria.device.DeviceType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ControllerAmnotation {
    DeviceType value();
}
