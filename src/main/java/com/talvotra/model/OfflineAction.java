package com.talvotra.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.json.JSONException;
import org.json.JSONObject;

/** A user action queued while offline: actionType names it, actionParams holds its JSON parameters. */
@Entity
public class OfflineAction {
    @Id(autoincrement = true)
    private Long id;
    private String actionType;
    private String actionParams;

    @Generated
    public OfflineAction() {
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getActionType() { return actionType; }
    public void setActionType(String actionType) { this.actionType = actionType; }
    public String getActionParams() { return actionParams; }
    public void setActionParams(String actionParams) { this.actionParams = actionParams; }

    /** Reads one key of actionParams as the given type (String and Boolean are coerced). */
    public <T> T getJSONObjectData(String key, Class<T> type) throws JSONException {
        JSONObject params = new JSONObject(actionParams);
        Object value = type == String.class ? params.getString(key)
                : type == Boolean.class ? (Object) params.getBoolean(key) : params.get(key);
        return type.cast(value);
    }
}
