/*
 * Stand-in for Google Play services' Api (com.google.android.gms.common.api): the token of an API
 * that a GoogleApiClient is built with (LocationServices.API here).
 */
package com.google.android.gms.common.api;

public final class Api {
}
