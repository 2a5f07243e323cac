/*
 * Shows a paged feed of posts from a remote API in a list or a grid, with native ads mixed in,
 * plus a navigation drawer and ad set-up. onCreate builds the drawer, the RecyclerView and the
 * ads, then calls getPosts for page 1. Scrolling near the end calls initLoadMore, which appends a
 * loading row, raises halaman and calls getPosts again. Swipe-to-refresh clears the adapter and
 * restarts from page 1. Each answer goes through finishLoad before its posts are added. isLoading,
 * halaman, adsCount and postsCall are shared by these paths and hold the paging state between
 * calls.
 */
package com.bravivel.undertale.draw.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ahnafid.newsapplication.helper.Prefs
import com.google.android.gms.ads.MobileAds
import com.google.android.material.navigation.NavigationView
import com.bravivel.undertale.draw.ADMOB_NATIVE_INTERVAL
import com.bravivel.undertale.draw.ADMOB_NATIVE_START
import com.bravivel.undertale.draw.SHOW_ADMOB_ADS
import com.bravivel.undertale.draw.SHOW_GRID_COL
import com.bravivel.undertale.draw.SHOW_GRID_VIEW
import com.bravivel.undertale.draw.SHOW_MORE_APP_MENU
import com.bravivel.undertale.draw.SHOW_UNITY_ADS
import com.bravivel.undertale.draw.UNITY_ADS_TEST_MODE
import com.bravivel.undertale.draw.R
import com.bravivel.undertale.draw.helper.initAdmobBanner
import com.bravivel.undertale.draw.helper.initAdmobInterstitial
import com.bravivel.undertale.draw.helper.showInterstitial
import com.bravivel.undertale.draw.helper.dialogPrivacyPolicy
import com.bravivel.undertale.draw.helper.goNextApp
import com.bravivel.undertale.draw.helper.goRateApp
import com.bravivel.undertale.draw.helper.goShareApp
import com.bravivel.undertale.draw.helper.shareIntentForUrl
import com.bravivel.undertale.draw.holder.AdmobHolder
import com.bravivel.undertale.draw.holder.EndlessRecyclerViewScrollListener
import com.bravivel.undertale.draw.holder.GridViewHolder
import com.bravivel.undertale.draw.holder.ListViewHolder
import com.bravivel.undertale.draw.holder.LoadingViewHolder
import com.bravivel.undertale.draw.model.PostModel
import com.bravivel.undertale.draw.model.PostResponse
import com.bravivel.undertale.draw.model.MoreResponse
import com.bravivel.undertale.draw.retrofit.ApiClient
import com.bravivel.undertale.draw.retrofit.ApiService
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

import kotlinx.android.synthetic.main.activity_main.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Also takes drawer item clicks through onNavigationItemSelected.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * True from the start of getPosts until finishLoad; while true, initLoadMore does nothing, so
     * no second page is asked for during a load.
     */
    var isLoading = false
    /**
     * Time in ms of the last back press that showed the exit toast; 0 until the first such press.
     */
    private var mBackPressed: Long = 0
    /**
     * Page number sent to the server; it starts at 1, each load-more raises it by one and a failed
     * load-more lowers it again.
     */
    var halaman = 1
    /**
     * The latest page request; answers to one that a refresh replaced are dropped.
     */
    private var postsCall: Call<PostResponse>? = null
    val groupAdapter = GroupAdapter<ViewHolder>()
    private val timeInterval = 4000
    /**
     * Posts left before the next native ad; it is not reset on load-more, so the count carries
     * across pages.
     */
    var adsCount: Int = 0

    /**
     * initComponent runs before getPosts so the adapter and listeners exist when the first answer
     * arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        initNavigationDrawer()
        initComponent()
        initAds()
        // The privacy dialog opens only while the stored flag is false.
        if (!Prefs(this).privacy_policy)dialogPrivacyPolicy(this)
        halaman = 1
        adsCount = ADMOB_NATIVE_START
        getPosts()
    }

    private fun initComponent() {

        if (SHOW_GRID_VIEW){

            // reverseLayout is false.
            val lm = GridLayoutManager(this, SHOW_GRID_COL, GridLayoutManager.VERTICAL, false)
            // ads and the loading indicator span the full row
            lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // A span size of SHOW_GRID_COL fills a whole row; posts take one column each.
                override fun getSpanSize(position: Int): Int {
                    return if (groupAdapter.getItem(position) is AdmobHolder) SHOW_GRID_COL else if (groupAdapter.getItem(position) is LoadingViewHolder) SHOW_GRID_COL else 1
                }
            }

            recyclerView?.layoutManager = lm
            recyclerView?.addOnScrollListener(object : EndlessRecyclerViewScrollListener(lm) {
                override fun onLoadMore(page: Int, totalItemsCount: Int) {
                    initLoadMore()
                }
            })
        }else{

            val listViewManager = LinearLayoutManager(this)
            listViewManager.orientation = LinearLayoutManager.VERTICAL
            listViewManager.generateDefaultLayoutParams()
            val itemDecor = DividerItemDecoration(recyclerView.context, listViewManager.orientation)
            recyclerView.addItemDecoration(itemDecor)
            recyclerView?.layoutManager = listViewManager
            recyclerView?.addOnScrollListener(object : EndlessRecyclerViewScrollListener(listViewManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int) {
                    initLoadMore()
                }
            })
        }

        recyclerView?.adapter = groupAdapter

        // Only post rows open the detail screen; ad and loading rows ignore clicks.
        groupAdapter.setOnItemClickListener { item, _ ->
            if (item is ListViewHolder){
                goToDetail(item.postModel)
            }else if(item is GridViewHolder){
                goToDetail(item.postModel)
            }
        }

        swipeRefresh?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Clearing first and setting halaman to 1 makes getPosts show the spinner and
                // rebuild the list from page 1.
                groupAdapter.clear()
                halaman = 1
                adsCount = ADMOB_NATIVE_START
                getPosts()
            }
        })
    }

    /**
     * Called by the endless scroll listener; the page argument it passes is ignored and halaman is
     * used instead.
     */
    private fun initLoadMore() {
        if (!isLoading) {
            groupAdapter.add(LoadingViewHolder())
            halaman++
            getPosts()
        }
    }

    /**
     * The post travels as a Serializable extra under the key "postModel", which the detail screen
     * has to read with the same key. The interstitial is requested right after the new activity
     * starts.
     */
    private fun goToDetail(postModel: PostModel) {
        val i =  Intent(this@MainActivity, DetailActivity::class.java)
        val bundle =  Bundle()
        bundle.putSerializable("postModel", postModel)
        i.putExtras(bundle)
        startActivity(i)
        showInterstitial(this@MainActivity)
    }

    private fun initNavigationDrawer() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(this,
                drawer, toolbar, 0, 0)
        drawer.addDrawerListener(toggle)
        toggle.syncState()
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        // The extra "more" entries are added later, when getMorePage's request answers.
        if (SHOW_MORE_APP_MENU) {
            val menu = navigationView.menu
            getMorePage(menu)
        }
    }

    /**
     * Every click closes the drawer and returns true; ids not listed below only close it.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        val id = item.itemId

        if (id == R.id.nav_share) {
            goShareApp(this)
        } else if (id == R.id.nav_rate) {
            goRateApp(this)
        } else if (id == R.id.nav_next) {
            goNextApp(this)
        } else if (id == R.id.nav_privacy_policy) {
            dialogPrivacyPolicy(this)
        }

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * An open drawer is closed first. Otherwise a press within 4000 ms of the last toast exits.
     * For example, toast at t=0, press at t=3000 exits; a press at t=5000 shows the toast again
     * and restarts the window. The first press never exits, since mBackPressed starts at 0.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            if (mBackPressed + timeInterval > System.currentTimeMillis()) {
                super.onBackPressed()
                return
            } else {
                Toast.makeText(applicationContext, getString(R.string.exit_confirm), Toast.LENGTH_SHORT).show()
            }
            mBackPressed = System.currentTimeMillis()
        }
    }




    /**
     * Sends halaman and the package name to the API. The spinner appears only for page 1; later
     * pages use the loading row added by initLoadMore.
     */
    fun getPosts() {
        isLoading = true
        if (halaman == 1) {
            swipeRefresh?.isRefreshing = true
        }

        val apiService = ApiClient.getClient().create(ApiService::class.java)

        val applicationId = applicationContext.packageName

        // Storing the call in postsCall before enqueue lets both callbacks compare against it.
        apiService.getPosts(halaman, applicationId).also { postsCall = it }.enqueue(object : Callback<PostResponse> {
            override fun onResponse(call: Call<PostResponse>, response: Response<PostResponse>) {
                // A refresh that starts while this request is running replaces postsCall, so this
                // old answer adds nothing and leaves the loading state alone.
                if (call != postsCall) return
                val responseModel = response.body()

                // Runs before posts are appended, so the trailing loading row is gone and new
                // posts follow the existing ones. A null body adds nothing.
                finishLoad()
                if (responseModel != null) {
                    for (postModel in responseModel.data.orEmpty()) {
                        if (SHOW_GRID_VIEW) {
                            groupAdapter.add(GridViewHolder(postModel))
                        } else {
                            groupAdapter.add(ListViewHolder(postModel))
                        }

                        // insert a native ad once the countdown of posts runs out
                        adsCount-=1
                        // With ADMOB_NATIVE_START at 3 and ADMOB_NATIVE_INTERVAL at 5, ads would
                        // follow posts 3, 8, 13 and so on. The count resets even when Admob ads
                        // are off, so then no ad row appears.
                        if (adsCount <= 0){
                            if (SHOW_ADMOB_ADS) groupAdapter.add(
                                AdmobHolder(this@MainActivity)
                            )
                            adsCount = ADMOB_NATIVE_INTERVAL
                        }
                    }
                }

            }

            override fun onFailure(call: Call<PostResponse>, t: Throwable) {
                if (call != postsCall) return
                // Going back a page makes the next scroll ask for the failed page again; the guard
                // keeps halaman at 1 or more.
                if (halaman > 1) halaman--
                finishLoad()
                Log.d("LOG", "Error " + t.message)
                Toast.makeText(applicationContext, "Failed to load, cek your internet connection", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Shared by success and failure, so the spinner and isLoading are reset on both paths.
     */
    private fun finishLoad() {
        swipeRefresh?.isRefreshing = false
        isLoading = false

        // remove the trailing loading indicator, if any
        val position = groupAdapter.itemCount - 1
        // The check looks only at the last row, so the loading row is found only when it was
        // appended last.
        if (position > 0 && groupAdapter.getItem(position) is LoadingViewHolder){
            groupAdapter.removeGroup(position)
        }
    }

    /**
     * Fills the drawer menu with one entry per item the API returns for this package.
     */
    fun getMorePage(menu: Menu) {

        val applicationIds = ArrayList<String>()
        applicationIds.add("content")

        val apiService = ApiClient.getClient().create(ApiService::class.java)

        val applicationId = applicationContext.packageName

        apiService.getMore(applicationId).enqueue(object : Callback<MoreResponse> {
            override fun onResponse(call: Call<MoreResponse>, response: Response<MoreResponse>) {
                val responseModel = response.body()

                // The "more" submenu is created only when data holds at least one item.
                if (responseModel?.data != null) {
                    if (responseModel.data!!.size > 0) {
                        val submenu = menu.addSubMenu(getString(R.string.menu_more))
                        var i = 0
                        for (model in responseModel.data.orEmpty()) {
                            val url = model.url
                            // Item ids and order run 0, 1, 2 in response order.
                            val menuItem = submenu.add(Menu.NONE, i, i, model.title)
                            menuItem.setIcon(R.drawable.ic_menu_send)
                            // Each entry opens a share intent for its own url; returning true
                            // marks the click handled.
                            menuItem.setOnMenuItemClickListener {
                                shareIntentForUrl(this@MainActivity, url)
                                true
                            }
                            i++
                        }
                    }
                }
            }

            override fun onFailure(call: Call<MoreResponse>, t: Throwable) {
                Log.d("LOG", "Error " + t.message)
            }
        })
    }

    /**
     * Each ad network is set up only when its flag is on.
     */
    fun initAds() {
        if (SHOW_ADMOB_ADS) {
            Log.d("LOG", "Init Admob Ads")
            // The SDK is initialised before the interstitial and banner are loaded.
            MobileAds.initialize(this)
            initAdmobInterstitial(this@MainActivity)
            initAdmobBanner(this@MainActivity, findViewById(R.id.adView))
        } else Log.d("LOG", "Admob Ads disable")

        if (SHOW_UNITY_ADS) {
            Log.d("LOG", "Init Unity Ads")
            UnityAds.initialize(this, getString(R.string.unityGameID), UNITY_ADS_TEST_MODE)
            // The listener only logs Unity Ads events; nothing in the activity reacts to them.
            UnityAds.addListener(object : IUnityAdsListener {
                override fun onUnityAdsReady(placementId: String) {
                    Log.d("LOG", "onUnityAdsReady $placementId")
                }

                override fun onUnityAdsStart(placementId: String) {
                    Log.d("LOG", "onUnityAdsStart $placementId")
                }

                override fun onUnityAdsFinish(placementId: String, result: UnityAds.FinishState) {
                    if (result == UnityAds.FinishState.COMPLETED) {
                        Log.d("LOG", "onUnityAdsFinish $placementId COMPLETED")
                    } else if (result == UnityAds.FinishState.SKIPPED) {
                        Log.d("LOG", "onUnityAdsFinish $placementId SKIPPED")
                    } else if (result == UnityAds.FinishState.ERROR) {
                        Log.d("LOG", "onUnityAdsFinish $placementId ERROR")
                    }
                }

                override fun onUnityAdsError(error: UnityAds.UnityAdsError, message: String) {
                    Log.d("LOG", "onUnityAdsError $message")
                }
            })
        } else Log.d("LOG", "Unity Ads disable")
    }
}
