package com.zalvazo.screens

/** Builds the depiction of a picked file. */
internal suspend fun depict(file: PickedFile): Depiction? = Depict.of(file)
