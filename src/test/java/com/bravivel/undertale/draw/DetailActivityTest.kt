/*
 * Robolectric tests of the post detail screen against PostsServer. launch builds DetailActivity
 * with a PostModel extra, as the main list sends it, and waits until the progress bar is gone, so
 * each test starts after the fetch. The tests cover step order and the step counter, prev/next
 * paging, the action-button menu, download, share, wallpaper, the banner fallback and closing.
 * @After turns AdMob back on and restarts the server, because both are global and some tests
 * change them.
 */
package com.bravivel.undertale.draw

import android.Manifest
import android.app.DownloadManager
import android.app.WallpaperManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager

import com.bravivel.undertale.draw.activity.DetailActivity
import com.bravivel.undertale.draw.holder.PlaceholderFragment
import com.bravivel.undertale.draw.model.PostModel
import com.google.android.gms.ads.AdView
import com.squareup.picasso.Picasso

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import server.PostsServer

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = startApp()

    @After
    fun restore() {
        // SHOW_ADMOB_ADS is a top-level var, so a false left here would carry into later tests.
        SHOW_ADMOB_ADS = true
        // Restarts the server in case a test stopped it.
        PostsServer.start()
    }

    /** Opens a post as MainActivity sends it; post 3 has the steps yellow, green, teal, blue. */
    private fun launch(id: Int = 3): DetailActivity {
        // Only the id and title are sent; the steps come from the server's reply. The bold tag
        // checks that the title is shown as plain text.
        val post = PostModel().apply { post_id = id; post_title = "How to draw <b>Toriel</b>" }
        val intent = Intent(app, DetailActivity::class.java).putExtras(Bundle().apply { putSerializable("postModel", post) })
        val detail = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        // The progress bar is GONE after the fetch succeeds and after it fails, since the
        // failed-fetch test also gets back from launch.
        waitFor { detail.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        return detail
    }

    private fun DetailActivity.view(id: Int) = findViewById<View>(id)

    private fun DetailActivity.step() = findViewById<TextView>(R.id.txtStep).text.toString()

    /**
     * Advancing the looper 500 ms lets the 200 ms animations finish and their end actions run.
     */
    private fun idle(millis: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Granting through the application's shadow makes later permission checks report granted.
     */
    private fun grantStorage() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Test
    fun showsPostStepsReversedWithStepBarAndActionButton() {
        val detail = launch()
        // The screen requests the post by id and sends the package name as application_id.
        assertTrue("/post?post_id=3&application_id=com.bravivel.undertale.draw" in PostsServer.requests)
        assertEquals("How to draw Toriel", detail.title.toString())
        // The server lists the steps as yellow, green, teal, blue; the screen stores them
        // reversed, so the first page is blue. Each image URL is reduced to its file name without
        // .png.
        assertEquals("blue teal green yellow", detail.postModel.item!!.joinToString(" ") { Uri.parse(it.post_image).lastPathSegment!!.removeSuffix(".png") })
        assertEquals(4, detail.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        assertEquals("Step:1 /4", detail.step())
        assertEquals(View.VISIBLE, detail.view(R.id.lyStep).visibility)
        assertEquals(View.VISIBLE, detail.view(R.id.fab_add).visibility)
    }

    @Test
    fun unknownPostOrFailedFetchLeavesPagerEmpty() {
        // Post 999 doesn't exist on the server; launch still returns, and no pager adapter is set.
        assertEquals(null, launch(999).findViewById<ViewPager>(R.id.viewPager).adapter)
        PostsServer.stop()
        // With the server down the fetch fails, the adapter stays null, and a toast starting
        // "Failed to load" appears.
        assertEquals(null, launch().findViewById<ViewPager>(R.id.viewPager).adapter)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to load"))
    }

    @Test
    fun stepPageShowsItsImageOrTheThumbnail() {
        val detail = launch()
        // fragment_detail's root is the ImageView itself; waiting for the step image's intrinsic
        // width tells it apart from the thumbnail.
        val page = detail.supportFragmentManager.fragments.first().view as ImageView
        waitFor { page.drawable?.intrinsicWidth == 64 }
        // A URL the server has no image for, hosted in a bare FragmentActivity so the fragment is
        // tested on its own.
        val missing = PlaceholderFragment.newInstance(BASE_URL + "img/missing.png")
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(android.R.id.content, missing).commitNow()
        val image = missing.view as ImageView
        waitFor { "/img/missing.png" in PostsServer.requests }
        idle()
        // After the failed request, the page shows the ic_thumbnail resource as the error
        // drawable.
        assertEquals(R.drawable.ic_thumbnail, shadowOf(image.drawable).createdFromResId)
    }

    @Test
    fun prevAndNextStopAtTheEnds() {
        val detail = launch()
        val pager = detail.findViewById<ViewPager>(R.id.viewPager)
        // Prev on the first step keeps the pager at index 0.
        detail.view(R.id.btnPrev).performClick()
        assertEquals(0, pager.currentItem)
        detail.view(R.id.btnNext).performClick()
        assertEquals("Step:2/4", detail.step())
        // From step 2, three Next clicks would pass the end; the pager stops at index 3 and shows
        // "Step:4/4".
        repeat(3) { detail.view(R.id.btnNext).performClick() }
        assertEquals(3, pager.currentItem)
        assertEquals("Step:4/4", detail.step())
        detail.view(R.id.btnPrev).performClick()
        assertEquals("Step:3/4", detail.step())
    }

    @Test
    fun actionButtonShowsAndHidesTheButtons() {
        val detail = launch()
        // Idling first lets any start-up hide animation finish before the mini buttons are checked
        // as GONE.
        idle()
        assertEquals(View.GONE, detail.view(R.id.lyDownload).visibility)
        detail.view(R.id.fab_add).performClick()
        idle()
        // 135 degrees is the open rotation from ViewAnimation.rotateFab, and the three mini
        // buttons and the backdrop fade in.
        assertEquals(135f, detail.view(R.id.fab_add).rotation)
        for (id in listOf(R.id.lyDownload, R.id.lyShare, R.id.lySetAsWallpaper, R.id.back_drop)) {
            assertEquals(View.VISIBLE, detail.view(id).visibility)
        }
        // Tapping the backdrop rotates the button back to 0 and hides all four views once their
        // fades end.
        detail.view(R.id.back_drop).performClick()
        idle()
        assertEquals(0f, detail.view(R.id.fab_add).rotation)
        for (id in listOf(R.id.lyDownload, R.id.lyShare, R.id.lySetAsWallpaper, R.id.back_drop)) {
            assertEquals(View.GONE, detail.view(id).visibility)
        }
    }

    @Test
    fun downloadQueuesCurrentStepOnlyWithPermission() {
        val detail = launch()
        val manager = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Without the permission, the click only requests it and queues no download.
        detail.view(R.id.fabDownload).performClick()
        assertEquals(0, manager.requestCount)
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in shadowOf(detail).lastRequestedPermission.requestedPermissions)
        grantStorage()
        // Next moves to the second step, which is teal after the reversal, so the request is for
        // teal.png, titled with its file name and saved under Download.
        detail.view(R.id.btnNext).performClick()
        detail.view(R.id.fabDownload).performClick()
        val request = shadowOf(manager.getRequest(0))
        assertEquals(BASE_URL + "img/teal.png", request.uri.toString())
        assertEquals("teal.png", request.title)
        assertTrue(request.destination.toString().endsWith("/Download/teal.png"))
    }

    @Test
    fun shareStartsChooserWithMediaStoreImage() {
        // Storage is granted before launch, unlike the download test, where the first click only
        // asked for permission.
        grantStorage()
        val detail = launch()
        // Taken out of the memory cache, the image is downloaded, and a GC may run meanwhile.
        Picasso.get().invalidate(BASE_URL + "img/blue.png")
        detail.view(R.id.fabShare).performClick()
        System.gc()
        // The chooser starts only after the image has been fetched again, so the test polls for
        // it; its EXTRA_STREAM must be a content URI.
        waitFor { shadowOf(detail).peekNextStartedActivity() != null }
        val chooser = shadowOf(detail).nextStartedActivity
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)
    }

    @Test
    fun setAsWallpaperAsksThenSetsScaledImage() {
        val detail = launch()
        val wallpaper = shadowOf(WallpaperManager.getInstance(app))
        // Invalidating forces the current step, blue, to be fetched again when the wallpaper is
        // set.
        Picasso.get().invalidate(BASE_URL + "img/blue.png")
        // The dialog is answered twice: Cancel must leave no wallpaper, and OK then sets it.
        for (button in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            // Each click opens a new confirmation dialog, which is taken as the latest one.
            detail.view(R.id.fabSetAsWallpaper).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            idle()
            System.gc()
            if (button == DialogInterface.BUTTON_NEGATIVE) assertEquals(null, wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM))
        }
        // Setting happens after the image loads, so the test waits for the success toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "You have set a new Wallpaper" }
        val metrics = app.resources.displayMetrics
        // The image is scaled to the screen's pixel width and height.
        assertEquals(metrics.widthPixels, wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM)!!.width)
        assertEquals(metrics.heightPixels, wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM)!!.height)
    }

    @Test
    fun unityBannerReplacesFailedAdmobBannerOrStandsAlone() {
        // First with AdMob on, whose banner fails here and is replaced by Unity's; then with AdMob
        // off, where Unity's banner is the only child.
        for (admob in listOf(true, false)) {
            SHOW_ADMOB_ADS = admob
            val banner = launch().findViewById<RelativeLayout>(R.id.lyBannerAds)
            // AdMob's request times out after about a minute of the clock here.
            waitFor(10_000) { banner.childCount == 1 && banner.getChildAt(0) !is AdView }
            // Two more seconds of idle check that no second banner is added later.
            idle(2000)
            assertEquals(1, banner.childCount)
        }
    }

    @Test
    fun upArrowClosesScreen() {
        val detail = launch()
        // The home item is the toolbar's up arrow; clicking it finishes the activity.
        shadowOf(detail).clickMenuItem(android.R.id.home)
        assertTrue(detail.isFinishing)
    }
}
