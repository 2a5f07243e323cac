/*
 * Empty stand-in for a class that Robolectric 4.18.1's WallpaperManager shadow loads and that
 * android-all 15 lacks (see ../shared/BUILD-NOTES.md); not part of the app.
 */
package android.app.wallpaper

class WallpaperDescription
