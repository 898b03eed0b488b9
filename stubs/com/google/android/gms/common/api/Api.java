/*
 * Stand-in for Google Play services' sign-in and games service, not rebuilt here: an API a client
 * is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
}
