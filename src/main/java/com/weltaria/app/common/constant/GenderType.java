/*
 * Gender constants pairing a display name with a numeric code, with lookups in either direction
 * that fall back to UN.
 */
package com.weltaria.app.common.constant;

/**
 * 性别
 * 
 *
 */
public enum GenderType {

	UN("未知",0),
	MAN("男",1),
	WOMAN("女",2);
	
	private String name;
	
	private int type;
	
	private GenderType(String name,int type){
		this.name = name;
		this.type = type;
	}
	/**
	 * 根据类型返回名字
	 * @Title: getNameByType 
	 * @param type
	 */
	public static String getNameByType(int type){
		for (GenderType e : GenderType.values()) {
			if (e.getType()==type) {
				return e.getName();
			}
		}
		// A code with no match, e.g. 7, yields UN's name; a matching code returns the first
		// constant in declaration order.
		return GenderType.UN.getName();
	}
	
	/**
	 * 根据名字返回类型
	 * @Title: getTypeByName 
	 * @param name
	 */
	public static int getTypeByName(String name){
		for (GenderType e : GenderType.values()){
			if(e.getName().equals(name)){
				return e.getType();
			}
		}
		return GenderType.UN.getType();
	}
	
	
	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
	
	
	
}
