// Plain stand-in for the camera stream's OpenGL YUV renderer (a renderer is not rebuilt here): it
// keeps the newest frame and clears the surface on each draw, so the player's code runs.
package com.nordelia.viva.ipc

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class WlRender(private val context: Context) : GLSurfaceView.Renderer {
    @Volatile
    var frameSize = 0 to 0
        private set

    fun setYUVRenderData(width: Int, height: Int, y: ByteArray?, u: ByteArray?, v: ByteArray?) {
        frameSize = width to height
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) = GLES20.glClearColor(0f, 0f, 0f, 1f)

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) = GLES20.glViewport(0, 0, width, height)

    override fun onDrawFrame(gl: GL10?) = GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
}
