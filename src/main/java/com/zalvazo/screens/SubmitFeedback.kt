/*
 * Submits feedback by delegating to the view model's submit.
 */
package com.zalvazo.screens

internal suspend fun submitFeedback(feedback: FeedbackViewModel) = feedback.submit()
