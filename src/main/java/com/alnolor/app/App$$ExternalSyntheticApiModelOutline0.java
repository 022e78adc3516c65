/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.alnolor.app;

public final class App$$ExternalSyntheticApiModelOutline0 {}
