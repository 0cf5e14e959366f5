package com.cleversolutions.ads

/**
 * House ad shown when no network has an ad: its texts, the page opened on a click and its images.
 */
class LastPageAdContent(
    val headline: String,
    val adText: String,
    val destinationURL: String,
    val imageURL: String,
    val iconURL: String
)
