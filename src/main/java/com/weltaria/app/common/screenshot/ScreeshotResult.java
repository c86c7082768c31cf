/*
 * Callback for a screenshot: failed() on error, or success() with the saved file path.
 */
package com.weltaria.app.common.screenshot;

/**
 * 截图相关接口,成功之后会接收到路径
 *
 */
public interface ScreeshotResult {

  public void failed();

  public void success(String path);
}
