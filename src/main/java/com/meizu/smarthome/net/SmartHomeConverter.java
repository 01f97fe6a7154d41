package com.meizu.smarthome.net;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.meizu.smarthome.bean.IotResponse;
import com.meizu.smarthome.bean.SmartHomeResponse;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;

/**
 * Converts a response with the delegate's converter, then fills the typedValue of an IotResponse
 * (from its data) or of a SmartHomeResponse (from its value) with the payload parsed as the
 * response type's argument, e.g. the List&lt;IotDeviceStatusBean&gt; of
 * IotResponse&lt;List&lt;IotDeviceStatusBean&gt;&gt;. Other types pass through unchanged.
 */
final class SmartHomeConverter<T> implements Converter<ResponseBody, T> {

    private static final Gson GSON = new Gson();

    private final Type type;
    private final Converter<ResponseBody, Object> delegate;

    SmartHomeConverter(Type type, Converter<ResponseBody, Object> delegate) {
        this.type = type;
        this.delegate = delegate;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T convert(ResponseBody body) throws IOException {
        Object result = delegate.convert(body);
        Type payloadType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : null;
        if (payloadType != null && result instanceof IotResponse) {
            IotResponse<Object> response = (IotResponse<Object>) result;
            response.typedValue = parse(response.data, payloadType);
        } else if (payloadType != null && result instanceof SmartHomeResponse) {
            SmartHomeResponse<Object> response = (SmartHomeResponse<Object>) result;
            response.typedValue = parse(response.value, payloadType);
        }
        return (T) result;
    }

    private static Object parse(JsonElement payload, Type payloadType) {
        if (payload == null || payload.isJsonNull()) {
            return null;
        }
        return GSON.fromJson(payload, payloadType);
    }
}
