// Stands in for DirectionsRoute of the Mapbox Android Directions library, which no package
// registry serves. Only the members the app calls.
package com.mapbox.directions.service.models

/** distance in metres. */
class DirectionsRoute(val distance: Int, val geometry: RouteGeometry)
