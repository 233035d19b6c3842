// Stand-in for the video cache library's obfuscated type f, the type under which the SDK keeps
// its HttpProxyCacheServer.
package com.danikula.videocache;

public interface f {
}
