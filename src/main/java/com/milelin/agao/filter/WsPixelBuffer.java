package com.milelin.agao.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.PixelBuffer;

// the library's offscreen pbuffer, rendering into a caller's buffer and bitmap
public class WsPixelBuffer extends PixelBuffer {
	GLSurfaceView.Renderer renderer;
	final int width, height;
	final String owner;

	public WsPixelBuffer(int width, int height) {
		super(width, height);
		this.width = width;
		this.height = height;
		owner = Thread.currentThread().getName();
	}

	@Override
	public void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
		super.setRenderer(renderer);
	}

	// renders once, reads the pixels into buf and copies them (rows flipped) into dest
	public boolean outputBitmap(IntBuffer buf, Bitmap dest) {
		if (renderer == null || dest == null || !owner.equals(Thread.currentThread().getName()))
			return false;
		try {
			GL10 gl = (GL10) ((EGL10) EGLContext.getEGL()).eglGetCurrentContext().getGL();
			// the first frame runs the queued image upload, as PixelBuffer.getBitmap does
			renderer.onDrawFrame(gl);
			renderer.onDrawFrame(gl);
			buf.position(0);
			GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
			int[] src = buf.array(), out = new int[width * height];
			for (int y = 0; y < height; y++)
				System.arraycopy(src, y * width, out, (height - y - 1) * width, width);
			dest.copyPixelsFromBuffer(IntBuffer.wrap(out));
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
