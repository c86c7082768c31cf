package com.weltaria.common;

/**
 * 公共类方法接口
 * 
 */
public interface PubInterface {

}
