/*
 * Orders Comanda objects by ascending distance, so sorting puts the nearest first. Orders with
 * equal distances compare as 0, including two with no parsed distance (both 0).
 */
package com.velrevo.taxi.driver.timisoara;

import java.util.Comparator;

class ComandaComparator implements Comparator<Comanda> {
    ComandaComparator() {
    }

    public int compare(Comanda currentObject, Comanda nextObject) {
        return compareDistance(currentObject, nextObject);
    }

    public int compareDistance(Comanda currentObject, Comanda nextObject) {
        int distanceCurrent = currentObject.getDistance();
        int distanceNext = nextObject.getDistance();
        if (distanceCurrent > distanceNext) {
            return 1;
        }
        return distanceCurrent < distanceNext ? -1 : 0;
    }
}
