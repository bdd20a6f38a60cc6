package com.talvotra.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/** A call log entry, keyed by the call's room id; isSync tells it is on the server. */
@Entity
public class CallLogs {
    @Id
    private String roomId;
    private String fromUser;
    private String toUser;
    private String groupId;
    private String callType;
    private String callMode;
    private String callState;
    private Long callTime;
    private Long startTime;
    private Long endTime;
    private boolean isSync;

    @Generated
    public CallLogs() {
    }

    public String getRoomId() { return roomId; }
    public void setRoomId(String roomId) { this.roomId = roomId; }
    public String getFromUser() { return fromUser; }
    public void setFromUser(String fromUser) { this.fromUser = fromUser; }
    public String getToUser() { return toUser; }
    public void setToUser(String toUser) { this.toUser = toUser; }
    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    public String getCallType() { return callType; }
    public void setCallType(String callType) { this.callType = callType; }
    public String getCallMode() { return callMode; }
    public void setCallMode(String callMode) { this.callMode = callMode; }
    public String getCallState() { return callState; }
    public void setCallState(String callState) { this.callState = callState; }
    public Long getCallTime() { return callTime; }
    public void setCallTime(Long callTime) { this.callTime = callTime; }
    public Long getStartTime() { return startTime; }
    public void setStartTime(Long startTime) { this.startTime = startTime; }
    public Long getEndTime() { return endTime; }
    public void setEndTime(Long endTime) { this.endTime = endTime; }
    public boolean getIsSync() { return isSync; }
    public void setIsSync(boolean isSync) { this.isSync = isSync; }
}
