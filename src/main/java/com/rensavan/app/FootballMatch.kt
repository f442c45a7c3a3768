/*
 * Holds one football match: both teams' names and avatars, status, time text, start time and
 * optional scores.
 */
package com.rensavan.app

data class FootballMatch(
        val id: String,
        val team1Name: String,
        val team1Avatar: String,
        val team2Name: String,
        val team2Avatar: String,
        val status: String,
        val timeDesc: String,
        val startTime: Long,
        val team1Score: Int? = null,
        val team2Score: Int? = null
)
