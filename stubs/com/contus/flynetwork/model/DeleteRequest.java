// Stand-in for the maker's REST client: the body of the media delete/revoke request (Gson bean).
package com.contus.flynetwork.model;

import java.util.List;
import java.util.Map;

public class DeleteRequest {
    private List<String> fileTokens;
    private String status;
    private Map<String, String> toUsers;
    private Boolean starredMessage;

    public List<String> getFileTokens() { return fileTokens; }
    public void setFileTokens(List<String> fileTokens) { this.fileTokens = fileTokens; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public Map<String, String> getToUsers() { return toUsers; }
    public void setToUsers(Map<String, String> toUsers) { this.toUsers = toUsers; }
    public Boolean getStarredMessage() { return starredMessage; }
    public void setStarredMessage(Boolean starredMessage) { this.starredMessage = starredMessage; }
}
