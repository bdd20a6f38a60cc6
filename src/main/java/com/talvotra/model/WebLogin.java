package com.talvotra.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/** A web session logged in with this account's QR code. */
@Entity
public class WebLogin {
    @Id(autoincrement = true)
    private Long id;
    private String qrUniqeToken;
    private String webBrowserName;
    private String osName;
    private String lastLoginTime;

    @Generated
    public WebLogin() {
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getQrUniqeToken() { return qrUniqeToken; }
    public void setQrUniqeToken(String qrUniqeToken) { this.qrUniqeToken = qrUniqeToken; }
    public String getWebBrowserName() { return webBrowserName; }
    public void setWebBrowserName(String webBrowserName) { this.webBrowserName = webBrowserName; }
    public String getOsName() { return osName; }
    public void setOsName(String osName) { this.osName = osName; }
    public String getLastLoginTime() { return lastLoginTime; }
    public void setLastLoginTime(String lastLoginTime) { this.lastLoginTime = lastLoginTime; }
}
