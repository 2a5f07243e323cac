/*
 * Retrofit endpoints relative to BASE_URL: a numbered page of posts, one post by id, and the
 * more-apps list. Each sends application_id as a query parameter; for example, getPosts(1, id)
 * requests posts?page=1&application_id=id, as the tests assert.
 */
package com.bravivel.undertale.draw.retrofit

import com.bravivel.undertale.draw.model.MoreResponse
import com.bravivel.undertale.draw.model.PostResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiService {
    @GET("posts")
    fun getPosts(@Query("page") page: Int, @Query("application_id") applicationId: String): Call<PostResponse>

    @GET("post")
    fun getPost(@Query("post_id") postId: Int, @Query("application_id") applicationId: String): Call<PostResponse>

    @GET("more")
    fun getMore(@Query("application_id") applicationId: String): Call<MoreResponse>
}
