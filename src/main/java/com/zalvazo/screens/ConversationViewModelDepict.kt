package com.zalvazo.screens

/** Builds the depiction of a picked file. */
internal actual suspend fun depict(file: PickedFile): Depiction = Depict.of(file)
