package com.cleversolutions.ads.bidding

/**
 * Price notification from a Header Bidding Auction.
 *
 * To create a notification, use the constructor
 *
 * @param reason the reason code for this Bid.
 * @param price the final clearing price.
 * @param network the Name of the Mediation network.
 */
class AuctionNotice(
    val reason: Int,
    val price: Double,
    val network: String
)
