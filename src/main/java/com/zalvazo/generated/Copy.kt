/*
 * Holds the app's user-facing strings as compile-time constants, grouped into nested objects by
 * screen or feature so that callers write a path such as Copy.Calendar.saveDone. Each const val is
 * inlined by Kotlin into the code that reads it, so a changed value reaches a caller only when
 * that caller is compiled against the new text. Many values contain brace tokens such as
 * {assistant}, {count}, {home} or {name}. The constants keep these tokens as literal text. The
 * only substitution inside Copy is done by the small plural helpers, which choose a singular or
 * plural template by testing whether count equals one and then replace {count}. Two constants are
 * defined by pointing at others, Common.typeDeleteConfirmation and Nav.assistant, so each of those
 * pairs holds the same value at compile time.
 */
package com.zalvazo.generated

/**
 * Turns off the inspections named FunctionName and MaxLineLength for Copy and everything nested in
 * it. Many values below are long sentences kept on a single source line, which a line-length check
 * would otherwise flag one by one.
 */
@Suppress("FunctionName", "MaxLineLength")
object Copy {
  /**
   * A 64-character hexadecimal string. It is the only constant declared directly on Copy rather
   * than inside a nested group, and no member of Copy reads it. As a const it is inlined wherever
   * it is referenced.
   */
  const val sourceHash = "8c66111384083c3806e4a08ae15744574300a3ee65ca35be14eced38c9782bc1"

  /**
   * Strings for the alerts list and a single alert's detail view: read state, who an alert was
   * addressed to, the section headings, and what to show when previews are off or the item behind
   * an alert has gone.
   */
  object Alerts {
    /**
     * The {count} token is left in place here. Alerts has no plural helper, so this one template
     * serves every count, and it still reads correctly for one, as "1 unread".
     */
    const val unread = "{count} unread"
    const val readState = "Read"
    const val unreadState = "Unread"
    /**
     * Holds the same word as unreadState and sectionUnread. They are separate constants, so any
     * one of them can be reworded without the others following.
     */
    const val unreadMark = "Unread"
    const val addressed = "Sent to {target}"
    const val inThread = "In {thread}"
    const val wrote = "{name} wrote"
    const val dueAt = "Due"
    const val note = "Note"
    /**
     * Short form of the hidden-preview notice. previewHiddenDetail below says the same thing at
     * length, so the two must be kept consistent if the wording changes.
     */
    const val previewHiddenCard = "Message previews are off. Open it to read the message."
    const val previewHiddenDetail = "Message previews are off, so the words are not shown here. Open the conversation to read them."
    /**
     * The {audience} token sits after a colon and a space. The audience… constants below are
     * complete phrases, the kind of text that fits in that slot; nothing in Copy joins them.
     */
    const val forLine = "For: {audience}"
    const val messageIn = "A new message in {thread}."
    const val arrived = "Arrived"
    const val sent = "Sent"
    const val reached = "Reached"
    const val forWhom = "For"
    const val onList = "List"
    const val audienceThread = "People in this thread"
    /**
     * Unlike its sibling audience phrases, this one carries a {group} token, so it cannot be shown
     * as it stands; the other three audience… values contain no tokens.
     */
    const val audienceGroup = "The group {group}"
    const val audienceSubscribers = "The people named on it"
    const val audienceHousehold = "Everyone in this household"
    const val messageKind = "New message"
    const val reminderKind = "Reminder"
    const val someone = "Someone"
    const val title = "Alerts"
    const val markAllRead = "Mark all as read"
    /**
     * The apostrophe in this value is the typographic character (’), not the ASCII one. A test or
     * text search that compares against this string must use the same character.
     */
    const val empty = "You’re all caught up."
    const val sectionUnread = "Unread"
    const val sectionEarlier = "Earlier"
    const val more = "Load more"
    const val error = "Could not load alerts. Try again."
    const val refresh = "Refresh"
    const val back = "Back"
    const val detailTitle = "Alert"
    /**
     * Label for the action that opens a reminder. editReminder on the next line is a separate
     * action with its own text.
     */
    const val open = "Open reminder"
    const val editReminder = "Edit reminder"
    const val openConversation = "Open conversation"
    /**
     * gone is the short notice and goneDetail the longer one. They are independent constants, so
     * rewording one does not change the other.
     */
    const val gone = "This item is no longer available."
    const val goneDetail = "What this alert was about has been removed."
    const val read = "Mark read"
    const val dismiss = "Dismiss"
    /**
     * The last member of Alerts. The group holds plain strings only and defines no helper
     * functions.
     */
    const val about = "About"
  }

  /**
   * Holds the assistant's fallback display name and the bare token used where the household's
   * chosen name belongs.
   */
  object Assistant {
    const val defaultName = "Bobby"
    /**
     * The value is nothing but the {assistant} token. Nav.assistant is defined as this constant,
     * so a tab label read from either name shows the raw token until something fills it in.
     */
    const val markLabel = "{assistant}"
  }

  /**
   * Strings for the screen where a household names its assistant, covering the editable form, its
   * two validation messages, the saved state and the read-only state.
   */
  object AssistantName {
    const val title = "The assistant's name"
    const val lede = "Everyone in the household sees the name you choose."
    const val label = "Name"
    /**
     * The limit of 64 characters appears only as text, both here and in longError on the next
     * line. Nothing in Copy measures a name, so a changed limit means editing both strings by
     * hand.
     */
    const val hint = "Up to 64 characters, in any language or script."
    const val longError = "That is over 64 characters. Shorten it and try again."
    /**
     * The message for an empty name. It is separate from longError, so the two failures can be
     * worded independently.
     */
    const val blankError = "Give the assistant a name."
    const val save = "Save the name"
    const val savedTitle = "Saved."
    const val savedBody = "Everyone in this household sees the new name from now on."
    const val readOnlyTitle = "You can see this and not change it"
    /**
     * Shown in the read-only state with readOnlyTitle. It places renaming with whoever manages the
     * household's groups, which matches the wording Groups uses for who may change groups.
     */
    const val readOnlyBody = "Renaming the assistant belongs to whoever manages this household's groups. Ask one of them if it should be something else."
  }

  /**
   * Two strings shown when the assistant's answers are not available in this build. Both carry the
   * {assistant} token.
   */
  object AssistantTab {
    const val unbuiltTitle = "{assistant} is not in this build"
    /**
     * The possessive is written as the token followed by a literal 's. Whatever name fills the
     * token gets that ending appended.
     */
    const val unbuiltBody = "The server does not carry {assistant}'s answers yet."
  }

  /**
   * Strings for attaching files, photos and scanned receipts to a message. They cover upload
   * states, the per-message limit, and one message for each way an attachment can fail.
   */
  object Attachments {
    const val attach = "Attach a file"
    const val scan = "Photograph a receipt"
    /**
     * scanReadHere, scanCheck and scanning describe reading text from a picture on the device.
     * scanNotHere and scanUnavailable are the two cases where that is not possible.
     */
    const val scanReadHere = "Read on this phone. Nothing has left it."
    const val scanCheck = "Reading a photograph is a guess. Check it before you send it, and correct anything that came out wrong."
    const val scanning = "Reading it on this phone"
    const val scanNotHere = "This computer does not read words out of a picture. The phone apps read one on the phone itself."
    const val scanUnavailable = "This phone cannot read words out of a picture."
    const val scanNothing = "No words were found in that picture."
    /**
     * Follows scanNothing. It tells the user that the picture stays attached even when no words
     * were read from it.
     */
    const val scanNothingHelp = "The picture is attached all the same, so you can send it and ask about it."
    const val paste = "Paste a picture"
    const val pasteNotPicture = "There was no picture on the clipboard, and nothing was attached."
    const val remove = "Remove"
    const val removeNamed = "Remove {name}"
    const val fromFiles = "Files"
    const val fromPhotos = "Photos"
    const val uploading = "Sending"
    /**
     * The word in this value is quoted as an instruction inside stillSending below. Renaming this
     * label would leave that message pointing at a word the screen no longer shows.
     */
    const val stored = "Stored"
    const val understood = "Understood"
    const val notUnderstoodYet = "Not read yet"
    const val notUnderstood = "Not read"
    /**
     * Refers to the label held in stored above by its exact text, so the two values must change
     * together.
     */
    const val stillSending = "A file is still going up. Send once it says Stored."
    /**
     * The {limit} token stands for the per-message file count. The number itself is not written
     * into the text.
     */
    const val attachTooMany = "One message carries up to {limit} files. The rest were not added."
    const val fileTooLarge = "That file is too large to attach from this phone, and was not attached."
    /**
     * The 200 MB figure is part of the sentence. Nothing in Copy checks a file size, so the text
     * has to be edited wherever the real limit changes.
     */
    const val videoTooLarge = "That video is over 200 MB, and was not attached."
    const val notAttachable = "That kind of file cannot be attached, and nothing was added."
    const val readFailed = "This could not be read off the phone, and was not attached."
    const val gifFailed = "That GIF could not be fetched, and was not attached."
    /**
     * Each failure message from fileTooLarge down to this one states that nothing was attached.
     * uploadFailed also says the thread is unchanged.
     */
    const val uploadFailed = "That file did not go up, and nothing was attached. Nothing changed in the thread."
    const val retry = "Try again"
    /**
     * Explains that text read from an uploaded file is shown as plain text and nothing in it is
     * followed.
     */
    const val untrustedNote = "This was read out of a file somebody uploaded, and is shown as plain text. Nothing in it is followed."
  }

  /**
   * Strings for sign-in and account creation. Account creation takes either an invitation code or
   * a distribution password, together with the terms the user must accept.
   */
  object Auth {
    const val title = "Welcome back."
    const val lede = "Sign in to your household."
    const val keyLabel = "Invitation code"
    const val keyHint = "From whoever invited you. A household owner can make one."
    const val emailLabel = "Email"
    const val nameLabel = "Your name"
    const val nameError = "{assistant} addresses everyone by name, and needs yours."
    /**
     * distributionLabel, distributionHint and distributionError belong to the
     * distribution-password path. useDistribution and useKey below are the labels that switch
     * between the two paths.
     */
    const val distributionLabel = "Distribution password"
    const val distributionHint = "For admin and developer builds. Not an invitation."
    const val distributionError = "Enter the distribution password, or switch back to an invitation code."
    const val useDistribution = "Use a distribution password instead"
    const val useKey = "Use an invitation code instead"
    const val keyError = "An invitation code is needed to make an account."
    /**
     * keyError covers an empty code and keyRefused covers a code that was given but not accepted,
     * so the two messages describe different failures.
     */
    const val keyRefused = "That code is not one this house is holding open."
    const val passwordLabel = "Password"
    /**
     * The minimum of 12 characters is stated here and again in passwordError below. It is text
     * only, so both strings must be changed together.
     */
    const val passwordHint = "At least 12 characters."
    const val emailError = "Enter an email address with an @ in it."
    const val passwordError = "Use at least 12 characters."
    const val register = "Create account"
    const val registerTitle = "Make an account."
    const val registerLede = "Then create a household or join one with a code."
    const val termsLegend = "What you are agreeing to"
    /**
     * termsLede through termsStale describe the documents shown on the registration form.
     * termsStale covers the documents being republished while the form is still open.
     */
    const val termsLede = "Creating the account accepts both of these as they read today. The version you accept is recorded."
    const val termsLoading = "Fetching what there is to agree to."
    const val termsUnavailable = "The documents could not be fetched, and an account cannot be made without them."
    const val termsRetry = "Try again"
    const val termsOpen = "Read in full"
    const val termsBack = "Back to the form"
    /**
     * The {version} token is left in place. Terms.version holds the same template as a separate
     * constant.
     */
    const val termsVersion = "Version {version}"
    const val termsStale = "These were republished while this form was open. They have been fetched again; read the change and submit once more."
    const val createAccount = "Create an account"
    const val haveAccount = "Already have an account? Sign in"
    /**
     * The last member of Auth. It is plain text with no tokens.
     */
    const val signIn = "Sign in"
  }

  /**
   * Strings for the user's own picture: choosing, taking and removing one, and the outcomes of
   * each.
   */
  object Avatar {
    /**
     * Two tokens separated by a middle dot with a space on each side. Both {name} and {household}
     * need values before the text can be shown.
     */
    const val tooltip = "{name} · {household}"
    const val row = "Your picture"
    const val help = "Shown beside what you say. Until you add one, your initial stands in."
    const val pick = "Choose a picture"
    const val take = "Take a picture"
    const val remove = "Remove picture"
    const val uploading = "Sending your picture"
    const val saved = "Your picture is saved."
    const val removed = "Your picture is removed. Your initial stands in."
    const val failed = "That picture did not go up, and nothing changed."
    const val unreadable = "That is not a picture this phone can read."
    /**
     * Covers the case where pictures are not supported. The text says the initial is shown instead
     * and nothing changed.
     */
    const val unavailable = "Pictures are not on this server yet. Your initial stands in, and nothing changed."
  }

  /**
   * Strings for the backup screen. They cover where stored objects go, switches for offsite copies
   * and documents, and this device's own counts of waiting, stored and failed uploads.
   */
  object Backup {
    const val title = "Backup"
    const val lede = "Where this household's things are kept, and what this device has put there."
    const val destinationLabel = "Where the bytes go"
    const val destinationOperator = "Zalvazo's bucket, until you connect your own."
    /**
     * {where} and {when} on the next line are separate tokens in separate constants.
     * destinationOwn names the location and destinationVerified names when it was checked.
     */
    const val destinationOwn = "Your own bucket, at {where}."
    const val destinationVerified = "Verified {when}."
    /**
     * The middle state between destinationOperator and destinationOwn: a bucket is configured but
     * not verified, so the text says objects still go to the default storage.
     */
    const val destinationOwnUnverified = "Your own bucket is configured and has not verified yet, so objects are still going to Zalvazo's."
    const val destinationNotYours = "Where the bytes go can be read only by whoever manages this household's storage. What this device has sent is below."
    const val destinationOpen = "Storage settings"
    const val capacityRow = "How full the box is"
    const val capacityHelp = "How much is stored or free is not read from the provider yet."
    const val offsiteRow = "Offsite copy"
    const val offsiteSwitch = "Offsite copy nightly"
    const val offsiteSwitchHelp = "A second copy leaves the house encrypted."
    const val offsiteHelp = "Set as a rule on the bucket at the provider. Nothing here reports when a copy ran."
    const val documentsSwitch = "Include receipts and documents"
    const val documentsSwitchHelp = "Nothing tells receipts and photographs apart on the way to the box."
    const val understandingRow = "Understanding pass"
    const val understandingHelp = "Reading photographs for search is not built yet."
    const val understandSwitch = "Understand new photos automatically"
    const val understandSwitchHelp = "The local model reads them as they land."
    const val sentLabel = "What this device has sent"
    const val runLabel = "Run a backup now"
    const val runHelp = "Opens the transfer screen. This build uploads while that screen is open."
    /**
     * waitingOne, storedOne and failedOne are whole sentences with no token. waitingLine,
     * storedLine and failedLine below carry {count}. No helper in Backup picks between them, so
     * the choice by count is made where they are used.
     */
    const val waitingOne = "One waiting to go."
    const val storedOne = "One photograph confirmed on the box."
    const val failedOne = "One stopped before the box confirmed it."
    /**
     * A bare label. It carries no token and no closing period, unlike the sentence-style values
     * around it.
     */
    const val unbuiltLabel = "Not built yet"
    const val sentNone = "This device has not sent anything yet."
    const val sentNoneHelp = "Start a backup from the photo screen."
    const val prefsTitle = "Backup settings"
    const val prefsLede = "When this phone is allowed to send, and what it sends."
    const val prefsThisDevice = "This device"
    const val prefsDeviceNote = "These apply to this phone only."
    const val prefsHousehold = "The household's box"
    const val prefsOpenDetail = "See backup detail"
    /**
     * deviceOnlyTitle and deviceOnlyBody explain that the counts on this screen come from this
     * device alone.
     */
    const val deviceOnlyTitle = "This is this device's own count"
    const val deviceOnlyBody = "Other phones keep their own counts, and this screen cannot see them."
    const val failedHelp = "Nothing was lost and nothing changed in the library. The next run offers them again."
    const val storedLine = "{count} confirmed on the box."
    const val waitingLine = "{count} waiting to go."
    /**
     * The plural counterpart of failedOne. Its wording differs beyond the count ("them" rather
     * than "it"), so the two are not one template with a number swapped in.
     */
    const val failedLine = "{count} stopped before the box confirmed them."
  }

  /**
   * Strings for the assistant's hub tab: the brief of upcoming items, the choice of homes in view,
   * the tool cards, and the cross-home calendar and lists. The object's name is used as it stands.
   */
  object Bobby {
    /**
     * The title is nothing but the {assistant} token, so the heading shows no words of its own
     * until the token is filled.
     */
    const val title = "{assistant}"
    /**
     * Starts with a comma and a space and has no capital letter, so it can only be the tail of
     * another sentence. Trimming the value would run it into the preceding word.
     */
    const val briefAcross = ", across more than one house."
    const val emptyTitle = "No households yet"
    const val emptyBody = "Create one, or join with a code from whoever invited you. {assistant} has no house to work in yet."
    const val askPlaceholderLists = "Ask about these lists"
    const val askPlaceholder = "Ask {assistant} what's next"
    const val askPlaceholderCalendar = "Ask about this calendar"
    const val askSend = "Ask"
    const val askSending = "Asking"
    const val askFailed = "That question did not reach {assistant}. It is still here to send again."
    const val askPickSubject = "Ask {assistant}"
    const val askUnavailableTitle = "{assistant} is not addressable from here"
    /**
     * Uses the pronoun "He" for the assistant, as ThreadAccess.autoHelp and outHelp do. The text
     * stays the same whatever name the household chooses.
     */
    const val askUnavailableBody = "He answers in a thread, in one household. Open a home to ask."
    const val eventOpenUnavailable = "That event could not be read from its household's calendar just now. Nothing on the calendar has changed."
    const val nextUpLabel = "Next up"
    const val nextUpToday = "Today"
    const val nextUpTomorrow = "Tomorrow"
    /**
     * Two tokens separated by a single space, with no punctuation. cardDayTime further down puts a
     * comma between the same two tokens.
     */
    const val nextUpWhen = "{day} {time}"
    const val backToHub = "Back to {assistant}"
    /**
     * Carries {count} with the plural noun only. Bobby defines no singular form or helper for it,
     * so a count of one would read "1 homes" unless the caller handles that case.
     */
    const val scopeCount = "{count} homes"
    const val scopeAll = "All homes"
    const val scopeAllHelp = "Everything you belong to, in one view"
    const val scopeChange = "Change which homes are in view"
    const val filterEveryone = "Everyone"
    const val filterUnavailable = "Filtering by person is not available across homes yet."
    const val toolsSection = "Everything {assistant} reaches"
    const val toolPickHome = "Pick a home"
    const val toolLists = "Lists"
    /**
     * Two tokens separated by a middle dot. {lists} and {open} are filled independently.
     */
    const val toolListsCount = "{lists} · {open} open"
    const val toolCalendar = "Calendar"
    /**
     * The seven-day window is written as the digit 7 here and in cardCalendarNone. horizonBody
     * spells it out as "seven days", so a search for the number alone will not find every mention.
     */
    const val toolInDays = "{count} in 7 days"
    const val toolPhotos = "Photos"
    const val toolInHome = "In {home}"
    const val toolReceipts = "Receipts"
    const val toolPeople = "People"
    const val toolPerHome = "per home"
    const val toolThreads = "Threads"
    const val toolThreadsUnread = "{count} unread"
    const val toolModel = "Model"
    const val toolAlerts = "Notifications"
    const val noHoursTitle = "No hours claimed"
    const val horizonTitle = "The server reports one week"
    /**
     * The prose counterpart of horizonTitle. It says only the next seven days are read across
     * homes and suggests opening a home to see further ahead.
     */
    const val horizonBody = "Across homes, only the next seven days are read. Open a home to see beyond that."
    const val scopeFootNote = "Homes in view are listed together, sorted by time. Anything you add lands in one home."
    const val today = "Today"
    const val viewDay = "Day"
    const val viewMonth = "Month"
    const val allDay = "All day"
    const val calendarUpNext = "Up next"
    const val calendarEmptyTitle = "Nothing on {date}"
    const val calendarEmptyBody = "Across {scope}."
    const val listsTitle = "Lists"
    const val allLists = "All lists"
    const val listsHint = "Grouped by the home each one lives in."
    /**
     * listsHint, listsRadarHint and listsHouseHint are three separate captions, one for each way
     * the lists can be shown.
     */
    const val listsRadarHint = "Lists with something open, grouped by the home each one lives in. Pick one home to see all of its."
    const val listsHouseHint = "All of them, including the ones with nothing on them yet."
    const val pickHomeTitle = "Which home?"
    const val pickHomeBody = "This belongs to one home. Choosing one opens it there and narrows {assistant}'s tab to that home."
    /**
     * A refusal message that states the seat was not given lists. It is separate from listNoWrite,
     * which covers read-only access.
     */
    const val listsRefused = "This household has not given your seat its lists."
    const val listsEmptyTitle = "No lists in view"
    const val listsEmptyBody = "Nothing in {scope}. Add a home back and they return."
    const val listsHouseEmptyTitle = "No lists in {home} yet"
    const val listsHouseEmptyBody = "A list is a place a household keeps something: the shopping, what is in the freezer, what needs doing."
    const val listItemsTitle = "On this list"
    const val listNothingOpen = "Nothing open on this list."
    const val listNothingAtAll = "Nothing on this list yet."
    /**
     * Asks for one item per line. The text itself does not say how lines are split.
     */
    const val listAddHint = "One thing per line. {assistant} sees it the moment it lands."
    const val listAddLabel = "Add to this list"
    const val listAddAction = "Add"
    const val listAddFailed = "That was not added."
    const val listRemove = "Remove"
    const val listRemoveFailed = "That was not removed."
    const val listComplete = "Mark complete"
    const val listUncheck = "Mark incomplete"
    const val listDone = "Done"
    const val listTickFailed = "That tick did not save."
    const val listClear = "Clear the list"
    const val listClearFailed = "The list was not cleared."
    /**
     * Explains that a duplicate entry was not added a second time.
     */
    const val listAlreadyThere = "That was already on the list, so nothing was added twice."
    const val listNoWrite = "You can read this household’s lists. Changing them is not part of your seat."
    const val listReadOnly = "Read only here"
    const val listReadOnlyHelp = "This list belongs to {home}. You can read it here and change it there."
    const val listsHouseTitle = "Every list in {home}"
    /**
     * Two tokens, {what} then {when}, in a sentence that ends with a period.
     */
    const val briefFirst = "First is {what}, {when}."
    const val briefOtherHouse = "{count} of them belong to {home}."
    /**
     * briefMany, briefOne and briefNothing are three independent headings. Only briefMany carries
     * {count}; the choice between them is made where they are read.
     */
    const val briefMany = "Next {count} things coming up"
    const val scopeSeat = "You are {role}"
    const val allTools = "All tools"
    const val briefNothing = "Nothing coming up."
    const val briefNothingDetail = "Not in {homes}. Widen the scope and I will look again."
    const val briefOne = "One thing coming up"
    const val calendarTitle = "Calendar"
    const val cardAlertsNone = "Nothing unread"
    const val cardCalendarNone = "Nothing in the next 7 days"
    const val cardCalendarNoneYear = "Nothing in the next year"
    const val cardDayTime = "{day}, {time}"
    const val cardListsNone = "No lists yet"
    /**
     * Pairs {what} and {when} with a middle dot between them, whereas briefFirst joins the same
     * two tokens in a sentence.
     */
    const val cardNext = "{what} · {when}"
    const val cardTripsNone = "No trips planned"
    const val listAddedAt = "Added {when}"
    /**
     * The longer form of listAddedAt, with {who} added. Both share the {when} token.
     */
    const val listAddedBy = "Added {when} by {who}"
    const val listItemFrom = "From {home}"
    const val listOpenCount = "{count} open"
    const val listShared = "Shared from {home}"
    const val listSummary = "Item details"
    const val scopeDone = "Done"
    /**
     * Shown when the last home would be removed from view. The rule it states lives in the text
     * alone.
     */
    const val scopeLastOne = "Leave at least one home in view."
    const val scopeSheetCaption = "Homes in view · dates · lists"
    const val scopeSheetTitle = "Which homes are in view"
    const val toolTrips = "Trips"
    /**
     * Carries {count} with the plural noun only, and Bobby has no singular form for it, the same
     * as scopeCount.
     */
    const val toolTripsCount = "{count} planned"
  }

  /**
   * Strings for composing, viewing and removing calendar events, choosing attendees and calendars,
   * and the read-only and shared-calendar cases.
   */
  object Calendar {
    const val composeAddTitle = "New event"
    const val composeEditTitle = "Change event"
    const val fieldTitle = "What is it"
    const val fieldStarts = "Starts"
    const val fieldEnds = "Ends"
    const val fieldLocation = "Where"
    const val fieldNotes = "Notes"
    const val composeCancel = "Cancel"
    const val composeAdd = "Put it on the calendar"
    const val composeSave = "Save the change"
    const val whenSection = "When"
    const val whereSection = "Where"
    const val noWhere = "No place written down."
    const val notesSection = "Notes"
    const val noNotes = "Nothing written down."
    const val attendeesTitle = "Who is this for?"
    const val whoSection = "Who's going"
    const val attendeesNone = "No attendees"
    const val attendeePeople = "People"
    const val attendeeGroups = "Groups"
    const val attendeeGuest = "Guest name"
    const val attendeeAddGuest = "Add guest"
    const val attendeeRemove = "Remove"
    /**
     * The limit of 100 attendees is part of the text. Nothing in Copy counts attendees, so a
     * changed limit means editing this string.
     */
    const val attendeeLimit = "Choose up to 100 attendees."
    const val attendeeChoicesUnavailable = "Some people or groups could not be loaded."
    const val sharedReadOnly = "That calendar is shared from another household and is read-only here. Changes belong to the house that owns it."
    const val addEvent = "Add an event"
    const val noCalendarTitle = "This household has no calendar yet"
    const val noCalendarBody = "One is made the first time something is put on it. Ask {assistant} to add something and it will be here."
    const val addNeedsOneHomeTitle = "Adding an event needs one home in view"
    const val addNeedsOneHomeBody = "An event goes on one home's calendar. Narrow the scope to one home to add it."
    const val editEvent = "Change this event"
    const val removeEvent = "Take this off the calendar"
    /**
     * Carries both {household} and {assistant}. The text states that the server keeps the row, so
     * the assistant can put the event back.
     */
    const val removeHelp = "It comes off for everyone in {household}. The server keeps the row, so {assistant} can put it back."
    const val removeDone = "Taken off the calendar."
    const val removeFailed = "That did not come off. It is still on the calendar."
    const val saveDone = "On the calendar."
    const val saveFailed = "That did not save. Nothing on the calendar has changed."
    const val switchedInto = "Now in {household}."
    const val notFoundTitle = "That event is not on this household's calendar"
    const val notFoundBody = "It may have come off since this screen was drawn. Going back reloads the list."
    const val titleRequired = "An event needs something to call it."
    /**
     * A validation message paired with titleRequired above. fieldEndsHelp at the end of the group
     * marks the end time as optional.
     */
    const val endsBeforeStarts = "An event cannot end before it starts."
    /**
     * A single long value that explains why events made here carry a time and what happens to an
     * all-day event that already exists.
     */
    const val allDayUnwritable = "Events made here have a time, because nothing reports which timezone this household keeps. An all-day event already on the calendar still shows, and changing it here leaves it all-day."
    const val pickCalendar = "Which calendar"
    const val pickCalendarHelp = "This household keeps more than one."
    const val whichSection = "Which calendar"
    /**
     * Carries {household}. Unlike sharedReadOnly above, it has no token-free form.
     */
    const val sharedCalendarMark = "Shared from {household}"
    const val readOnlyTitle = "Changing the calendar is not yours to do here"
    const val readOnlyBody = "Seeing what is on belongs to everyone in the household. Adding, moving and removing belongs to whoever manages it."
    const val whoUnavailable = "Who is going is not reported for this event."
    /**
     * Declared last, but it is help text for fieldEnds. The order of declarations has no effect on
     * const values.
     */
    const val fieldEndsHelp = "Optional. Leave it empty for an event with no end time."
  }

  /**
   * Strings for subscription links that let other calendar apps read this household's calendar:
   * the warnings shown once, the list of live links, and creating, sharing and deactivating them.
   */
  object CalendarSubscribe {
    const val open = "Subscribe from another app"
    const val title = "Subscribe from another app"
    const val shownOnceTitle = "You won't see this link again"
    /**
     * Says the link is shown only once and that only a fingerprint is kept. listBody below repeats
     * that each link was shown once.
     */
    const val shownOnceBody = "Only a fingerprint of it is kept. Copy it or share it now. If it is lost, make a new link and deactivate this one."
    const val intro = "{household}'s calendar, inside Apple Calendar, Google Calendar, Outlook or any app that takes a subscription link."
    const val keyTitle = "Each link is a key"
    const val keyBody = "Anyone holding a link can read this calendar until that link is deactivated. Treat it like a password: never paste it into a group chat or a shared document."
    const val refreshTitle = "The other app decides when it refreshes"
    /**
     * Refers to named outside calendar apps by name inside the sentence. The text is all there is;
     * nothing else here reads those names.
     */
    const val refreshBody = "Apple Calendar polls on the interval you pick. Google Calendar can take hours and ignores what this end asks for. A change here appears there when that app next looks."
    const val oneWayTitle = "It is one-way, always"
    const val oneWayBody = "Changes made in the other app never come back here. Move an event there and this household has not seen it move."
    const val providerTitle = "Subscribing sends this calendar out of the house"
    const val providerBody = "The app you subscribe with fetches this calendar's event titles, times and places through its provider: Apple, Google, Microsoft or whoever runs it. That is your choice to make, and deactivating the link stops it."
    const val webcalLabel = "Opens the calendar app"
    const val httpsLabel = "Paste into any app"
    const val copy = "Copy"
    const val copied = "Copied."
    const val done = "Done"
    const val listTitle = "Links"
    const val listBody = "Each link was shown once, when it was made. Here is what each one is for, when it was made, and when an app last read it, to the hour."
    const val newLink = "New link"
    const val share = "Share the link"
    const val deactivate = "Deactivate"
    const val labelField = "What is this link for?"
    /**
     * The inner quotation marks are escaped as \" so they stay inside the Kotlin string. The
     * result is a sentence with a quoted example name.
     */
    const val labelHint = "Optional. A name like \"Work laptop\" helps you tell links apart later. Only people who manage this calendar see it."
    const val labelPlaceholder = "No name"
    const val create = "Make the link"
    const val cancel = "Cancel"
    const val deactivated = "That link has stopped working. The others still work."
    const val failed = "That did not go through. Nothing about the links changed."
    /**
     * The {limit} token is the number of live links a calendar can hold. The figure itself is not
     * written into the text.
     */
    const val atLimit = "This calendar has {limit} live links, the most it can hold. Deactivate one to make another."
    const val neverUsed = "No app has read it yet"
    /**
     * The {label} token sits inside escaped quotation marks, so the link's name is shown quoted in
     * the dialog title.
     */
    const val confirmTitle = "Deactivate \"{label}\"?"
    const val confirmBody = "Every app subscribed with this link stops updating at its next refresh. The other links keep working. This cannot be undone."
    const val confirmDeactivate = "Deactivate the link"
    const val keep = "Keep it"
    const val unavailableTitle = "Subscription links are not on this server"
    const val unavailableBody = "This build can make them and the server it is pointed at has no route for them. Nothing is missing from the app."
    const val refusedTitle = "Publishing this calendar is not yours to do here"
    const val refusedBody = "Handing this household's calendar out belongs to whoever manages it. Seeing what is on it here is still yours."
    const val noneTitle = "No subscription links"
    const val noneBody = "Nothing outside this household can read this calendar. Make one link for each app or person, so each can be stopped on its own."
    const val unnamed = "Unnamed link"
    /**
     * The ellipsis is the single character U+2026, written directly before {hint} with no space in
     * between.
     */
    const val endsIn = "Ends in …{hint}"
    /**
     * The longer form of made, with {name} added. Both carry {date}.
     */
    const val madeBy = "Made {date} by {name}"
    const val made = "Made {date}"
    const val lastUsed = "Last read by an app {date}"
  }

  /**
   * Strings for actions on a single chat message: copy, edit, delete, retry, report, and the
   * reasons a retry may be refused.
   */
  object ChatActions {
    const val actions = "Message actions"
    const val more = "More actions for this message"
    const val copy = "Copy message"
    const val copied = "Message copied."
    const val edit = "Edit message"
    const val edited = "Edited"
    /**
     * Shown for an edit that was followed by a regenerated answer. It joins two words with a
     * middle dot, next to edited above, which has only one.
     */
    const val regenerated = "Edited · regenerated"
    const val save = "Save changes"
    const val cancel = "Cancel"
    const val remove = "Delete message"
    const val removeConfirm = "Delete this message for everyone in this chat?"
    const val check = "Check answer status"
    const val retry = "Retry answer"
    const val retryAnswering = "Wait for the current answer to finish, then try again."
    /**
     * retryAnswering, retryNotLatest, retryActed and retryNotYours each state one condition under
     * which a retry is refused.
     */
    const val retryNotLatest = "Only the latest answer can be retried. Reply to it, or start a thread from it, to take it somewhere else."
    const val retryActed = "This answer already changed something. Undo that first."
    const val retryNotYours = "Only the person who asked, or a manager, can retry this answer."
    const val conflict = "This message changed or is still being answered. Refresh and try again."
    const val report = "Report response"
    /**
     * inaccurate, offensive, unsafe and other are the labels of the report choices. reported on
     * the next block is the acknowledgement.
     */
    const val inaccurate = "Inaccurate response"
    const val offensive = "Offensive language"
    const val unsafe = "Unsafe content"
    const val other = "Other concern"
    const val reported = "Report received. Thank you."
    /**
     * A generic failure message. conflict above covers the specific case of a message that changed
     * or is still being answered.
     */
    const val error = "Could not complete this action. Try again."
  }

  /**
   * Strings for cards drawn inside chat messages: maps of places and routes, events, lists and
   * trips.
   */
  object ChatCards {
    const val routeMapOne = "Route with {count} stop"
    /**
     * The plural half of the pair that routeMap below chooses from. The function repeats this text
     * rather than reading it.
     */
    const val routeMapOther = "Route with {count} stops"
    const val placeMap = "Map of {name}"
    const val placesMap = "Map of {count} places"
    const val mapLoading = "Loading the map"
    const val mapUnavailable = "The map is not available right now. The places are listed below."
    const val openInMaps = "Open in Maps"
    const val stopNumber = "Stop {n}"
    const val optionalStop = "optional"
    const val noPoint = "not on the map"
    const val allDay = "All day"
    const val openEvent = "Open event"
    const val sharedList = "Shared with this home"
    const val openList = "Open list"
    const val openTrip = "Open trip"
    /**
     * Two tokens, {start} and {end}, joined by the word "to".
     */
    const val tripDates = "{start} to {end}"
    const val sharedLocationNote = "No map for places found from where you are, so your position stays off the record."
    const val openItems = "{count} to do"
    const val openItemsNone = "Nothing left to do"
    /**
     * openItems, openItemsNone and openItemsOne form three cases (some, none, one) for open items.
     * ChatCards has no helper for them, so the choice by count is made where they are read.
     */
    const val openItemsOne = "1 to do"

    /**
     * Picks the singular template only when count is exactly 1, so 0, 2 and negative counts all
     * take the plural, then replaces every {count} with shown. shown defaults to the plain decimal
     * text of count but can be passed preformatted. routeMap(1) gives "Route with 1 stop",
     * routeMap(4) gives "Route with 4 stops", and routeMap(1200, "1,200") gives "Route with 1,200
     * stops". The plural choice always follows count, never shown. The templates are written out
     * again here instead of reading routeMapOne and routeMapOther, so they match only while both
     * places are edited together.
     */
    fun routeMap(count: Int, shown: String = count.toString()) =
      (if (count == 1) "Route with {count} stop"
        else "Route with {count} stops").replace("{count}", shown)
  }

  /**
   * Strings for pictures, GIFs and emoji in chat: searching for and staging a GIF, previewing and
   * playing it, the privacy notes, and picture loading states.
   */
  object ChatMedia {
    const val attach = "Attach a photo or file"
    const val emoji = "Emoji"
    const val gif = "GIF"
    const val gifButton = "Add a GIF"
    const val close = "Close"
    const val searchPlaceholder = "Search GIPHY"
    const val search = "Search"
    const val noResults = "No GIFs found."
    const val cancel = "Cancel"
    /**
     * Holds the same text as gifLoading, and unavailable below matches gifUnavailable. Each pair
     * is two constants, so changing one does not change the other.
     */
    const val loading = "Loading GIF…"
    const val unavailable = "This GIF cannot be previewed. Try a smaller GIF."
    const val open = "Open attachment"
    const val share = "Share"
    const val play = "Play GIF"
    const val pause = "Pause GIF"
    const val gifOpen = "Opens the GIF larger"
    const val select = "Use GIF"
    const val gifLoading = "Loading GIF…"
    const val gifUnavailable = "This GIF cannot be previewed. Try a smaller GIF."
    /**
     * Contains a typographic apostrophe (’). A text comparison against this value must use that
     * character.
     */
    const val gifNotSent = "That GIF can’t be sent from here. Try another one."
    const val viaGiphy = "via GIPHY"
    const val poweredBy = "Powered by GIPHY"
    const val notConfigured = "GIF search is not available in this build."
    const val gifStaged = "GIF ready to send"
    const val gifPreview = "GIF preview"
    const val gifRemove = "Remove the GIF"
    const val searchPrivacy = "Only your search words are sent to GIPHY when you press Search."
    /**
     * Privacy note for sending a GIF. searchPrivacy above covers the search step, and this covers
     * what happens after a GIF is sent.
     */
    const val embedPrivacy = "A GIF you send plays from GIPHY, so GIPHY sees the internet address of every device that shows it."
    const val pictureLoading = "Loading picture…"
    const val pictureUnavailable = "This picture could not be loaded."
    const val picture = "Picture"
    const val pictureOpen = "Opens the picture full screen"
    const val loadFailed = "Could not load this attachment."
    /**
     * Carries {name} after a comma. picture above is the form with no name.
     */
    const val pictureNamed = "Picture, {name}"
  }

  /**
   * Shared strings for confirming a deletion. They cover a simple yes/no dialog and a form where
   * the user types a word to confirm.
   */
  object Common {
    const val confirmDeleteQuestion = "Delete?"
    const val confirmDeleteAction = "Delete"
    const val confirmDeleteCancel = "Cancel"
    const val typeDeleteTitle = "Confirm deletion"
    /**
     * Holds the same text as Destructive.typeDelete but repeats it literally rather than
     * referencing it, so an edit there does not change this hint.
     */
    const val typeDeleteHint = "Type delete to confirm"
    /**
     * Defined by reference to Destructive.deleteWord, so both names yield the same value and the
     * compiler inlines that text wherever this constant is used. Declaring Destructive after
     * Common is allowed, because const references resolve across the whole object.
     */
    const val typeDeleteConfirmation = Copy.Destructive.deleteWord
  }

  /**
   * Strings for a single preference that asks the assistant to avoid strong language. The help
   * text limits what it claims to cover.
   */
  object ContentSafety {
    const val title = "Avoid strong language"
    const val help = "Ask the assistant to avoid strong language and mask common English profanity in its replies. This does not filter every kind of harmful content."
    const val error = "Could not load or save this preference. Try again."
    const val retry = "Try again"
  }

  /**
   * Strings for a conversation screen: the composer, sending and answer states, the line that says
   * how the assistant takes part in a thread, the member counts and who is present.
   */
  object Conversation {
    const val you = "You"
    const val unknownAuthor = "Someone in this household"
    const val emptyTitle = "Nothing said here yet"
    const val emptyBody = "Say something, or ask {assistant}. Everyone in this thread sees both."
    /**
     * composerHint, composerHintMentioned and composerHintOut cover three ways the assistant can
     * take part in a thread. They match the three provenance lines further down.
     */
    const val composerHint = "Message, or ask {assistant}"
    const val composerHintMentioned = "Message, or @{assistant} to ask"
    const val composerHintOut = "Message. {assistant} does not read this thread."
    const val send = "Send"
    const val working = "Working on it."
    const val responding = "{assistant} is responding."
    const val reconnecting = "The connection dropped. Picking the answer back up."
    const val sendFailed = "That message did not send."
    const val answerFailed = "That answer stopped before it finished."
    const val structureTitle = "A shape {assistant} hands back lands here"
    const val structureSub = "Anything with rows in it gets a way to put it into the household."
    const val commit = "Add these to the household"
    const val commitUnavailable = "Committing a shape is not built yet"
    const val traceStep = "What {assistant} reached for, step by step"
    /**
     * Lowercase, one word, with no period, unlike the sentence-style values around it.
     */
    const val traceTool = "stream"
    const val stepDone = "Done"
    const val stepRunning = "Running"
    /**
     * provenance, provenanceOut, provenanceMentioned and provenanceSafeMode are alternatives.
     * provenanceMentioned names the token twice, once in the @-mention.
     */
    const val provenance = "{assistant} answers from your box"
    const val provenanceOut = "{assistant} is out of this thread. Nothing here reaches the model."
    const val provenanceMentioned = "{assistant} answers from your box, and only when someone types @{assistant}"
    const val provenanceSafeMode = "{assistant} answers from your box, in safe mode."
    const val openAccess = "Thread access"
    const val back = "Back to threads"
    /**
     * A token-free sentence that reads differently from otherMembers(1), which gives "1 other
     * member". The choice between them is made where they are used.
     */
    const val oneOtherMember = "One other member"
    const val presenceUnavailable = "Who is looking at this thread right now is not reported. This counts who is in it."
    const val expandComposer = "Expand message box"
    const val collapseComposer = "Collapse message box"
    const val raise = "Ask {assistant} privately"
    const val absentTitle = "This thread is not here"
    const val absentBody = "It may have been deleted, or it may be private to people you are not among."
    const val unavailableTitle = "The server has no messages yet"
    const val unavailableBody = "The server has no route for messages yet."
    /**
     * Uses "his" for the assistant, in line with the pronoun used elsewhere in Copy.
     */
    const val answerUnavailable = "{assistant} answers on a connection this server does not carry yet. What you send is saved and everyone in the thread sees it; his reply is not collected."
    const val hereNow = "{names} here now"
    const val commitUnderConstruction = "Under construction. {assistant} produced this, and there is no route yet that commits it."
    const val membersCountOne = "{count} member"
    const val membersCountOther = "{count} members"
    const val otherMembersOne = "{count} other member"
    /**
     * The plural half of the otherMembers pair. The helper below repeats this text rather than
     * reading it.
     */
    const val otherMembersOther = "{count} other members"

    /**
     * Returns the singular template only for a count of exactly 1 and the plural for every other
     * value, then puts shown in place of {count}. membersCount(1) gives "1 member",
     * membersCount(0) gives "0 members", and membersCount(5, "five") gives "five members". The two
     * templates repeat the text of membersCountOne and membersCountOther rather than reading them.
     */
    fun membersCount(count: Int, shown: String = count.toString()) =
      (if (count == 1) "{count} member"
        else "{count} members").replace("{count}", shown)

    /**
     * Works the same way as membersCount: otherMembers(1) gives "1 other member" and
     * otherMembers(3) gives "3 other members". shown changes only the number text, never which
     * template is chosen.
     */
    fun otherMembers(count: Int, shown: String = count.toString()) =
      (if (count == 1) "{count} other member"
        else "{count} other members").replace("{count}", shown)
  }

  /**
   * Strings for the screen that shows the last recorded crash and lets the user copy or clear it.
   */
  object Crash {
    const val title = "Crash report"
    const val recordedRow = "A crash was recorded"
    const val recordedHelp = "The app stopped unexpectedly last time. See what it said."
    const val emptyBody = "No crash is recorded. If the app stops unexpectedly, what it said will be here the next time it opens."
    /**
     * States that the report stays on the phone and is not sent anywhere.
     */
    const val keptHere = "This report stays on this phone. Nothing is sent anywhere."
    const val copyAction = "Copy report"
    const val clearAction = "Clear report"
    const val copied = "Copied"
  }

  /**
   * Strings for the summary of where photos and assistant questions go. Each has a state for the
   * default provider, the household's own, and an own provider that is not yet verified.
   */
  object Destinations {
    const val title = "Where your data goes"
    const val lede = "Two things leave this house: copies of your photographs, and the questions you ask {assistant}. Each can go somewhere you own."
    const val photosTitle = "Photos and files"
    const val photosOperator = "Storage Zalvazo runs. Every household starts on it."
    const val photosOwn = "A bucket this household owns, checked by writing a file and reading it back."
    const val photosUnverified = "A bucket of yours is stored and has not passed its check, so nothing has moved."
    const val stateOperator = "Zalvazo's"
    const val stateYours = "Yours"
    /**
     * stateOperator, stateYours and stateUnverified are short badges, and stateHidden below is a
     * fourth badge for seats that may not see the details.
     */
    const val stateUnverified = "Not verified"
    const val questionsTitle = "Questions to {assistant}"
    const val questionsManaged = "Managed Model. Zalvazo chooses the model, runs it, and may change it."
    const val questionsOwn = "A provider you run, and it answered the last test question it was asked."
    /**
     * The unverified state for questions. Like photosUnverified, it says nothing moves until a
     * check passes.
     */
    const val questionsUnverified = "A provider you run. It is stored and has not answered a test question, so questions still go to Managed Model."
    const val hiddenTitle = "Whoever manages this household manages both."
    const val hiddenBody = "You can see which arrangement this household is on. The endpoints, bucket names and keys behind it are not shown to your seat."
    const val stateHidden = "Hidden"
    /**
     * Names the Creator and Managers, the same two labels found in Roles and WhoMayAsk.
     */
    const val whoTitle = "The Creator and Managers can change these."
    const val whoBody = "{assistant} cannot open either screen, and no tool takes an endpoint, a bucket name or a credential."
    const val photosLinkOperator = "Use storage you own"
    const val photosLinkOwn = "Your bucket"
    const val photosLinkHelp = "Cloudflare R2, Amazon S3, Backblaze B2, or MinIO on your own hardware."
    const val questionsLinkManaged = "Use a provider you run"
    const val questionsLinkOwn = "Your provider"
    /**
     * Describes the accepted endpoint by the request shape it speaks. Model.endpointHint says the
     * same thing in its own words.
     */
    const val questionsLinkHelp = "Any endpoint that speaks the OpenAI chat shape: a hosted provider, a proxy, or a box in this house."
  }

  /**
   * Strings for typed-word delete confirmation. Common reads deleteWord, so the word is defined
   * here.
   */
  object Destructive {
    /**
     * Holds the same text as Common.typeDeleteHint. That constant repeats the words rather than
     * referring to this one.
     */
    const val typeDelete = "Type delete to confirm"
    /**
     * The word the hints ask the user to type. The hints say "Type delete", in lower case, so this
     * value and those sentences have to change together. Common.typeDeleteConfirmation reads it
     * directly.
     */
    const val deleteWord = "delete"
  }

  /**
   * Strings for the on-device vision model: downloading, pausing and verifying it, the review of a
   * picture it read, and sending a photo to the household's hosted model instead.
   */
  object DeviceVision {
    const val title = "On-device vision"
    const val section = "This device"
    /**
     * A display name for the model, shown as written. It carries no token.
     */
    const val modelName = "Gemma 4 E4B"
    const val unavailable = "This device cannot run the local vision model."
    const val missing = "Model not downloaded"
    const val ready = "Ready on this device"
    const val download = "Download model"
    const val meteredTitle = "Use mobile data?"
    const val allowMetered = "Download on this connection"
    const val update = "Update model"
    const val retry = "Retry download"
    const val remove = "Remove model"
    const val version = "Version"
    const val size = "Size on disk"
    const val modelNotice = "The model downloads from Hugging Face. Its checksum is included in this app."
    const val wifiOnly = "Downloads use Wi-Fi or an unmetered connection by default."
    /**
     * The 3.66 GB size and the 8 GB free-space figure in spaceNeeded below are written as text.
     * Nothing in Copy computes either number.
     */
    const val meteredBody = "This model is a 3.66 GB download. Your network may charge for it."
    const val cancelAction = "Cancel"
    const val spaceNeeded = "Free at least 8 GB before downloading the model."
    const val failed = "The model could not be loaded. You can retry or ask your hosted model to read the picture."
    /**
     * The {code} token sits inside parentheses at the end of a sentence and is followed by further
     * text.
     */
    const val serverFailed = "The download server refused the request ({code}). Try again later."
    /**
     * A literal percent sign follows {percent}, so the value filled in must be the bare number.
     * The same holds for downloadingPercent and pausedPercent below.
     */
    const val networkFailed = "The connection dropped. Retry to continue from {percent}%."
    const val serverUnavailable = "The server could not read this photograph. This draft is only the text found on this phone."
    const val waitingForWifi = "Waiting for Wi-Fi to start the download."
    const val waitingToRetry = "The connection dropped. The download will try again shortly."
    const val verificationFailed = "The download did not match the verified model. Download it again."
    const val notificationChannel = "Model download"
    const val notificationTitle = "Downloading the on-device model"
    const val pause = "Pause download"
    const val resume = "Resume download"
    const val cancel = "Cancel download"
    const val paused = "Download paused"
    const val verifying = "Checking download"
    const val draftTitle = "Review the reading"
    const val reading = "Reading picture on this device…"
    const val scan = "Read picture on this device"
    const val total = "Total"
    const val kind = "Picture type"
    const val merchant = "Merchant"
    const val date = "Purchase date"
    const val amount = "Amount"
    const val currency = "Currency"
    const val itemDescription = "Item"
    const val quantity = "Quantity"
    const val removeItem = "Remove item"
    const val text = "Recognized text"
    const val readyToSend = "Draft ready. Send it with your message when you are ready."
    const val sendDraft = "Use this draft"
    const val useText = "Use recognized text"
    const val readLocally = "Read on this device"
    const val hostedTitle = "Send this photograph?"
    /**
     * The text uses typographic apostrophes (’), as do hostedBlocked and several values below.
     */
    const val hostedWarning = "This sends the photograph to your household’s configured model. If your household allows a fallback, Zalvazo’s model may read it instead."
    const val hostedSend = "Send photograph"
    const val hostedBlocked = "Your household’s model could not read this photograph, and fallback is turned off."
    const val rowHelp = "A model that reads photos on this phone, without sending them anywhere."
    const val items = "Items"
    const val deleteModelBody = "Delete the downloaded model from this device? You can download a fresh copy afterward."
    const val downloadingPercent = "Downloading model, {percent}%"
    const val pausedPercent = "Download paused at {percent}%"
    /**
     * A literal "GB" follows {size}, so the number filled in is read as gigabytes.
     */
    const val readySize = "Ready on this device, {size} GB"
    const val readOnPhone = "Read on this phone."
    const val readByHouseholdModel = "Read by your household’s own model."
    const val readByService = "Read by Zalvazo’s server."
    const val body = "Read photos on this device."
    /**
     * {codes} and {labels} in picturedLine below each follow a word and a colon, so each is the
     * tail of a short line.
     */
    const val codesLine = "Codes: {codes}"
    const val deleteFailed = "Could not delete the model. Wait for photo reading to finish and try again."
    const val deleteModel = "Delete downloaded model"
    const val downloadFailed = "The download did not finish. Try again to resume."
    const val downloading = "Downloading model"
    const val draftBody = "Check the reading before sending."
    const val fallbackBody = "You can send a photo to your household’s model instead."
    const val hostedRead = "Read by your household’s hosted model. The draft has not been sent to the conversation."
    const val invalidDraft = "The model did not return a usable reading. You can edit the recognized text or send the photograph to your hosted model."
    /**
     * nativeAppleIntelligence, nativeGeminiNano and nativeTextAndLabels are alternatives, one for
     * each kind of on-device reader. Each says which photos are read on the phone and which are
     * not.
     */
    const val nativeAppleIntelligence = "Photos are read on this phone with Apple Intelligence. This includes your backed-up photo library. What it can’t read goes to Zalvazo’s server."
    const val nativeGeminiNano = "Photos are read on this phone with Gemini Nano. This includes your backed-up photo library. What it can’t read goes to Zalvazo’s server."
    const val nativeTextAndLabels = "Photos in chat are read on this phone with on-device text recognition and image labels. Your backed-up photo library is read by Zalvazo’s server."
    const val notSent = "Ready to send. Photo stays on this device."
    const val picturedLine = "Pictured: {labels}"
    const val recheck = "Send photograph for another reading"
    /**
     * The last member of DeviceVision. It differs from deleteModelBody, which offers a fresh
     * download afterwards.
     */
    const val removeBody = "Remove the model from this device? Your household’s assistant and saved records stay available."
  }

  /**
   * Strings for dictation in the composer, together with the personal-space strings that sit in
   * the same group.
   */
  object Dictation {
    const val start = "Dictate"
    const val stop = "Stop dictation"
    const val listening = "Listening…"
    const val denied = "Allow microphone access in Settings to dictate."
    const val speechDenied = "Allow speech recognition in Settings to dictate."
    /**
     * Sent when on-device dictation cannot start. It points the user to device settings or to
     * typing.
     */
    const val unavailable = "On-device dictation is unavailable. Enable an installed speech language in your device settings, or keep typing."
    const val failed = "Dictation stopped. You can keep typing."
    /**
     * The personal-space name appears in personalTitle, home, openFailed, opening and noPersonal
     * as written text. Household.personalHelp also spells it out, so renaming it means changing
     * each string.
     */
    const val personalTitle = "My Personal Space"
    const val home = "Speak in My Personal Space"
    const val openFailed = "Could not open My Personal Space. Try again."
    const val opening = "Opening My Personal Space…"
    const val noPersonal = "My Personal Space is unavailable. Try again."
  }

  /**
   * Strings for the two separate erasure actions, forgetting the user and closing their login,
   * followed by the account-deletion strings.
   */
  object Erasure {
    const val title = "Clear your record"
    const val intro = "Two separate actions. Read what each one does before you choose."
    const val row = "Clear your record"
    const val rowHelp = "Make {assistant} forget you, or close your way in."
    const val forgetSection = "What {assistant} knows about you"
    const val forgetAction = "Make {assistant} forget me"
    const val forgetBody = "Your name, how you like to be spoken to, and everything you told {assistant} about yourself, including your address and date of birth."
    /**
     * forgetScope and forgetConfirmBody both say the action reaches every household the user has
     * been in. They are separate constants with overlapping wording.
     */
    const val forgetScope = "This reaches every household you have ever been in, including ones you have left."
    const val forgetConfirmTitle = "Make {assistant} forget you?"
    const val forgetConfirmBody = "This cannot be undone, and it reaches every household you have ever been in."
    const val forgetSurvives = "Your messages keep their place in a thread without their words, and what {assistant} did stays recorded without what was said."
    const val forgetStays = "Your place in the household stays, and so does safe mode."
    const val forgetConfirm = "Forget me"
    const val cancel = "Cancel"
    const val forgetDone = "{assistant} no longer knows anything about you personally."
    const val loginSection = "Your way in"
    const val loginAction = "Close my login"
    const val loginBody = "You will not be able to sign in again. Everything else about you stays exactly as it is."
    /**
     * States that closing a login does not clear what the assistant knows. The two actions
     * described in Erasure are independent of each other.
     */
    const val loginStays = "Closing your login does not clear what {assistant} knows. If you want both, do both."
    const val loginConfirmTitle = "Close your login?"
    const val loginConfirmBody = "You will be signed out and will not be able to sign in again. This cannot be undone."
    const val loginConfirm = "Close it"
    const val loginDone = "Your login is closed."
    const val deleteAccountAction = "Delete my account"
    const val deleteAccountTitle = "Delete account and personal data"
    const val deleteAccountBody = "Your access ends immediately. Your personal space, messages, and personal files are queued for deletion. Shared household contributions may remain without your identity. Transfer household management first if you are the last manager."
    /**
     * Covers a manager who must first hand over or close a household. deleteAccountBody also
     * mentions this in its last sentence.
     */
    const val deleteAccountManager = "Transfer household management or close that household before deleting your account."
    const val deleteAccountDone = "Your account has been deleted."
  }

  /**
   * Generic error strings shared across screens.
   */
  object Errors {
    const val unexpected = "Something went wrong. Try again."
    const val offline = "Cannot reach {assistant}. Check your connection."
    const val summaryOne = "One thing needs fixing"
    /**
     * Carries {count}, while summaryOne above is a token-free sentence. No helper chooses between
     * them.
     */
    const val summaryMany = "{count} things need fixing"
    const val loadTitle = "That did not load."
  }

  /**
   * Strings for marking lists as favorites.
   */
  object Favorites {
    const val title = "Favorite lists"
    const val failed = "The favorite did not change. Try again."
    const val remove = "Remove from favorites"
    const val add = "Add to favorites"
    const val empty = "Favorited lists show up here"
  }

  /**
   * Strings for sending a bug report or feature request, attaching screenshots to it, and the
   * sender's history of reports.
   */
  object Feedback {
    const val row = "Bug reports & feature requests"
    const val title = "Bug reports & feature requests"
    const val lede = "This goes to the people who make Zalvazo. It is not posted in any thread, and the assistant does not read it or answer it."
    const val failed = "This did not send. Your words are still here, so you can try again."
    const val retry = "Try again"
    const val sent = "Sent. It is in the list below."
    const val kindLabel = "What is this?"
    const val kindBug = "Bug"
    const val kindFeature = "Feature"
    const val bodyLabelBug = "What went wrong?"
    const val bodyLabelFeature = "What would you like?"
    const val bodyHintBug = "What you did, what you expected, and what happened instead."
    const val bodyHintFeature = "What you would like the app to do, and what it would help you with."
    const val deviceNote = "Includes app version and device model"
    const val send = "Send"
    const val sending = "Sending"
    const val historyTitle = "Your reports"
    const val historyEmpty = "Nothing sent yet."
    const val historyError = "Your reports could not be loaded."
    /**
     * statusNew through statusWontfix are display labels for report states. The state names they
     * stand for do not appear in Copy.
     */
    const val statusNew = "Received"
    const val statusTriaged = "Looked at"
    const val statusPlanned = "Planned"
    const val statusDone = "Done"
    const val statusWontfix = "Not planned"
    const val attach = "Add a screenshot"
    /**
     * The limit of four pictures is written as a word here and again in attachTooMany. {household}
     * is the only token.
     */
    const val attachHelp = "Optional. Up to four pictures, stored in {household} like any photo."
    const val attachTooMany = "Up to four pictures per report."
    const val attachUploading = "Uploading"
    const val attachFailed = "This picture did not upload. Remove it and try again."
    const val attachRemove = "Remove"
    const val rateLimited = "You have sent a lot of reports this hour. Try again later."
    /**
     * Lowercase and with no closing period, unlike the other messages in Feedback. It reads as a
     * fragment.
     */
    const val bodyMissing = "write a sentence or two first"
    const val rowHelp = "Tell the people who make the app what broke, or what you wish it did."
  }

  /**
   * Markers for form fields and the password visibility toggle.
   */
  object Field {
    const val required = "(required)"
    /**
     * A single asterisk. required above is the spelled-out form in parentheses.
     */
    const val requiredMark = "*"
    const val showPassword = "Show password"
    const val hidePassword = "Hide password"
  }

  /**
   * Strings for the forgotten-password flow.
   */
  object Forgot {
    const val link = "Forgot your password?"
    const val title = "Get back in"
    const val lede = "Give the address on the account. If it has one, a link to set a new password is on its way."
    const val emailLabel = "Email address"
    const val submit = "Send the link"
    const val back = "Back to sign in"
    const val sentTitle = "Check your email"
    /**
     * Says a link is sent only if the address has an account, without saying which. lede above
     * uses the same conditional wording.
     */
    const val sentBody = "If that address has an account, a reset link has been sent. Open it on any device, set a new password, then sign in here."
  }

  /**
   * Strings for starting a grocery-run plan as a conversation draft.
   */
  object GroceryRun {
    const val action = "Plan a grocery run"
    /**
     * The draft text placed into the conversation. help below says nothing is sent until the user
     * sends it.
     */
    const val draft = "Plan a grocery run for what is open on the grocery list, near me."
    const val help = "Opens a conversation with a draft asking for stores near you, in General unless a thread was chosen for this list. Nothing is sent until you send it."
    const val close = "Back to the list"
  }

  /**
   * Strings for group membership and the capability labels that describe what each group allows.
   */
  object Groups {
    const val title = "Groups"
    const val lede = "What somebody may ask for comes from the groups they are in. Moving a person between groups is how that changes."
    const val readOnlyTitle = "You cannot change groups here"
    const val readOnlyBody = "Changing who is in a group is held by the groups that manage this household. Somebody in one of those can make the change."
    const val membersNone = "Nobody is in this group."
    const val addRow = "Add somebody"
    const val removeRow = "Remove"
    /**
     * lastManager, lastCreator and cannotMoveSelf each state a condition under which a membership
     * change is refused.
     */
    const val lastManager = "Somebody has to be able to manage groups here. Put another person in a group that can, then take this one out."
    const val lastCreator = "The Creator group has to keep somebody in it. Add another person to it first, then take this one out."
    const val cannotMoveSelf = "Safe mode means you cannot change your own groups. Somebody who manages groups here can do it for you."
    const val holdsNothing = "This group allows nothing on its own."
    const val holdsManage = "People in this group can change groups, including this one."
    const val seeded = "Came with the household"
    /**
     * The cap… values are lowercase phrases with no closing period, the shape that fits after
     * "Allows:" in holds and holdsAndMore. Nothing in Copy joins them.
     */
    const val capListsRead = "see lists"
    const val capListsWrite = "change lists"
    const val capFoodManage = "manage recipes and meals"
    const val capReceiptsRead = "see receipts"
    const val capReceiptsWrite = "add receipts"
    const val capCalendarRead = "see the calendar"
    const val capCalendarManage = "change the calendar"
    const val capCalendarShare = "share a calendar with another house"
    const val capJournalRead = "read the journal"
    const val capJournalManage = "change the journal's settings"
    const val capPeopleRead = "see who is here"
    const val capPeopleRemember = "record facts about people"
    const val capNotesReadOthers = "read notes about other people"
    const val capPeopleInvite = "invite people"
    const val capPlacesRead = "see addresses"
    const val capPlacesManage = "change addresses"
    const val capFilesRead = "read files and the web"
    const val capPhotosRead = "see photographs"
    const val capPhotosWrite = "add photographs"
    const val capPhotosDelete = "delete photographs"
    const val capModelManage = "change which model answers"
    const val capStorageManage = "change where files go"
    const val capDevicesControl = "control devices"
    const val capSkillsAuthor = "write skills"
    const val capCommsSend = "send email and text"
    const val capMoneySpend = "spend money"
    const val holds = "Allows: {what}."
    /**
     * Carries {what} and {count}. The number counts the extra items beyond those in {what}.
     */
    const val holdsAndMore = "Allows: {what}, and {count} more."
    /**
     * Another capability label like the cap… values above, declared after holds and holdsAndMore.
     * Declaration order has no effect on const values.
     */
    const val capListsShare = "share a list with another house"
  }

  /**
   * Strings for the home screen greeting, backup count and open-lists summary.
   */
  object Home {
    const val inHome = "In {home}"
    const val backedUpNone = "Nothing has been backed up from this device yet"
    /**
     * The only greeting without {name} is the morning one. Home has no afternoon or evening form
     * that lacks a name.
     */
    const val greetingNoName = "Morning."
    const val greetingMorning = "Morning, {name}."
    const val greetingAfternoon = "Afternoon, {name}."
    const val greetingEvening = "Evening, {name}."
    const val backedUpOne = "One file backed up"
    /**
     * The plural form with {count}. backedUpOne above is a token-free sentence and backedUpNone
     * covers zero, so there are three cases chosen where they are read.
     */
    const val backedUp = "{count} files backed up"
    const val radarOpen = "Open lists"
    /**
     * Joins three parts with middle dots and carries {lists} and {open}.
     */
    const val radarCounts = "Open lists · {lists} · {open} open"
  }

  /**
   * Strings for leaving or closing a household and for the members row.
   */
  object Household {
    const val title = "Household"
    const val personalHelp = "My Personal Space is private to your account."
    const val leave = "Leave this household"
    const val leaveConfirmTitle = "Leave {household}?"
    const val leaveConfirmBody = "You stop being part of this house. What you have said here stays, and so does what the household knows. This does not erase anything about you."
    const val leaveConfirm = "Leave"
    const val leaveCancel = "Stay"
    /**
     * Refers to the Creator group by name, in line with Groups.lastCreator.
     */
    const val leaveLastAdmin = "You are the only person in the Creator group. Add somebody else to it before you leave."
    const val leavingLegend = "Leaving"
    const val close = "Close this household"
    const val closeConfirmTitle = "Close {household}?"
    /**
     * States that closing cannot be undone and stops the household for every member. closeHelp
     * below says the same in shorter form.
     */
    const val closeConfirmBody = "It stops for every member. Nobody can open it or rejoin it afterwards, and it cannot be undone."
    const val closeConfirm = "Close it"
    const val closeLegend = "Stopping this household"
    const val closed = "Closed"
    const val closedHelp = "This household was closed. Nothing in it can be opened."
    const val closeHelp = "For every member. It stops being reachable and nobody can rejoin it."
    const val membersRow = "Members"
    const val membersRowHelp = "Who is in this house, and inviting somebody."
  }

  /**
   * Strings for the household address form and its save outcomes.
   */
  object HouseholdAddress {
    const val title = "Household address"
    /**
     * Says weather and nearby searches use this address and that the phone's location is shared
     * only by choice.
     */
    const val help = "Weather and nearby searches use this household address. Your phone location is shared only when you choose to share it."
    const val line1 = "Street address"
    const val line2 = "Apartment, suite, or unit"
    const val city = "City"
    const val region = "State or region"
    const val postalCode = "Postal code"
    const val country = "Country"
    const val save = "Save address"
    const val saved = "Household address saved."
    const val denied = "A household manager can update this address."
    const val error = "Could not save the household address. Try again."
  }

  /**
   * Strings for joining or creating a household and for the switcher that chooses which households
   * are active.
   */
  object Households {
    const val joinTitle = "Join with an invite code"
    const val joinRowTitle = "Join a household"
    const val joinRowHelp = "With an invite from someone inside it"
    const val joinLede = "Whoever invited you can find the code in Household settings."
    const val codeLabel = "Invite code"
    const val codeError = "That code was not accepted. Check it with whoever invited you."
    const val joinOk = "Joined."
    const val createTitle = "Create a household"
    const val createHelp = "You become its owner"
    const val createLede = "You become its owner and can invite the rest."
    const val nameLabel = "Household name"
    const val nameError = "Give the household a name."
    const val switchAction = "Switch household"
    const val switcherTitle = "Your households"
    /**
     * switcherLede and pickSeveral both describe the rest of the app following what is active or
     * ticked.
     */
    const val switcherLede = "You can belong to more than one. Everything else in the app follows whichever is active."
    const val selectAll = "All my households"
    const val selectAllHelp = "Everything you belong to, including any you join later."
    const val pickSeveral = "Tick more than one. Everything in the app follows what is ticked."
    const val joinHelp = "Paste the code from whoever invited you"
    const val joinSubmit = "Join household"
    const val createSubmit = "Create household"
    const val emptyTitle = "No households yet"
    const val emptyBody = "Create one, or join with a code from whoever invited you."
    const val allTitle = "All my households"
    const val allHelp = "Everything from every house you are in, in one place"
    /**
     * Carries {count} and {total}. With no helper, both numbers are filled by whoever reads it.
     */
    const val someSelected = "{count} of {total} households"
  }

  /**
   * Strings for the optional step where a new member introduces themselves.
   */
  object Introduce {
    const val title = "Introduce yourself"
    const val lede = "{assistant} addresses everyone by name. Everything here is optional, and you can change it later in Settings."
    const val save = "That's me"
    const val skip = "Skip for now"
    /**
     * Points to the path "Settings, then Your details". Those words match Settings.title and the
     * Your details labels in Profile and Settings.
     */
    const val skipHelp = "You can fill this in whenever. Settings, then Your details."
  }

  /**
   * Strings for the list of invitation codes a household has made, their states, and taking one
   * back.
   */
  object Invites {
    const val rowTitle = "Invitations"
    const val rowHelp = "Every code this household has made, and whether it still works"
    const val title = "Invitations"
    const val emptyTitle = "No invitations yet"
    const val emptyBody = "Every code this household makes will be listed here, with whether it still works."
    const val unavailableTitle = "Invitations are not on this server"
    const val unavailableBody = "This build can list them and the server it is pointed at has no route for them. Nothing is missing from the app."
    const val refusedTitle = "Invitations are not yours to see here"
    const val refusedBody = "Seeing which codes this household has made, and taking one back, belongs to whoever may invite people."
    /**
     * States that a code is shown only once, when it is made.
     */
    const val codeOnce = "A code is shown only when it is made. Nothing here can show one again. If a code was lost, take that invitation back and make another."
    const val groups = "Groups: {groups}"
    const val made = "Made {when}"
    const val stateOpen = "Still open"
    const val stateUsed = "Used"
    const val stateExpired = "Expired"
    /**
     * stateOpen, stateUsed, stateExpired and stateRevoked are the four state badges. revokedWhy,
     * expiredWhy and usedBy below give the matching explanations.
     */
    const val stateRevoked = "Taken back"
    const val revoke = "Take back"
    const val revokeTitle = "Take this invitation back?"
    const val revokeBody = "Anyone holding this code can no longer join with it. This cannot be undone; make a new invitation instead."
    const val revokeConfirm = "Take it back"
    const val revokeCancel = "Keep it"
    const val revokedWhy = "Anyone holding this code can no longer join with it. Make a new one if it is still needed."
    const val usedByGone = "Used by someone who has since left this household."
    const val forMinor = "For a child"
    const val forAdult = "For an adult"
    const val groupsNone = "No groups named."
    const val expiredWhy = "Ran out before anyone used it. Make a new one if it is still needed."
    /**
     * expires carries {when} for a code that is still open, and expired below carries it for one
     * that has run out.
     */
    const val expires = "Expires {when}"
    const val usedBy = "Used by {name}."
    const val expired = "Expired {when}"
  }

  /**
   * Strings for choosing the emoji shown beside a list's name, including the preset choices and
   * the value used when no icon is set.
   */
  object ListIcons {
    const val change = "Change icon"
    const val remove = "Remove icon"
    const val pickerTitle = "Choose an icon"
    const val pickerLede = "It shows beside the list’s name for everyone who can see the list."
    const val otherLabel = "Any emoji"
    const val otherHint = "Type or paste one emoji."
    const val otherAction = "Use this emoji"
    /**
     * Contains a typographic apostrophe (’), as do pickerLede and failed.
     */
    const val otherInvalid = "That isn’t one emoji. Use a single emoji, with no words."
    const val close = "Close"
    const val failed = "Couldn’t change the icon. Try again."
    const val choices = "\ud83d\uded2 \u2705 \u23f0 \ud83c\udfac \ud83e\uddf3 \ud83d\udcda \ud83c\udf81 \ud83c\udf73 \ud83c\udfe0 \ud83d\udc36 \ud83c\udf31 \ud83d\udc8a \ud83e\uddf9 \ud83c\udf89 \ud83d\udcdd \ud83d\udcd6"
    /**
     * Holds the same escaped value as RecipeBooks.iconFallback, written out separately, so the two
     * stay equal only while both are edited together.
     */
    const val fallback = "\ud83d\udcdd"
  }

  /**
   * Strings for list kinds and their fields, field types, creating and renaming lists, and
   * removing lists and fields.
   */
  object ListTypes {
    const val title = "Kinds of list"
    const val row = "Lists"
    const val lede = "Each kind says what its items carry. Add a field to a kind and every list of that kind gets it."
    const val fieldsTitle = "Fields"
    const val fieldsLede = "In the order they sit on a row. A field that came with the household stays."
    const val fieldsEmpty = "This kind carries no fields yet."
    /**
     * kindText through kindCheck are the display names of the field types. kindSelect is shown as
     * "Choice" and kindCheck as "Yes or no".
     */
    const val kindText = "Text"
    const val kindNumber = "Number"
    const val kindDate = "Date"
    const val kindMoney = "Money"
    const val kindPerson = "Person"
    const val kindPlace = "Place"
    const val kindSelect = "Choice"
    const val kindCheck = "Yes or no"
    const val kindLabel = "Kind"
    /**
     * A date pattern shown as a hint. Reminders.until uses the same pattern inside its own label.
     */
    const val dateHint = "YYYY-MM-DD"
    const val optionsLabel = "Choices"
    /**
     * Asks for one choice per line in the choices field.
     */
    const val optionsHint = "One per line."
    const val newTypeLabel = "New kind of list"
    const val newTypeHint = "A name for it, such as Freezer or Chores."
    const val newTypeAction = "Add kind"
    const val newTypeFailed = "That kind was not added."
    const val newFieldLabel = "Field name"
    const val newFieldHint = "What the field is called on a row, such as Category or Store."
    const val newFieldAction = "Add field"
    const val newFieldFailed = "That field was not added."
    const val empty = "No kinds of list here yet."
    const val seeded = "Came with the household"
    const val manageTitle = "This list"
    const val renameLabel = "Rename this list"
    const val removeList = "Remove this list"
    /**
     * A lowercase word with no period. privateMark and privateLabel below are capitalized labels.
     */
    const val withheld = "withheld"
    const val privateMark = "Private"
    const val removeField = "Remove"
    const val privateLabel = "Private"
    /**
     * States that the value is withheld while the field itself still shows.
     */
    const val privateHelp = "The value is withheld from readers outside this list. The field itself still shows."
    const val newListTitle = "New list"
    const val newListPickHome = "A list lives in one home. Pick which."
    const val newListLabel = "Title"
    const val newListHint = "What the list is for."
    const val newListKind = "Kind"
    const val newListAction = "Make the list"
    const val newListFailed = "That list was not made."
    const val renameAction = "Rename"
    const val removed = "This list has been removed."
    const val readOnly = "You can see how this household’s lists are shaped. Changing them is not part of your seat."
    const val renameFailed = "The list was not renamed."
    const val removeListFailed = "The list was not removed."
    const val removeListBody = "Everything on it goes with it."
    const val removeFieldFailed = "That field was not removed."
    const val removeFieldConfirm = "Remove field"
    /**
     * States that removing a field removes it from every item of that kind, and that adding it
     * back brings the values with it.
     */
    const val removeFieldBody = "It goes from every item of this kind. Adding it back brings the values with it."
    /**
     * The {field} token sits inside a question used as the title of the removal confirmation.
     */
    const val removeFieldTitle = "Remove {field}?"
  }

  /**
   * Strings for sharing the user's location once with a request, sharing it continuously with a
   * home, and the tracker that shows who is sharing.
   */
  object Location {
    const val row = "Location"
    const val rowHelp = "Share where you are with this home."
    const val shareYourLocation = "Share your location"
    const val question = "Add a question before sharing your location."
    const val requested = "{assistant} needs your current location to answer this request."
    const val home = "Home"
    const val privacy = "Shared only with your next request. Your household address stays unchanged."
    const val remove = "Remove location"
    const val locating = "Finding your location…"
    const val lockedByManager = "A Creator or Manager turned this on. Only a Creator or Manager can turn it off."
    const val ask = "Ask the assistant in this message to use your location."
    const val permissionNeeded = "Needs location permission"
    /**
     * Asks for location all the time with precise location on, to match the background sharing
     * described in disclosureBody.
     */
    const val permissionHelp = "Allow location all the time, with precise location on, so your location updates while Zalvazo is closed."
    const val openSettings = "Open Settings"
    const val failed = "Could not get your location. Try again."
    const val desktopUnavailable = "Use the mobile app to share your current location, or update this household’s address."
    const val disclosureTitle = "Share your location in the background?"
    /**
     * Carries {home} and states that only the latest spot is kept.
     */
    const val disclosureBody = "Zalvazo will send your location to {home} while you move, even when the app is closed, until you turn this off. Only the latest spot is kept."
    const val disclosureContinue = "Continue"
    const val disclosureCancel = "Not now"
    const val share = "Share my location"
    const val reviewFollowUp = "Review this follow-up, then send it to share your location once."
    const val followUp = "{assistant}, here’s my current location for that."
    const val expired = "Location expired. Share it again before sending."
    const val stale = "{assistant} replied before your location arrived. Share it again to send it with a new request."
    const val trackerTitle = "Locations"
    const val trackerCard = "Locations"
    const val trackerUnavailable = "This server doesn't show where everyone is yet."
    const val trackerEmpty = "Nobody in {home} is sharing their location."
    const val noSpotYet = "Sharing, no location yet"
    const val showEveryone = "Everyone"
    const val focusHint = "Shows this person on the map"
    const val managerTitle = "Location sharing"
    /**
     * Uses {name} twice and {home} once. Every occurrence is a literal token to be filled.
     */
    const val managerHelp = "Share {name}'s location with {home}. {name} will see that you turned it on."
    const val switchTitle = "Share my location with {home}"
    /**
     * The counted form. switchHelpOne and switchHelpOnePerson at the end of Location are two other
     * forms, one with no number and one with "1 person". The choice among the three is made where
     * they are read.
     */
    const val switchHelp = "Everyone in {home} can see where you are ({count} people). {assistant} can tell them."
    const val lockedBy = "Turned on by {name}. Only a Creator or Manager can turn this off."
    const val saveFailed = "That didn't save. The switch shows what the home has now."
    /**
     * A literal "m" follows {meters}, and kmFromHome below puts a literal "km" after {km}.
     */
    const val ready = "Current location · accurate to {meters} m"
    const val updated = "Updated {when}"
    const val lastSeen = "Last seen {when}"
    const val kmFromHome = "{km} km from home"
    const val captured = "Captured {time}"
    const val denied = "Allow location access in Settings to share your location."
    const val switchHelpOne = "Everyone in {home} can see where you are. {assistant} can tell them."
    /**
     * The singular counterpart of switchHelp, with "1 person" written out rather than a token.
     */
    const val switchHelpOnePerson = "Everyone in {home} can see where you are (1 person). {assistant} can tell them."
  }

  /**
   * Strings for the members screen, invitations by code and by email, and what the assistant
   * remembers about members and others.
   */
  object Members {
    const val title = "Members"
    const val emptyTitle = "No one else yet"
    const val emptyBody = "Create an invite and share it with whoever should be here."
    const val invite = "Create an invite"
    const val inviteHint = "Share this with one person. It works once."
    const val ownershipTitle = "Ownership"
    const val transfer = "Hand ownership over"
    const val transferUnavailable = "Handing ownership over is not available yet."
    const val unnamed = "Someone in this household"
    const val personRow = "What {assistant} remembers about them"
    const val rememberedTitle = "Remembered"
    const val rememberedEmpty = "{assistant} hasn't been told anything about {name} yet."
    const val rememberAdd = "Remember something"
    const val rememberField = "Something {assistant} should know about {name}"
    const val rememberSave = "Remember"
    const val rememberCancel = "Cancel"
    const val factRemove = "Remove"
    const val factSaveFailed = "That didn't save. The list shows what {assistant} remembers now."
    /**
     * Uses {name} twice and {assistant} once. It says remembered facts are erased if the person
     * asks to be forgotten.
     */
    const val forgetNote = "If {name} asks to be forgotten, everything here is erased: the words and who they were about. Things {name} told {assistant} about other people stay, without saying who told them."
    const val othersRow = "Others {assistant} knows about"
    const val othersRowHelp = "People who aren't in this home, and things."
    const val othersEmpty = "{assistant} hasn't been told about anyone or anything else yet."
    const val othersPeople = "People"
    const val othersNotMember = "Not in this home"
    const val othersThings = "Things"
    const val othersThingsUnavailable = "This server doesn't list remembered things yet."
    const val emailInviteHelp = "Zalvazo emails them a code to join {home}. The code works once."
    /**
     * Carries {email} and {home}.
     */
    const val emailInviteSent = "Sent to {email}. They join {home} when they sign up with the code in the email."
    const val emailInviteFailed = "That didn't send. Check the address and try again."
    const val emailInviteField = "Their email address"
    /**
     * States a daily limit without giving a number.
     */
    const val emailInviteLimited = "That's as many invitations as can go out today. Try again tomorrow."
    const val emailInviteNotAllowed = "Your seat in this home can't invite people."
    const val emailInviteSend = "Send invitation"
    const val emailInviteTitle = "Invite by email"
  }

  /**
   * Strings for choosing which model answers the household: the managed default, a provider the
   * household runs, and the steps that test and save one.
   */
  object Model {
    const val title = "How {assistant} answers"
    const val lede = "A household may point {assistant} at a model it pays for instead of the one Zalvazo runs."
    const val choiceLabel = "Which model answers"
    const val managedTitle = "Managed Model"
    const val managedHelp = "The default. Zalvazo chooses the model, runs it, and may change it."
    const val ownTitle = "A provider you run"
    const val ownHelp = "An endpoint you control and a key you pay for."
    const val openFromDayOne = "Both options are open on every plan from the first day."
    const val failoverLabel = "If it stops answering"
    const val noFallbackTitle = "Nothing falls back to ours."
    /**
     * Escaped quotation marks put the assistant's reply, "not right now", in quotes inside the
     * value.
     */
    const val noFallbackBody = "A question your provider cannot answer is not asked anywhere else. {assistant} says \"not right now\" and waits."
    const val fallbackUnavailable = "Turning a fallback on is not built yet. Until it is, there is no fallback at all, and nothing leaves quietly."
    const val readOnlyTitle = "This is not yours to change here"
    const val readOnlyBody = "Pointing this household at a model it pays for belongs to whoever manages it. Reading what is answering today needs the same permission, so it is not shown here."
    const val managedRunningTitle = "Zalvazo keeps this one running."
    const val managedRunningBody = "You are on Managed Model. When it is unavailable, {assistant} says so and waits."
    const val compatibleTitle = "OpenAI-compatible endpoints."
    const val compatibleBody = "If it speaks the OpenAI chat shape, {assistant} can talk to it, whoever runs it."
    const val endpointLabel = "Endpoint"
    const val endpointHint = "Anything that speaks the OpenAI chat completions shape. A hosted provider, a proxy you run, or a machine in this house."
    const val modelLabel = "Model name"
    const val modelHint = "Exactly as that endpoint spells it. Zalvazo does not translate names between providers."
    const val keyLabel = "API key"
    const val keyStored = "Stored, and cannot be shown"
    const val keyHint = "Sealed on the way in and never shown again. If you lose it, replace it."
    const val save = "Send a test question and save"
    const val endpointUrl = "The endpoint has to be a full address, starting with http:// or https://"
    const val fieldMissing = "This one is needed before a test question can be sent."
    const val keyMissing = "The key is needed before a test question can be sent."
    const val keyNote = "The key was written once and is never read back. {assistant} never receives it."
    const val whereLabel = "Where the questions go"
    const val storageDiffersTitle = "Storage does not work this way."
    /**
     * Contrasts storage with model questions: the text says a photograph falls back to default
     * storage, but a question does not.
     */
    const val storageDiffersBody = "If your bucket is unreachable, the copy goes to Zalvazo's storage and the photograph is still safe. A question is never sent anywhere you did not choose."
    const val verifyingTitle = "Asking it one question"
    const val verifyingBody = "One short question goes to the endpoint you typed. Nothing switches over until an answer comes back."
    const val verifiedTitle = "It answered."
    const val verifiedBody = "One question was sent and an answer came back."
    const val verifiedAtLabel = "Answered"
    const val storedTitle = "Stored, and not yet proved."
    const val storedBody = "The endpoint and the name are saved. Until a test question comes back, questions keep going to Managed Model."
    const val failedTitle = "The test question went unanswered."
    const val failedNote = "Your details were kept, so correct the field that is wrong. Nothing has switched over, and questions still go where they did before."
    const val lastTestLabel = "Last test question"
    const val disconnect = "Go back to Managed Model"
    const val disconnectNote = "Questions go to Managed Model again from that moment. The key is removed. A record that this household once had its own provider is kept."
    const val retry = "Ask it again"
    const val replace = "Replace these details"
    /**
     * Asks for the key again after a failed test. failedNote above says the other details were
     * kept.
     */
    const val keyAgain = "Enter the key again. It was not kept after the question went unanswered."
  }

  /**
   * Labels for the main navigation tabs.
   */
  object Nav {
    const val home = "Home"
    const val threads = "Threads"
    /**
     * Defined by reference to Assistant.markLabel, so this tab label is the {assistant} token
     * itself and shows no fixed words.
     */
    const val assistant = Copy.Assistant.markLabel
    const val settings = "Settings"
  }

  /**
   * Strings for choosing which homes are in view from the navigator.
   */
  object Navigator {
    const val none = "Select a home"
    const val scopeMixed = "Some homes in view"
    const val selectTitle = "Select a home"
    const val selectBody = "Nothing loads until at least one home is in view."
    const val createRow = "Create a home"
    const val joinRow = "Join a home"
    const val selectAction = "Choose homes"
    /**
     * Carries {count} and {home}.
     */
    const val unread = "{count} unread in {home}"
  }

  /**
   * Strings for push notification preferences, quiet hours and this device's registration.
   */
  object Notifications {
    const val title = "Notifications"
    const val enabled = "Allow pushes for this household"
    const val enableHelp = "Lets Zalvazo ask this phone for permission to show notifications."
    const val desktop = "Desktop notifications arrive while Zalvazo is running."
    const val reminders = "Reminders"
    const val messages = "New messages"
    const val previews = "Show message previews"
    const val previewsHelp = "Pushes show who wrote and what they said. Off, they name only the thread."
    const val invites = "Invitations"
    const val quiet = "Quiet hours"
    /**
     * start and end show the expected time format in parentheses. invalidTime below allows both to
     * be left blank.
     */
    const val start = "Start (HH:MM)"
    const val end = "End (HH:MM)"
    const val quietHelp = "Pushes wait until quiet hours end, unless a reminder is set to come through them."
    const val save = "Save preferences"
    const val saved = "Preferences saved."
    /**
     * Accepts valid times or both left blank. Filling in only one of the two is not listed as
     * allowed.
     */
    const val invalidTime = "Enter valid start and end times, or leave both blank."
    const val permission = "Enable notifications on this device"
    const val unavailable = "Push delivery is not configured yet. Alerts still appear here."
    const val error = "Could not save notification preferences. Try again."
    const val denied = "Notifications are off in system settings. Alerts still appear here."
    const val deviceMissing = "Sign in again to register this device."
    const val ready = "This device is registered for notifications."
    const val registering = "Registering this device…"
    const val notRegistered = "This device is not registered for notifications yet."
    /**
     * A generic notification body with no tokens.
     */
    const val incoming = "You have a new alert."
  }

  /**
   * Strings for the notifications hub, which groups reminders, alerts and delivery settings.
   */
  object NotificationsHub {
    const val title = "Notifications"
    const val lede = "What is waiting for you, home by home."
    const val remindersRow = "Reminders"
    const val remindersNone = "Nothing scheduled."
    const val alertsRow = "Alerts"
    const val deliveryRow = "Delivery"
    const val deliveryHelp = "Pushes, quiet hours and this device."
  }

  /**
   * Strings for adding, listing and removing passkeys, signing in with one, and the reasons a
   * passkey can fail.
   */
  object Passkeys {
    const val title = "Sign-in"
    const val row = "Sign-in"
    const val rowHelp = "Passkeys let this phone sign you in with your face, fingerprint or screen lock."
    const val lede = "A passkey signs you in on this phone with your face, fingerprint or screen lock. Your password keeps working, and it is how you get back in if you lose a phone."
    const val add = "Add a passkey"
    const val remove = "Remove"
    const val removeQuestion = "Remove this passkey?"
    const val removeDetail = "The phone that holds it can no longer sign you in with it. Your password still works."
    const val signInButton = "Sign in with a passkey"
    const val offerTitle = "Add a passkey for faster sign-in?"
    const val offerBody = "Next time, sign in with your face, fingerprint or screen lock instead of your password. Your password keeps working."
    const val offerAccept = "Add a passkey"
    const val offerDecline = "Not now"
    const val emptyTitle = "No passkeys yet"
    const val emptyBody = "You sign in with your email and password. Add a passkey to skip typing them."
    const val lastUsed = "Last used {date}"
    const val neverUsed = "Not used yet"
    const val unavailable = "Passkeys aren't available on this phone."
    const val noneHere = "There's no passkey for Zalvazo on this phone. Sign in with your password."
    const val notAdded = "That passkey couldn't be added. Try again."
    /**
     * Names the path "Settings → Sign-in" with an arrow character. The words match Settings.title
     * and this group's row, so renaming either leaves this instruction out of date.
     */
    const val notAccepted = "That passkey didn't work. Sign in with your password, then remove it in Settings → Sign-in and add it again."
    const val tooSlow = "That took too long. Try again."
    const val signInAgain = "Sign out and sign in again, then add your passkey."
    /**
     * The limit of 10 passkeys is part of the text only.
     */
    const val limit = "You already have 10 passkeys. Remove one first."
    const val alreadyHere = "This phone already has a passkey for your account."
    const val gone = "This passkey isn't on your account any more. Sign in with your password."
    const val loadFailed = "Your passkeys could not be loaded."
    const val retry = "Try again"
    const val ok = "OK"
  }

  /**
   * Strings for photo backup and the household library: backup settings, the run and its failures,
   * what the system shares, the library and viewer, albums and folders, and whether photos have
   * been read. It ends with two plural helpers.
   */
  object Photos {

    const val title = "Back up your photos"
    const val startBackup = "Start backing up"
    const val underConstruction = "Under construction. The design carries this and the server does not yet."
    const val wifiOnly = "Wi-Fi only"
    const val wifiOnlyHelp = "Nothing leaves on cellular data."
    const val chargingOnly = "Only while charging"
    const val chargingOnlyHelp = "Kinder to the battery, slower to catch up."
    const val photosSwitch = "Photos"
    const val photosSwitchHelp = "Originals kept byte for byte. Nothing is re-compressed on the way in."
    const val videoSwitch = "Videos"
    /**
     * States a proportion ("a tenth of the items") as text. Nothing in Copy computes it.
     */
    const val videoSwitchHelp = "A tenth of the items and most of the weight."
    const val destOffsiteTitle = "Then offsite"
    const val destOffsiteOwn = "To the storage this household owns."
    const val destOffsiteOperator = "To the operator's storage."
    const val runTitle = "Backing up"
    const val pausedLine = "Paused. Nothing is moving until you resume."
    const val sendingLine = "Sending now."
    const val nothingWaiting = "Nothing is waiting. Everything this phone shares is on the box."
    const val stillToSend = "still to send"
    /**
     * failedTitle and failedBody describe uploads that did not go up. failedBody carries {count}
     * and {assistant}.
     */
    const val failedTitle = "Some of these did not go up"
    const val retry = "Try these again"
    const val pause = "Pause backup"
    const val resume = "Resume backup"
    const val assetGone = "That photograph is not in the library any more."
    const val uploadFailed = "That upload did not finish. Nothing has changed in the library."
    const val alreadyBackedUp = "Already in the library."
    const val notOnThisDeviceTitle = "This phone does not hold this photograph"
    const val notOnThisDeviceBody = "It reached the library from another device, so there is nothing on this phone to remove. Deleting it from the library is still possible here."
    /**
     * declinedInTrash and declinedTombstoned further down are two reasons a photo is not sent
     * again.
     */
    const val declinedInTrash = "This one is in the household trash. Restore it there rather than sending it again."
    const val storageUnavailable = "Storage is not accepting uploads right now. Nothing has been lost; {assistant} will try again."
    const val noWriteTitle = "Adding photographs is not yours to do here"
    const val noWriteBody = "Putting a photograph into this household's library belongs to whoever manages it. You can see this screen and not send from it."
    /**
     * grantFull…, grantPartial… and grantNone… cover the three levels of library access the system
     * can grant. grantWiden, grantOpenSettings and grantKeep are the actions offered.
     */
    const val grantFullTitle = "This phone is sharing its whole library"
    const val grantFullBody = "Everything on this phone is visible to {assistant}. What belongs in the family library is still your choice."
    const val grantPartialTitle = "This phone is sharing part of its library"
    const val grantPartialBody = "The rest is outside what the system hands over. {assistant} cannot list or count it, so this is not a complete backup."
    const val grantNoneTitle = "This phone has not shared its library"
    const val grantNoneBody = "Nothing can be backed up until the system hands something over."
    const val grantWiden = "Let {assistant} see all the photos"
    const val grantOpenSettings = "Change what the system shares"
    const val grantKeep = "Keep sharing only what is picked"
    const val grantCannotWiden = "{assistant} can only see what the system hands it, and it cannot widen that itself."
    const val stripAllow = "Allow"
    /**
     * stripWaiting, stripRunning and stripStored each carry {count} with the plural noun only.
     * Photos has no singular form for them.
     */
    const val stripWaiting = "{count} waiting to go up"
    const val stripRunning = "Backing up. {count} left"
    const val stripStored = "{count} backed up from this phone"
    const val stripUpToDate = "Everything this phone shares is backed up"
    const val stripSettingsHelp = "Albums, videos, and what this phone sends"
    const val stripSettings = "Backup settings"
    const val stripCounting = "Counting what this phone has to send"
    const val stripNotShared = "This phone has not shared its photos"
    const val outOfReachBody = "{assistant} cannot list or count these. The figure is what the system reports withholding."
    const val removeFromDevice = "Remove from this phone"
    /**
     * The {size} token sits in the middle of a sentence and carries no unit of its own in the
     * text.
     */
    const val removeFromDeviceHelp = "Frees {size} here. The photo stays in the library and on your box, and this phone stops holding a copy."
    const val removeFromDeviceDone = "This phone no longer holds a copy. The photo is still in the library."
    const val removeFromDeviceFailed = "That did not record. The photo is unchanged, here and in the library."
    const val failedBody = "{count} stopped before they were committed. Nothing was lost on the phone, and {assistant} will try them again."
    const val libraryTitle = "Photos"
    /**
     * Separates two states, stored and read, which the text says finish at different times. The
     * state… badges further down follow the same split.
     */
    const val libraryHint = "Stored means the file is in this household's storage. Read means {assistant} has looked at it and can find it by what is in it. They finish at different times."
    const val thisComputerSection = "This computer"
    const val macSwitch = "Back up this computer too"
    const val macSwitchHelp = "Folders you choose are treated exactly like a phone's camera roll."
    const val whatSection = "What gets backed up"
    const val whereSection = "Where it goes"
    const val destBoxTitle = "Your box, first"
    const val lastRunsSection = "Last runs"
    const val libraryEmptyTitle = "No photographs here yet"
    const val libraryEmptyBody = "Nothing in this household has been backed up. Turn the backup on and what this phone shares starts arriving here, along with whatever the other phones in the house send."
    const val libraryFailed = "That did not load. Nothing in the library has changed."
    const val libraryMore = "Show more photographs"
    const val libraryRefusedTitle = "Seeing the library is not yours to do here"
    const val libraryRefusedBody = "Looking at this household's photographs belongs to whoever manages it."
    const val noBrowseCopy = "No small copy"
    const val noBrowseCopyHelp = "No smaller copy has been made for browsing. Open it to fetch the original."
    const val pictureUnavailable = "That picture did not load. It is still in the library."
    const val detailStoredDone = "On your box."
    const val detailStoredSending = "Sending from this phone now."
    const val detailStoredWaiting = "Waiting its turn."
    /**
     * detailReadByPhone, detailReadByServer, detailReadPending, detailReadFailed and
     * detailReadUnknown are the reading states shown in detail. They line up with stateRead,
     * stateNotRead, stateReadFailed and stateUnknown.
     */
    const val detailReadByPhone = "Read on a phone in this household, by the model on that phone."
    const val detailReadByServer = "Read by {assistant} on the server, because no phone had read it."
    const val detailReadPending = "Not read yet, so it cannot be found by what is in it."
    const val detailReadFailed = "{assistant} could not read this one. It is still stored, and it cannot be found by what is in it."
    const val detailReadUnknown = "Not reported by the server yet."
    const val detailVerbsSection = "Two different things"
    const val detailWhereSection = "Where it stands"
    const val detailFileSection = "The file"
    const val detailFileHelp = "kept exactly as the camera wrote it"
    const val deleteFromLibrary = "Delete from the library"
    const val deleteFromLibraryHelp = "Removes it for everyone in the household, from the box and the offsite copy."
    const val deleteConfirmTitle = "Delete for the whole household?"
    /**
     * Carries {household} and says a deleted photo sits in the trash before it is removed for
     * good.
     */
    const val deleteConfirmBody = "This removes it from the box and from the offsite copy, for everyone in {household}. It sits in the trash for a while and is then gone for good."
    const val deleteConfirm = "Yes, delete it for everyone"
    const val deleteCancel = "Keep it in the library"
    const val deleteFailed = "That did not delete. It is still in the library."
    const val deleteDone = "Moved to the trash."
    const val noDeleteTitle = "Deleting from the library is not yours to do here"
    const val noDeleteBody = "Removing a photograph for the whole household belongs to whoever manages it. Removing it from this phone is still yours."
    const val albumMoreFailed = "The next photos did not load."
    const val viewerVideoFailed = "That video did not load. It is still in the library."
    const val libraryCount = "{count} sent from this device"
    const val foldersTitle = "Folders"
    const val foldersRow = "Folders {assistant} backs up"
    const val foldersSection = "Folders {assistant} can see"
    const val foldersLede = "What reaches the family library"
    const val foldersEmptyTitle = "No folders to choose from"
    const val foldersEmptyBody = "A partial grant hands over photos without their folders. Select more photos to widen it."
    const val folderPick = "Choose folders"
    const val albumsTitle = "Albums"
    const val albumsRow = "Albums {assistant} backs up"
    const val albumsHint = "The system decides what this app may read. You decide what belongs in the family library."
    const val albumsSection = "Albums {assistant} can see"
    const val albumsLede = "What reaches the family library"
    const val albumsEmptyTitle = "No albums to choose from"
    const val albumsEmptyBody = "The system is handing over individual photos rather than albums. Widen the grant to choose by album."
    const val stateFailed = "Did not send"
    const val settingsRow = "Photos and backup"
    const val settingsRowHelp = "Every picture kept whole, in storage this household owns"
    const val albumCountOne = "{count} photo"
    /**
     * The plural half of the pair that albumCount below repeats literally.
     */
    const val albumCountOther = "{count} photos"
    const val albumEmptyBody = "Turn on backup on any phone here. Every picture it sends appears in this album, for everyone in the home."
    const val albumEmptyTitle = "No photos in this home yet"
    const val albumEnd = "That is every photo in this home."
    const val albumFailed = "The album did not load. Nothing in it has changed."
    const val albumLocked = "{assistant} does not back this one up, and there is no switch for it."
    const val albumNoHomeBody = "Photos belong to one home. Go back and pick the home whose album you want to see."
    const val albumNoHomeTitle = "No home chosen"
    /**
     * The albumOff… values are reasons shown for album kinds that are not backed up by default.
     * albumLocked above covers an album with no switch at all.
     */
    const val albumOffDownloads = "Saved from the web and from messages. Mostly not this family's photographs."
    const val albumOffHidden = "Hidden on purpose. {assistant} does not read it unless you move photos out."
    const val albumOffScreenshots = "Rarely something a household wants in the family library."
    const val albumOffShared = "Other people's photographs."
    const val albumOffTrash = "On their way out, so not backed up."
    const val albumRetry = "Try again"
    const val albumTileNoCopy = "No small copy yet"
    const val albumTilePhoto = "Photo, {date}"
    const val albumTileVideo = "Video, {duration}, {date}"
    const val albumTitle = "Photos"
    const val albumTurnOnBackup = "Turn on backup"
    /**
     * Carries {chosen} and {visible}. foldersChosen further down has the same shape for folders.
     */
    const val albumsChosen = "photos from {chosen} of {visible} albums you can see"
    const val albumsNotChosen = "{count} more are visible and staying on the phone, because you did not pick them."
    const val capturedUnknown = "No capture date"
    const val conditionsSection = "Conditions"
    const val declinedTombstoned = "This one was deleted for good. {assistant} will not put it back."
    const val desktopTitle = "Photos and backup"
    const val destBoxBody = "On your own hardware, in the house."
    const val deviceAndroid = "an Android phone"
    const val deviceIphone = "an iPhone"
    /**
     * deviceAndroid, deviceIphone and deviceOther are lowercase noun phrases with their own
     * article, the shape that fits after "From" in viewerFromDevice.
     */
    const val deviceOther = "another device"
    const val devicesSection = "What each device has sent"
    const val devicesUnavailableBody = "The server does not report other devices yet. This counts only what this computer sent."
    const val devicesUnavailableTitle = "What other devices sent is not on the wire yet"
    const val foldersChosen = "photos from {chosen} of {visible} folders on this phone"
    const val outOfReachTitleOne = "{count} photo is not shared by the system"
    /**
     * outOfReachTitleOne and outOfReachTitleOther are repeated inside outOfReachTitle below rather
     * than read from these constants.
     */
    const val outOfReachTitleOther = "{count} photos are not shared by the system"
    const val stateNotRead = "Not read"
    const val stateRead = "Read"
    const val stateReadFailed = "Could not be read"
    const val stateSending = "Sending"
    const val stateStored = "Stored"
    const val stateUnknown = "Not reported"
    const val stateWaiting = "Waiting"
    const val storedLine = "{count} already on the box."
    const val stripBackUp = "Back up now"
    const val trickleBody = "Uploads run fast while this screen is open and slowly when it is not. The system schedules them around battery and network."
    const val trickleTitle = "It trickles when the app is closed"
    const val understandingCoverageBody = "A photograph can be found by what is in it only once it has been read. A phone with the on-device model reads what it backs up, and the server reads the photos no phone has."
    /**
     * Carries {read} and {total}, so it holds two independent numbers. viewerPosition below
     * carries {index} and {count} in the same way.
     */
    const val understandingCoverageTitle = "{read} of {total} shown here have been read"
    const val understandingSection = "Understanding"
    const val understandingUnavailableBody = "The server does not report it yet."
    const val understandingUnavailableTitle = "Whether {assistant} has read these is not reported yet"
    const val viewerBackedUpBy = "Backed up by {name}"
    const val viewerBackedUpBySomeone = "Backed up by someone in this home"
    const val viewerBackedUpByUnknown = "Who backed this up was not recorded"
    const val viewerClose = "Close"
    const val viewerDetails = "Details"
    const val viewerFromDevice = "From {device}"
    const val viewerManage = "Delete, or remove from this phone"
    const val viewerOpenElsewhere = "Open in another app"
    const val viewerPlay = "Play video"
    const val viewerPosition = "{index} of {count}"
    const val viewerShare = "Share"
    const val viewerTaken = "Taken {date}"
    const val waitingMany = "photos waiting"
    /**
     * waitingMany and waitingOne hold only the words that follow a number, with no token, so the
     * number is placed before them where they are used.
     */
    const val waitingOne = "photo waiting"

    /**
     * Takes the singular template only for a count of exactly 1 and the plural for every other
     * value, including 0, then puts shown in place of {count}. outOfReachTitle(1) gives "1 photo
     * is not shared by the system" and outOfReachTitle(12) gives "12 photos are not shared by the
     * system". The verb changes with the noun, which is why the whole sentence is chosen rather
     * than only the noun.
     */
    fun outOfReachTitle(count: Int, shown: String = count.toString()) =
      (if (count == 1) "{count} photo is not shared by the system" else "{count} photos are not shared by the system").replace("{count}", shown)

    /**
     * albumCount(1) gives "1 photo" and albumCount(240, "240") gives "240 photos". The templates
     * repeat albumCountOne and albumCountOther rather than reading them.
     */
    fun albumCount(count: Int, shown: String = count.toString()) =
      (if (count == 1) "{count} photo" else "{count} photos").replace("{count}", shown)
  }

  /**
   * Strings for the user's account details: name parts, gender, address, and how household
   * overrides interact with the account's own values.
   */
  object Profile {
    const val accountTitle = "Your details"
    const val accountRow = "Your details"
    const val accountRowHelp = "Your name, on your account"
    const val accountLede = "Who you are, on your account. Every household you are in uses these unless it has its own answer."
    const val accountSaved = "Saved to your account."
    const val accountHelp = "Change these once and every household that has not overridden them follows."
    const val nameSection = "Your name"
    const val title = "Your details"
    const val nameHelp = "Given, middle and family, each in its own box."
    const val nameFromAccount = "Empty boxes use the name on your account. Fill one in to be called something else in this household."
    /**
     * nameFromAccount and householdOverrides describe how the two sources combine: household
     * values win, and empty household boxes fall back to the account.
     */
    const val householdOverrides = "This household calls you something else. Its own details win over these."
    const val intro = "All of this is optional. Fill in as much or as little as you like."
    const val givenName = "Given name"
    const val middleName = "Middle name"
    const val familyName = "Family name"
    const val gender = "Gender"
    const val genderHint = "In your own words."
    const val address = "Address"
    const val addressHelp = "Fill in what you know."
    const val addressLine1 = "Address line 1"
    const val addressLine2 = "Address line 2"
    const val locality = "City or town"
    const val region = "State, province or county"
    const val postalCode = "Postal code"
    const val country = "Country"
    const val optional = "Optional"
    /**
     * notYet and notYetTitle are for saving that is not switched on. The text says nothing typed
     * was sent.
     */
    const val notYet = "Saving your details is not switched on yet. Nothing you typed has been sent anywhere."
    const val notYetTitle = "Not switched on yet"
    const val save = "Save changes"
    const val saved = "Your details are saved."
    const val savedTitle = "Saved"
    /**
     * The {max} token carries the character limit. The number is not fixed in the text.
     */
    const val tooLong = "Too long. {max} characters at most."
  }

  /**
   * Strings shown when opening a push notification fails or its target has gone.
   */
  object PushOpen {
    const val goneTitle = "No longer available"
    /**
     * One message covers both a removed target and a loss of access. The text does not say which
     * of the two happened.
     */
    const val goneBody = "What this notification pointed to has been removed, or you no longer have access to it."
    const val failedTitle = "Couldn’t open this"
    const val failedBody = "Check your connection, then open it from the app."
    const val dismiss = "OK"
  }

  /**
   * Strings for the household's receipts list and a single receipt's detail.
   */
  object Receipts {
    const val title = "Receipts"
    const val lede = "What the household spent, and what was on it."
    const val summary = "{count} receipts, {total}"
    /**
     * The singular form writes the number 1 into the text. summary above carries {count}, and both
     * carry {total}. No helper chooses between them.
     */
    const val summaryOne = "1 receipt, {total}"
    const val addedBy = "Added by {name}"
    const val itemsLegend = "What was on it"
    const val itemsNone = "No lines were written down."
    const val photoLabel = "The photograph this receipt was read from"
    const val photoRefused = "Your seat can see receipts but not photographs, so this one's picture is not shown."
    const val photoError = "The photograph could not be loaded. The receipt below is complete without it."
    const val noTotal = "No total written down"
    /**
     * Fallback wording for a receipt with no merchant, and noTotal above for one with no total.
     */
    const val noMerchant = "Somewhere unnamed"
    const val unavailableTitle = "Receipts are not on this server"
    const val unavailableBody = "The server has no route for receipts yet."
    const val emptyTitle = "Nothing written down yet"
    /**
     * Says none of a receipt's parts is required.
     */
    const val emptyBody = "A receipt can be a photograph, a total, or just the shop's name. None of it is required."
  }

  /**
   * Strings for recipe books: adding a recipe from a link, import outcomes, moving or copying
   * recipes between books, and taking one out. It ends with two plural helpers.
   */
  object RecipeBooks {
    const val kind = "Recipe book"
    const val books = "In these books"
    const val recipesTitle = "Recipes"
    const val addTitle = "Add from a link"
    const val addLabel = "Recipe link"
    const val addAction = "Add recipe"
    const val addHint = "The address of a recipe page, starting with https://"
    const val empty = "Nothing in this book yet."
    const val emptyHint = "Paste a link to a recipe page below and it lands here."
    /**
     * Holds the same escaped value as ListIcons.fallback, written separately.
     */
    const val iconFallback = "\ud83d\udcdd"
    const val more = "More for {title}"
    const val serves = "Serves {serves}"
    const val ingredients = "Ingredients"
    const val ingredientCountOne = "{count} ingredient"
    const val ingredientCountOther = "{count} ingredients"
    const val noIngredients = "No ingredients were written down."
    const val steps = "Steps"
    const val noSteps = "No steps were written down."
    const val openSource = "Open the recipe page"
    const val source = "From {source}"
    const val missing = "This recipe is no longer here."
    const val bookGone = "This recipe book is no longer here."
    const val moveTo = "Move to {book}"
    const val copyTo = "Copy to {book}"
    const val notInABook = "Not in any book."
    const val noOtherBooks = "Make a second recipe book to move or copy recipes between them."
    const val newBookAction = "Make the book"
    /**
     * Carries {title} and {book}. copied below uses both tokens in a different sentence.
     */
    const val moved = "{title} moved to {book}."
    const val copied = "{title} is in {book} too."
    const val moveFailed = "That recipe was not moved."
    const val copyFailed = "That recipe was not copied."
    const val newBookFailed = "That recipe book was not made."
    const val remove = "Take out of this book"
    const val removeTitle = "Take {title} out of this book?"
    const val removeBody = "The recipe stays in the household and in any other book it is in."
    const val removeConfirm = "Take it out"
    const val removeFailed = "That recipe was not taken out."
    const val booksOpen = "Recipe books in {home}"
    const val booksTitle = "Recipe books"
    const val importFailed = "That recipe was not added."
    const val added = "{title} is in this book now."
    /**
     * Uses {title} for a recipe the household already keeps. That recipe is placed in the book
     * rather than imported again.
     */
    const val alreadyKept = "The household already keeps {title}, so that one is in this book now."
    const val importNotALink = "That is not a link to a page. Paste the whole address, starting with https://"
    const val importTimeout = "That page took too long to answer. Try again in a minute."
    /**
     * importNotALink, importTimeout and importUnreadable are the three specific import failures.
     * importFailed above is the general one.
     */
    const val importUnreadable = "No recipe could be read from that page. It may not carry one, or it was too large to read."
    const val adding = "Reading the page. This can take a few seconds."
    const val elsewhere = "Kept by the household that owns this book, so it opens there."
    const val booksEmpty = "No recipe books here yet."
    const val recipeCountOne = "{count} recipe"
    const val recipeCountOther = "{count} recipes"

    /**
     * Takes the singular template only when count is exactly 1: recipeCount(1) gives "1 recipe"
     * and recipeCount(0) gives "0 recipes". shown replaces every {count} but never affects which
     * template is chosen.
     */
    fun recipeCount(count: Int, shown: String = count.toString()) =
      (if (count == 1) "{count} recipe" else "{count} recipes").replace("{count}", shown)

    /**
     * Follows the same rule: ingredientCount(1) gives "1 ingredient" and ingredientCount(9) gives
     * "9 ingredients". The templates repeat ingredientCountOne and ingredientCountOther.
     */
    fun ingredientCount(count: Int, shown: String = count.toString()) =
      (if (count == 1) "{count} ingredient" else "{count} ingredients").replace("{count}", shown)
  }

  /**
   * Strings for reminders: the settings list, the schedule and repeat rule, who a reminder is for,
   * quiet-hours bypass, removal, and the repeat-interval and occurrence helpers.
   */
  object Reminders {
    const val title = "Reminders"
    const val settingsLede = "Every reminder still ahead in this home. Open one to change it."
    const val settingsEmpty = "No reminders scheduled in this home."
    const val nextAt = "Next: {when}"
    /**
     * Holds the same text as never further down. They are separate constants, so editing one
     * leaves the other unchanged.
     */
    const val noRepeat = "Does not repeat"
    const val daily = "Daily"
    const val monthly = "Monthly"
    const val series = "Changes apply to future occurrences. Completing one occurrence does not end the series."
    const val optOut = "Stop reminders for me"
    const val subscribe = "Remind me"
    const val unsubscribe = "Stop reminding me"
    const val error = "Could not load or save this reminder. Try again."
    const val readOnly = "You can see this reminder but not change it."
    const val body = "Reminder"
    const val due = "Due time"
    const val none = "No date yet"
    const val hasDue = "Set a due time"
    const val weekly = "Weekly"
    const val cadence = "Repeat"
    const val interval = "Every"
    const val weekdays = "Days of the week"
    const val monthlyOn = "Day {day} of the month"
    const val monthDay = "Day of the month"
    /**
     * Shows the expected date pattern inside the label. Together with count on the next line,
     * invalid below says to choose one or the other, not both.
     */
    const val until = "Until date (YYYY-MM-DD, optional)"
    const val count = "Number of occurrences (optional)"
    const val audience = "Address this reminder to"
    const val audienceMe = "Just me"
    const val audienceHousehold = "Everyone in this household"
    const val audienceGroup = "A household group"
    const val audienceSubscribers = "Selected subscribers"
    /**
     * Limits sending to a group or the whole household to those who manage groups. That matches
     * audienceGroup and audienceHousehold as the restricted choices.
     */
    const val managerOnly = "Only someone who manages groups can send a reminder to a group or the whole household."
    const val preferences = "Reminder push preferences"
    const val invalid = "Check the due time and repeat rule. Choose an end date or occurrence count, not both."
    const val never = "Does not repeat"
    const val onList = "On {list}"
    const val new_ = "Add reminder"
    const val subscriberHelp = "You can always remove yourself. Turning off pushes keeps your subscription."
    const val bypassTitle = "Come through quiet hours"
    const val bypassOn = "Comes through quiet hours"
    const val bypassHelp = "Sends this reminder even during the quiet hours of the people it is for."
    const val remove = "Remove reminder"
    const val removeConfirmTitle = "Remove this reminder?"
    /**
     * The {list} token names where the reminder sits, as in onList above.
     */
    const val removeConfirmBody = "It comes off {list}, and nobody it was for is reminded again."
    const val removeConfirm = "Yes, remove it"
    const val removeKeep = "Keep it"
    const val removeError = "Could not remove this reminder. Try again."
    const val editSchedule = "Edit schedule"
    const val scheduleTitle = "Schedule"
    const val repeatTitle = "Repeats"
    const val whenTitle = "When"
    const val whoTitle = "Who gets it"
    const val recipientsTitle = "Recipients"
    const val saved = "Reminder saved."
    const val removed = "Reminder removed."
    /**
     * The {zone} token names the household clock. Times and repeats are described in that zone.
     */
    const val clock = "Times and repeats use the household clock: {zone}."
    const val addReminder = "Add a reminder"
    const val editReminder = "Edit reminder"
    const val audiencePeople = "Specific people"
    const val audiencePeopleHelp = "Choose who this reminder is for."
    const val audienceHelp = "Current group or household members receive each occurrence. Anyone can opt out."
    const val audienceSave = "Save audience"
    const val viewSchedule = "View schedule"
    const val everyDaysOne = "Every day"
    const val everyDaysOther = "Every {count} days"
    const val everyWeeksOne = "Every week"
    const val everyWeeksOther = "Every {count} weeks"
    const val everyMonthsOne = "Every month"
    const val everyMonthsOther = "Every {count} months"
    const val occurrenceCountOne = "{count} occurrence"
    const val occurrenceCountOther = "{count} occurrences"
    const val endsOn = "Ends {date}"
    /**
     * The weekday names are declared Sunday first. They are separate constants rather than an
     * array, so this declaration order carries no meaning in code.
     */
    const val sunday = "Sunday"
    const val monday = "Monday"
    const val tuesday = "Tuesday"
    const val wednesday = "Wednesday"
    const val thursday = "Thursday"
    const val friday = "Friday"
    const val saturday = "Saturday"
    const val edit = "Edit reminder"
    const val save = "Save reminder"
    const val subscribers = "Who gets this"

    /**
     * A count of 1 takes "Every day", which has no {count}, so the replace changes nothing and
     * shown is ignored. Any other count takes the plural: everyDays(3) gives "Every 3 days" and
     * everyDays(0) gives "Every 0 days".
     */
    fun everyDays(count: Int, shown: String = count.toString()) =
      (if (count == 1) "Every day" else "Every {count} days").replace("{count}", shown)

    /**
     * Same rule as everyDays: everyWeeks(1) gives "Every week" and everyWeeks(2) gives "Every 2
     * weeks".
     */
    fun everyWeeks(count: Int, shown: String = count.toString()) =
      (if (count == 1) "Every week" else "Every {count} weeks").replace("{count}", shown)

    /**
     * everyMonths(1) gives "Every month" and everyMonths(6) gives "Every 6 months". Only exactly 1
     * takes the singular.
     */
    fun everyMonths(count: Int, shown: String = count.toString()) =
      (if (count == 1) "Every month" else "Every {count} months").replace("{count}", shown)

    /**
     * Unlike the every… helpers, both templates carry {count}: occurrenceCount(1) gives "1
     * occurrence" and occurrenceCount(10) gives "10 occurrences".
     */
    fun occurrenceCount(count: Int, shown: String = count.toString()) =
      (if (count == 1) "{count} occurrence" else "{count} occurrences").replace("{count}", shown)
  }

  /**
   * Strings for replying to a message and for the quoted original shown above a reply.
   */
  object Replies {
    const val reply = "Reply"
    const val replyingTo = "Replying to {name}"
    const val cancelReply = "Cancel reply"
    const val quoteOpen = "Shows the original message"
    /**
     * quoteEmpty, quotePhoto, quoteFile and quoteGif are the labels shown in a quote when the
     * original has no plain text to show.
     */
    const val quoteEmpty = "Message"
    const val quotePhoto = "Photo"
    const val quoteFile = "File"
    const val quoteDeleted = "Original message was deleted"
    const val quoteGif = "GIF"
    const val swipeHint = "Swipe right on a message to reply"
    /**
     * Shown when the original message of a reply is further back in the conversation.
     */
    const val originalFurtherBack = "The original message is further back in this conversation."
  }

  /**
   * Strings for road-trip planning: whether a place suits the party, amenities, stops and stays,
   * packing lists, pets and their validation messages.
   */
  object Roadtrip {
    /**
     * The suitability… values and those down to takesPets are lowercase phrases with no period.
     * takesPets carries {names}.
     */
    const val suitabilityNoNeeds = "nothing in particular needed"
    const val suitabilityUnknown = "amenities unknown"
    const val suitabilityPartyUnknown = "we do not know who is travelling"
    const val hasCot = "has a cot"
    const val noCot = "no cot"
    const val noPets = "does not list pets"
    const val takesPets = "takes {names}"
    const val addStop = "Add a stop"
    const val addStay = "Add a stay"
    const val addPet = "Add a pet"
    const val amenitiesEdit = "Amenities"
    const val amenitiesTitle = "What {place} has"
    /**
     * States that an unticked amenity means unknown, not absent.
     */
    const val amenitiesHelp = "Tick what you know the place has. Unticked means unknown."
    const val amenityCot = "Cot"
    const val amenityHighChair = "High chair"
    const val amenityStepFree = "Step-free"
    const val amenityParking = "Parking"
    const val amenityKitchen = "Kitchen"
    const val amenityPets = "Takes pets"
    const val amenitiesSave = "Save"
    const val listsUnavailable = "The home's lists could not be read. A new one can still be made below."
    const val newListTitle = "New packing list"
    const val newListField = "Title"
    const val newListAction = "Make it and attach it"
    const val attachEmpty = "No lists in this home yet."
    const val petsUnavailable = "The household's pets could not be read. A new one can still be added below."
    const val petsHouseholdEmpty = "No pets recorded in this household yet."
    const val newPet = "A new pet"
    const val newPetName = "Name"
    const val newPetSpecies = "What kind of animal"
    const val newPetAdd = "Add and bring"
    const val makeRequired = "Make it a must"
    const val makeOptional = "Make optional"
    const val moveEarlier = "Earlier"
    const val moveLater = "Later"
    const val stopComposeTitle = "Add a stop"
    const val stopFieldPlace = "Place"
    const val stopFieldPlaceHelp = "A name is enough. A map position is added later, and nothing is guessed."
    const val stopFieldDay = "Which day"
    const val stopNoDay = "No day yet"
    const val stopFieldDetour = "Detour, in minutes"
    const val stopFieldDetourHelp = "Round trip off the route, your own estimate. Nothing here is measured."
    const val stopOptionalSwitch = "Optional"
    const val stopOptionalHelp = "An option for that day rather than a must."
    const val stopFieldNotes = "Notes"
    const val stopAdd = "Add the stop"
    /**
     * stopPlaceMissing, stopDetourInvalid, stayPlaceMissing, stayDatesInverted, newListMissing and
     * petMissing are lowercase validation fragments with no period.
     */
    const val stopPlaceMissing = "a stop needs a place"
    const val stopDetourInvalid = "a detour is a whole number of minutes"
    const val stayComposeTitle = "Add a stay"
    const val stayFieldPlace = "Place"
    const val stayFieldPlaceHelp = "A town or an area is enough. Put the neighbourhoods to look in under notes."
    const val stayFieldCheckIn = "Check in"
    const val stayFieldCheckOut = "Check out"
    const val stayFieldBooking = "Booking reference"
    const val stayFieldBookingHelp = "Only if you have one."
    const val stayFieldNotes = "Notes"
    const val stayAdd = "Add the stay"
    const val stayPlaceMissing = "a stay needs a place"
    /**
     * Contains a colon and states that a stay lasts at least one night: check-out must come after
     * check-in.
     */
    const val stayDatesInverted = "a stay is at least one night: check-out must be after check-in"
    const val routeUnavailable = "The road-trip routes are not on this server. Nothing about the trip changed."
    /**
     * Ends in a separate sentence saying the list stays. attachHelp says the same about a list
     * taken off the trip.
     */
    const val detachConfirm = "Take {title} off the trip? The list stays."
    const val newListMissing = "a list needs a title"
    const val petMissing = "a pet needs a name and a kind of animal"
    const val attachAction = "Attach"
    const val attachAlready = "on the trip"
    const val attachExisting = "From the home's lists"
    const val attachHelp = "A list on the trip stays a household list. Taking it off the trip keeps the list."
    const val attachTitle = "Packing lists"
    const val detach = "Take off the trip"
    const val petBring = "Bring"
    const val petComing = "coming"
    const val petLeaveHome = "Leave at home"
    const val petLeaveHomeConfirm = "Leave {name} at home?"
    const val petSheetTitle = "Which pets are coming?"
    const val petsHousehold = "The household's pets"
    const val petsLabel = "Pets"
    const val petsNone = "No pets on this trip."
    const val removeStay = "Take this stay off"
    const val removeStayConfirm = "Take the stay at {place} off?"
    const val removeStop = "Take this stop off"
    const val removeStopConfirm = "Take {place} off the route?"
    const val stopOptional = "optional"
  }

  /**
   * Display names for the seat roles. WhoMayAsk repeats the same five labels as its own group…
   * constants and adds Kids, so a renamed role must be edited in both places.
   */
  object Roles {
    const val guest = "Guest"
    const val creator = "Creator"
    const val manager = "Manager"
    const val member = "Member"
    const val viewer = "Viewer"
  }

  /**
   * Strings for safe mode: who is in it, what it changes, the date-of-birth rules that can turn it
   * on, and who may see a person's records.
   */
  object SafeMode {
    const val title = "Safe mode"
    const val lede = "Safe mode is set per person. Moving somebody between groups does not change it."
    const val readOnlyTitle = "Safe mode is not yours to change here"
    const val readOnlyBody = "Turning safe mode on or off belongs to whoever manages this household. You can see who is in it."
    const val selfLockedTitle = "You cannot lift your own safe mode."
    const val selfLockedBody = "Ask somebody who manages this household."
    const val noPersonTitle = "This row has no person behind it yet."
    const val noPersonBody = "This member's seat has not come back from the server yet. There is nothing to switch until it does."
    const val saveFailed = "That did not save, and nothing changed."
    const val on = "On"
    const val off = "Off"
    const val changesLabel = "What changes"
    const val spendingTitle = "Spending and sending stop being possible."
    const val spendingBody = "{assistant} is not offered the tool at all."
    const val photoTitle = "A photo the house flagged is not shown."
    const val photoBody = "Even to someone who may otherwise see photos."
    /**
     * States that safe mode is not a group capability. SafeMode.lede and WhoMayAsk.safeRowHelp
     * make the same point in other words.
     */
    const val note = "Safe mode is not a group capability, and no group can switch it off."
    const val youTag = "You"
    const val childTag = "Child"
    const val dateLabel = "Date of birth"
    const val dateSet = "Set a date of birth"
    const val dateCorrect = "Correct the date of birth"
    const val dateIsChild = "The app has this person down as a child."
    const val dateIsNotChild = "The app does not have this person down as a child."
    const val dateSaveAction = "Record this date"
    const val dateClearAction = "There is no date for this person"
    const val dateCancel = "Cancel"
    const val dateSaving = "Saving"
    const val peopleLabel = "Who is in safe mode"
    const val childNote = "Safe mode starts on for anyone this household registered as a minor."
    const val dateSaveFailed = "That did not save, and the date is unchanged."
    /**
     * The age of eighteen is part of the text. Nothing in Copy calculates an age.
     */
    const val dateNotAMinor = "A date of birth is kept only for somebody under eighteen. For an adult, leave it empty."
    const val dateNotYourOwn = "You cannot change your own date of birth while the app has you down as a child. Somebody who may invite people here can correct it."
    const val dateNotYours = "Recording a date of birth belongs to whoever may invite people into this household."
    /**
     * States that recording a child's date turns safe mode on and that removing the date does not
     * turn it off.
     */
    const val dateTurnsSafeModeOn = "Recording a date for a child turns safe mode on. Taking the date away does not turn it off."
    const val dateSheetLede = "The date decides whether this household treats somebody as a child. It is recorded and never shown back."
    /**
     * The {name} token is followed by a literal 's. readersPick below uses the same possessive.
     */
    const val readersTitle = "Who may see {name}'s records"
    const val readersHelp = "Held on a name, one person at a time. Joining a group never hands it over."
    const val readersNone = "Nobody else can see them."
    const val readersRemove = "Remove"
    const val readersAdd = "Let someone see them"
    const val readersPick = "Who may see {name}'s records?"
    const val readersSaveFailed = "That change did not save. The list shows who can see them now."
    const val savingLabel = "Saving"
  }

  /**
   * Labels and help text for the rows of the settings screen.
   */
  object Settings {
    const val title = "Settings"
    const val yourDetailsRow = "Your details"
    /**
     * Most row help values carry no token. This one carries {assistant}, and deliveryRowHelp below
     * carries {household}.
     */
    const val yourDetailsRowHelp = "Your name, and anything else you want {assistant} to know."
    const val assistantNameRow = "The assistant's name"
    const val assistantNameRowHelp = "What this household calls {assistant}"
    const val householdSection = "Household settings"
    const val changeHousehold = "Change household"
    const val chooseHousehold = "Choose a household"
    const val membersRowHelp = "Who is in this house, and the invitations that brought them."
    const val groupsRowHelp = "Which groups exist, who is in them, and what that lets those people ask for."
    const val listsRowHelp = "What kinds of list this house keeps, and the fields each one carries."
    const val photosRowHelp = "This home's album, with what this phone has backed up at the top."
    const val receiptsRowHelp = "What this household has written down, and what it came to."
    const val toolsRowHelp = "What {assistant} can do here, and who may ask for it."
    const val remindersRow = "Reminders"
    const val modelRow = "Model"
    const val modelRowHelp = "Who answers this household's questions, and whether it is a model you run."
    const val destinationsRow = "Where your data goes"
    const val destinationsRowHelp = "A bucket you own, and a model you run"
    const val safeModeRow = "Safe mode"
    const val safeModeRowHelp = "Protection set per person"
    const val accountSection = "Account settings"
    const val signOut = "Sign out"
    const val signOutHelp = "Sign out of this device."
    const val deliveryRow = "Alert delivery"
    /**
     * Carries {household}. Notifications.title has the same word as notificationsRow but is a
     * separate constant.
     */
    const val deliveryRowHelp = "Pushes on or off, which kinds, and quiet hours, for {household}."
    const val notificationsRow = "Notifications"
    const val notificationsRowHelp = "How alerts reach you here, and this home's reminders."
  }

  /**
   * Strings for pointing the household's photographs at a bucket it owns: provider choice,
   * credentials, the write-and-read check, and disconnecting.
   */
  object Storage {
    const val title = "Storage"
    const val whoStores = "Who stores it"
    const val operatorTitle = "Photographs are in the operator's storage."
    const val operatorBody = "Point {assistant} at a bucket you own and the bill, the country it sits in and the company holding it are yours to choose, and yours to keep working."
    const val providerLabel = "Provider"
    const val providerR2 = "Cloudflare R2"
    const val providerS3 = "Amazon S3"
    const val providerB2 = "Backblaze B2"
    const val providerMinio = "MinIO"
    /**
     * providerR2 through providerCompatible, and providerOwnServer at the end of the group, are
     * display names for the provider choices. The order here does not set the order of any list.
     */
    const val providerCompatible = "S3-compatible"
    const val endpointLabel = "Endpoint"
    const val regionLabel = "Region"
    const val bucketLabel = "Bucket"
    const val keyLabel = "Access key ID"
    const val secretLabel = "Secret access key"
    const val secretStored = "Stored, and cannot be shown"
    const val secretHint = "Saved once and never shown again. If you lose it, replace it."
    const val save = "Save and check it"
    const val disconnect = "Disconnect this bucket"
    const val secretNote = "The secret was written once and is never read back."
    const val disconnectNote = "New photographs go to the operator's storage again. The ones already in your bucket stay there; {assistant} does not remove them or copy them back."
    const val endpointHint = "The address {assistant} connects to."
    const val endpointScheme = "The endpoint has to start with https://"
    const val fieldMissing = "This one is needed before the bucket can be checked."
    const val secretMissing = "The secret is needed before the bucket can be checked."
    const val retry = "Check it again"
    const val replace = "Replace these details"
    /**
     * Asks for the secret again after a failed check. failedNote says the other details were kept.
     */
    const val secretAgain = "Enter the secret again. It was not kept after the check failed."
    const val verifiedTitle = "Your own bucket is in use."
    const val verifiedBody = "Checked by writing a file, reading it back and removing it."
    const val verifiedAtLabel = "Verified"
    const val verifyingTitle = "Checking the bucket"
    /**
     * Describes the check as writing, reading back and removing one test file. verifiedBody
     * repeats those three steps.
     */
    const val verifyingBody = "{assistant} is writing one small test file, reading it back and removing it. Nothing is live until that works."
    const val failedTitle = "The check did not pass."
    const val failedNote = "Your details were kept, so correct the field that is wrong. Nothing is using this bucket yet, and photographs are still going to the operator's storage."
    const val readOnlyTitle = "Storage is not yours to change here"
    const val readOnlyBody = "Pointing this household at a bucket it owns belongs to whoever manages it. Reading what is in use needs the same permission, so it is not shown here."
    const val providerOwnServer = "Your own server"
  }

  /**
   * Strings for threads started inside a conversation: the panel, counts, and creating a new
   * thread. It ends with three plural helpers.
   */
  object Subthreads {
    const val panelTitle = "Threads"
    const val newThread = "New thread"
    const val untitled = "Thread"
    const val emptyTitle = "No threads yet"
    const val emptyBody = "Start a thread from a message, or here, to take a side conversation out of the main chat."
    const val loadFailed = "Could not load this conversation’s threads. Try again."
    const val inConversation = "In {thread}"
    const val lastActivity = "last {time}"
    const val unreadCountOne = "{count} unread"
    /**
     * Holds exactly the same text as unreadCountOne. unreadCount below reads both constants, so
     * the pair can be given different wording without touching the function.
     */
    const val unreadCountOther = "{count} unread"
    const val starterDeleted = "The message this thread started from was deleted."
    const val activeCountOne = "{count} thread"
    const val activeCountOther = "{count} threads"
    const val messagesOne = "{count} message"
    const val messagesOther = "{count} messages"
    /**
     * Carries {thread}. inConversation above carries the same token in a shorter phrase.
     */
    const val startedHere = "Started from the header of {thread}"
    const val nameLabel = "Thread name"
    const val create = "Create thread"
    const val creating = "Creating…"
    const val createFailed = "Could not create this thread. Try again."
    const val nameNeeded = "A thread needs a name."
    const val namePlaceholder = "Name this thread"
    const val button = "Threads"
    const val buttonLabel = "Threads in this conversation"
    const val openCard = "Opens the thread"
    const val started = "{name} started a thread"

    /**
     * activeCount(1) gives "1 thread" and activeCount(4) gives "4 threads". The templates repeat
     * activeCountOne and activeCountOther rather than reading them.
     */
    fun activeCount(count: Int, shown: String = count.toString()) =
      (if (count == 1) "{count} thread" else "{count} threads").replace("{count}", shown)

    /**
     * Unlike the other helpers, reads the two constants above rather than repeating their text.
     * Both hold "{count} unread", so the branch changes nothing at present: unreadCount(1) gives
     * "1 unread" and unreadCount(7) gives "7 unread".
     */
    fun unreadCount(count: Int, shown: String = count.toString()) =
      (if (count == 1) unreadCountOne else unreadCountOther).replace("{count}", shown)

    /**
     * messages(1) gives "1 message" and messages(0) gives "0 messages", since only exactly 1 takes
     * the singular.
     */
    fun messages(count: Int, shown: String = count.toString()) =
      (if (count == 1) "{count} message" else "{count} messages").replace("{count}", shown)
  }

  /**
   * A generic title and body for something that is not available yet.
   */
  object Telemetry {
    const val unavailableTitle = "Not available yet"
    const val unavailableBody = "This is not built yet."
  }

  /**
   * Strings for the terms and privacy screen: documents still to read, those already agreed to,
   * and accepting them.
   */
  object Terms {
    const val title = "Terms and privacy"
    const val back = "Back to terms and privacy"
    const val row = "Terms and privacy"
    const val rowHelp = "What you agreed to, and anything new to read."
    const val loadFailed = "Could not load your agreements."
    const val retry = "Try again"
    const val accept = "I agree to these"
    const val accepting = "Saving…"
    const val accepted = "Saved. Thank you for reading."
    const val outstandingSection = "To read"
    const val nothingOutstanding = "There is nothing new to read."
    const val acceptedSection = "What you have agreed to"
    const val draftBadge = "Draft"
    const val unreviewedBadge = "Not yet reviewed"
    /**
     * Explains the draft badge above. unreviewedBadge has no explanation of its own in this group.
     */
    const val draftHelp = "This is a draft. It is published so you can read it, and it binds nobody."
    const val canonical = "Read the published version on terms.example"
    const val read = "Read it"
    /**
     * The same template as Auth.termsVersion, held as a separate constant.
     */
    const val version = "Version {version}"
    const val acceptedOn = "Agreed {date}"
  }

  /**
   * Strings for a thread's access screen: who can see the thread and how the assistant takes part
   * in it.
   */
  object ThreadAccess {
    const val title = "Thread access"
    const val back = "Back to the conversation"
    const val applied = "Applied to {thread}."
    const val visibilityLegend = "Who can see it"
    const val publicTitle = "Public to the household"
    const val privateTitle = "Private to the members"
    /**
     * Calls this setting "gate 0". WhoMayAsk's legends continue the numbering with Gate 1 and Gate
     * 2.
     */
    const val bobbyLegend = "{assistant} in this thread · gate 0"
    const val outTitle = "Stay out"
    const val autoTitle = "Answer automatically"
    const val mentionTitle = "Only when mentioned"
    const val outNote = "Nothing from here is sent to the model."
    const val grantsRow = "Who may ask {assistant}"
    const val grantsRowHelp = "Household tools and the groups that hold each capability"
    const val membersLegend = "Members"
    const val safeTag = "Safe mode"
    const val privateHelp = "It does not appear for anyone else."
    /**
     * autoHelp and outHelp use "He" for the assistant. mentionHelp uses the token in an @-mention.
     */
    const val autoHelp = "He reads everything here and replies when he can help."
    const val mentionHelp = "Quiet until someone types @{assistant}."
    const val outHelp = "He never reads this thread."
    const val publicHelp = "Anyone in {household} can open it."
  }

  /**
   * Strings for managing thread categories.
   */
  object ThreadCategories {
    const val title = "Thread categories"
    const val uncategorized = "Uncategorized"
    const val create = "Create category"
    const val name = "Category name"
    const val save = "Save category"
    const val rename = "Rename category"
    const val remove = "Delete category"
    /**
     * Names the word Uncategorized, which is the value of uncategorized above, so the two must be
     * reworded together.
     */
    const val removeBody = "Delete this category? Its threads will remain under Uncategorized."
    const val move = "Move to category"
    const val error = "Could not update thread categories. Try again."
  }

  /**
   * Strings for choosing which thread a plan opens in, and whether that choice is kept for next
   * time.
   */
  object ThreadChooser {
    const val title = "Plan in which thread"
    const val current = "In {thread}"
    const val change = "Choose the thread"
    const val remembered = "Opens here next time, for everyone in this home."
    /**
     * Says the choice was not kept for next time while the user stays in the thread.
     */
    const val notRemembered = "Could not keep this thread for next time. You are still in it."
  }

  /**
   * Strings for linking lists to a thread.
   */
  object ThreadLists {
    const val title = "Lists"
    const val help = "Linked lists are shared with this home. Linking one does not change who can see or edit it."
    const val empty = "No lists are linked to this thread."
    const val linkExisting = "Link an existing list"
    const val link = "Link list"
    const val create = "Create a list"
    const val error = "Could not update the linked lists. Try again."
    /**
     * Covers a list that was created but not linked, which is a partial outcome distinct from
     * error above.
     */
    const val createPartial = "The list was created in your home, but could not be linked. Select it below to try again."
    const val unlink = "Unlink list"
    const val unlinkBody = "Remove this link from the thread? The home list and its items will remain."
    const val titlePlaceholder = "List title"
  }

  /**
   * Strings for the settings of an existing thread: name, visibility and deletion.
   */
  object ThreadSettings {
    const val title = "Thread settings"
    const val lede = "The same choices a new thread gets, over one that already exists."
    const val row = "Thread settings"
    /**
     * Holds the same text as title. They are separate constants.
     */
    const val savedTitle = "Thread settings"
    const val nameSection = "Name"
    const val nameLabel = "Thread name"
    const val visibilitySection = "Who can see it"
    const val visibilityPublicTitle = "Everyone in the household"
    const val visibilityPrivateTitle = "Only the people in it"
    const val save = "Save changes"
    /**
     * States that a private thread must keep at least one person.
     */
    const val privateKeepsOne = "A private thread has to keep at least one person in it."
    const val saved = "Saved."
    const val visibilityPublicHelp = "Anybody here can open it and read what was said."
    const val visibilityPrivateHelp = "Nobody else can open it, and it does not appear in their list."
    const val deleteAction = "Delete conversation"
    const val deleteTitle = "Delete conversation"
    const val deleteBody = "Delete this conversation and its messages for everyone in it? Photos saved in the household library stay there."
    const val deleteDone = "Conversation deleted."
  }

  /**
   * Strings for how a home files its threads into ordered categories.
   */
  object ThreadSettingsHome {
    const val row = "Threads"
    const val rowHelp = "The categories this home files its threads under, and their order."
    const val title = "Threads in this home"
    const val unavailableTitle = "Thread categories are not on this server"
    const val unavailableBody = "This build can file threads under them and the server it is pointed at has no route for them. Nothing is missing from the app."
    const val lede = "Categories file this home's threads, in this order, for everyone in it. A thread with no category sits under Uncategorized."
    const val empty = "No categories here yet. Every thread sits in one list until a category is made."
    const val createTitle = "New category"
    const val createHint = "A name for it, such as Family or School."
    const val saveFailed = "That category was not saved."
    /**
     * renameTitle and deleteTitle both carry {category}.
     */
    const val renameTitle = "Rename {category}"
    const val deleteTitle = "Delete {category}?"
    const val deleteFailed = "That category was not deleted."
    const val moveUp = "Move up"
    const val moveDown = "Move down"
    const val reorderFailed = "That move did not go through."
    /**
     * Places changes with Creators and Managers, matching the role labels in Roles.
     */
    const val readOnly = "You can see how this home's threads are filed. Changing it is for Creators and Managers."
  }

  /**
   * Strings for the threads list in one household and the combined list across several.
   */
  object Threads {
    const val title = "Threads"
    const val sectionLabel = "Threads"
    const val unavailableTitle = "The server has no threads yet"
    const val unavailableBody = "The server has no route for threads yet."
    const val allUnavailableTitle = "The combined view is not built yet"
    const val allUnavailableBody = "The server has no combined read across households yet. {assistant} answers in one thread, in one household."
    const val homesTitle = "Your homes"
    const val homesBack = "Back to your homes"
    const val emptyTitle = "No threads yet"
    const val emptyBody = "A thread is a room in this household. Everyone here can open it, and each thread chooses whether {assistant} is in it."
    const val newAction = "Start a thread"
    const val seat = "You are {role} here"
    const val unreadElsewhere = "unread in your other households"
    const val untitled = "Untitled thread"
    const val privateFootnote = "A private thread is not shown to anyone outside it."
    const val newTitle = "Start a thread"
    const val newLede = "A thread is a room in this household. Everyone here can open it."
    const val newNameLabel = "What is it about"
    const val newNameHint = "A thread with no name is shown as Untitled."
    const val newModeLabel = "{assistant} in this thread"
    const val newSubmit = "Open it"
    const val newFailed = "That thread was not opened."
    /**
     * Carries {count} with the plural noun only and has no singular form in Threads.
     */
    const val combinedTitle = "Threads in {count} households"
    const val combinedFootnote = "Tapping a thread takes you into its household. {assistant} answers in one thread, in one household."
    const val combinedEmptyTitle = "No threads in these households"
    const val combinedEmptyBody = "A thread is a room in a household. Open one and it appears here with its house named beside it."
    const val combinedTruncated = "Older threads are not shown. Open one household to see all of its."
    const val statePrivate = "Private"
    const val statePublic = "Public"
    const val bobbyAutomatic = "{assistant} answers"
    const val bobbyMentioned = "@{assistant} only"
    const val bobbyOut = "{assistant} is out"
    const val unreadLabel = "{count} unread"
    /**
     * peopleCount carries {count}, while personCount below writes "1 person" out. seatAndPeople
     * and seatAndPerson pair up the same way. No helper chooses between them.
     */
    const val peopleCount = "{count} people"
    const val seatAndPeople = "You are {role} here · {count} people"
    const val staleHousehold = "One household in your selection is no longer yours, and has been dropped."
    const val personCount = "1 person"
    /**
     * previewFrom puts {name} and {body} around a colon. previewYou below uses the fixed word
     * "You" in place of a name.
     */
    const val previewFrom = "{name}: {body}"
    const val previewNone = "No messages yet"
    const val previewYou = "You: {body}"
    const val seatAndPerson = "You are {role} here · 1 person"
    /**
     * switcherSeat carries {role} and {count}, and switcherSeatOnly drops the count.
     */
    const val switcherSeat = "You are {role} · {count} people"
    const val switcherSeatOnly = "You are {role}"
  }

  /**
   * Strings for the tools screen: which tools are on, which are connected, and which capabilities
   * no group holds.
   */
  object Tools {
    const val title = "Tools"
    const val lede = "What {assistant} can do in this household, and who is allowed to ask."
    const val readOnly = "Only someone in a group that manages groups can see and change {assistant}'s tools."
    const val saveFailed = "That change did not save. The switch shows what the household has now."
    const val chipNotConnected = "Not connected yet"
    const val chipActive = "Active"
    const val toolCount = "{count} tools"
    /**
     * onCount and connectedCount each carry two numbers, with {total} shared between them as a
     * token name.
     */
    const val onCount = "{on} of {total} on"
    const val connectedCount = "{connected} of {total} built"
    const val holdersNone = "No group holds this, so nobody can call these yet"
    const val anyOneNote = "Holding any one of the capabilities above is enough for the tools under it. Being in a second group only ever adds."
    /**
     * Contains an em dash character inside the sentence.
     */
    const val offMeans = "Turning one off removes it from what {assistant} is offered, for everyone. He does not decline it — he is never handed it."
    /**
     * The singular form writes "1 tool" out. toolCount above carries {count}. No helper chooses
     * between them.
     */
    const val toolCountOne = "1 tool"
    const val toolOff = "Not offered to {assistant} in this household"
    const val toolNotConnected = "Not connected yet. Nothing happens when it is asked for, on or off."
    const val chipBlocked = "{count} blocked"
    const val nobodyHoldsAll = "No group holds all of these"
    const val groupIntro = "These are the tools {assistant} can call in this group, each under what a person needs in order to ask for it."
    /**
     * Puts {capability} inside typographic quotation marks and also carries {count}, so two values
     * are filled in.
     */
    const val deadNote = "“{capability}” is in the set and no group holds it, so {count} of these tools cannot be called by anyone. Grant it to a group in Groups, or leave it unheld on purpose."
  }

  /**
   * Strings for the trip plan view: notes, packing lists, stays, the route, and the pieces of a
   * shared plan.
   */
  object TripPlan {
    const val notes = "Notes"
    const val notesHelp = "Heads-ups for the whole trip: clocks, closures, what to skip."
    const val notesSave = "Save notes"
    const val notesSaved = "Notes saved."
    const val packing = "Packing"
    const val packingHelp = "Lists on the trip. Each stays a household list."
    const val packingNone = "No list on this trip yet."
    const val attach = "Attach a list"
    const val newPackingList = "New packing list"
    const val whereToStay = "Where to stay"
    const val whereToStayHelp = "Stays with no night of their own: alternatives, and nights outside the trip."
    const val share = "Share plan"
    const val nothingBooked = "Nothing here is booked. A stay is where the household plans to sleep."
    const val baseCamp = "Base camp"
    const val lookHere = "Look here: {area}"
    const val route = "Route"
    const val roadThere = "Road there"
    const val roadHome = "Road home"
    const val stay = "Stay: {place}"
    const val shareParty = "Who is going: {names}"
    const val sharePets = "Pets: {names}"
    /**
     * The separators include their spaces: listJoin is a comma and a space, and andJoin is "and"
     * with a space on each side. Trimming either value would run words together.
     */
    const val listJoin = ", "
    const val andJoin = " and "
    const val anyDay = "Any day"
    const val nights = "{count} nights"
    /**
     * nights carries {count}, while nightsOne writes "1 night" out. openCount and openOne below
     * pair up the same way.
     */
    const val nightsOne = "1 night"
    /**
     * aboutSpoken and detourSpoken are spelled-out forms, while about and detour below are short
     * forms with "h" and "min". Each pair shares its token name.
     */
    const val aboutSpoken = "about {hours} hours"
    const val detourSpoken = "plus {minutes} minutes"
    const val pickOne = "Pick one"
    const val openCount = "{count} open"
    const val about = "about {hours} h"
    /**
     * Begins with a plus sign directly before {minutes}, with no space.
     */
    const val detour = "+{minutes} min"
    const val openOne = "1 open"
    const val routeHelp = "Stops with no day yet, in the order you will pass them."
  }

  /**
   * Strings for the trips list and a trip's detail: who is going, the day-by-day itinerary, adding
   * and removing items, time zones, and drafts for planning with the assistant.
   */
  object Trips {
    const val title = "Trips"
    const val lede = "What the household is going on, soonest first."
    const val unavailableTitle = "Trips are not on this server"
    const val unavailableBody = "The server has no route for trips yet."
    const val refusedTitle = "Your seat does not reach the trips"
    const val refusedBody = "Trips are planned by the Creator and Managers of this household. Your seat is not one of them."
    const val emptyTitle = "No trips planned"
    const val emptyBody = "A trip is a name and two dates. Who is coming and what happens each day fill in as it takes shape."
    const val planTrip = "Plan a trip"
    const val statusPast = "Past"
    const val statusUnderWay = "Under way"
    const val statusPlanned = "Planned"
    const val statusAbandoned = "Abandoned"
    const val whoSection = "Who is going"
    const val whoNone = "Nobody is on this trip yet."
    const val addPerson = "Add somebody"
    const val rosterEmpty = "Nobody else is in this household."
    const val rosterUnavailable = "The roster could not be read. A name typed below still works."
    const val addParticipantGuest = "Somebody else"
    const val addParticipantTitle = "Who is coming?"
    const val addParticipantGuestField = "Name"
    const val addParticipantGuestHelp = "A name the household does not know is added as a guest."
    const val addParticipantAdd = "Add"
    const val addParticipantAlready = "already going"
    const val addedAsGuest = "{name} is on the trip as a guest."
    const val guestTag = "guest"
    const val childTag = "child"
    const val removePerson = "Take off the trip"
    const val itinerarySection = "Itinerary"
    /**
     * days carries {count}, and daysOne near the end of Trips writes "1 day" out.
     */
    const val days = "{count} days"
    const val anyDay = "Any day"
    const val anyDayHelp = "Things not on a particular day yet."
    /**
     * The {n} token is the day's number.
     */
    const val dayNumber = "Day {n}"
    const val dayEmpty = "Nothing planned for this day yet."
    const val addItem = "Add to the itinerary"
    const val bookingHonesty = "A booking here is what the household wrote down. {assistant} has booked nothing and confirms nothing."
    const val noLocation = "no location yet"
    const val openInMaps = "Open in Maps"
    const val addToDay = "Add to this day"
    const val addToDayItem = "Something happening"
    const val addToDayStop = "A stop on the route"
    const val addToDayTitle = "Add to {day}"
    const val composeAddTitle = "Plan a trip"
    const val composeEditTitle = "Edit trip"
    const val fieldTitle = "Name"
    const val fieldStarts = "First day"
    const val fieldEnds = "Last day"
    const val fieldZone = "Time zone"
    const val composeCancel = "Cancel"
    const val composeAdd = "Plan it"
    const val composeSave = "Save"
    /**
     * datesInverted, itemTimesInverted, itemTitleMissing and titleMissing are lowercase validation
     * fragments with no closing period.
     */
    const val datesInverted = "that trip ends before it starts"
    const val planThisWithAssistant = "Plan this trip with {assistant}"
    const val planWithAssistant = "Plan a trip with {assistant}"
    const val planWithOpening = "Opening the conversation…"
    const val planWithDraft = "Plan a trip for us."
    const val planWithHelp = "Opens a conversation with a draft, in General unless a thread was chosen for it. Nothing is sent until you send it."
    const val planWithNoThread = "This home has no conversation yet. Start one on Threads, then come back."
    const val planWithFailed = "Could not open the conversation. Try again."
    const val planWithClose = "Back to the trip"
    const val editTrip = "Edit trip"
    const val removeTrip = "Remove trip"
    const val removeTripHelp = "The trip comes off the list. Nothing here was booked by {assistant}, so nothing outside the household changes."
    const val itemComposeTitle = "Add to the itinerary"
    const val itemFieldTitle = "What"
    const val itemFieldKind = "Kind"
    const val kindNone = "No kind"
    const val kindStay = "Stay"
    const val kindTravel = "Travel"
    const val kindBooking = "Booking"
    const val kindMeal = "Meal"
    const val kindNote = "Note"
    const val itemFieldDay = "Day"
    const val itemNoDay = "No particular day"
    const val itemNoDayHelp = "It goes under Any day. Pick a day to give it a time."
    const val itemHasTime = "Has a time"
    const val itemHasTimeHelp = "Off for something that can happen any time that day."
    const val itemFieldStarts = "Starts"
    const val itemHasEnd = "Has an end"
    const val itemHasEndHelp = "Off for something with a start and no end."
    const val itemFieldEnds = "Ends"
    const val itemFieldPlace = "Place"
    const val itemFieldPlaceHelp = "A name is enough. A map position is added later, and nothing is guessed."
    const val itemFieldNotes = "Notes"
    const val itemAdd = "Add it"
    const val itemTimesInverted = "that ends before it starts"
    const val removeItem = "Take this off"
    const val addParticipantRoster = "From the household"
    const val itemTitleMissing = "an item needs a name"
    const val zoneLine = "Times in {zone}"
    const val addedAsPerson = "{name} is on the trip."
    const val daysOne = "1 day"
    const val done = "Done"
    /**
     * Carries seven tokens: {title}, {dates}, {people}, {pets}, {items}, {stops} and {stays}. The
     * number nouns are plural for every value, so a count of one reads "1 people".
     */
    const val planThisDraft = "Help me plan {title} ({dates}). So far: {people} people, {pets} pets, {items} items, {stops} stops, {stays} stays."
    const val removeItemConfirm = "Take {title} off the itinerary?"
    const val removePersonConfirm = "Take {name} off this trip?"
    const val titleMissing = "a trip needs a name"
    const val zoneFromDevice = "This phone's clock. The household's could not be read."
    /**
     * zoneFromDevice and zoneFromHousehold say where the trip's time zone came from.
     * zoneFromDevice covers the case where the household's zone could not be read.
     */
    const val zoneFromHousehold = "The household's own clock."
    const val zoneNoMatch = "No time zone matches that."
    const val zoneSearch = "Find a time zone"
  }

  /**
   * Strings for controls that have nothing behind them yet.
   */
  object UnderConstruction {
    const val title = "Under construction"
    const val body = "This control is drawn from the design and has nothing behind it on the server yet. Nothing changed."
    const val dismiss = "Close"
    /**
     * The inline counterpart of body, in shorter wording.
     */
    const val inlineNote = "Under construction. Drawn from the design, with nothing behind it yet."
  }

  /**
   * Strings for the waitlist shown to people who have no invitation code.
   */
  object Waitlist {
    const val title = "Zalvazo is invite-only for now."
    const val lede = "A new account needs a code from someone already in a household. If nobody has sent you one, leave your email and we will write when sign-up opens."
    const val emailLabel = "Email address"
    const val submit = "Join the waitlist"
    const val joinedTitle = "You are on the list."
    const val joinedBody = "We will write to that address when sign-up opens. If someone sends you an invitation code before then, go back and use it."
    /**
     * Offers joining on the website when the waitlist cannot be reached. openSite below is the
     * matching action label.
     */
    const val failed = "The waitlist could not be reached. Try again, or join on the website."
    const val link = "No invitation code?"
    const val back = "Back to sign in"
    const val kicker = "Not open yet"
    const val openSite = "Join on the website instead"
  }

  /**
   * Strings for the weather card and its detail, including the missing-address and
   * missing-coordinates states.
   */
  object Weather {
    const val title = "Weather"
    const val detailTitle = "Weather"
    const val editAddress = "Edit household address"
    const val addAddress = "Add household address"
    const val unavailable = "Weather is unavailable right now."
    const val noAddress = "Add an address"
    /**
     * Covers an address that has no saved location. noAddress above covers no address at all.
     */
    const val noCoordinates = "The household address has no saved location yet."
    const val notConfigured = "Apple Weather is not connected yet."
    const val privacy = "Weather uses your saved household location."
    const val sources = "Weather data sources"
    const val provider = "Apple Weather"
    /**
     * Begins with a plus sign directly before {count}.
     */
    const val more = "+{count} more"
    const val observed = "Observed {time}"
  }

  /**
   * Strings for the screen that sets which tools are on and which groups may ask for them, with
   * the safe-mode and fixed-rule notes.
   */
  object WhoMayAsk {
    const val title = "Who may ask"
    const val back = "Back to thread access"
    const val gate1Legend = "Gate 1 · tools in this household"
    const val gate1Hint = "Off means off for everyone, including you. {assistant} is not handed the tool at all."
    const val gate2Legend = "Gate 2 · who may ask"
    const val gate2Hint = "Renaming a group changes its label here and nothing else."
    const val toolCalendar = "Calendar"
    const val toolLists = "Groceries and lists"
    const val toolPhotos = "Photos"
    const val toolDevices = "Devices"
    const val toolComms = "Email and text"
    const val toolMoney = "Spending"
    /**
     * groupCreator through groupViewer repeat the labels held in Roles as separate constants, and
     * groupKids has no counterpart there.
     */
    const val groupCreator = "Creator"
    const val groupManager = "Manager"
    const val groupMember = "Member"
    const val groupGuest = "Guest"
    const val groupViewer = "Viewer"
    const val groupKids = "Kids"
    const val on = "On"
    const val off = "Off"
    const val toolOffHelp = "Absent from {assistant}’s toolset here, for everyone."
    /**
     * States that the controls on this screen change nothing while the server carries no switches
     * or grants.
     */
    const val unavailable = "The server carries no tool switches and no capability grants yet. Every control on this screen is drawn from the design and changes nothing."
    const val safeLegend = "Safe mode"
    const val safeRowHelp = "Set per person. Moving somebody into another group does not switch it off, and they cannot change it themselves."
    const val capListsWrite = "Change lists"
    const val capPhotosRead = "See photos"
    const val capCommsSend = "Send email and text"
    const val capGroupsManage = "Change groups"
    const val fixed = "fixed"
    /**
     * Prefixes a bullet character and a space to the same word that fixed holds, so the two differ
     * only by that prefix.
     */
    const val fixedMark = "• fixed"
    const val fixedCreator = "Creator always holds every capability."
    /**
     * fixedCreator and fixedSafeMode each state one rule that cannot be changed. The text is the
     * only place in Copy that states either rule.
     */
    const val fixedSafeMode = "A safe-mode group cannot manage groups."
  }
}
