package com.zalvazo.net

/** Notice reasons that mean the agent is working. */
internal val workingReasons = setOf("responding", "working", "in_progress", "started", "busy")
