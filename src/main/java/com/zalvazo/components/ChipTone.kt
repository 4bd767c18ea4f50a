/*
 * Four chip tones, declared as SAFE, BUSY, WAITING and STOP.
 */
package com.zalvazo.components

enum class ChipTone { SAFE, BUSY, WAITING, STOP }
