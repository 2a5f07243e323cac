/*
 * A Gson-filled post whose item list holds its steps as PostModels; it is Serializable so it can
 * travel as an Intent extra.
 */
package com.bravivel.undertale.draw.model

import java.io.Serializable

/**
 * A post, or one step of a post in its item list.
 */
class PostModel : Serializable {
    var post_id: Int? = null
    var post_title: String? = null
    var post_image: String? = null
    var item: ArrayList<PostModel>? = null
}
