package com.talvotra.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/** The one row holding the encrypted list of features available to this account. */
@Entity
public class AvailableFeature {
    @Id
    private Long id;
    private String features;

    @Generated
    public AvailableFeature() {
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getFeatures() { return features; }
    public void setFeatures(String features) { this.features = features; }
}
