/*
 * Runs the request synchronously, returning the body text or "{}".
 */
package com.rensavan.app

import okhttp3.Request

fun relatedMoviesBody(activity: MovieDetailActivity, req: Request): String {
                return activity.client.newCall(req).execute().body?.string() ?: "{}"
            }
