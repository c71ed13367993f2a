// Stand-in for the maker's ide-common library: an HTTP client with the library's time-outs and the system proxy.
package org.zeroturnaround.common.util;

import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;

public class HttpClientBuilder {
    public CloseableHttpClient build() {
        RequestConfig config = RequestConfig.custom()
            .setConnectionRequestTimeout(10, TimeUnit.SECONDS)
            .setResponseTimeout(30, TimeUnit.SECONDS)
            .build();
        return HttpClients.custom().useSystemProperties().setDefaultRequestConfig(config).build();
    }
}
