/*
 * Binds one comment into a row: the author's name, the relative posting time and the linkified
 * text. A comment whose id is -1 is drawn as a failed send, in red with the failure label shown.
 * Binding such a comment also broadcasts a WITHDRAW_COMMENT command carrying that comment. Every
 * other comment gets the charcoal colours back and the label hidden. This matters because rows are
 * recycled and would otherwise keep a previous comment's red styling.
 */
package com.telrero.petbar_android.feed

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.pojos.Comment
import com.telrero.petbar_android.util.DateUtils
import com.telrero.petbar_android.util.FragmentCommand
import com.telrero.petbar_android.util.FragmentCommandBroadcaster
import com.telrero.petbar_android.view.TaggableTextView

class CommentViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {

    private val usernameView : TextView
    private val timeView : TextView
    private val commentView : TaggableTextView
    private val failedSendView : TextView

    init {
        // The row is given full width and content height, replacing whatever layout params the
        // passed view carried.
        itemView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )

        usernameView = itemView.findViewById(R.id.item_username)
        timeView = itemView.findViewById(R.id.item_time)
        commentView = itemView.findViewById(R.id.item_comment)
        failedSendView = itemView.findViewById(R.id.txt_failed_send)
    }

    fun bind(activity : AppContainerActivity, comment : Comment) {
        //User info
        val usernameText = comment.postedBy?.profileName ?: ""
        this.usernameView.text = usernameText
        this.timeView.text = DateUtils.formatTimeAgo(activity.resources, comment.timePosted, "")

        //Comment
        commentView.linkifyText(activity, comment.comment)

        //Failed send
        if (comment.id != null && comment.id == -1) {
            usernameView.setTextColor(ResourcesCompat.getColor(itemView.resources, R.color.MidRed, null))
            timeView.setTextColor(ResourcesCompat.getColor(itemView.resources, R.color.MidRed, null))
            commentView.setTextColor(ResourcesCompat.getColor(itemView.resources, R.color.MidRed, null))
            failedSendView.visibility = View.VISIBLE

            // The command is sent from inside bind, so it goes out each time a failed comment is
            // bound to a row, including on rebinds.
            FragmentCommandBroadcaster.sendCommandWithResult(activity,
                    FragmentCommand(FragmentCommand.CommandType.WITHDRAW_COMMENT, comment))
        } else {
            // Each colour is set explicitly in both branches, so a recycled row always ends up
            // matching its current comment.
            usernameView.setTextColor(ResourcesCompat.getColor(itemView.resources, R.color.Charcoal, null))
            timeView.setTextColor(ResourcesCompat.getColor(itemView.resources, R.color.Charcoal, null))
            commentView.setTextColor(ResourcesCompat.getColor(itemView.resources, R.color.Charcoal, null))
            failedSendView.visibility = View.GONE
        }
    }
}
