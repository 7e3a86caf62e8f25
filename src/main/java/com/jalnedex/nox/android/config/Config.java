/*
 * Holds app-wide settings as mutable static fields. ColorStyle is an Android ARGB colour int.
 */
package com.jalnedex.nox.android.config;

public class Config {

	/** 主题色，退出框(QuitDialog)标题栏的背景 */
	public static int ColorStyle = 0xff2b7fd4;
}
