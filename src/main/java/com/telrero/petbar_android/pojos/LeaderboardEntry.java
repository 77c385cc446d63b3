/*
 * One row of a leaderboard, plus the response shape for fetching a list of rows. GetListResponse
 * pairs the leader rows with the current user's own standing.
 */
package com.telrero.petbar_android.pojos;

import java.util.List;

public class LeaderboardEntry {
    private int rank;
    private int totalScore;
    private String userName;
    private String profilePicture;

    public LeaderboardEntry(String userName, String profilePicture, int totalScore, int rank) {
        this.userName = userName;
        this.profilePicture = profilePicture;
        this.totalScore = totalScore;
        this.rank = rank;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public int getRank() {
        return rank;
    }

    public int getTotalScore() {
        return totalScore;
    }

    public String getUserName() {
        return userName;
    }

    public static class GetListResponse {
        public ActiveUser activeUser;
        public List<LeaderboardEntry> leaders;
    }

    /**
     * Holds only rank and total score, without a name or picture.
     */
    public static class ActiveUser {

        public int rank;
        public int totalScore;
    }
}
