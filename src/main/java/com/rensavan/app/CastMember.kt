package com.rensavan.app

/** One actor of a title's cast row: the name, and the avatar shown (empty when the backend has none). */
data class CastMember(val name: String, val avatarUrl: String)
