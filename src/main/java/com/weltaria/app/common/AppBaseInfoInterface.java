/*
 * Contract for the app details the H5 update code reads: a stored first-install flag and last
 * applied H5 version, zip and unzip directory paths, device and OS descriptors, channel, app id,
 * app version, language, package name and the hot update URL.
 */
package com.weltaria.app.common;

/**
 * 应用的基本信息(包括参数)
 *
 */
public interface AppBaseInfoInterface {

	public boolean isFirstInstall();
	
	public void setFirstInstall(boolean isFirst);
	
	public void setLastUpver(String lastVersion);
	
	public String getLastUpver();
	
	public String getZipPath();
	
	public String getDocumentPath();
	
	public String getCopypathRoot();
	
	public String getZipAssetsName();
	
	public String getZipName();
	
	public String getEncryptVersion();
	
	public String getOSType();
	
	public String getOsVer();
	
	public String getModel();
	
	public String getDever();
	
	public String getH5HotUpdateUrl();
	
	/**
	 *渠道号
	 */
	public String getChnl();
	
	public String getUNIX();
	
	public String getEncodeVer();
	
	public String getFindUrl();
	
	public String getMineUrl();
	
	public String getOldSetting();
	
	public String getLanguage();
	
	public String getAppId();
	
	public String getAppVer();
	
	public String getPackageName();
}
