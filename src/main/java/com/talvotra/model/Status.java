package com.talvotra.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/** A profile or busy status text; type is "user_status" or the busy type; one row is current. */
@Entity
public class Status {
    @Id(autoincrement = true)
    private Long id;
    private String statusText;
    private String type;
    private boolean isCurrentStatus;

    @Generated
    public Status() {
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getStatusText() { return statusText; }
    public void setStatusText(String statusText) { this.statusText = statusText; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public boolean getIsCurrentStatus() { return isCurrentStatus; }
    public void setIsCurrentStatus(boolean isCurrentStatus) { this.isCurrentStatus = isCurrentStatus; }
}
