/*
 * Backs a RecyclerView with a fixed list of leaderboard entries. onCreateViewHolder builds each
 * row in code, with no layout inflation, and onBindViewHolder fills whichever row is being reused
 * with the entry at its position, so row n always shows entry n.
 */
package com.telrero.petbar_android.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.pojos.LeaderboardEntry
import com.telrero.petbar_android.view.QuizRankingView

/**
 * Lists the leaderboard, one QuizRankingView row per entry, in the order given.
 */
class LeaderboardAdapter(private val leaders: List<LeaderboardEntry>) :
    RecyclerView.Adapter<LeaderboardAdapter.RankingViewHolder>() {

    class RankingViewHolder(val rankingView: QuizRankingView) : RecyclerView.ViewHolder(rankingView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RankingViewHolder {
        val view = QuizRankingView(parent.context)
        /**
         * Rows span the list's width and wrap their own height; RecyclerView.LayoutParams is the
         * type the list expects on its children.
         */
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return RankingViewHolder(view)
    }

    override fun onBindViewHolder(holder: RankingViewHolder, position: Int) {
        holder.rankingView.setData(leaders[position])
    }

    override fun getItemCount(): Int = leaders.size
}
