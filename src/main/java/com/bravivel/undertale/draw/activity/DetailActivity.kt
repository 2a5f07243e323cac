/*
 * Shows one post's drawing steps as a swipeable pager of images, one page per step, and offers
 * download, share and set-as-wallpaper actions for the page on screen. onCreate reads a PostModel
 * from the launching intent and wires the toolbar, pager listeners, step buttons and floating
 * action menu. It hides the step bar and main action button, then calls getPost; that callback
 * replaces postModel with the server copy, reverses its item list and calls initImageList, which
 * builds the adapter and reveals the controls. The three actions each read the image URL of the
 * pager's current item from postModel.item, so they depend on that list staying in pager order.
 * Banners try AdMob first when SHOW_ADMOB_ADS is set and fall back to a Unity banner, with
 * isAdmmobBannerLoaded gating the fallback.
 */
package com.bravivel.undertale.draw.activity

import android.app.DownloadManager
import android.app.WallpaperManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.bravivel.undertale.draw.ACTION_BUTTON
import com.bravivel.undertale.draw.R
import com.bravivel.undertale.draw.SHOW_ADMOB_ADS
import com.bravivel.undertale.draw.TAB_STEP_INFO_BUTTON
import com.bravivel.undertale.draw.helper.ViewAnimation
import com.bravivel.undertale.draw.helper.checkPermissionWRITE_EXTERNAL_STORAGE
import com.bravivel.undertale.draw.helper.getAdSize
import com.bravivel.undertale.draw.helper.showInterstitialTab
import com.bravivel.undertale.draw.helper.toHtmlSpanned
import com.bravivel.undertale.draw.holder.PlaceholderFragment
import com.bravivel.undertale.draw.model.PostModel
import com.bravivel.undertale.draw.model.PostResponse
import com.bravivel.undertale.draw.retrofit.ApiClient
import com.bravivel.undertale.draw.retrofit.ApiService
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.unity3d.services.banners.IUnityBannerListener
import com.unity3d.services.banners.UnityBanners

import java.io.IOException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DetailActivity : AppCompatActivity() {
    /**
     * Page count, zero until initImageList runs; btnNext uses it as its upper bound, so before the
     * post arrives the next button never moves the pager.
     */
    var TOTAL_IMAGES = 0
    /**
     * Set only by the AdMob listener; initBannerUnity loads a Unity banner only while this is
     * false.
     */
    var isAdmmobBannerLoaded = false
    /**
     * Whether the floating action menu is open; starts false to match the hidden rows set up at
     * the end of onCreate.
     */
    var rotate = false
    /**
     * Starts empty, is replaced by the intent extra in onCreate, then by the server's copy in
     * getPost; every image action reads its item list.
     */
    var postModel = PostModel()
    /**
     * Picasso holds its targets weakly; these keep the share and wallpaper loads alive.
     */
    var shareTarget: Target? = null
    var wallpaperTarget: Target? = null

    var currentImage = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        var toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        initBannerAdmob()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this,R.color.colorPrimaryDark)
        }


        // The non-null cast throws if the extra is absent or of another type, so callers must put
        // a PostModel under this key.
        postModel = intent.extras?.getSerializable("postModel") as PostModel
        title = postModel.post_title?.toHtmlSpanned()

        // Only the id is taken from the passed model; the step list shown comes from the server
        // response, and a missing id makes the !! throw.
        getPost(postModel.post_id!!)

        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {

                // position is zero-based, so the label adds one: selecting index 2 of a five-item
                // list shows "Step:3/5".
                findViewById<TextView>(R.id.txtStep).text = "Step:" + (position+1) + "/" + postModel.item?.size

                // Runs on every page change, whether from a swipe or from the prev/next buttons,
                // since both change the current item.
                showInterstitialTab(this@DetailActivity)
            }

        })



        findViewById<ImageButton>(R.id.btnPrev).setOnClickListener {
            // Computes the target index first and applies it only when it is not negative, so on
            // page 0 the click does nothing.
            findViewById<ViewPager>(R.id.viewPager).currentItem.minus(1).also {
                if (it >= 0){
                    findViewById<ViewPager>(R.id.viewPager).currentItem = it
                }
            }
        }

        findViewById<ImageButton>(R.id.btnNext).setOnClickListener {
            // With 4 images, from index 3 the target 4 is not below TOTAL_IMAGES, so the pager
            // stays on the last page.
            findViewById<ViewPager>(R.id.viewPager).currentItem.plus(1).also {
                if (it < TOTAL_IMAGES){
                    findViewById<ViewPager>(R.id.viewPager).currentItem = it
                }
            }
        }

        findViewById<FloatingActionButton>(R.id.fabDownload).setOnClickListener {
            saveImage()
        }
        findViewById<FloatingActionButton>(R.id.fabSetAsWallpaper).setOnClickListener {
            setWalpaper()
        }
        findViewById<FloatingActionButton>(R.id.fabShare).setOnClickListener {
            shareImage()
        }
        findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener {
            toggleFabMode(it)
        }
        // Tapping the backdrop closes the open menu through the same toggle, passing fab_add so
        // its rotation is reversed too.
        findViewById<View>(R.id.back_drop).setOnClickListener {
            toggleFabMode(findViewById<FloatingActionButton>(R.id.fab_add))
        }

        // Initial state: the three action rows and backdrop are hidden, and the step bar and
        // fab_add stay hidden until initImageList has a list to show.
        ViewAnimation.showOut(findViewById<LinearLayout>(R.id.lySetAsWallpaper))
        ViewAnimation.showOut(findViewById<LinearLayout>(R.id.lyShare))
        ViewAnimation.showOut(findViewById<LinearLayout>(R.id.lyDownload))
        findViewById<View>(R.id.back_drop).visibility = View.GONE
        findViewById<LinearLayout>(R.id.lyStep).visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fab_add).visibility = View.GONE


    }

    /**
     * Does nothing while postModel.item is null; otherwise sizes the pager, installs the adapter
     * and shows the step bar and action button only when their flags are on.
     */
    fun initImageList(){

        postModel.item?.let{
            TOTAL_IMAGES = it.size
            val sectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager,postModel.post_title!!, postModel.item!!)
            // The offscreen limit equals the page count, so every step fragment, once created, is
            // kept rather than destroyed while swiping.
            findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = TOTAL_IMAGES
            findViewById<ViewPager>(R.id.viewPager).adapter = sectionsPagerAdapter
            findViewById<TextView>(R.id.txtStep).text = "Step:1 /" + TOTAL_IMAGES
            if (TAB_STEP_INFO_BUTTON){
                findViewById<LinearLayout>(R.id.lyStep).visibility = View.VISIBLE
            }
            if (ACTION_BUTTON){
                findViewById<FloatingActionButton>(R.id.fab_add).visibility = View.VISIBLE
            }
        }

    }

    /**
     * Asks rotateFab for the opposite of the current state and stores what it returns; the rows
     * and backdrop are then shown or hidden to match that stored value.
     */
    private fun toggleFabMode(v: View) {
        rotate = ViewAnimation.rotateFab(v, !rotate)
        if (rotate) {
            ViewAnimation.showIn(findViewById<LinearLayout>(R.id.lySetAsWallpaper))
            ViewAnimation.showIn(findViewById<LinearLayout>(R.id.lyShare))
            ViewAnimation.showIn(findViewById<LinearLayout>(R.id.lyDownload))
            findViewById<View>(R.id.back_drop).visibility = View.VISIBLE
        } else {
            ViewAnimation.showOut(findViewById<LinearLayout>(R.id.lySetAsWallpaper))
            ViewAnimation.showOut(findViewById<LinearLayout>(R.id.lyShare))
            ViewAnimation.showOut(findViewById<LinearLayout>(R.id.lyDownload))
            findViewById<View>(R.id.back_drop).visibility = View.GONE
        }
    }

    /**
     * Returns true without inflating a menu, so the toolbar shows only the up arrow enabled in
     * onCreate.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return true
    }

    /**
     * The up arrow finishes this screen; any other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home->{
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds one PlaceholderFragment per PostModel from its post_image; with
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page on screen reaches the resumed state.
     */
    class SectionsPagerAdapter(fm:FragmentManager,title:String,var imageList:ArrayList<PostModel>):
        FragmentPagerAdapter(fm,
            BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {
        var title = title
        override fun getItem(position: Int): Fragment {
            return PlaceholderFragment.newInstance(imageList[position].post_image)
        }

        override fun getCount(): Int {
            return imageList.size
        }
    }

    /**
     * Shows the progress bar and requests the post by id together with the app's package name. On
     * failure it logs, shows a toast and hides the bar, leaving postModel and the hidden controls
     * as they were; a response with no body or no post only hides the bar.
     */
    fun getPost(post_id:Int){
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        val api = ApiClient.getClient().create(ApiService::class.java)
        val call = api.getPost(post_id, applicationContext.packageName)
        call.enqueue(object: Callback<PostResponse> {
            override fun onFailure(call: Call<PostResponse>, t: Throwable) {
                Log.d("LOG", "Error " + t.message)
                Toast.makeText(
                    applicationContext,
                    "Failed to load, cek your internet connection",
                    Toast.LENGTH_SHORT
                ).show()
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

            override fun onResponse(call: Call<PostResponse>, response: Response<PostResponse>) {
                val res = response.body()
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                // The server copy replaces the intent's model entirely, so later reads of
                // post_title and item use the fetched values.
                res?.post?.let {postModel = it
                    // Reverses the list in place, so the pager shows the items in the opposite
                    // order from the server's list and the actions index into that same reversed
                    // list.
                    postModel.item?.reverse()
                    initImageList()
                }
            }

        })
    }

    /**
     * Downloads the current page's image into the public Downloads folder through DownloadManager,
     * but only when the permission helper returns true.
     */
    fun saveImage(){
        val imageURL: String? = postModel.item?.let { it[findViewById<ViewPager>(R.id.viewPager).currentItem].post_image }
        var filenm: String? = null

        imageURL?.apply {
            // The file name is everything after the last slash, e.g. ".../img/step3.png" gives
            // "step3.png"; with no slash lastIndexOf returns -1 and the whole URL is used.
            val lastSlashPos = lastIndexOf("/")
            filenm = substring(lastSlashPos+1)
        }

        if (checkPermissionWRITE_EXTERNAL_STORAGE(this))
        {
            val request = DownloadManager.Request(Uri.parse(imageURL))
            request.setDescription("Download image")
            request.setTitle(filenm)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Marks the download for media scanning and keeps a notification visible until it
                // completes.
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            }
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filenm)
            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
        }
    }

    /**
     * Loads the current page's image as a bitmap with Picasso, inserts it into MediaStore and
     * shares the returned content Uri through an ACTION_SEND chooser; the progress bar is hidden
     * on both success and failure.
     */
    fun shareImage(){
        if (checkPermissionWRITE_EXTERNAL_STORAGE(this))
        {
            val imageUri: String? = postModel.item?.let { it[findViewById<ViewPager>(R.id.viewPager).currentItem].post_image }

            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

            Picasso.get()
                .load(imageUri)
                .placeholder(R.drawable.ic_thumbnail)
                .error(R.drawable.ic_thumbnail)
                .into(object : Target {
                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        Log.d("LOG", "Prepare Load")
                    }

                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                        Log.d("LOG", "Loading image failed")
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    }

                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        Log.d("LOG", "onBitmapLoaded")
                        val send = Intent(Intent.ACTION_SEND)
                        send.type = "image/*"
                        // insertImage writes the bitmap into the device's image collection under
                        // the title "title" and returns its content Uri as a string, which becomes
                        // the shared stream.
                        val uri = Uri.parse(
                            MediaStore.Images.Media.insertImage(
                                contentResolver,
                                bitmap,
                                "title",
                                null
                            )
                        )
                        send.putExtra(Intent.EXTRA_STREAM, uri)
                        startActivity(Intent.createChooser(send, "Share"))
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    }
                }.also { shareTarget = it })
        }
    }

    /**
     * Asks for confirmation first; "Yes" loads the current image and sets it as wallpaper, while
     * "No" or tapping outside just closes the dialog.
     */
    fun setWalpaper(){
        val builder =  AlertDialog.Builder(this)
        builder.setCancelable(true)
        builder.setMessage("Are you sure you would like to set this image as wallpaper?")
        builder.setPositiveButton("Yes",object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {

                try {

                    // Read inside the click handler, so the image used is the page on screen when
                    // "Yes" is pressed.
                    val imageUri: String? = postModel.item?.let { it[findViewById<ViewPager>(R.id.viewPager).currentItem].post_image }
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

                    Picasso.get()
                        .load(imageUri)
                        .placeholder(R.drawable.ic_thumbnail)
                        .error(R.drawable.ic_thumbnail)
                        .into(object : Target {
                            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                                Log.d("LOG", "Prepare Load")
                            }

                            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                                Log.d("LOG", "Loading image failed")
                                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                            }

                            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                                val wpm: WallpaperManager = WallpaperManager.getInstance(baseContext)
                                try {
                                    val metrics =
                                        DisplayMetrics ()
                                    // The bitmap is stretched to the display's exact pixel size,
                                    // e.g. 1080 by 2340, without keeping its aspect ratio;
                                    // filtering is on for smoother scaling.
                                    windowManager.defaultDisplay.getMetrics(metrics)
                                    val height = metrics.heightPixels
                                    val width = metrics.widthPixels

                                    wpm.setBitmap(
                                        Bitmap.createScaledBitmap(
                                            bitmap!!,
                                            width,
                                            height,
                                            true
                                        )
                                    )
                                    Toast.makeText(
                                        baseContext,
                                        "You have set a new Wallpaper",
                                        Toast.LENGTH_LONG
                                    ).show()
                                } catch (e: IOException) {
                                    // An IOException from setBitmap is only logged; the progress
                                    // bar is still hidden after this block.
                                    e.printStackTrace()
                                    Log.d("TAG", "walppaper error " + e.message)
                                }
                                Log.d("LOG", "onBitmapLoaded")
                                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE



                            }
                        }.also { wallpaperTarget = it })
                } catch (e: IOException) {
                    e.printStackTrace()
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }

            }
        })
        builder.setNegativeButton("No",object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.cancel()
            }
        })

        val alert = builder.create()
        alert.show()
    }


    /**
     * With SHOW_ADMOB_ADS on, adds an adaptive AdView to lyBannerAds and loads it, falling back to
     * Unity if loading fails; with the flag off it goes straight to the Unity banner.
     */
    fun initBannerAdmob(){
        if (SHOW_ADMOB_ADS){
            val adView = AdView(this)
            findViewById<RelativeLayout>(R.id.lyBannerAds).addView(adView)
            adView.adUnitId = getString(R.string.banner_ad_unit_id)
            adView.adSize = getAdSize(this,adView)
            adView.loadAd(AdRequest.Builder().build())
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    isAdmmobBannerLoaded = true
                    Log.d("LOG", "Adaptive ads loaded")
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    isAdmmobBannerLoaded = false
                    // The failed AdView is removed before the Unity attempt so the container is
                    // empty for the Unity view.
                    findViewById<RelativeLayout>(R.id.lyBannerAds).removeAllViews()
                    initBannerUnity()
                    Log.d("LOG", "Adaptive ads failed to load")
                }
            }
        }else
            initBannerUnity()

    }

    /**
     * Skipped once an AdMob banner has loaded. Otherwise clears the container and releases any
     * earlier Unity banner before loading the placement again.
     */
    fun initBannerUnity(){



        if (!isAdmmobBannerLoaded){
            findViewById<RelativeLayout>(R.id.lyBannerAds).removeAllViews()
            UnityBanners.destroy()
            UnityBanners.loadBanner(this, getString(R.string.BannerPlacementId));

            UnityBanners.setBannerListener(object : IUnityBannerListener{

                override fun onUnityBannerLoaded(
                    placementId: String?,
                    view: View?
                ) {
                    Log.d("LOG", "onUnityBannerLoaded $placementId")
                    // The Unity view is added only to an empty container, so it is never stacked
                    // on top of another banner view.
                    if (findViewById<RelativeLayout>(R.id.lyBannerAds).childCount == 0)
                        findViewById<RelativeLayout>(R.id.lyBannerAds).addView(view);
                }

                override fun onUnityBannerShow(placementId: String?) {
                    Log.d("LOG", "onUnityBannerShow $placementId")
                }

                override fun onUnityBannerClick(placementId: String?) {
                    Log.d("LOG", "onUnityBannerClick $placementId")
                }

                override fun onUnityBannerHide(placementId: String?) {
                    Log.d("LOG", "onUnityBannerHide $placementId")
                }

                override fun onUnityBannerError(placementId: String?) {
                    Log.d("LOG", "onUnityBannerError $placementId")
                }

                override fun onUnityBannerUnloaded(placementId: String?) {
                    Log.d("LOG", "onUnityBannerUnloaded $placementId")
                }


            })

        }


    }

    override fun onDestroy() {
        // The Unity banner and its listener are app-wide; both are let go with this screen.
        UnityBanners.destroy()
        UnityBanners.setBannerListener(null)
        super.onDestroy()
    }

}
