/*
 * A Gson target shared by both post endpoints: a page fills data, and a single post fills post.
 */
package com.bravivel.undertale.draw.model

/**
 * A page of posts (data) or a single post with its steps (post).
 */
class PostResponse {
    var data: List<PostModel>? = null
    var post: PostModel? = null
}
