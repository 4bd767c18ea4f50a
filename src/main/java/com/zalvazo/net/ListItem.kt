package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless id, householdId, ownedByUs, listId, body, checked and createdAt are
 * present, since they have no defaults. The other fields default to null and may be absent.
 * Timestamps stay unparsed strings.
 */
@Serializable
data class ListItem(
    val id: String,
    val householdId: String,
    val ownedByUs: Boolean,
    val ownerHousehold: String? = null,
    val listId: String,
    val body: String,
    val quantity: String? = null,
    val note: String? = null,
    val dueAt: String? = null,
    val checkedAt: String? = null,
    val checked: Boolean,
    val createdAt: String,
    // Reminder delivery and recurrence settings for the item.
    val reminderAudience: AlertAudience? = null,
    val recurrence: ReminderRecurrence? = null,
    val nextOccurrenceAt: String? = null,
    // The caller's delivery-subscription state for this item.
    val subscribed: Boolean? = null,
    // Number of subscribers to this item's audience.
    val subscriberCount: Int? = null,
    // Whether the item's alert rings through quiet hours.
    val bypassQuietHours: Boolean? = null,
    val created: Boolean? = null,
    // Who added the item.
    val addedBy: AddedBy? = null,
    // The item's custom field values.
    val values: List<ListFieldValue>? = null,
    // Id of the saved recipe backing this item, if any.
    val recipeId: String? = null
)
