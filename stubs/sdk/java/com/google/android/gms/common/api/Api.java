// Stand-in for Play services' Api (com.google.android.gms.common.api): an API a GoogleApiClient
// is built with (LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
}
