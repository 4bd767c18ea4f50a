package com.zalvazo.photos

/** Where a picture stands. */
enum class StoredState { WAITING, SENDING, STORED, ALREADY_HELD, DECLINED, FAILED }
