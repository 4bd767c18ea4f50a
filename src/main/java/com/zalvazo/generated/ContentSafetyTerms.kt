package com.zalvazo.generated

// GENERATED. Do not edit by hand.
object ContentSafetyTerms {
    val words: List<String> = listOf(
		"fuck",
		"fucking",
		"fucked",
		"fucker",
		"fuckers",
		"motherfucker",
		"motherfuckers",
		"shit",
		"shitty",
		"bullshit",
		"asshole",
		"assholes",
		"bitch",
		"bitches",
		"bastard",
		"bastards",
		"damn",
		"damned",
    )
}
