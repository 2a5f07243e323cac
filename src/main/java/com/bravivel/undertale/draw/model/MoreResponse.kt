/*
 * Gson targets for the more-apps reply: a data list of apps, each with a title and a url. All
 * fields are nullable because keys missing from the JSON stay null.
 */
package com.bravivel.undertale.draw.model

/**
 * The more-apps list shown in the drawer.
 */
class MoreResponse {
    var data: List<MoreModel>? = null
}

class MoreModel {
    var title: String? = null
    var url: String? = null
}
