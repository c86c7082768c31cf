/*
 * Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare, the share panel, not part of this
 * tree). show() opens a list of the stand-in platforms; the chosen platform gets the content as an
 * ACTION_SEND to its client app. Outcome to the callback: onComplete when the client was started,
 * onError when it is not installed or cannot be started, onCancel when the panel is dismissed.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import java.io.File;
import java.util.HashMap;

public class OnekeyShare {
	private String title;
	private String text;
	private String imagePath;
	private PlatformActionListener callback;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void show(final Context ctx) {
		final Platform[] platforms = { new Wechat(), new QQ(), new SinaWeibo() };
		String[] names = new String[platforms.length];
		for (int i = 0; i < platforms.length; i++) {
			names[i] = platforms[i].getName();
		}
		new AlertDialog.Builder(ctx).setTitle(title).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				share(ctx, platforms[which]);
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (callback != null) {
					callback.onCancel(null, Platform.ACTION_SHARE);
				}
			}
		}).show();
	}

	private void share(Context ctx, Platform platform) {
		if (!platform.isClientValid(ctx)) {
			if (callback != null) {
				callback.onError(platform, Platform.ACTION_SHARE, new Throwable(platform.getName() + " client not installed"));
			}
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (imagePath != null) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		} else {
			intent.setType("text/plain");
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setPackage(platform.getClientPackage());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(intent);
		} catch (RuntimeException e) {
			if (callback != null) {
				callback.onError(platform, Platform.ACTION_SHARE, e);
			}
			return;
		}
		if (callback != null) {
			callback.onComplete(platform, Platform.ACTION_SHARE, new HashMap<String, Object>());
		}
	}
}
