package com.bravivel.undertale.draw

import android.os.Looper

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ahnafid.newsapplication.helper.Prefs
import com.bravivel.undertale.draw.activity.DetailActivity
import com.bravivel.undertale.draw.activity.MainActivity
import com.bravivel.undertale.draw.activity.SplashActivity
import com.bravivel.undertale.draw.helper.interstitialAd
import com.bravivel.undertale.draw.holder.ListViewHolder
import com.bravivel.undertale.draw.holder.LoadingViewHolder
import com.bravivel.undertale.draw.model.PostModel

import kotlinx.android.synthetic.main.activity_main.recyclerView
import kotlinx.android.synthetic.main.activity_main.swipeRefresh

import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

import server.PostsServer

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val page1 = "Sans Papyrus Toriel ad Frisk Undyne"

    @Before
    fun setUp() = startApp()

    @After
    fun restore() {
        SHOW_GRID_VIEW = true
        PostsServer.start()
    }

    private fun launch(): MainActivity {
        Prefs(RuntimeEnvironment.getApplication()).privacy_policy = true
        PostsServer.requests.clear()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { !main.isLoading }
        return main
    }

    /** The rows: each post's name, "ad" for a native ad and "loading" for the loading row. */
    private fun rows(main: MainActivity) = (0 until main.groupAdapter.itemCount).joinToString(" ") {
        when (val item = main.groupAdapter.getItem(it)) {
            is ListViewHolder -> item.postModel.post_title!!.removePrefix("How to draw ")
            is LoadingViewHolder -> "loading"
            else -> "ad"
        }
    }

    private fun pageRequests() = PostsServer.requests.filter { it.startsWith("/posts") }

    @Test
    fun splashOpensMainAndFinishes() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertFalse(splash.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun firstPageShowsInGridWithAdRowSpanningIt() {
        val main = launch()
        assertEquals(listOf("/posts?page=1&application_id=com.bravivel.undertale.draw"), pageRequests())
        assertEquals(page1, rows(main))
        val grid = main.recyclerView.layoutManager as GridLayoutManager
        assertEquals(SHOW_GRID_COL, grid.spanCount)
        assertEquals(listOf(1, 1, 1, 2, 1), (0..4).map { grid.spanSizeLookup.getSpanSize(it) })
    }

    @Test
    fun listModeShowsDividedList() {
        SHOW_GRID_VIEW = false
        val main = launch()
        assertFalse(main.recyclerView.layoutManager is GridLayoutManager)
        assertEquals(1, main.recyclerView.itemDecorationCount)
        assertEquals(page1, rows(main))
    }

    @Test
    fun failedFetchShowsToast() {
        PostsServer.stop()
        launch()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to load"))
    }

    @Test
    fun loadMoreAppendsPagesWithAdsAcrossPagesUntilTheEnd() {
        val main = launch()
        main.recyclerView.scrollBy(0, 100000)
        assertEquals("$page1 loading", rows(main))
        main.recyclerView.scrollBy(0, 100000)
        assertEquals("$page1 loading", rows(main))
        waitFor { !main.isLoading }
        val page2 = "$page1 Alphys Asgore Flowey ad Mettaton Napstablook"
        assertEquals(page2, rows(main))
        main.recyclerView.scrollBy(0, 100000)
        waitFor { !main.isLoading }
        assertEquals("$page2 Temmie Chara Asriel ad Muffet", rows(main))
        main.recyclerView.scrollBy(0, 100000)
        waitFor { !main.isLoading }
        assertEquals("$page2 Temmie Chara Asriel ad Muffet", rows(main))
        assertEquals((1..4).map { "/posts?page=$it&application_id=com.bravivel.undertale.draw" }, pageRequests())
    }

    @Test
    fun pullToRefreshReloadsFirstPage() {
        val main = launch()
        main.recyclerView.scrollBy(0, 100000)
        waitFor { !main.isLoading }
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(main.swipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals("", rows(main))
        waitFor { !main.isLoading }
        assertEquals(page1, rows(main))
        assertEquals("/posts?page=1&application_id=com.bravivel.undertale.draw", pageRequests().last())
    }

    @Test
    fun tappingPostOpensDetail() {
        val main = launch()
        main.recyclerView.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, intent.component!!.className)
        assertEquals(2, (intent.extras!!.getSerializable("postModel") as PostModel).post_id)
    }

    @Test
    fun backClosesDrawerThenAsksThenExits() {
        val main = launch()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        main.onBackPressed()
        assertFalse(drawerOpen(main))
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        main.onBackPressed()
        assertEquals(main.getString(R.string.exit_confirm), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun mainScreenSetsUpBothAdNetworks() {
        launch()
        assertEquals("ca-app-pub-3940256099942544/1033173712", interstitialAd!!.adUnitId)
        val logs = ShadowLog.getLogsForTag("LOG").map { it.msg }
        assertTrue(logs.containsAll(listOf("Init Admob Ads", "Init Unity Ads")))
    }
}
