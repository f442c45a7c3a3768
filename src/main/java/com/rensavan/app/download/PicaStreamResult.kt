/*
 * Holds a stream URL with nullable subtitle and resolution JSON arrays.
 */
package com.rensavan.app.download

import org.json.JSONArray

data class PicaStreamResult(
    val streamUrl: String,
    val subtitles: JSONArray?,
    val availableResolutions: JSONArray?
)
