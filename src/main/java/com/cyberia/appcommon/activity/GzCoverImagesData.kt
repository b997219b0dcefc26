/*
 * Holds optional resource ids for a cover image, a load-failure image and intro images.
 */
package com.cyberia.appcommon.activity

data class GzCoverImagesData(val coverImage: Int?, val loadFailImage: Int?, val introImages: Array<Int>?)
