/*
 * Stand-in for the app's web server (the posts server), which can't be had here. It listens on
 * this machine at the app's BASE_URL and answers the three ApiService calls from stubs/posts.json,
 * computing each answer from the request, and serves the step images from stubs/img.
 */
package server

import com.bravivel.undertale.draw.BASE_URL
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.util.Collections

object PostsServer {
    private const val PAGE_SIZE = 5
    private var server: HttpServer? = null

    /** Each request's path and query, in order of arrival. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** The posts and the more-apps list, read from the data file. */
    val data: JsonObject by lazy { JsonParser().parse(File("stubs/posts.json").readText()).asJsonObject }

    fun start() {
        if (server != null) return
        val url = URL(BASE_URL)
        server = HttpServer.create(InetSocketAddress(url.host, url.port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        requests.add(uri.toString())
        val query = uri.rawQuery.orEmpty().split("&")
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val posts = data.getAsJsonArray("posts").map { it.asJsonObject }
        val body = when (uri.path) {
            "/posts" -> {
                val page = query["page"]?.toIntOrNull()
                val list = JsonArray()
                posts.filterIndexed { i, _ -> i / PAGE_SIZE + 1 == page }.forEach { list.add(post(it, false)) }
                answer("data", list)
            }
            "/post" -> answer("post", posts.find { it["post_id"].asInt == query["post_id"]?.toIntOrNull() }?.let { post(it, true) })
            "/more" -> answer("data", data["more"])
            else -> File("stubs" + uri.path).takeIf { uri.path.startsWith("/img/") && it.isFile }?.readBytes()
        }
        exchange.responseHeaders.add("Content-Type", if (uri.path.startsWith("/img/")) "image/png" else "application/json")
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        exchange.responseBody.use { if (body != null) it.write(body) }
    }

    private fun answer(name: String, value: JsonElement?) =
        JsonObject().apply { add(name, value) }.toString().toByteArray()

    /** A post with its image as a url on this server, and with its steps when asked. */
    private fun post(source: JsonObject, withSteps: Boolean) = JsonObject().apply {
        addProperty("post_id", source["post_id"].asInt)
        addProperty("post_title", source["post_title"].asString)
        addProperty("post_image", BASE_URL + "img/" + source["post_image"].asString)
        if (withSteps) add("item", JsonArray().apply {
            source.getAsJsonArray("item").forEach { step ->
                add(JsonObject().apply { addProperty("post_image", BASE_URL + "img/" + step.asString) })
            }
        })
    }
}
