package app.billing;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.Restriction;

/// A route point
public class RoutePoint
{
	///	Latitude and longitude
	public final LatLng position;

	///	Label of this point
	public final String label;

	/// timeStamp, if any
	public final Long timeStamp;

	/// The point type, -1 where none is given
	public final int type;

	/// Rank of this point
	public final int rank;

	/// The altitude, if any
	public final Double altitude;

	/// The score for this point
	public final double score;

	// The restriction on this point
	public final Restriction restriction;

// constructor for normal point
	public RoutePoint(double lat, double lon, long timeStamp, int type, int pointRank, double score)
	{
		// For normal points the label is the time stamp in decimal, for example 1500 gives "1500".
		this.position = new LatLng(lat, lon);
		this.label = Long.toString(timeStamp);
		this.timeStamp = timeStamp;
		this.type = type;
		this.rank = pointRank;
		this.altitude = null;
		this.score = score;
		this.restriction = null;
	}

	// constructor for named point
	public RoutePoint(double lat, double lon, String name, int costClass, int cost, double score)
	{
		// A named point reuses type for the cost class and rank for the cost.
		this.position = new LatLng(lat, lon);
		this.label = name;
		// Named points carry no time stamp; timeStamp stays null.
		this.timeStamp = null;
		this.type = costClass;
		this.rank = cost;
		this.altitude = null;
		this.score = score;
		this.restriction = null;
	}

	// constructor for point with altitude
	public RoutePoint(double lat, double lon, double altitude, long timeStamp, String label, int pointRank, double score)
	{
		this.position = new LatLng(lat, lon);
		this.label = label;
		this.timeStamp = timeStamp;
		// Points with altitude or a restriction have no type, so it is -1.
		this.type = -1;
		this.rank = pointRank;
		this.altitude = altitude;
		this.score = score;
		this.restriction = null;
	}

	// constructor for restriction point
	public RoutePoint(double lat, double lon, Restriction restriction, long timeStamp, String label, int pointRank, double score)
	{
		this.position = new LatLng(lat, lon);
		this.label = label;
		this.timeStamp = timeStamp;
		this.type = -1;
		this.rank = pointRank;
		this.altitude = null;
		this.score = score;
		this.restriction = restriction;
	}
}
