/*
 * Entered endpoint, model name and API key, each defaulting to an empty string.
 */
package com.zalvazo.screens

data class ModelForm(val endpoint: String = "", val model: String = "", val apiKey: String = "")
