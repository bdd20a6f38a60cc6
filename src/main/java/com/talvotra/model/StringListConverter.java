/*
 * Stores a list of strings in one database column as a JSON array written and read by Gson; a null
 * on either side stays null.
 */
package com.talvotra.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.greendao.converter.PropertyConverter;

import java.util.ArrayList;
import java.util.List;

/** Stores a list of strings in one column as a JSON array. */
public class StringListConverter implements PropertyConverter<List<String>, String> {
    private static final Gson GSON = new Gson();

    @Override
    public List<String> convertToEntityProperty(String databaseValue) {
        if (databaseValue == null) {
            return null;
        }
        // The anonymous TypeToken keeps the String element type that erasure would drop, so the
        // column value ["a","b"] reads back as an ArrayList holding a and b.
        return GSON.fromJson(databaseValue, new TypeToken<ArrayList<String>>() { }.getType());
    }

    @Override
    public String convertToDatabaseValue(List<String> entityProperty) {
        return entityProperty == null ? null : GSON.toJson(entityProperty);
    }
}
