package com.welledex.util;

/**
* Defines a region of the map using a polygon containing any number of points.
*/
public class MapRegion
{
	private double[] coordinates;

	/**
	* Creates a new region using the given coordinates. The coordinates must define a closed region.
	* @param coordinates An array of coordinate values, with every latitude being followed by its longitude.
	* The number of values in the array must be even.
	*/
	public MapRegion(double[] coordinates)
	{
		if (coordinates.length % 2 != 0)
		{
			throw new IllegalArgumentException("The coordinates array must contain an even number of elements.");
		}

		// The array is kept as given, not copied, so later changes to it change the region.
		this.coordinates = coordinates;
	}
	
	/**
	* Determines whether the given location lies within this region, using the 'even/odd rule'. Handles some special cases involving edges whose
	* longitudes cross 180 degrees.
	*/
	public boolean containsPoint(double pointLat, double pointLng)
	{
		boolean isIn = false;
		
		int cNum = coordinates.length;
		// Starting from the last point closes the polygon: the first edge runs from the last point
		// to the first. At least one point is needed, or this index is out of range.
		double lat1 = coordinates[cNum - 2];
		double lng1 = coordinates[cNum - 1];
		for (int i=0; i<cNum; i+=2)
		{
			double lat2 = coordinates[i];
			double lng2 = coordinates[i+1];
			
			double diff = lng2 - lng1;
			// An edge spanning more than 180 degrees is taken to cross 180, and both ends are
			// moved to the point's side. Example: 170 to -170 with the point at 175 becomes 170 to
			// 190.
			if (Math.abs(diff) > 180.0)
			{
				if (pointLng > 0)
					while (lng1 < 0) lng1 += 360;
				else
					while (lng1 > 0) lng1 -= 360;
				if (pointLng > 0)
					while (lng2 < 0) lng2 += 360;
				else
					while (lng2 > 0) lng2 -= 360;
			}

			// Counts edges that straddle pointLng and cross it north of the point. An end lying on
			// pointLng counts as west of it, so a vertex where the boundary only touches pointLng
			// toggles twice or not at all, and one where it crosses toggles once. A vertical edge
			// never reaches the division.
			if (((lng1 <= pointLng && lng2 > pointLng) || (lng2 <= pointLng && lng1 > pointLng)) &&
					(lat1 + (pointLng - lng1) * ((lat2 - lat1) / (lng2 - lng1)) > pointLat))
				isIn = !isIn;
			
			lat1 = lat2;
			//The next edge starts from the unadjusted longitude
			lng1 = coordinates[i+1];
		}
		return isIn;
	}
}
