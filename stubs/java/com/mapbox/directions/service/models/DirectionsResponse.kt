// Stands in for DirectionsResponse of the Mapbox Android Directions library, which no package
// registry serves. Only the members the app calls.
package com.mapbox.directions.service.models

class DirectionsResponse(val routes: List<DirectionsRoute>)
