/*
 * Keeps app state in one private preferences file: the stored login answer, and JSON caches of
 * sucai and category lists. Each cache is saved with a time so readers can ask for copies under a
 * day old. It also makes and names the storage folders, using external app storage with internal
 * storage as fallback, and draws the app's name as a mark on a canvas.
 */
package com.milelin.agao;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.milelin.agao.beans.AppData;
import com.milelin.agao.beans.SucaiCatList;
import com.milelin.agao.beans.SucaiList;

import java.io.File;

public class AgaoConfig {
	static final long DAY = 24 * 3600 * 1000L;

	static SharedPreferences sp(Context ctx) {
		return ctx.getSharedPreferences("agao", Context.MODE_PRIVATE);
	}

	// parsed on each call from the stored login answer; "" = guest
	public static AppData getAppdata(Context ctx) {
		return new AppData(sp(ctx).getString("appdata", ""));
	}

	public static void saveAppdata(Context ctx, String json) {
		sp(ctx).edit().putString("appdata", json == null ? "" : json).apply();
	}

	static void saveCache(Context ctx, String key, String json) {
		sp(ctx).edit().putString(key, json).putLong(key + "_time", System.currentTimeMillis()).apply();
	}

	// onlyFresh: only a copy saved less than a day ago
	static String getCache(Context ctx, String key, boolean onlyFresh) {
		SharedPreferences p = sp(ctx);
		// A key never saved has time 0, so a fresh-only read of it returns null; a copy saved 25
		// hours ago is also rejected.
		if (onlyFresh && System.currentTimeMillis() - p.getLong(key + "_time", 0) >= DAY)
			return null;
		return p.getString(key, null);
	}

	public static SucaiList getRecommResList(Context ctx, String type, boolean onlyFresh) {
		String json = getCache(ctx, "recomm_" + type, onlyFresh);
		SucaiList list = json == null ? null : new SucaiList(json);
		// Null both for no cache and for JSON that yields no sucais list, so callers need only one
		// check.
		return list == null || list.sucais == null ? null : list;
	}

	public static void saveRecommResList(Context ctx, String type, SucaiList list) {
		if (list != null && list.json != null)
			saveCache(ctx, "recomm_" + type, list.json);
	}

	public static SucaiCatList getLocalSubcatList(Context ctx, String type, boolean onlyFresh) {
		String json = getCache(ctx, "subcat_" + type, onlyFresh);
		SucaiCatList list = json == null ? null : new SucaiCatList(json);
		return list == null || list.subcats == null ? null : list;
	}

	public static void saveSubcatList(Context ctx, String type, SucaiCatList list) {
		if (list != null && list.json != null)
			saveCache(ctx, "subcat_" + type, list.json);
	}

	static File dir(Context ctx, String name) {
		File base = ctx.getExternalFilesDir(null);
		if (base == null)
			base = ctx.getFilesDir();
		File d = name == null ? base : new File(base, name);
		// Created on each call, so the returned folders exist before use.
		d.mkdirs();
		return d;
	}

	public static File sucaiDir(Context ctx) {
		return dir(ctx, "sucai");
	}

	public static File headSaveDir(Context ctx) {
		return dir(ctx, "head");
	}

	public static File outFileDir(Context ctx) {
		return dir(ctx, "out");
	}

	public static File getEdtingFile(Context ctx) {
		return new File(dir(ctx, null), "editing.png");
	}

	public static File userDefaultCutHeadTypeSaveFile(Context ctx, String type) {
		return new File(headSaveDir(ctx), "default_" + type + ".png");
	}

	// the app's name in white with a dark shadow at the bottom right
	public static void addAppMarkImage(Context ctx, Canvas canvas) {
		String mark = ctx.getString(R.string.app_name);
		// Scaled to the canvas: a 480-wide canvas gives 20 px text, and narrow canvases keep 12
		// px.
		float size = Math.max(12f, canvas.getWidth() / 24f);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.WHITE);
		p.setTextSize(size);
		p.setShadowLayer(size / 8, 1, 1, 0xaa000000);
		// Right-aligned with half the text size as margin; y is the text baseline, half a size
		// above the bottom edge.
		canvas.drawText(mark, canvas.getWidth() - p.measureText(mark) - size / 2, canvas.getHeight() - size / 2, p);
	}
}
