package com.elvatro;

import com.daimajia.swipe.SwipeLayout;

/**
 * The swipe listener QueueAdapter gives each queue row.
 */
abstract class SwipeEventListener implements SwipeLayout.SwipeListener {
}
