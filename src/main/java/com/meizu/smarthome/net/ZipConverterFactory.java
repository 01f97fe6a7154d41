/*
 * Supplies Retrofit converters from a wrapped factory, leaving request-body converters untouched
 * and wrapping each response-body converter in a ZipResponseConverter, which unpacks zip-typed
 * responses before handing them on. Instances come only from create().
 */
package com.meizu.smarthome.net;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

final class ZipConverterFactory extends Converter.Factory {

    private Converter.Factory delegate;

    private ZipConverterFactory(Converter.Factory delegate) {
        this.delegate = delegate;
    }

    static ZipConverterFactory create(Converter.Factory delegate) {
        return new ZipConverterFactory(delegate);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, 
            Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        return delegate.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        Converter<ResponseBody, ?> converter = delegate.responseBodyConverter(type, annotations, retrofit);
        // The target type and the delegate converter are passed on, and the delegate does the
        // final deserialisation of the unpacked body.
        return new ZipResponseConverter<>(type, (Converter<ResponseBody, Object>) converter);
    }
}
