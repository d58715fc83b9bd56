package com.torreno.loyalty.https.newhttp;

import com.torreno.loyalty.tools.memory.TimeSync;

import java.io.IOException;
import java.util.Date;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the backend's requests to the base URL in the system property "woof.backend" when it is
 * set (e.g. http://127.0.0.1:8080), and keeps the server's clock from each response's Date header.
 */
public class RequestInterceptor implements Interceptor {
    public static final String BACKEND_PROPERTY = "woof.backend";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // An unset or unparsable value makes parse return null, and the request keeps its own URL.
        HttpUrl base = HttpUrl.parse(System.getProperty(BACKEND_PROPERTY, ""));
        if (base != null) {
            // Only scheme, host and port change. The request's path and query stay, so any path in
            // the base is ignored.
            HttpUrl url = request.url().newBuilder()
                    .scheme(base.scheme())
                    .host(base.host())
                    .port(base.port())
                    .build();
            request = request.newBuilder().url(url).build();
        }
        Response response = chain.proceed(request);
        // Without a Date header the previous offset stays in use.
        Date date = response.headers().getDate("Date");
        if (date != null) {
            TimeSync.getInstance().sync(date.getTime());
        }
        return response;
    }
}
