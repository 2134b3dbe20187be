// Stands in for Waypoint of the Mapbox Android Directions library, which no package registry
// serves. Only the members the app calls.
package com.mapbox.directions.service.models

class Waypoint(val longitude: Double, val latitude: Double)
