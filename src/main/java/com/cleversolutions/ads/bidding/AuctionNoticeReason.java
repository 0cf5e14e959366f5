package com.cleversolutions.ads.bidding;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Constants are plain ints kept only in source; callers pass the raw code, and loss reasons start
 * at 100, separate from the low outcome codes.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface AuctionNoticeReason {
    /** The bid won. */
    int WON = 0;
    /** A non-specific loss reason. */
    int UNEXPECTED = 1;
    /** No bid response arrived in time. */
    int TIMEOUT = 2;
    /** The bid response could not be used. */
    int INVALID_RESPONSE = 3;
    /** The bid has a lower price than the minimum threshold. */
    int LESS_THAN_MIN_PRICE = 100;
    /** Another bid has won the auction with a higher price. */
    int NOT_HIGHEST_BIDDER = 102;
    /** The bid is not higher than the waterfall price. */
    int NOT_HIGHER_THAN_WATERFALL = 103;
}
