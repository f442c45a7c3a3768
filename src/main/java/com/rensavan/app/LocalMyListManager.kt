/*
 * Keeps a device-local watch list as a JSON array string in SharedPreferences, with a separate
 * array for the kids profile. Each call checks the profile, picks the key, parses the stored array
 * and, for toggles, writes the whole array back with apply. Entries are matched by id only.
 */
package com.rensavan.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object LocalMyListManager {
    private const val PREFS_NAME = "pica_local_my_list"
    private const val KEY_LIST = "my_list_items"

    /**
     * Removes the entry with this id if present and returns false, otherwise appends a new one and
     * returns true, so this path never stores the same id twice. The write is asynchronous through
     * apply.
     */
    fun toggleList(context: Context, movieId: String, title: String, coverUrl: String, isSeries: Boolean, vjName: String): Boolean {
        val isKids = UserProfileManager.isTvKidsProfile(context)
        // The kids profile stores under "my_list_items_kids", so the two profiles never see each
        // other's lists.
        val key = if (isKids) "${KEY_LIST}_kids" else KEY_LIST

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonString = prefs.getString(key, "[]") ?: "[]"
        val arr = JSONArray(jsonString)

        var foundIndex = -1
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            if (obj.optString("id") == movieId) {
                foundIndex = i
                break
            }
        }

        if (foundIndex != -1) {
            arr.remove(foundIndex)
            prefs.edit().putString(key, arr.toString()).apply()
            return false // Indicates it was removed
        } else {
            val newObj = JSONObject().apply {
                put("id", movieId)
                put("title", title)
                put("coverUrl", coverUrl)
                put("isSeries", isSeries)
                put("vjname", vjName)
            }
            arr.put(newObj)
            prefs.edit().putString(key, arr.toString()).apply()
            return true // Indicates it was added
        }
    }

    fun isInList(context: Context, movieId: String): Boolean {
        val isKids = UserProfileManager.isTvKidsProfile(context)
        val key = if (isKids) "${KEY_LIST}_kids" else KEY_LIST
        val jsonString = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "[]") ?: "[]"
        val arr = JSONArray(jsonString)
        for (i in 0 until arr.length()) {
            if (arr.getJSONObject(i).optString("id") == movieId) return true
        }
        return false
    }

    /**
     * Rebuilds lightweight Movie objects in stored order with only id, title, cover, series flag
     * and VJ name; every other field keeps its default.
     */
    fun getList(context: Context): List<Movie> {
        val isKids = UserProfileManager.isTvKidsProfile(context)
        val key = if (isKids) "${KEY_LIST}_kids" else KEY_LIST
        val jsonString = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "[]") ?: "[]"
        val arr = JSONArray(jsonString)
        val list = mutableListOf<Movie>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            list.add(Movie(
                id = obj.optString("id"),
                title = obj.optString("title"),
                coverUrl = obj.optString("coverUrl"),
                isSeries = obj.optBoolean("isSeries"),
                vjName = obj.optString("vjname") ?: ""
            ))
        }
        return list
    }
}
