/*
 * Loads feedback history by delegating to the view model's load.
 */
package com.zalvazo.screens

internal suspend fun loadFeedbackHistory(feedback: FeedbackViewModel) = feedback.load()
