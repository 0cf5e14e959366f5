/*
 * Lays out the house ad's headline over its text, centred on white; a click first reports to
 * onClick, then asks the system to open the destination address.
 */
package com.cleversolutions.lastpagead

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.internal.DebugLog

/**
 * The house ad: its headline and text; a click opens its destination page.
 */
class LastPageView(context: Context, content: LastPageAdContent, onClick: () -> Unit) :
    LinearLayout(context) {

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        addView(TextView(context).apply {
            text = content.headline
            textSize = 18f
            setTextColor(Color.BLACK)
        })
        addView(TextView(context).apply {
            text = content.adText
            setTextColor(Color.DKGRAY)
        })
        setOnClickListener {
            // Reported first, so the click counts even when no app can open the address.
            onClick()
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(content.destinationURL))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: Throwable) {
                // A missing browser or a bad address is logged rather than thrown.
                DebugLog.e("Last page ad: open ${content.destinationURL}", e)
            }
        }
    }
}
