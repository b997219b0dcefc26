package com.cyberia.appcommon.activity

/**
 * Image fields are nullable; null means no image was given.
 */
data class GzCoverImagesData(val CoverImage: Int?, val LoadFailImage: Int?, val IntroImages: Array<Int?>?)
