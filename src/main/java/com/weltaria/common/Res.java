/*
 * Holds one instance of each nested class of the generated R resource class, so shared code can
 * reach resource ids as Res.id.x, Res.layout.x and so on.
 */
package com.weltaria.common;

/**
 * 通用的资源引用静态类
 * 
 */
public class Res {

	public static final R.anim anim = new R.anim();
	public static final R.array array = new R.array();
	public static final R.attr attr = new R.attr();
	public static final R.dimen dimen = new R.dimen();
	public static final R.drawable drawable = new R.drawable();
	public static final R.id id = new R.id();
	public static final R.layout layout = new R.layout();
	public static final R.string string = new R.string();
	public static final R.style style = new R.style();
	public static final R.styleable styleable = new R.styleable();
	public static final R.menu menu = new R.menu();

}
