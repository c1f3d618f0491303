/*
 * Renders one icon ad as a full-size layer and handles its taps. show places either a small
 * clickable icon at the slot's position (type 0) or, at once, a centred big image over a dimmed
 * background (type 1); tapping the icon opens the big image, or the landing page if the big image
 * cannot load. Tapping the big image opens the landing page or, when the ad has a promo code,
 * copies it and shows a notice whose tap opens the landing page. Opening tries each deeplink in
 * order and falls back to the ad's URL, and shows, clicks and jumps are reported through
 * BaseActivityHelper.onEvent.
 */
package com.weltaria.game.ads.icon;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.CommonUtil;
import com.weltaria.game.R;
import com.weltaria.game.feed.FeedSlot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class IconAdsView extends RelativeLayout {
	private Context context;

	/**
	 * 0 shows the icon at the slot position, 1 shows only the big image; fixed at construction.
	 */
	private int type;
	private IconAdInfo adInfo;
	private FeedSlot feedSlot;
	private ImageView bigImage;
	private ImageView icon;
	private Button closeButton;
	/**
	 * True from a successful showBigImage until hideBigImage; blocks a second big image and icon
	 * clicks, and makes this layer take touches.
	 */
	private boolean bigImageShown = false;

	public IconAdsView(Context context, int type) {
		super(context);
		this.context = context;
		this.type = type;
		this.bigImageShown = false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming Back keeps it from reaching other handlers while this view gets key events.
		if(KeyEvent.KEYCODE_BACK == keyCode){
            return true;  
        }
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// 大图展示时拦截触摸事件
		if (this.bigImageShown) {
			return true;
		}
		// Otherwise the touch is left unhandled, so outside the icon it can reach the views this
		// full-size layer covers.
		return false;
	}

	/**
	 * Returns false on a null argument, a missing image or an unknown type. Type 1 reports
	 * "zhanshi" only when the big image showed.
	 */
	public boolean show(IconAdInfo adInfo, FeedSlot feedSlot, String externalPath) {
		this.adInfo = adInfo;
		this.feedSlot = feedSlot;
		if (null == adInfo || null == feedSlot) {
			return false;
		}
		log("开始展示" + feedSlot.placement + "广告位，" + adInfo.toString());

		if (0 == type) {
			icon = new ImageView(context);
			Bitmap iconBitmap = loadBitmap(adInfo.buildAssetPath(externalPath,
					adInfo.getIconName()));
			// A missing or undecodable icon file fails the show before the ImageView is added.
			if (null == iconBitmap) {
				return false;
			}
			icon.setAdjustViewBounds(true);
			icon.setScaleType(ImageView.ScaleType.FIT_XY);
			icon.setImageBitmap(iconBitmap);
			RelativeLayout.LayoutParams iconLayParam = new RelativeLayout.LayoutParams(
					feedSlot.width, feedSlot.height);
			iconLayParam.leftMargin = feedSlot.marginLeft;
			iconLayParam.topMargin = feedSlot.marginTop;
			icon.setLayoutParams(iconLayParam);
			this.addView(icon);

			icon.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					log("点击ICON");
					if (bigImageShown) {
						log("大图已展示，不在响应");
						return;
					}
					// If the big image cannot load, the tap goes straight to the landing page;
					// "dianji" is reported only when the big image opens.
					if (!showBigImage(externalPath)) {
						openLandingPage();
					} else {
						// 响应事件上报
						trackEvent(feedSlot.placement,"dianji");
					}
				}
			});
			// 展示事件上报
			trackEvent(feedSlot.placement,"zhanshi");
			return true;
		} else if (1 == type) {
			// Type 1 skips the icon and shows the big image immediately.
			boolean result = showBigImage(externalPath);
			// 展示事件上报
			if (result) trackEvent(feedSlot.placement,"zhanshi");
			return result;
		}
		// 其他类型则展示失败
		return false;
	}

	private boolean showBigImage(String externalPath) {
		if (this.bigImageShown) {
			log("大图已经展示,不能重复展示");
			return false;
		}
		bigImage = new ImageView(context);
		Bitmap bigBitmap = loadBitmap(adInfo.buildAssetPath(externalPath, adInfo.getBigImageName()));
		if (null == bigBitmap) {
			return false;
		}
		bigImage.setImageBitmap(bigBitmap);
		bigImage.setAdjustViewBounds(true);
		// addCloseButton aligns the close button to this id; without an id its ALIGN_TOP and
		// ALIGN_RIGHT rules have no anchor.
		bigImage.setId(1000);
		bigImage.setScaleType(ImageView.ScaleType.FIT_XY);
		bigImage.setPadding(0, 0, 0, 0);
		
		//需要将大图最长边缩放至屏幕的80%
		int bWidth = bigBitmap.getWidth();
		int bHeight = bigBitmap.getHeight();
		int validWidth = (int)(BaseActivityHelper.getScreenWidth(context) * 0.8);
		int validHeight = (int)(BaseActivityHelper.getScreenHeight(context) * 0.8);
		// Fits the bitmap in 80% of the screen keeping its aspect ratio: a 1080x1920 screen allows
		// 864x1536; a 600x400 bitmap scales by 864/600 = 1.44 to 864x576, which fits, so width
		// decides. Small bitmaps are scaled up too.
		float scale = (float)validWidth / bWidth;
		if(bHeight * scale >= validHeight) {
			//乘以宽度比例后超过了高度
			scale = (float)validHeight / bHeight;
		}
		// Compound assignment casts back to int, so fractions are dropped, e.g. 575.9 becomes 575.
		bWidth *= scale;
		bHeight *= scale;

		RelativeLayout.LayoutParams bigImageLayParam = new RelativeLayout.LayoutParams(
				bWidth, bHeight);
		bigImageLayParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		bigImageLayParam.setMargins(0, 0, 0, 0);
		bigImage.setLayoutParams(bigImageLayParam);
		bigImage.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				log("点击大图");
				if (TextUtils.isEmpty(adInfo.getPromoCode())) {
					// 不是优惠券广告，直接打开
					openLandingPage();
					IconAdsView.this.hideBigImage();
				} else {
					// copy code
					copyCode();
					showCodeView();
				}
			}
		});
		this.addView(bigImage);
		// Dims the whole layer with translucent black (alpha 0xb0 of 0xff) behind the image;
		// hideBigImage clears it.
		this.setBackgroundColor(0xb0000000);
		// Added after the image so the button draws above it.
		addCloseButton(bigImage);

		// Set only after everything is attached, so a failed load leaves it false and a later icon
		// tap can try again.
		this.bigImageShown = true;

		return true;
	}

	// 显示兑换码已复制的提示，点击任意处继续
	private void showCodeView() {
		// Full-size transparent layer added last, so any tap on screen lands here rather than on
		// the big image or close button.
		final RelativeLayout overlay = new RelativeLayout(context);
		overlay.setBackgroundColor(Color.TRANSPARENT);
		overlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				log("showCodeView onClick");
				openLandingPage();
				IconAdsView.this.removeView(overlay);
				IconAdsView.this.hideBigImage();
			}
		});
		
		final Button codeBtn = new Button(context);
		// Not clickable, so taps on the notice are handled by the overlay's listener.
		codeBtn.setClickable(false);
		codeBtn.setGravity(Gravity.CENTER);
		codeBtn.getPaint().setFakeBoldText(true);
		codeBtn.setTextColor(Color.parseColor("#7A7B7B"));
		GradientDrawable gd = new GradientDrawable();  
		gd.setShape(GradientDrawable.RECTANGLE); // 矩形
		gd.setCornerRadius(CommonUtil.dip2px(context, 10));
		gd.setStroke(CommonUtil.dip2px(context, 2), Color.parseColor("#7A7B7B")); // 描边
		gd.setColor(Color.BLACK);
		codeBtn.setBackgroundDrawable(gd);
		codeBtn.setPadding(CommonUtil.dip2px(context, 12), CommonUtil.dip2px(context, 8),
			CommonUtil.dip2px(context, 12), CommonUtil.dip2px(context, 8));
		
		log("showCodeView scale : " + context.getResources().getDisplayMetrics().density);
		log("showCodeView CommonUtil.dip2px(ctx, 11) : " + CommonUtil.dip2px(context, 11));
		SpannableString spanString = new SpannableString("Your promo code has been copied.\nPlease use it and take your exclusive discount.\n\nTap anywhere to continue");
		spanString.setSpan(new AbsoluteSizeSpan(CommonUtil.dip2px(context, 11)), 0, spanString.length() - 24, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		spanString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanString.length() - 24, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		spanString.setSpan(new AbsoluteSizeSpan(CommonUtil.dip2px(context, 9)), spanString.length() - 24, spanString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		codeBtn.setText(spanString);
		RelativeLayout.LayoutParams codeBtnLayParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		codeBtnLayParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		overlay.addView(codeBtn, codeBtnLayParam);
		RelativeLayout.LayoutParams overlayLayParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.addView(overlay, overlayLayParam);
	 }
	
	private void copyCode() {
		BaseActivityHelper.copyMsgToClipboard(context, adInfo.getPromoCode());
	}

	private void openLandingPage() {
		UserApp.setAllowShowInter(false);
		// 跳转上报
		String placement = feedSlot.placement;
		String adName = adInfo.getAdName();
		// Reported before any link is tried, with the current total counter in the name, e.g.
		// adName "sale" and total 3 give "sale_zhanshi3_tiaozhuan".
		BaseActivityHelper.onEvent(placement,adName + "_zhanshi"+adInfo.getTotalCount()+"_tiaozhuan");
		List<String> deeplinks = this.adInfo.getDeeplinks();
		int deepLinkStartResult = 0;
		boolean hasOpen = false;
		if(null != deeplinks && deeplinks.size() > 0) {
			// The first deeplink that starts (result 1) ends the loop and is reported by its short
			// tag; results 0 and 2 move on to the next link.
			for(int i = 0; i < deeplinks.size(); i++){
				String link = deeplinks.get(i);
				deepLinkStartResult = this.startDeeplink(context, link);
				if(deepLinkStartResult == 1){
					// 打开成功，跳转event
					hasOpen = true;
					trackEvent(placement, "tiaozhuan_" + getShortTag(link));
					break;
				}
			}
		}
		
		if(hasOpen) {
			return;
		}
		// 否则走打开URL
		log("点击大图, deeplink打开结果" + deepLinkStartResult + "，即将判断是否使用内部浏览器打开");
		// Runs only when no deeplink opened; with no URL either, the tap opens nothing.
		if (!TextUtils.isEmpty(adInfo.getUrl())) {
			// 使用URL打开
			Activity activity = (Activity) context;
			trackEvent(feedSlot.placement,"tiaozhuan0");
			Uri urlUri = Uri.parse(adInfo.getUrl());
			activity.startActivity(new Intent(Intent.ACTION_VIEW, urlUri));
			return;
		} else {
			// 不使用内部浏览器打开
			return;
		}
	}
	
	private String getShortTag(String link) {
		String shortLink = link.substring(0, Math.min(10, link.length()));
		if(link.contains(":")) {
			shortLink = link.split(":")[0];
		}
		if(shortLink.contains(".")) {
			shortLink = shortLink.replaceAll("\\.", "_");
		}
		if(shortLink.contains(":")) {
			shortLink = shortLink.replaceAll(":", "");
		}
		if(shortLink.contains("/")) {
			shortLink = shortLink.replaceAll("/", "");
		}
		return shortLink;
	}

	/**
	 * Load a bitmap from the path
	 * 
	 * @param path
	 */
	private Bitmap loadBitmap(String path) {
		Bitmap bitmap = null;
		InputStream stream = null;
		
		File imgFile = new File(path);
		// Reads through the content resolver with the Uri from getFileUri, not a direct file path;
		// returns null when the file cannot be opened or decoded.
		Uri imgUri = BaseActivityHelper.getFileUri(context, imgFile);
		ContentResolver resolver = context.getContentResolver(); 

		try {  
			stream = resolver.openInputStream(imgUri);//得到图片的流  
			bitmap = BitmapFactory.decodeStream(stream);
		} catch (Exception e) {
			log("Exception");
			e.printStackTrace();
		} finally {
			try {
				// Closed in every case, including when decoding threw.
				if (null != stream) stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	/**
	 * Returns 0 for an empty or web link, 1 when an activity was started, 2 when parsing or
	 * starting threw.
	 */
	public int startDeeplink(Context context, String deeplink) {
		int ret = 1;
		if (deeplink == null || deeplink.length() == 0) {
			return 0;
		}
		// Web links go to the URL fallback instead; the "http" prefix also catches "https".
		if (deeplink.startsWith("http") || deeplink.startsWith("ftp")) {
			return 0;
		}
		try {
			log("使用Deeplink:" + deeplink);
			Intent intent = Intent.parseUri(deeplink, Intent.URI_INTENT_SCHEME);
			// Clearing the parsed component and selector and adding BROWSABLE make the intent
			// resolve only through browsable intent filters, not a class named in the URI.
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.setComponent(null);
			intent.setSelector(null);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			ret = 2;
		}
		return ret;
	}

	/**
	 * Puts the button at the ad view's top-right corner, inset 4dp from the top and right edges.
	 */
	protected void addCloseButton(View ad) {
		// 增加关闭按钮
		Resources res = context.getResources();
		Drawable adCloseBtn = res.getDrawable(R.drawable.ic_ad_close);
		closeButton = new Button(context);
		closeButton.setBackgroundDrawable(adCloseBtn);
		closeButton.setPadding(0, 0, 0, 0);
		closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				log("点击关闭按钮");
				IconAdsView.this.hideBigImage();
			}
		});

		RelativeLayout.LayoutParams adCloseBtnLayParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		adCloseBtnLayParam.addRule(RelativeLayout.ALIGN_TOP, ad.getId());
		adCloseBtnLayParam.addRule(RelativeLayout.ALIGN_RIGHT, ad.getId());
		int padding = CommonUtil.dip2px(context, 4);
		adCloseBtnLayParam.setMargins(0, padding, padding, 0);
		this.addView(closeButton, adCloseBtnLayParam);
	}
	
	private void hideBigImage() {
		// The flag is cleared first so the icon can open the big image again; the dim background
		// is reset only if the image was attached.
		this.bigImageShown = false;
		if(null != bigImage && null != bigImage.getParent()) {
			this.removeView(bigImage);
			this.setBackgroundColor(Color.TRANSPARENT);
		}
		if(null != closeButton && null != closeButton.getParent()) {
			this.removeView(closeButton);
		}
	}
	
	/**
	 * Events are named adName + "_" + event under the placement; nothing is sent before show has
	 * set adInfo.
	 */
	public void trackEvent(String placement,String event) {
		if(null == this.adInfo) {
			return;
		}
		String adName = this.adInfo.getAdName();
		BaseActivityHelper.onEvent(placement, adName + "_" + event);
	}
	
	private void log(String text) {
		// feedSlot is null before show, so early messages get an empty placement.
		String placement = null != this.feedSlot ? this.feedSlot.placement : "";
		UserApp.LogD("DBT-IconAdsView", placement + "位置, " + text);
	}
}
