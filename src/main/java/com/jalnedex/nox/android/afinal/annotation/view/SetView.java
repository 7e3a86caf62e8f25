/*
 * Lets FinalActivity fill an Activity field with a view from its layout and, when method names are
 * given, route that view's click or item events to those methods.
 */
package com.jalnedex.nox.android.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标在Activity的控件字段上：FinalActivity.setContentView把id对应的控件放进字段，
 * click/itemClick/itemLongClick为空以外时，把监听交给Activity里同名的public方法。
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SetView {
	/**
	 * Passed to findViewById. If no view has this id, the field becomes null and no listeners are
	 * attached.
	 */
	int id();

	/** 方法签名 (View) */
	String click() default "";

	/** 方法签名 (AdapterView, View, int, long) */
	String itemClick() default "";

	/** 方法签名 (AdapterView, View, int, long)，长按总是被消费 */
	String itemLongClick() default "";
}
