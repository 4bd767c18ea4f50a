package com.zalvazo.screens

import com.zalvazo.photos.TextInPicture

/**
 * The words the device's text reader ([TextInPicture]) finds in the picture.
 * Blank when it could not read any words.
 */
internal fun pictureText(picture: ByteArray): suspend () -> String = {
    (TextInPicture.read(picture) as? TextInPicture.Reading.Words)?.text.orEmpty()
}
