/*
 * Builds a non-cancelable purchase confirmation dialog in code from a parameter map and images
 * under the dlg/ asset folder, then reports the user's choice through a PayCallback. showPay
 * creates an instance holding the callback and calls setVerticalDialog. That method shows an
 * AlertDialog and replaces its window content with a scrollable layout: caption, total, unit price
 * and amount, phone text, a buy button, and a close icon laid over the top-right corner. The
 * static asset helpers decode the images, and the two state-list builders turn them into normal,
 * pressed and focused backgrounds.
 */
package com.sydato.gamesdk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class ConfirmDlg {

	/**
	 * Set once by the constructor and read only by the two click handlers built in
	 * setVerticalDialog.
	 */
	private PayCallback mCallback;

	/**
	 * Caller's hooks for the two ways the dialog's own controls close it.
	 */
	public interface PayCallback {

		public void onPay();

		public void onCanel();
	}

	public ConfirmDlg(PayCallback callback) {
		mCallback = callback;
	}
	
	/**
	 * params must hold "caption", "price" and "amount". A missing one throws NullPointerException
	 * when the dialog is built. "phone" is optional and shows as "null" when absent.
	 */
	public static void showPay(Context context,
	        Map params, PayCallback callback) {
        ConfirmDlg dlg = new ConfirmDlg(callback);
        dlg.setVerticalDialog(context, params);
	}

	/**
	 * Assembles the view tree from the inside out: content_layout holds the texts and the button,
	 * layout wraps it, rl stacks layout with the close icon, and s scrolls rl before it becomes
	 * the window's content.
	 */
	private void setVerticalDialog(Context context, Map params) {
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		// Back key and outside touches cannot dismiss the dialog, so it closes through the buy
		// button or the close icon, and each of these fires a callback.
		dlg.setCancelable(false);
		// show() comes before getWindow and setContentView because AlertDialog installs its own
		// content when first shown; setting the custom view at the end replaces that content.
		dlg.show();
		Window window = dlg.getWindow();

		ScrollView s = new ScrollView(context);
		s.setVerticalScrollBarEnabled(false);
		RelativeLayout rl = new RelativeLayout(context);

		LinearLayout layout = new LinearLayout(context);
		ViewGroup.LayoutParams layout_lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(layout_lp);
		layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout content_layout = new LinearLayout(context);
		ViewGroup.LayoutParams context_layout_lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		content_layout.setLayoutParams(context_layout_lp);
		content_layout.setOrientation(LinearLayout.VERTICAL);
		// If dlg/bg.png cannot be opened, the helper returns null and the panel is drawn without a
		// background.
		content_layout.setBackgroundDrawable(getDrawableFromAssetsFile(context,
				"bg.png"));
		content_layout.setPadding(10, 10, 10, 10);

		TextView tx1 = new TextView(context);
		tx1.setText("尊敬的用户，你即将购买：");
		tx1.setTextColor(Color.BLACK);
		tx1.setTextSize(20);
		content_layout.addView(tx1);

		TextView tx2 = new TextView(context);
		LinearLayout.LayoutParams tx2_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tx2_lp.setMargins(5, 5, 0, 0);
		tx2.setLayoutParams(tx2_lp);
		tx2.setText(params.get("caption").toString());
		tx2.setTextColor(Color.parseColor("#ffec980f"));
		tx2.setTextSize(30);
		content_layout.addView(tx2);

		LinearLayout allPayLayout = new LinearLayout(context);
		allPayLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams allPayLayout_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		allPayLayout_lp.setMargins(0, 5, 0, 0);
		allPayLayout.setLayoutParams(allPayLayout_lp);

		TextView tx3 = new TextView(context);
		tx3.setText("共需支付话费：");
		tx3.setTextColor(Color.BLACK);
		tx3.setTextSize(20);
		allPayLayout.addView(tx3);

		// Non-numeric values throw NumberFormatException. Example: price "2.5" and amount "4" give
		// a total line of "  10.0元" and a detail line of "( 单价 : 2.5 元 , 数量 : 4 )".
		float price = Float.parseFloat(params.get("price").toString());
		int num = Integer.parseInt(params.get("amount").toString());
		TextView tx4 = new TextView(context);
		// int times float yields a float, so the total prints in Float.toString form, such as 10.0
		// rather than 10.
		tx4.setText("  " + num * price + "元");
		tx4.setTextColor(Color.BLACK);
		tx4.setTextSize(20);
		allPayLayout.addView(tx4);

		content_layout.addView(allPayLayout);

		TextView tx5 = new TextView(context);
		LinearLayout.LayoutParams tx5_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tx5_lp.setMargins(5, 5, 0, 0);
		tx5.setLayoutParams(tx5_lp);
		String message = "( 单价 : " + price + " 元 , 数量 : " + num + " )";
		tx5.setText(message);
		tx5.setTextColor(Color.parseColor("#ff818181"));
		tx5.setTextSize(18);
		content_layout.addView(tx5);

		TextView tx7 = new TextView(context);
		LinearLayout.LayoutParams tx7_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tx7_lp.setMargins(0, 5, 0, 0);
		tx7.setLayoutParams(tx7_lp);
		tx7.setText("" + params.get("phone"));
		tx7.setTextColor(Color.parseColor("#ff818181"));
		tx7.setTextSize(15);
		content_layout.addView(tx7);

		Button btn = new Button(context);
		LinearLayout.LayoutParams btn_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		btn_lp.setMargins(0, 5, 0, 0);
		btn.setLayoutParams(btn_lp);
		btn.setText("购买");
		btn.setTextSize(20);
		btn.setWidth(180);
		btn.setHeight(70);
		btn.setTextColor(Color.WHITE);
		// The normal state uses btn_orange.9.png, and both the pressed and focused states use
		// btn_orange_click.9.png.
		btn.setBackgroundDrawable(add9DrawableStateDrawable(context,
				"btn_orange.9.png", "btn_orange_click.9.png",
				"btn_orange_click.9.png"));
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is closed before onPay runs, whereas the close icon calls onCanel
				// first and cancels afterwards.
				dlg.cancel();
				mCallback.onPay();
			}
		});
		content_layout.addView(btn);

		layout.addView(content_layout);
		rl.addView(layout);

		ImageView title_close_img = new ImageView(context);
		title_close_img.setBackgroundDrawable(addStateDrawable(context,
				"close.png", "close_click.png", "close_click.png"));
		title_close_img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCallback.onCanel();
				dlg.cancel();
			}
		});
		// A 30 by 30 pixel icon pinned to the top-right of rl, so it overlays the content panel
		// instead of taking a row of its own.
		RelativeLayout.LayoutParams title_close_img_lp = new RelativeLayout.LayoutParams(30, 30);
		title_close_img_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		title_close_img_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		title_close_img_lp.setMargins(0, 5, 5, 0);
		rl.addView(title_close_img, title_close_img_lp);

		s.addView(rl);
		window.setContentView(s);

	}

	/**
	 * Decodes dlg/<fileName> from assets into a Bitmap and returns null after printing the stack
	 * trace if the asset cannot be opened.
	 */
	private static Bitmap getImageFromAssetsFile(Context context,
			String fileName) {
		Bitmap image = null;
		AssetManager am = context.getResources().getAssets();
		try {
			InputStream is = am.open("dlg/" + fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return image;
	}

	/**
	 * Opens dlg/<fileName> and wraps the decoded bitmap in a BitmapDrawable. It returns null,
	 * after printing the stack trace, when an IOException occurs.
	 */
	private static Drawable getDrawableFromAssetsFile(Context context,
			String fileName) {
		BitmapDrawable bd = null;
		AssetManager am = context.getResources().getAssets();
		try {
			InputStream is = am.open("dlg/" + fileName);
			Bitmap image = BitmapFactory.decodeStream(is);
			is.close();
			bd = new BitmapDrawable(image);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bd;
	}

	/**
	 * Like getDrawableFromAssetsFile, but builds a NinePatchDrawable from the chunk carried by the
	 * decoded bitmap, with an empty Rect as padding; it returns null on IOException.
	 */
	@SuppressLint("NewApi")
	private static NinePatchDrawable get9DrawableFromAssetFile(Context context,
			String fileName) {
		NinePatchDrawable patchy = null;
		AssetManager am = context.getResources().getAssets();
		try {
			InputStream is = am.open("dlg/" + fileName);
			Bitmap image = BitmapFactory.decodeStream(is);
			is.close();
			byte[] chunk = image.getNinePatchChunk();
			NinePatch.isNinePatchChunk(chunk);
			patchy = new NinePatchDrawable(image, chunk, new Rect(), null);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return patchy;
	}

	/**
	 * StateListDrawable uses the first entry whose states all match, so entry order decides the
	 * image. Enabled plus focused picks focused ahead of pressed. A pressed, enabled, unfocused
	 * view gets the pressed image. A view with none of these states falls through to the empty set
	 * and gets normal.
	 */
	private StateListDrawable addStateDrawable(Context context,
			String nameNormal, String namePressed, String nameFocused) {
		StateListDrawable sd = new StateListDrawable();
		Drawable normal = nameNormal == "" ? null : getDrawableFromAssetsFile(
				context, nameNormal);
		Drawable pressed = namePressed == "" ? null : getDrawableFromAssetsFile(
				context, namePressed);
		Drawable focused = nameFocused == "" ? null : getDrawableFromAssetsFile(
				context, nameFocused);

		sd.addState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_focused }, focused);
		sd.addState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_enabled }, pressed);
		sd.addState(new int[] { android.R.attr.state_focused }, focused);
		sd.addState(new int[] { android.R.attr.state_pressed }, pressed);
		sd.addState(new int[] { android.R.attr.state_enabled }, normal);
		sd.addState(new int[] {}, normal);

		return sd;
	}

	/**
	 * Same state order as addStateDrawable, but each image is loaded through
	 * get9DrawableFromAssetFile so the background stretches by its nine-patch chunk.
	 */
	@SuppressLint("NewApi")
	private StateListDrawable add9DrawableStateDrawable(Context context,
			String nameNormal, String namePressed, String nameFocused) {
		StateListDrawable sd = new StateListDrawable();
		Drawable normal = nameNormal == "" ? null : get9DrawableFromAssetFile(
				context, nameNormal);
		Drawable pressed = namePressed == "" ? null : get9DrawableFromAssetFile(
				context, namePressed);
		NinePatchDrawable focused = nameFocused == "" ? null
				: get9DrawableFromAssetFile(context, nameFocused);

		sd.addState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_focused }, focused);
		sd.addState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_enabled }, pressed);
		sd.addState(new int[] { android.R.attr.state_focused }, focused);
		sd.addState(new int[] { android.R.attr.state_pressed }, pressed);
		sd.addState(new int[] { android.R.attr.state_enabled }, normal);
		sd.addState(new int[] {}, normal);

		return sd;
	}

}
