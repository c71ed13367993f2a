// Stand-in for the maker's HTTP library: chooses the proxy for the library's connections.
package com.talnolio.http;

public interface ProxyProvider {
}
