// Stand-in for the maker's HTTP library: direct connections only.
package com.talnolio.http.proxy;

import com.talnolio.http.ProxyProvider;

public class NoProxyProvider implements ProxyProvider {
}
