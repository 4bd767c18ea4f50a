/*
 * Keeps lists, items and recipes in the ListsState held on the Backend, and every read filters
 * them by household id. Each route that writes goes through writable() and ends with changed(),
 * which stamps updatedAt and broadcasts a `list` frame. Recipe books are HouseList objects of the
 * kind `recipes` whose entries carry a recipeId pointing into ListsState.recipes. listType starts
 * as a function that finds no type, so lists have no fields unless that function is replaced.
 */
package com.zalvazo.stubs

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * The backend stand-in's lists and recipes (net/ListsApi.kt, components/ListIcon.kt,
 * net/RecipeBooksApi.kt): a household's lists and their items, favourites and icons, and recipe
 * books, which are lists of the kind `recipes` whose items file a household recipe. Every change
 * is pushed to the household websocket as a `list` frame, and the lists feed `/aggregate`.
 */
fun Backend.listsRoutes() {
    aggregateParts["lists"] = { household ->
        val person = myself(household)
        backend.lists(household).map { aggregateRow(household, it, person) }
    }

    route("GET", "/households/{h}/lists") {
        val household = household()
        require(household, "lists.read")
        val person = myself(household)
        backend.lists(household).map { it.summary(household, person) }.let(::element)
    }

    route("POST", "/households/{h}/lists") {
        val household = household()
        require(household, "lists.write")
        val typeId = stringOrNull("list_type_id")
        val kind = typeId?.let { backend.listType(household, it)?.string("slug") ?: fail(404, "no such list type") }
        val list = backend.newList(household, string("title").trim(), kind, typeId)
        obj("id" to list.id, "title" to list.title, "kind" to list.kind, "list_type_id" to list.typeId)
    }

    route("GET", "/households/{h}/lists/{l}") {
        val (household, list) = readable()
        list.detail(household, myself(household), backend)
    }

    route("PATCH", "/households/{h}/lists/{l}") {
        val (household, list) = writable()
        if ("icon" in body) list.icon = (body["icon"] as? JsonPrimitive)?.contentOrNull
        // The assistant thread a list is planned in (net/SubjectThreadsApi.kt).
        if ("thread_id" in body) list.threadId = (body["thread_id"] as? JsonPrimitive)?.contentOrNull
        backend.changed(household, list)
        obj("icon" to list.icon, "thread_id" to list.threadId)
    }

    route("PUT", "/households/{h}/lists/{l}/title") {
        val (household, list) = writable()
        list.title = string("title").trim()
        backend.changed(household, list)
        obj("id" to list.id, "title" to list.title, "kind" to list.kind, "list_type_id" to list.typeId)
    }

    route("PUT", "/households/{h}/lists/{l}/favorite") { favorite(true) }
    route("DELETE", "/households/{h}/lists/{l}/favorite") { favorite(false) }

    route("POST", "/households/{h}/lists/{l}/remove") {
        val (household, list) = writable()
        backend.listsState.lists.remove(list.id)
        backend.changed(household, list)
        obj("removed" to true)
    }

    route("POST", "/households/{h}/lists/{l}/clear") {
        val (household, list) = writable()
        list.items.removeAll { it.checked }
        backend.changed(household, list)
        list.detail(household, myself(household), backend)
    }

    route("POST", "/households/{h}/lists/{l}/items") {
        val (household, list) = writable()
        val text = string("body").trim()
        // The same open line twice is kept once; the answer says so with created = false.
        val held = list.items.firstOrNull { !it.checked && it.body.equals(text, ignoreCase = true) }
        if (held != null) return@route held.json(household, list, backend, created = false)
        val person = myself(household)
        val item = ListEntry(backend.newId(), text, backend.now(), person.id, person.name ?: "")
        item.quantity = stringOrNull("quantity")
        item.note = stringOrNull("note")
        item.dueAt = stringOrNull("due_at")
        val fields = backend.fieldsOf(household, list)
        (body["values"] as? JsonObject)?.forEach { (slug, value) ->
            val field = fields.firstOrNull { it.string("slug") == slug } ?: fail(422, "this list has no field $slug")
            item.values[field.string("id") ?: slug] = (value as? JsonPrimitive)?.contentOrNull ?: ""
        }
        list.items += item
        backend.changed(household, list)
        item.json(household, list, backend, created = true)
    }

    route("PATCH", "/households/{h}/lists/{l}/items/{i}") {
        val (household, list) = writable()
        val item = list.items.firstOrNull { it.id == param("i") } ?: fail(404, "no such item")
        (body["checked"] as? JsonPrimitive)?.booleanOrNull?.let { checked ->
            item.checked = checked
            item.checkedAt = if (checked) backend.now() else null
        }
        if ("due_at" in body) item.dueAt = stringOrNull("due_at")
        backend.changed(household, list)
        item.json(household, list, backend)
    }

    route("POST", "/households/{h}/lists/{l}/items/{i}/remove") {
        val (household, list) = writable()
        val item = list.items.firstOrNull { it.id == param("i") } ?: fail(404, "no such item")
        list.items.remove(item)
        backend.changed(household, list)
        item.json(household, list, backend)
    }

    // -- Recipe books: lists of the kind `recipes` ------------------------------------------

    route("GET", "/households/{h}/recipe-books") {
        val household = household()
        require(household, "lists.read")
        backend.lists(household).filter { it.kind == RECIPES }.map { it.book(household) }.let(::element)
    }

    route("POST", "/households/{h}/recipe-books") {
        val household = household()
        require(household, "lists.write")
        backend.newList(household, string("title").trim(), RECIPES, null).book(household)
    }

    route("GET", "/households/{h}/recipe-books/{b}") {
        val household = household()
        require(household, "lists.read")
        val book = book(household, param("b"))
        obj("book" to book.book(household), "recipes" to book.items.map { entry(household, it) })
    }

    route("POST", "/households/{h}/recipe-books/{b}/recipes") {
        val household = household()
        require(household, "lists.write")
        val target = book(household, param("b"))
        val recipe = backend.listsState.recipes[string("recipe_id")]
            ?.takeIf { it.householdId == household.id } ?: fail(404, "no such recipe")
        stringOrNull("from_book_id")?.let { from ->
            val source = book(household, from)
            source.items.removeAll { it.recipeId == recipe.id }
            backend.changed(household, source)
        }
        val entry = target.items.firstOrNull { it.recipeId == recipe.id } ?: file(household, target, recipe)
        backend.changed(household, target)
        obj("entry" to entry(household, entry))
    }

    route("POST", "/households/{h}/recipe-books/{b}/recipes/from-url") {
        val household = household()
        require(household, "lists.write")
        val book = book(household, param("b"))
        val url = string("url").trim()
        if (!url.startsWith("https://") && !url.startsWith("http://")) fail(422, "That is not the address of a web page.")
        // Reading the page itself is the server's outside work: the recipe is named after the
        // page's address, and one the household already keeps is filed again rather than twice.
        val kept = backend.listsState.recipes.values.firstOrNull { it.householdId == household.id && it.sourceUrl == url }
        val recipe = kept ?: Cookbook(backend.newId(), household.id, titleOf(url), url).also {
            backend.listsState.recipes[it.id] = it
        }
        val entry = book.items.firstOrNull { it.recipeId == recipe.id } ?: file(household, book, recipe)
        backend.changed(household, book)
        obj("recipe" to recipe(household, recipe), "entry" to entry(household, entry), "already_kept" to (kept != null))
    }

    route("POST", "/households/{h}/recipe-books/{b}/recipes/{i}/remove") {
        val household = household()
        require(household, "lists.write")
        val book = book(household, param("b"))
        if (!book.items.removeIf { it.id == param("i") }) fail(404, "no such recipe in this book")
        backend.changed(household, book)
        obj("removed" to true)
    }

    route("GET", "/households/{h}/recipes/{r}") {
        val household = household()
        require(household, "lists.read")
        val recipe = backend.listsState.recipes[param("r")]
            ?.takeIf { it.householdId == household.id } ?: fail(404, "no such recipe")
        recipe(household, recipe)
    }
}

/** What the lists area keeps. [listType] is how it reads a household's list types. */
class ListsState {
    val lists = LinkedHashMap<String, HouseList>()
    val recipes = LinkedHashMap<String, Cookbook>()

    /** The list type `typeId` of a household (ListType shape with `slug` and `fields`), or null. */
    var listType: (Household, String) -> JsonObject? = { _, _ -> null }
}

val Backend.listsState: ListsState get() = state { ListsState() }

fun Backend.listType(household: Household, typeId: String): JsonObject? = listsState.listType(household, typeId)

class HouseList(val id: String, val householdId: String, var title: String, val kind: String?, val typeId: String?, val createdAt: Instant) {
    var updatedAt: Instant = createdAt
    var icon: String? = null
    var threadId: String? = null
    val favoredBy = linkedSetOf<String>()
    val items = mutableListOf<ListEntry>()
}

class ListEntry(val id: String, val body: String, val createdAt: Instant, val addedBy: String, val addedByName: String) {
    var quantity: String? = null
    var note: String? = null
    var dueAt: String? = null
    var checked = false
    var checkedAt: Instant? = null
    var recipeId: String? = null

    /** Field id to the value typed for it. */
    val values = LinkedHashMap<String, String>()
}

class Cookbook(val id: String, val householdId: String, val title: String, val sourceUrl: String?)

private const val RECIPES = "recipes"

private fun Backend.lists(household: Household): List<HouseList> =
    listsState.lists.values.filter { it.householdId == household.id }

private fun Backend.newList(household: Household, title: String, kind: String?, typeId: String?): HouseList {
    if (title.isEmpty()) fail(422, "title is required")
    val list = HouseList(newId(), household.id, title, kind, typeId, now())
    listsState.lists[list.id] = list
    changed(household, list)
    return list
}

/** Stamps the change and tells the household's sockets to read the list again. */
private fun Backend.changed(household: Household, list: HouseList) {
    list.updatedAt = now()
    broadcast(household.id, obj("type" to "list", "list_id" to list.id))
}

private fun Backend.fieldsOf(household: Household, list: HouseList): List<JsonObject> =
    list.typeId?.let { listType(household, it) }
        ?.let { (it["fields"] as? JsonArray)?.mapNotNull { field -> field as? JsonObject } }
        .orEmpty()

private fun Call.list(household: Household): HouseList =
    backend.listsState.lists[param("l")]?.takeIf { it.householdId == household.id } ?: fail(404, "no such list")

private fun Call.readable(): Pair<Household, HouseList> {
    val household = household()
    require(household, "lists.read")
    return household to list(household)
}

private fun Call.writable(): Pair<Household, HouseList> {
    val household = household()
    val list = list(household)
    require(household, "lists.write")
    return household to list
}

private fun Call.favorite(on: Boolean): JsonObject {
    val (household, list) = readable()
    val person = myself(household)
    if (on) list.favoredBy += person.id else list.favoredBy -= person.id
    return obj("id" to list.id, "favorite" to on)
}

private fun HouseList.summary(household: Household, person: Person) = obj(
    "id" to id,
    "household_id" to household.id,
    "owned_by_us" to true,
    "kind" to kind,
    "title" to title,
    "created_at" to createdAt,
    "updated_at" to updatedAt,
    "open_items" to items.count { !it.checked },
    "favorite" to (person.id in favoredBy),
    "icon" to icon,
)

private fun HouseList.detail(household: Household, person: Person, backend: Backend) = obj(
    "id" to id,
    "household_id" to household.id,
    "owned_by_us" to true,
    "kind" to kind,
    "title" to title,
    "created_at" to createdAt,
    "updated_at" to updatedAt,
    "items" to items.map { it.json(household, this, backend) },
    "fields" to backend.fieldsOf(household, this),
    "favorite" to (person.id in favoredBy),
    "icon" to icon,
    "thread_id" to threadId,
)

private fun Call.aggregateRow(household: Household, list: HouseList, person: Person) = obj(
    "id" to list.id,
    "household_id" to household.id,
    "household" to household.name,
    "shared" to false,
    "title" to list.title,
    "kind" to list.kind,
    "open_items" to list.items.count { !it.checked },
    "can_write" to ("lists.write" in household.capabilitiesOf(person)),
    "favorite" to (person.id in list.favoredBy),
    "icon" to list.icon,
)

private fun ListEntry.json(household: Household, list: HouseList, backend: Backend, created: Boolean? = null): JsonObject {
    val fields = backend.fieldsOf(household, list)
    return JsonObject(obj(
        "id" to id,
        "household_id" to household.id,
        "owned_by_us" to true,
        "list_id" to list.id,
        "body" to body,
        "quantity" to quantity,
        "note" to note,
        "due_at" to dueAt,
        "checked_at" to checkedAt,
        "checked" to checked,
        "created_at" to createdAt,
        "created" to created,
        "added_by" to obj("person_id" to addedBy, "name" to addedByName),
        "values" to values.map { (fieldId, value) ->
            val field = fields.firstOrNull { it.string("id") == fieldId }
            obj(
                "field_id" to fieldId,
                "slug" to (field?.string("slug") ?: fieldId),
                "label" to (field?.string("label") ?: fieldId),
                "kind" to (field?.string("kind") ?: "text"),
                "masked" to false,
                "value" to value,
            )
        },
        "recipe_id" to recipeId,
    ) + backend.repeats(household, this))
}

private fun Call.book(household: Household, id: String): HouseList =
    backend.listsState.lists[id]?.takeIf { it.householdId == household.id && it.kind == RECIPES }
        ?: fail(404, "no such recipe book")

private fun HouseList.book(household: Household) = obj(
    "id" to id,
    "title" to title,
    "owned_by_us" to true,
    "recipe_count" to items.size,
    "icon" to icon,
)

private fun Call.file(household: Household, book: HouseList, recipe: Cookbook): ListEntry {
    val person = myself(household)
    val entry = ListEntry(backend.newId(), recipe.title, backend.now(), person.id, person.name ?: "")
    entry.recipeId = recipe.id
    book.items += entry
    return entry
}

private fun Call.entry(household: Household, entry: ListEntry): JsonObject {
    val recipe = entry.recipeId?.let { backend.listsState.recipes[it] }
    return obj(
        "item_id" to entry.id,
        "recipe_id" to entry.recipeId,
        "title" to (recipe?.title ?: entry.body),
        "source_url" to recipe?.sourceUrl,
        "added_at" to entry.createdAt,
        "added_by" to obj("person_id" to entry.addedBy, "name" to entry.addedByName),
    )
}

private fun Call.recipe(household: Household, recipe: Cookbook) = obj(
    "id" to recipe.id,
    "title" to recipe.title,
    "source_url" to recipe.sourceUrl,
    "source" to recipe.sourceUrl?.let { java.net.URI(it).host },
    "books" to backend.lists(household)
        .filter { book -> book.kind == RECIPES && book.items.any { it.recipeId == recipe.id } }
        .map { obj("id" to it.id, "title" to it.title) },
)

/** A page's last path segment as a title: `…/lemon-pasta-bake` reads "Lemon pasta bake". */
private fun titleOf(url: String): String {
    val last = url.substringBefore('?').trimEnd('/').substringAfterLast('/').substringBeforeLast('.')
    val words = last.split('-', '_', '+').filter { it.isNotBlank() }.joinToString(" ")
    return words.replaceFirstChar { it.uppercase() }.ifEmpty { url }
}
