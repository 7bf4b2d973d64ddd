// Stand-in for the OpenTok video service's renderer: takes the style it is given; draws nothing.
package com.opentok.android

open class BaseVideoRenderer {
    /**
     * Ignored here; OpenTok's renderer applies the style, such as fill scaling.
     */
    fun setStyle(key: String, value: String) {
    }

    companion object {
        const val STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE"
        const val STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL"
    }
}
