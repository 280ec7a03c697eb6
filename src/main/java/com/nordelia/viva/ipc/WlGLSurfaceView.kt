/*
 * Shows YUV frames through WlRender on an OpenGL ES 2 surface, drawing only when new data arrives.
 */
package com.nordelia.viva.ipc

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet

class WlGLSurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null): GLSurfaceView(context, attrs) {

    private val wlRender: WlRender?

    init {
        setEGLContextClientVersion(2)
        wlRender = WlRender(context)
        setRenderer(wlRender)
        // In this mode each setYUVData call, through requestRender, produces one redraw.
        renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
    }

    fun setYUVData(width: Int, height: Int, y: ByteArray?, u: ByteArray?, v: ByteArray?) {
        wlRender?.let {
            it.setYUVRenderData(width, height, y, u, v)
            requestRender()
        }
    }
}
