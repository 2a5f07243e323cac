/*
 * Compile-time switches and sizes for the ad, grid and menu code. The two var flags can be changed
 * while the app runs, so tests can switch modes and then restore them.
 */
package com.bravivel.undertale.draw

/**
 * App settings. BASE_URL is the posts server; here it points at the stand-in server on this
 * machine (stubs/).
 */
const val BASE_URL = "http://127.0.0.1:8089/"

const val ACTION_BUTTON = true
const val TAB_STEP_INFO_BUTTON = true
/** var so that a test can turn AdMob off. */
var SHOW_ADMOB_ADS = true
const val SHOW_UNITY_ADS = true
const val UNITY_ADS_TEST_MODE = true
/** var so that a test can switch to the list. */
var SHOW_GRID_VIEW = true
const val SHOW_MORE_APP_MENU = true

/**
 * The grid's span count; the tests check that the native ad row spans all of it.
 */
const val SHOW_GRID_COL = 2
const val ADMOB_NATIVE_START = 3
const val ADMOB_NATIVE_INTERVAL = 5
