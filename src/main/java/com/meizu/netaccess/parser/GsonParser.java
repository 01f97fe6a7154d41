/*
 * Reads the whole response body as a string and maps it with Gson onto the class given at
 * construction. An IOException while reading is printed and gives null.
 */
package com.meizu.netaccess.parser;

import com.google.gson.Gson;
import com.squareup.okhttp.Response;

import java.io.IOException;

public final class GsonParser <T> implements IResponseParser<T> {
    private Class<T> mClass = null;

    public GsonParser(Class<T> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("Class can't be null");
        }
        mClass = clazz;
    }

    @Override
    public T parse(Response resp){
        T entity = null;
        String json;
        try {
            json = resp.body().string();
            entity = new Gson().fromJson(json,this.mClass);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return entity;
    }
}
