package com.velnoro.p3.api.auth

/** The account's membership: a supporter (PAID) or not. */
enum class UserTier { FREE, PAID }
