/*
 * Sizes the record button and places the manual toggle from the measured sizes of the dock and
 * root, doing nothing until both have been laid out. Layout params and padding are set again only
 * when a value changes, so repeated calls do not trigger needless layout passes.
 */
package com.telretix.client

import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlin.math.min

internal class MainActivityOnCreateResizeControlsClosure(private val recordDock: FrameLayout, private val root: LinearLayout, private val activity: MainActivity) : () -> Unit {
  override fun invoke() {
  if(recordDock.width > 0 && root.height > 0) {
    // Takes the smaller of 24% of the dock width and 16% of the root height, scales it by the font
    // scale capped at 1.35, then clamps it to 64–112 dp; a 1000 px width and 2000 px height at
    // scale 1 give min(240, 320) = 240 px.
    val idealRecordSize = (min(recordDock.width*.24f, root.height*.16f)*activity.resources.configuration.fontScale.coerceAtMost(1.35f)).toInt().coerceIn(activity.dp(64),activity.dp(112))
    val recordParams = activity.recordButton.layoutParams
    if(recordParams.width != idealRecordSize || recordParams.height != idealRecordSize) {
      recordParams.width = idealRecordSize
      recordParams.height = idealRecordSize
      activity.recordButton.layoutParams = recordParams
    }
    // When the dock is too narrow, the manual toggle moves above the record button
    val narrowControlStack = recordDock.width < activity.manualToggle.measuredWidth*2 + idealRecordSize + activity.dp(76)
    // A narrow stack reserves the toggle's height plus 12 dp above the button; otherwise 8 dp is
    // reserved.
    val recordDockTopInset = if(narrowControlStack) activity.manualToggle.measuredHeight + activity.dp(12) else activity.dp(8)
    val manualLayout = activity.manualToggle.layoutParams as FrameLayout.LayoutParams
    val desiredManualGravity = if(narrowControlStack) Gravity.TOP or Gravity.END else Gravity.CENTER_VERTICAL or Gravity.END
    // A margin of 8 dp minus the inset cancels the top padding, so the top-aligned toggle sits 8
    // dp down.
    val desiredManualTopMargin = if(narrowControlStack) activity.dp(8) - recordDockTopInset else 0
    if(manualLayout.gravity != desiredManualGravity || manualLayout.topMargin != desiredManualTopMargin) {
      manualLayout.gravity = desiredManualGravity
      manualLayout.topMargin = desiredManualTopMargin
      activity.manualToggle.layoutParams = manualLayout
    }
    if(recordDock.paddingTop != recordDockTopInset) recordDock.setPadding(0,recordDockTopInset,0,recordDock.paddingBottom)
    val idealDockHeight = recordDockTopInset + idealRecordSize + recordDock.paddingBottom
    if(recordDock.minimumHeight != idealDockHeight) recordDock.minimumHeight = idealDockHeight
  }
}
}
