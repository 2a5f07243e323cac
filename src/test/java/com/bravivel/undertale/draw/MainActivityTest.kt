/*
 * Robolectric tests of the splash and main screens against PostsServer. launch accepts the privacy
 * policy, clears the request log and waits for the first page, and rows renders the adapter as
 * words so whole lists can be compared. The tests cover grid and list modes, paging with native ad
 * rows, refresh, opening a post, back handling, ad setup, the privacy dialog and the drawer items.
 * @After restores grid mode and restarts the server, because tests change both globally.
 */
package com.bravivel.undertale.draw

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog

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

import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonArray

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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

import server.PostsServer

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The first page's five posts, with the native ad row placed after the third post.
     */
    private val page1 = "Sans Papyrus Toriel ad Frisk Undyne"

    @Before
    fun setUp() = startApp()

    @After
    fun restore() {
        SHOW_GRID_VIEW = true
        PostsServer.start()
    }

    private fun launch(): MainActivity {
        // Setting the flag first keeps the privacy dialog from opening during the test.
        Prefs(RuntimeEnvironment.getApplication()).privacy_policy = true
        // Clearing the log lets tests check exactly which requests this launch made.
        PostsServer.requests.clear()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // isLoading turns false when the first page fetch ends, whether it succeeded or failed.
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

    /**
     * Keeps only page requests and ignores the /more request sent at start.
     */
    private fun pageRequests() = PostsServer.requests.filter { it.startsWith("/posts") }

    @Test
    fun splashOpensMainAndFinishes() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The window's flags must include the FLAG_FULLSCREEN bit.
        assertTrue(splash.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        // At 1900 ms the splash is still open; 100 ms more, at 2000 ms, starts MainActivity and
        // finishes the splash.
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
        // Five rows: three posts of span 1, the ad row at index 3 spanning both columns, then a
        // post.
        assertEquals(listOf(1, 1, 1, 2, 1), (0..4).map { grid.spanSizeLookup.getSpanSize(it) })
    }

    @Test
    fun listModeShowsDividedList() {
        SHOW_GRID_VIEW = false
        val main = launch()
        assertFalse(main.recyclerView.layoutManager is GridLayoutManager)
        // List mode adds exactly one item decoration, the divider.
        assertEquals(1, main.recyclerView.itemDecorationCount)
        assertEquals(page1, rows(main))
    }

    @Test
    fun failedFetchShowsToast() {
        // With the server down the fetch fails; launch still returns because isLoading clears on
        // failure.
        PostsServer.stop()
        launch()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to load"))
    }

    @Test
    fun loadMoreAppendsPagesWithAdsAcrossPagesUntilTheEnd() {
        val main = launch()
        // Scrolling far past the end asks for the next page, and a loading row is added while page
        // 2 is fetched.
        main.recyclerView.scrollBy(0, 100000)
        assertEquals("$page1 loading", rows(main))
        // A second scroll while loading adds no second loading row.
        main.recyclerView.scrollBy(0, 100000)
        assertEquals("$page1 loading", rows(main))
        waitFor { !main.isLoading }
        // Ads sit at indices 3, 9 and 15, that is after posts 3, 8 and 13: one after
        // ADMOB_NATIVE_START posts, then one every ADMOB_NATIVE_INTERVAL posts across pages.
        val page2 = "$page1 Alphys Asgore Flowey ad Mettaton Napstablook"
        assertEquals(page2, rows(main))
        main.recyclerView.scrollBy(0, 100000)
        waitFor { !main.isLoading }
        // Page 3 adds only four posts, Temmie, Chara, Asriel and Muffet.
        assertEquals("$page2 Temmie Chara Asriel ad Muffet", rows(main))
        main.recyclerView.scrollBy(0, 100000)
        waitFor { !main.isLoading }
        assertEquals("$page2 Temmie Chara Asriel ad Muffet", rows(main))
        // Page 4 is requested but adds nothing, and no fifth request follows, so paging stops at
        // the end.
        assertEquals((1..4).map { "/posts?page=$it&application_id=com.bravivel.undertale.draw" }, pageRequests())
    }

    @Test
    fun pullToRefreshReloadsFirstPage() {
        val main = launch()
        main.recyclerView.scrollBy(0, 100000)
        waitFor { !main.isLoading }
        // SwipeRefreshLayout keeps its listener in a private field, so it is read by reflection
        // and called as a pull would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(main.swipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Refresh empties the list at once and then reloads page 1.
        assertEquals("", rows(main))
        waitFor { !main.isLoading }
        assertEquals(page1, rows(main))
        assertEquals("/posts?page=1&application_id=com.bravivel.undertale.draw", pageRequests().last())
    }

    @Test
    fun tappingPostOpensDetail() {
        val main = launch()
        // Position 1 holds the post with id 2, which goes to DetailActivity as the serializable
        // postModel extra.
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
        // The first back only closes the open drawer, with no toast; the second shows exit_confirm
        // and stays; the third finishes.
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
        // launch runs initAdmobInterstitial, so the shared interstitialAd holds the configured
        // interstitial unit id.
        assertEquals("ca-app-pub-3940256099942544/1033173712", interstitialAd!!.adUnitId)
        val logs = ShadowLog.getLogsForTag("LOG").map { it.msg }
        // Both ad networks log their setup under the tag "LOG".
        assertTrue(logs.containsAll(listOf("Init Admob Ads", "Init Unity Ads")))
    }

    @Test
    fun privacyPolicyShowsUntilAcceptedAndFromTheDrawer() {
        // Built without launch, so the flag is unset and the privacy dialog opens.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the accept handler write the flag before it is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Prefs(first).privacy_policy)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Once accepted, a second MainActivity opens no new dialog; the drawer item then shows it
        // again whatever the flag says.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        first.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_privacy_policy, 0)
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun drawerItemsStartTheirIntentsAndCloseTheDrawer() {
        val main = launch()
        val store = "https://play.google.com/store/apps/details?id="
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // Each item starts an intent and must close the drawer, so the drawer is reopened before
        // each one.
        for (id in listOf(R.id.nav_share, R.id.nav_rate, R.id.nav_next)) {
            main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
            menu.performIdentifierAction(id, 0)
            val intent = shadowOf(main).nextStartedActivity
            when (id) {
                // Share starts a chooser whose wrapped intent's text ends with this app's store
                // link.
                R.id.nav_share -> assertTrue(intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
                    .getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(store + main.packageName))
                R.id.nav_rate -> assertEquals(store + main.packageName, intent.dataString)
                else -> assertEquals(store + main.getString(R.string.next_app_id), intent.dataString)
            }
            assertFalse(drawerOpen(main))
        }
    }

    @Test
    fun moreAppsBecomeSubmenuOpeningTheirUrls() {
        val main = launch()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // A fifth menu item, the more-apps submenu, appears once the /more reply arrives.
        waitFor { menu.size() == 5 }
        val more = menu.getItem(4).subMenu!!
        assertEquals("Draw Animals, Draw Cars, Draw Flowers", (0..2).joinToString { more.getItem(it).title })
        // Submenu items use their list index as id, so id 1 is the second app, and its url is
        // started as a view intent.
        more.performIdentifierAction(1, 0)
        assertEquals("https://example.com/apps/draw-cars", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun emptyMoreAppsListAddsNoSubmenu() {
        // The server's more list is swapped for an empty array and restored in finally, so later
        // tests still get apps.
        val saved = PostsServer.data.remove("more")
        PostsServer.data.add("more", JsonArray())
        try {
            val main = launch()
            waitFor { "/more?application_id=com.bravivel.undertale.draw" in PostsServer.requests }
            // The absence of a change can't be awaited, so the test sleeps and then idles to let
            // the reply's callback run.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            // Only the four fixed items remain; an empty list adds no submenu.
            assertEquals(4, main.findViewById<NavigationView>(R.id.nav_view).menu.size())
        } finally {
            PostsServer.data.add("more", saved)
        }
    }
}
