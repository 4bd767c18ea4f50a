package com.zalvazo.photos

import androidx.compose.runtime.staticCompositionLocalOf

// Null means no uploader is available.
val LocalAttachmentUploader = staticCompositionLocalOf<AttachmentUploading?> { null }
