/*
 * A message about the model setup, tied to one ModelField or, when field is null, to none.
 */
package com.zalvazo.screens

data class ModelProblem(val field: ModelField?, val message: String)
