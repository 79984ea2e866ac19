package com.velrevo.taxi.driver.timisoara;

/**
 * Element type of CommandCache's command list.
 */
public class GeoPoint2 {
}
