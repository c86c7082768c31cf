/*
 * Turns a view, or a ready bitmap, into a shareable image. A white footer is added holding a QR
 * code of a share link, the app icon, the app name and a hint line. The result is scaled to at
 * most 720 px wide, written as PNG and handed to ShareSDK's OnekeyShare. The view overloads of
 * shotWithTimestamp can first scroll a RecyclerView or ScrollView to the top, then call shot after
 * 500 ms. shot draws the view on the calling thread, runs doMixAndWrite in an AsyncTask and shares
 * on the main thread once the file exists.
 */
package com.weltaria.app.common.screenshot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 截图工具,包括截屏到默认目录以及自定义目录,参数控制着自定义,是否滚动到最上边
 */
public class ScreenshotUtil {

  /**
   * Log tag used by every debug message in this class.
   */
  public static String SCREENSHOT_BUG = "screenshotBug";
  /**
   * Default file name prefix, placed before the timestamp.
   */
  public static String NAME = "Screenshot";
  public static String PIC_FORMAT = ".png";
  /**
   * Pixel format of the bitmaps this class allocates itself, at four bytes per pixel.
   */
  public static Bitmap.Config BP_CONFIG = Bitmap.Config.ARGB_8888;

  /**
   * 以默认形式截图 => 图片保存路径:缓存目录,图片名称:Screenshot+时间戳.png
   *
   * @param mContext
   * @param view
   */
  public static void shotWithTimestamp(Activity mContext, View view,int appIconId ,int appNameId) {
    // Goes through the named overload with no coordView, so the full view height is captured under
    // the default name.
    shotWithTimestamp(mContext, view, null, NAME,appIconId,appNameId);
  }

  /**
   * 带截图的回调 => 图片保存路径:缓存目录,图片名称:Screenshot+时间戳.png
   *
   * @param mContext
   * @param targetView
   * @param result
   */
  public static void shotWithTimestamp(Activity mContext, View targetView,
      View coordView,ScreeshotResult result,int appIconId,int appNameId) {
    // Never resets scrolling; this is the only short overload that forwards a result callback.
    shotWithTimestamp(mContext, targetView, null, false, coordView,
        getImageCacheSDPath(mContext), NAME, result,appIconId,appNameId);
  }

  /**
   * 指定图片名称截图 => 图片保存路径:缓存目录,图片名称:name+时间戳.png
   *
   * @param mContext
   * @param targetView
   * @param coordView
   * @param name
   */
  public static void shotWithTimestamp(Activity mContext, View targetView,
      View coordView, String name,int appIconId,int appNameId) {
    shotWithTimestamp(mContext, targetView, null, false, coordView,
        getImageCacheSDPath(mContext), name, null,appIconId,appNameId);
  }

  /**
   * 可以选择是否滚动到顶端,保存路径无法指定
   *
   * @param mContext
   * @param targetView
   * @param needResetScrollView
   * @param coordView
   */
  public static void shotWithTimestamp(Activity mContext, View targetView, boolean needResetScrollView,
                                       View coordView, String name,int appIconId ,int appNameId
  ) {

    shotWithTimestamp(mContext, targetView, null, needResetScrollView, coordView,
            getImageCacheSDPath(mContext), name, null,appIconId,appNameId);
  }

  public static void shotWithTimestamp(Activity mContext, View targetView,
                                       View scrollView, View coordView,String path ,String name,int appIconId ,int appNameId) {
    // true only matters when scrollView is null. In that case targetView's direct children are
    // searched; a non-null scrollView is used either way.
    shotWithTimestamp(mContext, targetView, scrollView,
            true, coordView, path, name, null,appIconId,appNameId);
  }

  /**
  * @param mContext context
  * @param targetView 需要截图的view
  * @param scrollView RecyclerView或者ScrollView,手动指定的可滚动view
  * @param needResetScrollView 未指定scrollView时是否自动获取RecyclerView/ScrollView,
  *    本方法会自动判断是否能回弹,如果可以就会回弹到top
  * @param coordView view需要通过他计算高度,以此来截取高度
  *    如果窗口设置了透明状态栏,那么就不需要计算,否则减去状态栏高度
  * @param path 截图保存路径
  * @param name 截图名称
  * @param result 截图结果回调
  */
  public static void shotWithTimestamp(Activity mContext, View targetView,
      View scrollView, boolean needResetScrollView, View coordView,String path ,String name, ScreeshotResult result,int appIconId ,int appNameId) {
    View needScrollView = null;
    // An explicit scrollView takes priority; a search happens only when none is given and
    // needResetScrollView is true.
    if (scrollView == null && needResetScrollView) {
        needScrollView = findScrollView(targetView);
    } else if(scrollView != null) {
        needScrollView = scrollView;
    }

    if (needScrollView != null) {
        if (needScrollView instanceof RecyclerView) {
            // canScrollVertically(-1) is true when the content is not at its top, so a list
            // already at the top is left alone.
            boolean canScrollUp = ((RecyclerView) needScrollView).canScrollVertically(-1);
            if (canScrollUp){
              ((RecyclerView) needScrollView).smoothScrollToPosition(0);
            }
        }else if(needScrollView instanceof ScrollView){
          boolean canScrollUp = ((ScrollView)needScrollView).canScrollVertically(-1);
          if (canScrollUp){
            ((ScrollView)needScrollView).smoothScrollTo(0, 0);
          }
        }
    }

    // The 500 ms delay lets the smooth scroll move before drawing. new Handler() binds to the
    // calling thread's Looper, so this must run on a thread that has one, normally the main
    // thread.
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        // The timestamp is taken when the delay ends, so the file name reflects the capture
        // moment.
        shot(mContext, targetView, coordView, path, addTimestamp(name), result,appIconId,appNameId);
      }
    },500);
  }

  public static void shotWithTimestamp(Activity mContext, Bitmap bitmap,int appIconId ,int appNameId) {
    shotWithTimestamp(mContext, bitmap, getImageCacheSDPath(mContext), NAME,appIconId,appNameId);
  }

  public static void shotWithTimestamp(Activity mContext,Bitmap bitmap,
      String path,String name,int appIconId ,int appNameId) {

    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        shot(mContext,bitmap,path, addTimestamp(name),appIconId,appNameId);
      }
    }, 500);
  }

  /**
   * Bitmap variant: scales the bitmap to screen width, then mixes and writes it in the background.
   * The file is shared only if writing succeeded; this path has no result callback.
   */
  public static void shot(final Activity mContext, final Bitmap bitmap, final String path,
      final String name,final int appIconId ,final int appNameId) {

    AsyncTask<String, Integer, String> task =
        new AsyncTask<String, Integer, String>() {
          @Override
          protected String doInBackground(String... params) {
            int w = mContext.getResources().getDisplayMetrics().widthPixels;
            // The height keeps the aspect ratio using integer math. For example, a 540x960 bitmap
            // on a 1080 px wide screen becomes 1080x1920.
            Bitmap baseBitmap = Bitmap.createScaledBitmap(bitmap, w,
                bitmap.getHeight() * w / bitmap.getWidth(), false);

            return doMixAndWrite(mContext, path, name, baseBitmap,appIconId,appNameId);
          }

          @Override protected void onPostExecute(String pathAndName) {
            super.onPostExecute(pathAndName);

            UserApp.LogD(SCREENSHOT_BUG, "开始分享,路径：" + pathAndName);
            // A null path means the write failed, so nothing is shared.
            if (!TextUtils.isEmpty(pathAndName)) {
              shareData(mContext, pathAndName);
            }
          }
        };
    task.execute();
  }

  /**
   * 截图操作开始
   * @param mContext context
   * @param targetView 需要截图的view
   * @param coordView 用来计算高度的view
   * @param path 截图保存路径
   * @param name 截图名称
   * @param result 截图结果
   */
  public static void shot(final Activity mContext, final View targetView,
      final View coordView, final String path, final String name, final ScreeshotResult result
    ,final int appIconId ,final int appNameId) {

    // The view is drawn here on the calling thread, because views must be drawn on the UI thread;
    // only mixing and file I/O move to the background.
    final Bitmap baseBitmap = createBaseBitmap(mContext, targetView, coordView);

    Canvas canvas = new Canvas(baseBitmap);
    // When coordView sets a shorter height, the part of the view below it falls outside the bitmap
    // and is clipped.
    targetView.draw(canvas);

    AsyncTask<String, Integer, String> task =
        new AsyncTask<String, Integer, String>() {
          @Override
          protected String doInBackground(String... params) {
            return doMixAndWrite(mContext, path, name, baseBitmap,appIconId,appNameId);
          }

          @Override protected void onPostExecute(String pathAndName) {
            super.onPostExecute(pathAndName);
            UserApp.LogD(SCREENSHOT_BUG, "开始分享,路径：" + pathAndName);
            // On success the share sheet is opened before result.success receives the full path;
            // on failure only result.failed is called.
            if (!TextUtils.isEmpty(pathAndName)) {
              shareData(mContext, pathAndName);
              if (result != null) {
                result.success(pathAndName);
              }
            } else {
              if (result != null) {
                result.failed();
              }
            }
          }
        };
    task.execute();
  }

  /**
   * 混合,并且将图片写入到指定路径
   */
  private static String doMixAndWrite(Activity mContext, String path, String name,
      Bitmap baseBitmap,int appIconId ,int appNameId) {
    Bitmap appIcon =
        BitmapFactory.decodeResource(mContext.getResources(), appIconId);
    // Passing true makes mixAllBitmap recycle baseBitmap, so no caller may use that bitmap after
    // this call.
    Bitmap mixBp = mixAllBitmap(baseBitmap, appIcon, mContext, true,appNameId);

    Bitmap scaledBp = createScaledBitmap(mixBp);

    // mixAllBitmap has already recycled the icon, so this check prevents a second recycle.
    if (!appIcon.isRecycled()) {
      appIcon.recycle();
    }

    if (!mixBp.isRecycled()) {
      mixBp.recycle();
    }

    // A write failure returns null, which onPostExecute treats as nothing to share; finally
    // recycles scaledBp on both paths.
    try {
      UserApp.LogD(SCREENSHOT_BUG, "合成图片成功开始写存储卡");
      writeBitmapToPath(scaledBp, path, name);
      UserApp.LogD(SCREENSHOT_BUG, "写存储卡成功");
    } catch (IOException e) {
      e.printStackTrace();
      UserApp.LogD(SCREENSHOT_BUG, "写存储卡失败" + e.getMessage());
      return null;
    } finally {
      if (!scaledBp.isRecycled()) {
        scaledBp.recycle();
      }
    }

    // Returns path/name, the same string used to open the output file.
    return appendPathAndName(path, name);
  }

  /**
   * 创建一个底层的bitmap => 宽高取targetView的宽高,
   * 如果有coordView则以它在屏幕上的纵坐标作为高度
   *
   * @param mContext
   * @param targetView
   * @param coordView
   * @return
   */
  private static Bitmap createBaseBitmap(Activity mContext, View targetView, View coordView) {
    int width = targetView.getWidth();
    int height = targetView.getHeight();

    // Example: coordView's top at screen y 1200, with a 72 px status bar that is not translucent,
    // gives a 1128 px tall bitmap. A resulting coordY of 0 falls back to targetView's full height.
    int coordY = 0;
    if (coordView != null) {
      int[] location = new int[2];
      coordView.getLocationOnScreen(location);
      coordY = location[1];
      coordY = mathTopHeight(mContext, coordY);
    }

    height = coordY != 0 ? coordY : height;
    // Bitmap.createBitmap rejects a zero width or height, so targetView must already be laid out.
    return Bitmap.createBitmap(width, height, BP_CONFIG);
  }

  /**
   * 非透明状态栏时减去状态栏高度
   *
   * @param mContext
   * @param coordY
   * @return
   */
  private static int mathTopHeight(Activity mContext, int coordY) {
    // With a translucent status bar on KitKat or later, screen y is used as is. Otherwise the top
    // of the visible display frame, the status bar area, is subtracted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        && (mContext.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        == WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) {
        //ignore
    } else {
      Rect rect = new Rect();
      mContext.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
      coordY-=rect.top;
    }

    return coordY;
  }

  /**
   * 遍历targetView中的子view,查看自己是否有可滚动view
   *
   * @param targetView
   * @return
   */
  private static View findScrollView(View targetView) {
    // Looks only at direct children and returns the first RecyclerView or ScrollView. targetView
    // itself and deeper descendants are not checked, and null means none was found.
    if (targetView instanceof ViewGroup) {
      int childCount = ((ViewGroup) targetView).getChildCount();
      for (int i = 0; i < childCount; i++) {
        View childView = ((ViewGroup) targetView).getChildAt(i);
        if (childView instanceof RecyclerView || childView instanceof ScrollView) {
          return childView;
        } else {
          continue;
        }
      }
    }

    return null;
  }

  /**
   * 将数据写入到某个路径下
   */
  private static void writeBitmapToPath(Bitmap targetBp, String path, String name)
      throws IOException {
    File savedir = new File(path);
    // The result of mkdirs is not checked. If the folder still does not exist, the
    // FileOutputStream constructor throws, and doMixAndWrite handles that IOException.
    if (!savedir.exists()) {
      savedir.mkdirs();
    }

    FileOutputStream out = new FileOutputStream(appendPathAndName(path, name));
    // PNG is lossless, so the encoder ignores the quality value of 100.
    targetBp.compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();
  }

  /**
   * 合并bitmap
   *
   * @param contentBitmap 内容
   * @param messageBitmap 应用图标
   * @param mContext context
   * @param recycler 是否回收bitmap
   */
  private static Bitmap mixAllBitmap(Bitmap contentBitmap, Bitmap messageBitmap,
      Context mContext, boolean recycler  ,int appNameId) {

    int contentWidth = contentBitmap.getWidth();
    int contentHeight = contentBitmap.getHeight();

    //底部区域高度
    int footerheight = CommonUtil.dip2px(mContext,180);
    // Same width as the content and taller by the footer. For example, 1080x1920 content with a
    // 540 px footer gives a 1080x2460 image.
    Bitmap newbmp = Bitmap.createBitmap(contentWidth, contentHeight + footerheight, BP_CONFIG);
    Canvas cv = new Canvas(newbmp);

    // draw bg into
    cv.drawBitmap(contentBitmap, 0, 0, null);

    //白色画布
    Bitmap footerBitmap = Bitmap.createBitmap(contentWidth, footerheight, BP_CONFIG);
    Canvas canvas = new Canvas(footerBitmap);
    canvas.drawColor(Color.WHITE);
    // The white footer is drawn directly below the content, starting at y = contentHeight.
    cv.drawBitmap(footerBitmap, 0, contentHeight, null);


    // The default link is a store page built from the package name; a non-empty ShareUrl online
    // config value replaces it.
    String shareUrl = "http://sj.qq.com/myapp/detail.htm?apkName=" + UserApp.getAppPkgName(mContext);
    //从在线参数获取游戏下载地址
    String shareUrlOnline = BaseActivityHelper.getOnlineConfigParams("ShareUrl");
    if (shareUrlOnline != null && !shareUrlOnline.isEmpty()) {
      shareUrl = shareUrlOnline;
    }
    //底部高度的中间位置
    int baseY = contentHeight;
    int centerY = baseY + footerheight / 2;
    int centerX = contentWidth / 2;
    //二维码大小
    int size = CommonUtil.dip2px(mContext,150);
    Bitmap qrCodeBitmap = EncodingUtils.createQRCode(shareUrl, size, size, null, Color.BLACK, Color.parseColor("#eeeeee") );

    //画二维码
    RectF rectFs = new RectF();
    // Centres the QR code in the footer's left half. For example, width 1080 and size 450 give
    // centerX 540 and x from 45 to 495, centred on 270; vertically it is centred on the footer's
    // middle.
    rectFs.set((centerX - size) / 2, centerY - size / 2, (centerX - size) / 2 + size, (centerY + size / 2));
    cv.drawBitmap(qrCodeBitmap,null, rectFs, null);

    Paint paint = new Paint();
    paint.setStrokeWidth(1);
    paint.setColor(Color.parseColor("#dedede"));
    // Vertical divider at the horizontal centre, inset 50 px from the footer's top and bottom.
    cv.drawLine(centerX, baseY + 50, centerX, baseY + footerheight - 50, paint);

    //画应用图标 logo 长度
    int logoHW = CommonUtil.dip2px(mContext,50);
    int padding = CommonUtil.dip2px(mContext,20);
    //logo起始X坐标
    int logoStartX = centerX + padding;
    //logo结束X坐标
    int logoEndX = logoStartX + logoHW;
    //logo起始Y坐标
    int logoStartY = centerY - logoHW / 2;
    //logo结束Y坐标
    int logoEndY = logoStartY + logoHW;
    // The icon is a logoHW square, placed padding to the right of the divider and centred on the
    // footer's middle line.
    RectF rectFIcon = new RectF(logoStartX, logoStartY, logoEndX, logoEndY);
    cv.drawBitmap(messageBitmap,null, rectFIcon, null);

    //写应用名称和提示文字
    TextPaint textPaint = new TextPaint();
    textPaint.setAntiAlias(true);
    textPaint.setColor(Color.parseColor("#333333"));
    textPaint.setTextSize(40);
    // The app name starts padding/2 right of the icon. Its baseline is 18 px below the icon's
    // middle, to sit the 40 px text roughly centred; text sizes here are raw pixels.
    cv.drawText(mContext.getResources().getString(appNameId), (padding / 2) + logoEndX, logoStartY + (logoHW / 2) + 18, textPaint);
    textPaint.setTextSize(32);
    textPaint.setColor(Color.parseColor("#7a7a7a"));
    // The hint text lines up with the icon's left edge, with its baseline padding below the icon's
    // bottom.
    cv.drawText("长按识别二维码", logoStartX, logoEndY + padding, textPaint);

    //保存所有元素
    cv.save(Canvas.ALL_SAVE_FLAG);

    cv.restore();
    //回收bitmap
    if (recycler) {
      contentBitmap.recycle();
    }
    messageBitmap.recycle();
    qrCodeBitmap.recycle();

    return newbmp;
  }

  /**
   * 创建缩小的bitmap
   *
   * @param mixBp 需要处理的
   */
  private static Bitmap createScaledBitmap(Bitmap mixBp) {
    int width = mixBp.getWidth();
    int height = mixBp.getHeight();

    // Caps the width at 720 and scales the height by the same factor, so 1080x2460 becomes
    // 720x1640. Narrower images keep their size.
    if (width > 720) {
      float scale = 720 / (1.0f * width);
      width = 720;
      height = (int) (height * scale);
    }

    return Bitmap.createScaledBitmap(mixBp, width, height, false);
  }

  /**
   * 添加标记
   *
   * @param name 之前就有的name
   * @return
   */
  private static String addTimestamp(String name) {
    long time = System.currentTimeMillis();
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
    Date now = new Date(time);
    String timestamp = format.format(now);
    StringBuffer b = new StringBuffer();
    // Produces name, then a 14-digit yyyyMMddHHmmss stamp, then .png. Two shots within the same
    // second get the same name, and the later file replaces the earlier one.
    b.append(name).append(timestamp).append(PIC_FORMAT);
    return b.toString();
  }

  /**
   * 拼接地址
   *
   * @param paht
   * @param name
   * @return
   */
  private static String appendPathAndName(String paht, String name) {
    StringBuffer b = new StringBuffer();
    // No separator check is made, so a path that already ends in a slash gives a double slash.
    b.append(paht).append("/").append(name);
    return b.toString();
  }

  /**
   * 使用sharesdk分享本地图片
   *
   * @param pathAndName 图片路径和名称
   */
  public static void shareData(Context ctx, String pathAndName) {
    OnekeyShare oks = new OnekeyShare();
    oks.setImagePath(pathAndName);
    // Errors and cancels show a toast; completion does nothing.
    oks.setCallback(new PlatformActionListener() {
      @Override public void onError(Platform platform, int action, Throwable t) {
        UserApp.showToast("分享失败");
      }

      @Override public void onComplete(Platform platform, int action,
          HashMap<String, Object> res) {

      }

      @Override public void onCancel(Platform platform, int action) {
        UserApp.showToast("分享取消");
      }
    });
    oks.show(ctx);
  }

  public static String getImageCacheSDPath(Context context){
    String cachePath = "";
    // Uses the external cache directory when storage is mounted or not removable; otherwise a
    // Pictures folder under the app's data directory.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
        || !Environment.isExternalStorageRemovable()) {//如果SD可用
      cachePath = context.getExternalCacheDir().getPath();
    } else {
      cachePath = context.getFilesDir().getParent() + "/" + Environment.DIRECTORY_PICTURES;
    }

    return cachePath;
  }
}
