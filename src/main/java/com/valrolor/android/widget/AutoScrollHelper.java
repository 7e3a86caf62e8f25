package com.valrolor.android.widget;

/**
 * 自动滚动辅助: declared by the goods list; nothing is called on it.
 */
public class AutoScrollHelper {
}
