package com.talvotra.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Index;

/** A custom key/value attribute of a message. */
@Entity
public class MsgAttributes {
    @Id(autoincrement = true)
    private Long id;
    @Index
    private String mid;
    private String key;
    private String value;

    @Generated
    public MsgAttributes() {
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getMid() { return mid; }
    public void setMid(String mid) { this.mid = mid; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
