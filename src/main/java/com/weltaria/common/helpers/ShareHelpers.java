/*
 * Shows a share picker dialog listing supported share targets found installed, plus a catch-all
 * entry, then builds and launches a send Intent for the chosen row. The constructor fills
 * intentneed through init. shareContent stores the context, text and image Uri in fields and shows
 * an AlertDialog backed by ShareListAdapter. A row tap calls ShareNeedIntent with the row index,
 * which reads those same fields, so shareContent must run first, and the dialog position maps
 * straight to the intentneed index.
 */
package com.weltaria.common.helpers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class ShareHelpers {

	static final String sinapackage = "com.sina.weibo";
	static final String weixinpackage = "com.tencent.mm";
	static final String facebookpackage = "com.facebook.katana";
	static final String twitterpackage = "com.twitter.android";

	static final String sinaclassname = "com.sina.weibo.EditActivity";
	static final String weixinclassname = "com.tencent.mm.ui.tools.ShareImgUI";
	static final String pengyouquanclassname ="com.tencent.mm.ui.tools.ShareToTimeLineUI";
	static final String facebookclassname = "com.facebook.katana.activity.composer.ImplicitShareIntentHandler";
	static final String twitterclassname = "com.twitter.android.composer.TextFirstComposerActivity";

	static final int sinatitle = R.string.share_sina;
	static final int sinalogo = R.drawable.ssdk_oks_classic_sinaweibo;
	static final int weixintitle = R.string.share_wechat;
	static final int weixinlogo = R.drawable.ssdk_oks_classic_wechat;
	static final int pengyouquantitle = R.string.share_moments;
	static final int pengyouquanlogo = R.drawable.ssdk_oks_classic_wechatmoments;
	static final int facebooktitle = R.string.share_facebook;
	static final int facebooklogo =R.drawable. ssdk_oks_classic_facebook;
	static final int twittertitle = R.string.share_twitter;
	static final int twitterlogo = R.drawable.ssdk_oks_classic_twitter;
	static final int moretitle = R.string.share_more;
	static final int morelogo = R.drawable.logo_more;
	
	/**
	 * Rows in display order. init appends without clearing, so each extra init call adds another
	 * full set, and within one init run the catch-all entry is always appended last.
	 */
	List<Intentneed> intentneed = new ArrayList<Intentneed>();
	Context context;
	String shareContent;
	Uri shareImgUrl;
	/**
	 * Scratch reference that init reuses while building each entry; afterwards it points at the
	 * last entry added.
	 */
	Intentneed in;

	public ShareHelpers() {
		init();
	}

	/**
	 * 图片分享内容
	 * @param cxt
	 * @param Content
	 * @param ImgUrl
	 */
	public void shareContent(Context cxt,String Content,Uri ImgUrl) {
		context = cxt;
		shareContent = Content;
		shareImgUrl = ImgUrl;
		// The adapter is handed intentneed itself, so the position passed to the listener is the
		// same index ShareNeedIntent looks up.
		ShareListAdapter listadapter =new ShareListAdapter(context, intentneed);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ShareNeedIntent(which);
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
		// A null negative-button listener just dismisses the dialog; setAdapter turns each row
		// into a choice whose position reaches the listener.
		builder.setTitle(R.string.share_title)
				.setNegativeButton(R.string.cancel, null)
				.setAdapter(listadapter, listener).show();
	}
	

	/**
	 * Picks the Intent shape by the entry's title resource id. No image, the weixin entry, the
	 * catch-all or the facebook title get plain text. The twitter entry gets one image in
	 * EXTRA_STREAM. Every other entry gets ACTION_SEND_MULTIPLE with a one-element Uri list. For
	 * example, with only weixin and twitter installed the list is weixin, pengyouquan, twitter,
	 * more, so type 2 with an image yields the single-image ACTION_SEND.
	 */
	public void ShareNeedIntent(int type) {
		Intent intent = null;
		if ((shareImgUrl == null) || weixintitle==intentneed.get(type).getTitle()||moretitle==intentneed.get(type).getTitle()||facebooktitle==intentneed.get(type).getTitle()) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain"); // 纯文本
			intent.putExtra(Intent.EXTRA_TEXT, shareContent);					
		}else if(twittertitle==intentneed.get(type).getTitle()){
			intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_TEXT, shareContent);
			intent.putExtra(Intent.EXTRA_STREAM, shareImgUrl);
		}else {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("image/*");
			ArrayList<Uri> imageUris = new ArrayList<Uri>();
			imageUris.add(shareImgUrl);
			// Only the pengyouquan entry receives its text under this custom key; the sina entry
			// falls through to EXTRA_TEXT.
			if(pengyouquantitle==intentneed.get(type).getTitle()){
				intent.putExtra("Kdescription", shareContent);			
			}else{
				intent.putExtra(Intent.EXTRA_TEXT, shareContent);
			}
			intent.putExtra(Intent.EXTRA_STREAM, imageUris );
		}
		// Starting an activity from a non-Activity context requires this flag, and the target then
		// opens in its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(moretitle!=intentneed.get(type).getTitle()){
			try {
				try {
					// Probes that the target package exists and discards the returned context. A
					// NameNotFoundException shows the no_app toast and returns before any launch.
					context.createPackageContext(
							intentneed.get(type).getPackagename(), Context.CONTEXT_IGNORE_SECURITY);
				} catch (PackageManager.NameNotFoundException e) {
					UserApp.showToast(context, context.getString(R.string.no_app));
					return;
				}
				// An explicit component routes the Intent to that one activity; if the package
				// exists but the activity does not, startActivity throws
				// ActivityNotFoundException, caught below with the same toast.
				ComponentName comp = new ComponentName(
						intentneed.get(type).getPackagename(),
						intentneed.get(type).getClassname());
				intent.setComponent(comp);
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				UserApp.showToast(context, context.getString(R.string.no_app));
			}
		}else{
			// The catch-all entry has no package or class, so the system resolves the implicit
			// Intent. This call sits outside the try, so an ActivityNotFoundException here reaches
			// the caller.
			context.startActivity(intent);
		}
	}
	
	/**
	 * Builds rows from installed-package checks in a fixed order: weixin and pengyouquan together
	 * under one check, then sina, then twitter, then the unconditional catch-all.
	 */
	public void init(){
		//微信和朋友圈可用的intent
		if(UserApp.checkInstallPkg(null, weixinpackage)){ 
			in = new Intentneed();
			in.setTitle(weixintitle);
			in.setImgId(weixinlogo);
			in.setPackagename(weixinpackage);
			in.setClassname(weixinclassname);
			intentneed.add(in);
			in = new Intentneed();
			in.setTitle(pengyouquantitle);
			in.setImgId(pengyouquanlogo);
			in.setPackagename(weixinpackage);
			in.setClassname(pengyouquanclassname);
			intentneed.add(in);
		}
		//新浪微博可用的intent
		if(UserApp.checkInstallPkg(null, sinapackage)){ 
			in = new Intentneed();
			in.setTitle(sinatitle);
			in.setImgId(sinalogo);
			in.setPackagename(sinapackage);
			in.setClassname(sinaclassname);
			intentneed.add(in);
		} 
		//twitter可用的intent
		if(UserApp.checkInstallPkg(null, twitterpackage)){ 
			in = new Intentneed();
			in.setTitle(twittertitle);
			in.setImgId(twitterlogo);
			in.setPackagename(twitterpackage);
			in.setClassname(twitterclassname);
			intentneed.add(in);
		}
		//更多弹框
		in = new Intentneed();
		in.setTitle(moretitle);
		in.setImgId(morelogo);
		intentneed.add(in);
	}

	/**
	 * 
	 *封装数据类型信息
	 */
	class Intentneed {
		/**
		 * Target package, paired with classname to build the explicit ComponentName; it stays null
		 * on the catch-all entry.
		 */
		String packagename;
		String classname;
		/**
		 * String resource id that also serves as the entry's identity, compared with == against
		 * the title constants.
		 */
		int title;
		/**
		 * Drawable resource id for the row icon; getView also reuses it as the icon view's id.
		 */
		int imgId;
		public String getPackagename() {
			return packagename;
		}
		public void setPackagename(String packagename) {
			this.packagename = packagename;
		}
		public String getClassname() {
			return classname;
		}
		public void setClassname(String classname) {
			this.classname = classname;
		}
		public int getTitle() {
			return title;
		}
		public void setTitle(int title) {
			this.title = title;
		}
		public int getImgId() {
			return imgId;
		}
		public void setImgId(int imgId) {
			this.imgId = imgId;
		}	
	}
 
	/**
	 * 自定义适配器
	 * 
	 */
	static class ShareListAdapter extends ArrayAdapter<Intentneed> {

		private Context context = null;
		private List<Intentneed> lists = null;

		/**
		 * Resource 0 is passed because getView is overridden and builds every row in code, so the
		 * base class never inflates a layout.
		 */
		public ShareListAdapter(Context ctx, List<Intentneed> datas) {
			super(ctx, 0, datas);
			this.context = ctx;
			this.lists = datas;
		}

		/**
		 * Builds a fresh row on each call: a 60x60 icon at the left, sized in raw pixels while its
		 * margins go through CommonUtil.dip2px, and an 18sp title placed to its right.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Intentneed item_data = this.lists.get(position);
			RelativeLayout layout = new RelativeLayout(this.context);
			ImageView img= new ImageView(this.context);
			RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(
					60, 60);
			layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutparams.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutparams.leftMargin = CommonUtil.dip2px(context,20);
			layoutparams.topMargin = CommonUtil.dip2px(context,15);
			layoutparams.bottomMargin = CommonUtil.dip2px(context,15);
			int imgid = item_data.getImgId();
			String text = context.getString(item_data.getTitle());
			img.setLayoutParams(layoutparams);
			img.setBackgroundResource(imgid);
			// The title's RIGHT_OF rule needs an id on the icon view; the drawable id is reused
			// for it.
			img.setId(imgid);
			layout.addView(img, layoutparams);
			TextView titleView= new TextView(this.context);
			RelativeLayout.LayoutParams textparams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
					);
			textparams.addRule(RelativeLayout.RIGHT_OF,img.getId());
			textparams.addRule(RelativeLayout.CENTER_VERTICAL);
			textparams.leftMargin = CommonUtil.dip2px(context,10);
			titleView.setLayoutParams(textparams);
			titleView.setTextColor(Color.parseColor("#000000"));
			titleView.setTextSize(18);
			titleView.setText(text);
			layout.addView(titleView, textparams);
			return layout;
		}

	}

}
