/*
 * Stand-in for the JDK 8 class com.sun.net.ssl.internal.ssl.Provider, which JDK 17 no longer has.
 * It carries the name of the JSSE provider that the running JDK installs already (SunJSSE), so
 * Security.addProvider(new Provider()) leaves the provider list as it is, as on JDK 8.
 */
package com.sun.net.ssl.internal.ssl;

/**
 * No services are registered, unlike the JDK 8 class, which extends SunJSSE.
 */
public final class Provider extends java.security.Provider {
    private static final long serialVersionUID = 1L;

    public Provider() {
        super("SunJSSE", System.getProperty("java.specification.version"), "JSSE provider stand-in");
    }
}
