/*
 * Plugs into Retrofit's converter chain. For a String return type it reads the whole response body
 * as text and then closes it. For any other type it returns null, so Retrofit moves on to the next
 * factory.
 */
package com.welbelor.mocaa;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Lets Retrofit return a response body as a plain String (MocaaMaintenance reads the CDN
 * configuration file this way). Other types are left to other converters.
 */
class StringConverterFactory extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (String.class != type) {
            return null;
        }
        return new Converter<ResponseBody, String>() {
            @Override
            public String convert(ResponseBody value) throws IOException {
                try {
                    return value.string();
                } finally {
                    value.close();
                }
            }
        };
    }
}
