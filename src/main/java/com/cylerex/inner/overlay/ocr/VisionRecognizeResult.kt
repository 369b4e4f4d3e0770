/*
 * Plain holders for the OCR response; the property names must match the JSON keys, since Gson maps
 * fields by name.
 */
package com.cylerex.inner.overlay.ocr

import android.graphics.Point
import java.io.Serializable

/**
 * The OCR's answer, read by Gson from its JSON: a code (200 is success), a message and the text
 * blocks found.
 */
data class VisionRecognizeResult(val code: Int, val msg: String?, val blocks: List<Block>)

/** One recognised block: its text, its box and its four corners. */
data class Block(val text: String, val rect: SerializableRect, val blockCorners: List<Point>)

/**
 * A Serializable copy of a box's four edges, in pixels.
 */
data class SerializableRect(val left: Int, val top: Int, val right: Int, val bottom: Int) : Serializable
