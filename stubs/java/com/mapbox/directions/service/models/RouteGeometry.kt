// Stands in for RouteGeometry of the Mapbox Android Directions library, which no package registry
// serves. Only the members the app calls.
package com.mapbox.directions.service.models

/** The route's line, as [lon, lat] points in order. */
class RouteGeometry(val waypoints: List<Waypoint>)
