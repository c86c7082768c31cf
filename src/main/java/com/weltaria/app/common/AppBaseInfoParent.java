/*
 * Base implementation of the app info contract that leaves getContext, getAppId, getFindUrl,
 * getMineUrl and getOldSetting to subclasses. The first-install flag and last H5 version live in
 * package-named SharedPreferences through GlobalComUtil. Paths are built from the package name,
 * device fields come from Build, and the app version comes from the package manager.
 */
package com.weltaria.app.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.weltaria.common.UserApp;

public abstract class AppBaseInfoParent implements AppBaseInfoInterface {

    /**
     * Serves as both the asset name read at first install and the file name written under
     * getZipPath, so the bundled and downloaded packages land in the same file.
     */
    public static final String ZIP_NAME = "war.zip";

    public static final String DEVER = "2";

    public static final String SPKEY_FIRST_INSTALL = "first_install";

    private static final String SPK_H5_VERSION_SAVE = "h5_version_save";

    private static final String UNIX = "unix";

    public static String HOT_PATCH_URL = "https://hotpatch.example/HotPatchServer/hotpatch/quary.do";

    public static String ENCRYPT_VERSION = "1";


    @Override
    public String getPackageName() {
        return UserApp.getAppPkgName(getContext());
    }

    @Override
    public String getLanguage() {
        return UserApp.getOsLanguage(getContext());
    }

    /**
     * Defaults to true when the key was never written, so a fresh install reports first install
     * until setFirstInstall(false) is stored.
     */
    @Override
    public boolean isFirstInstall() {
        return GlobalComUtil.getSharePrefParamValue(getContext(), SPKEY_FIRST_INSTALL, true);
    }

    @Override
    public void setFirstInstall(boolean isFirst) {
        GlobalComUtil.setSharePrefParamValue(getContext(), SPKEY_FIRST_INSTALL, isFirst);
    }

    @Override
    public void setLastUpver(String lastVersion) {
        GlobalComUtil.setSharePrefParamValue(getContext(), SPK_H5_VERSION_SAVE, lastVersion);
    }

    /**
     * Defaults to "1" before any update is recorded; the value is sent as lastupver in the hot
     * update request.
     */
    @Override
    public String getLastUpver() {
        return GlobalComUtil.getSharePrefParamValue(getContext(), SPK_H5_VERSION_SAVE, "1");
    }


    /**
     * Ends with a slash because callers concatenate it directly with the zip name; for package a.b
     * this gives "/data/data/a.b/save_zip/" and the file "/data/data/a.b/save_zip/war.zip".
     */
    @Override
    public String getZipPath() {
        return "/data/data/" + getPackageName() + "/save_zip/";
    }

    @Override
    public String getDocumentPath() {
        return "/data/data/" + getPackageName() + "/save_document/";
    }

    @Override
    public String getCopypathRoot() {
        return "file://" + getDocumentPath();
    }

    @Override
    public String getZipAssetsName() {
        return ZIP_NAME;
    }

    @Override
    public String getZipName() {
        return ZIP_NAME;
    }

    @Override
    public String getChnl() {
        return UserApp.getAppChannelStatic();
    }

    @Override
    public String getOSType() {
        return "1";
    }

    @Override
    public String getOsVer() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getEncryptVersion() {
        return ENCRYPT_VERSION;
    }

    @Override
    public String getDever() {
        return DEVER;
    }

    @Override
    public String getH5HotUpdateUrl() {
        return HOT_PATCH_URL;
    }

    @Override
    public String getUNIX() {
        return UNIX;
    }

    @Override
    public String getEncodeVer() {
        return "1";
    }

    /**
     * Returns the empty string if the package manager cannot find this package.
     */
    @Override
    public String getAppVer() {
        String appver = "";
        try {
            appver = getContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appver;
    }

    public String getImageCacheSDPath() {
        String cachePath;
        // Uses the external cache directory when external storage is mounted or not removable;
        // otherwise falls back to a Pictures folder beside the internal files directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            cachePath = getContext().getExternalCacheDir().getPath();
        } else {
            cachePath = getContext().getFilesDir().getParent() + "/" + Environment.DIRECTORY_PICTURES;
        }
        return cachePath;
    }

    public String getImageResourcePath() {
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            // Same storage test as getImageCacheSDPath, but picks the external Pictures files
            // directory.
            cachePath = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath();
        } else {
            cachePath = getContext().getFilesDir().getParent() + "/" + Environment.DIRECTORY_PICTURES;
        }
        return cachePath;
    }

    /**
     * Every preference, package name, language and version lookup above goes through this context.
     */
    public abstract Context getContext();
}
