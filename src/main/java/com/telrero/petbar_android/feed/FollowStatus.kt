/*
 * Lists four follow states; no behaviour is attached to them here.
 */
package com.telrero.petbar_android.feed

enum class FollowStatus {
    READY_TO_FOLLOW,
    FOLLOW_RQED,
    FOLLOWED,
    UNFOLLOW_RQED
}
