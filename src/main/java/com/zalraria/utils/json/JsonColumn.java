/*
 * A field annotation kept at runtime, which JsonUtil reads to pick the JSON key for a field in
 * place of the field's name.
 */
package com.zalraria.utils.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * JSON字段名（不标注时用属性名）
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonColumn {
	String name();
}
