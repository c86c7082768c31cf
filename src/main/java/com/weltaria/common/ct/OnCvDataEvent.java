/*
 * Listener that CvHelper notifies on success, error, cancellation and after each fetch.
 */
package com.weltaria.common.ct;

/**
 * 处理查询数据时的回调
 *
 */
public interface OnCvDataEvent {
	public void onDataLoaded(CvHelper cvhlp);
	public void onDataError(String message);
	public void onDataCanceled();
	public void afterFetchData();
}
