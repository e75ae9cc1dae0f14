package com.rennerex.bavua

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

/**
 * The SurfaceView the decoder renders into. Once the video size is known, it measures itself to
 * the largest size with the video's aspect ratio that fits the space it is given, so the picture
 * is letterboxed rather than stretched.
 */
class VideoSurfaceView(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs) {
    private var videoWidth = 0
    private var videoHeight = 0

    /**
     * Sets the decoded picture's size and measures again. Call on the UI thread.
     */
    fun setVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Before the first size is known, the view takes the space it is given.
        if (videoWidth <= 0 || videoHeight <= 0) return
        val maxWidth = measuredWidth
        val maxHeight = measuredHeight
        // Comparing cross products keeps the ratio test exact: a 1280x720 video in 1000x1000 is
        // width-bound and measures 1000x562.
        if (maxWidth.toLong() * videoHeight > maxHeight.toLong() * videoWidth) {
            setMeasuredDimension(maxHeight * videoWidth / videoHeight, maxHeight)
        } else {
            setMeasuredDimension(maxWidth, maxWidth * videoHeight / videoWidth)
        }
    }
}
