package com.lordetor.android.model.crm.fresh;

/**
 * One option of a vote: its id (its place among the options), its text, how many chose it and the
 * ids of those who did (joined by ",").
 */
public class FreshVoteOptionEntity {

    private String id;
    private String content;
    private int voteCount;
    private String voteUsers;

    public FreshVoteOptionEntity(String id, String content, int voteCount, String voteUsers) {
        this.id = id;
        this.content = content;
        this.voteCount = voteCount;
        this.voteUsers = voteUsers;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getVoteCount() {
        return voteCount;
    }
}
