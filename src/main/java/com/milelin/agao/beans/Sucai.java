/*
 * One sucai record, parsed from server JSON or rebuilt from intent extras or from a downloaded
 * file's name. Its local files live in a folder per sucaitype and are named
 * <id>_<width>_<height>.png with a .thumb.png beside each, so the list of downloads can be rebuilt
 * from names alone. The innerrect corners give the geometry used to place a head: angle and
 * scales, center, and a four-corner matrix, all multiplied by the display scale. It also loads the
 * local image at full size and shows the thumbnail, local copy first.
 */
package com.milelin.agao.beans;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.milelin.agao.AgaoConfig;
import com.milelin.agao.imageloader.AbsImageLoaderAdapter;
import com.milelin.agao.imageloader.ImageLoadAdapterListener;
import com.milelin.agao.imageloader.UILAdapter;
import com.milelin.base.WsUtil;
import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;
import com.milelin.base.net.WsNetInterface;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class Sucai extends BaseBean {
	@JsonColumn public String uuid;
	@JsonColumn public String id;
	@JsonColumn public String catid;
	@JsonColumn public String name;
	@JsonColumn public String uname;
	@JsonColumn public String url;
	@JsonColumn public String thumburl;
	@JsonColumn public String bigpreview;
	@JsonColumn public String sucaitype;
	@JsonColumn public String subtype;
	@JsonColumn public int width;
	@JsonColumn public int height;
	@JsonColumn public int xoffset;
	@JsonColumn public int yoffset;
	@JsonColumn public String innerrect;
	@JsonColumn public String localpath;
	@JsonColumn public String thumblocalpath;

	/**
	 * Prefix of every intent extra, so fromIntent can tell whether an intent carries a sucai.
	 */
	static final String P = "IntentParam_Sucai_";
	/**
	 * These must match public field names, because settoIntent and fromIntent look them up by
	 * reflection, and one wrong name stops the loop at that field.
	 */
	static final String[] SFIELDS = {"uuid", "id", "catid", "name", "uname", "url", "thumburl", "bigpreview",
			"sucaitype", "subtype", "innerrect", "localpath", "thumblocalpath"};
	static final String[] IFIELDS = {"width", "height", "xoffset", "yoffset"};

	public Sucai(String json) {
		super(json);
		// Only url, thumburl and bigpreview are made absolute; the local paths are kept as given.
		fixRelativeUrl();
	}

	public void settoIntent(Intent intent) {
		try {
			for (String f : SFIELDS)
				intent.putExtra(P + f, (String) Sucai.class.getField(f).get(this));
			for (String f : IFIELDS)
				intent.putExtra(P + f, Sucai.class.getField(f).getInt(this));
		} catch (Exception e) {
			WsUtil.err("Sucai settoIntent " + e);
		}
	}

	// null when the intent carries no sucai
	public static Sucai fromIntent(Intent intent) {
		Bundle b = intent == null ? null : intent.getExtras();
		boolean has = false;
		if (b != null)
			for (String k : b.keySet())
				has |= k.startsWith(P);
		if (!has)
			return null;
		// Empty JSON gives a bare object that the extras then fill; an absent extra leaves a
		// String null and an int 0.
		Sucai s = new Sucai("");
		try {
			for (String f : SFIELDS)
				Sucai.class.getField(f).set(s, intent.getStringExtra(P + f));
			for (String f : IFIELDS)
				Sucai.class.getField(f).setInt(s, intent.getIntExtra(P + f, 0));
		} catch (Exception e) {
			WsUtil.err("Sucai fromIntent " + e);
		}
		return s;
	}

	public void fixRelativeUrl() {
		url = WsNetInterface.fixRelativeUrl(url);
		thumburl = WsNetInterface.fixRelativeUrl(thumburl);
		bigpreview = WsNetInterface.fixRelativeUrl(bigpreview);
	}

	static File typeDir(Context ctx, String type) {
		File d = new File(AgaoConfig.sucaiDir(ctx), type == null ? "" : type);
		d.mkdirs();
		return d;
	}

	// "<id>_<width>_<height>"; a sucai without id is named by its url's hash
	String fileBase() {
		// Example: id 42 at 300 x 400 gives 42_300_400, and a null url still hashes, as the text
		// "null".
		String key = !TextUtils.isEmpty(id) ? id : Integer.toHexString(String.valueOf(url).hashCode());
		return key + "_" + width + "_" + height;
	}

	public File getSucaiFileWithUrl(Context ctx) {
		return new File(typeDir(ctx, sucaitype), fileBase() + ".png");
	}

	public File getSucaiThumbFileWithThumbUrl(Context ctx) {
		return new File(typeDir(ctx, sucaitype), fileBase() + ".thumb.png");
	}

	public void setLocalFileWithUrl(Context ctx) {
		localpath = getSucaiFileWithUrl(ctx).getAbsolutePath();
		thumblocalpath = getSucaiThumbFileWithThumbUrl(ctx).getAbsolutePath();
	}

	// the downloaded sucais of a type, newest first (subtype is not kept on disk)
	public static ArrayList<Sucai> localFileSucaiList(Context ctx, String type, String subtype) {
		ArrayList<Sucai> ret = new ArrayList<Sucai>();
		File[] files = typeDir(ctx, type).listFiles();
		if (files == null)
			return ret;
		// Sorted newest first by last-modified time; comparing signs avoids casting a long
		// difference to int, which could overflow.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				long d = b.lastModified() - a.lastModified();
				return d > 0 ? 1 : (d < 0 ? -1 : 0);
			}
		});
		for (File f : files) {
			String n = f.getName();
			// Thumbnails share the .png ending, so they are excluded here and found again by
			// parseFromFileName.
			if (f.isFile() && n.endsWith(".png") && !n.endsWith(".thumb.png")) {
				Sucai s = new Sucai("");
				s.sucaitype = type;
				s.subtype = subtype;
				s.localpath = f.getAbsolutePath();
				s.parseFromFileName();
				ret.add(s);
			}
		}
		return ret;
	}

	String[] fileNameParts() {
		String n = new File(localpath == null ? "" : localpath).getName();
		// The first dot ends the base, so 42_300_400.thumb.png also gives 42_300_400, while a name
		// starting with a dot is kept whole.
		int dot = n.indexOf('.');
		String base = dot > 0 ? n.substring(0, dot) : n;
		int b = base.lastIndexOf('_'), a = b > 0 ? base.lastIndexOf('_', b - 1) : -1;
		// Traced: for a_b_300_400, b is the last underscore and a the one before it, giving id
		// a_b, width 300 and height 400; a name without two numeric tails falls back to the whole
		// base and 0 x 0.
		if (a > 0 && base.substring(a + 1, b).matches("\\d+") && base.substring(b + 1).matches("\\d+"))
			return new String[]{base, base.substring(0, a), base.substring(a + 1, b), base.substring(b + 1)};
		return new String[]{base, base, "0", "0"};
	}

	public String getSucaiIdFromFilename() {
		return fileNameParts()[1];
	}

	// fills id, width, height and thumblocalpath (the image itself when no thumb file) from localpath
	public void parseFromFileName() {
		if (TextUtils.isEmpty(localpath))
			return;
		String[] p = fileNameParts();
		id = p[1];
		try {
			width = Integer.parseInt(p[2]);
			height = Integer.parseInt(p[3]);
		} catch (NumberFormatException e) {
			// Digit runs too long for int pass the regex but fail the parse, leaving 0 x 0.
			width = height = 0;
		}
		File thumb = new File(new File(localpath).getParentFile(), p[0] + ".thumb.png");
		thumblocalpath = thumb.exists() ? thumb.getAbsolutePath() : localpath;
	}

	public void loadBitmap(Context ctx, final ImageLoadAdapterListener l) {
		if (TextUtils.isEmpty(localpath)) {
			l.onLoadingFailed(localpath, null, "no local file");
			return;
		}
		// No caches and no scaling, so the bitmap arrives at the file's full size in ARGB_8888.
		DisplayImageOptions op = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false)
				.imageScaleType(ImageScaleType.NONE).bitmapConfig(Bitmap.Config.ARGB_8888).build();
		UILAdapter.getImageLoader(ctx).loadImage(AbsImageLoaderAdapter.fileWrap(localpath), op,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String uri, View view, Bitmap bmp) {
						l.onLoadingComplete(uri, view, bmp);
					}

					@Override
					public void onLoadingFailed(String uri, View view, FailReason r) {
						l.onLoadingFailed(uri, view, r == null ? null : String.valueOf(r.getType()));
					}

					@Override
					public void onLoadingCancelled(String uri, View view) {
						// A cancel reaches the listener as a failure, so callers handle only two
						// outcomes.
						l.onLoadingFailed(uri, view, "cancelled");
					}
				});
	}

	public boolean judgeClickByPixel() {
		return !"bg".equals(sucaitype);
	}

	// innerrect's 8 numbers (corners TL,TR,BR,BL), null when missing or bad
	float[] innerPoints() {
		if (TextUtils.isEmpty(innerrect))
			return null;
		String[] s = innerrect.split(",");
		// Fewer or more than 8 values, or any non-number, gives null, which the geometry methods
		// treat as no inner rect.
		if (s.length != 8)
			return null;
		float[] p = new float[8];
		try {
			for (int i = 0; i < 8; i++)
				p[i] = Float.parseFloat(s[i].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return p;
	}

	// {angle in radians, scale x, scale y} that fit head onto the inner rect shown at `scale`
	public float[] getRotateScaleAndTransFromInnerRect(Bitmap head, float scale) {
		float[] p = innerPoints();
		if (p == null || head == null || head.getWidth() <= 0 || head.getHeight() <= 0)
			return null;
		// w is the top edge from TL to TR and h the right edge from TR to BR; the angle is the top
		// edge's slope.
		float w = (float) Math.hypot(p[2] - p[0], p[3] - p[1]);
		float h = (float) Math.hypot(p[4] - p[2], p[5] - p[3]);
		// Example: corners 0,0 100,0 100,50 0,50, a 200 x 100 head and scale 2 give angle 0 and
		// scales 1 and 1.
		return new float[]{(float) Math.atan2(p[3] - p[1], p[2] - p[0]), w * scale / head.getWidth(),
				h * scale / head.getHeight()};
	}

	public PointF getInnerRectCenter(float scale) {
		// Without an inner rect, the stored offsets, scaled, serve as the center.
		float[] p = innerPoints();
		if (p == null)
			return new PointF(xoffset * scale, yoffset * scale);
		// The center is the mean of the four corners: for the rect above at scale 2 it is (100,
		// 50).
		return new PointF((p[0] + p[2] + p[4] + p[6]) / 4 * scale, (p[1] + p[3] + p[5] + p[7]) / 4 * scale);
	}

	// maps a w x h rect onto the scaled inner rect; identity without innerrect
	public Matrix getInnerMatrixFromInnerRect(int w, int h, float scale) {
		Matrix m = new Matrix();
		float[] p = innerPoints();
		if (p != null) {
			// innerPoints returns a new array on each call, so scaling it in place leaves
			// innerrect untouched.
			for (int i = 0; i < 8; i++)
				p[i] *= scale;
			// Four point pairs allow a perspective fit, so a non-rectangular quad is matched
			// corner to corner.
			m.setPolyToPoly(new float[]{0, 0, w, 0, w, h, 0, h}, 0, p, 0, 4);
		}
		return m;
	}

	public boolean isShapeOrBodyPerson() {
		return "shape".equals(sucaitype) || "body".equals(sucaitype);
	}

	public String downloadDialogPreviewUrl() {
		return WsNetInterface.fixRelativeUrl(TextUtils.isEmpty(bigpreview) ? url : bigpreview);
	}

	public void setImageViewThumbImage(ImageView iv, Context ctx) {
		// A local thumbnail is used only when its file still exists; otherwise the remote thumburl
		// is shown.
		String u = !TextUtils.isEmpty(thumblocalpath) && new File(thumblocalpath).exists()
				? AbsImageLoaderAdapter.fileWrap(thumblocalpath) : WsNetInterface.fixRelativeUrl(thumburl);
		AbsImageLoaderAdapter.createLoaderAdapter(ctx).displayImage(ctx, iv, u, 3);
	}
}
