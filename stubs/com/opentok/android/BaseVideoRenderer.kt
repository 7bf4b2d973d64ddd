// Stand-in for the OpenTok video service's renderer: keeps the style it is given; draws nothing.
package com.opentok.android

open class BaseVideoRenderer {
    val styles = mutableMapOf<String, String>()

    fun setStyle(key: String, value: String) {
        styles[key] = value
    }

    companion object {
        const val STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE"
        const val STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL"
    }
}
