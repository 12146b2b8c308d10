/*
 * Describes one step along a route as a Parcelable value, pointing at the Placemarks around it and
 * carrying distances, times and positions toward the next, via, previous and last points. The core
 * fields are final and set by the all-argument constructor; a second group of public mutable
 * fields is filled by copyLocated, which returns the same object so Builder.build and the copy
 * constructor can chain it right after construction. writeToParcel and the Parcel constructor walk
 * both groups in one shared order, and nested Placemarks are rebuilt through Placemark.CREATOR.
 */
package app.teltavex;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;

/**
 * This is an immutable class that represents a step in a route.
 */
public final class RouteStep implements Parcelable
{
    /**
     * Builder.build passes null here, so a non-null value can come only from a direct all-argument
     * call, which the copy and Parcel constructors then carry along.
     */
    public final TeltaVex   teltaVex;
    /**
     * Builder.build takes this from SystemClock.elapsedRealtime, milliseconds since boot, so it
     * suits intervals within one boot rather than wall-clock time; the copy and Parcel
     * constructors keep the original value.
     */
    public final long       timestamp;
    public final String     timeZoneId;
    public final int        routeId;
    /**
     * Builder.build sets speedMin and speedMax both from its single float speed, widened to
     * double, so 0.1f arrives as about 0.10000000149011612.
     */
    public final double     speedMin;
    public final double     speedMax;

    /**
     * May be null; a null placemark survives the parcel, since writeParcelable records null and
     * readParcelable returns it.
     */
    public final Placemark  placemark;
    public final int        routeShapeId;
    public final int        index;

    public final int        nextIndex;
    public final String     name;
    public final LatLon     position;
    public final float      initialHeading;
    public final float      finalHeading;
    public final double     distToNext;
    public final double     timeToNext;
    public final Placemark  nextPlacemark;

    public final int        type;
    public final String     exitName;
    public final String     roadName;
    public final LatLon     viaPosition;
    /**
     * The LatLon fields may be null and are parceled the same way as the placemarks.
     */
    public final LatLon     endPosition;

    public final double     distToNextVia;
    public final double     timeToNextVia;
    public final Placemark  viaPlacemark;

    public final double     distToPrevVia;
    public final double     timeToPrevVia;
    public final Placemark  prevPlacemark;
    public final double     distToPrev;

    public final double     distToDest;
    public final double     timeToDest;
    public final Placemark  lastPlacemark;

    // Set by Builder.build and the copy and Parcel constructors: what locating on the route finds
    // besides the fields above.
    public String     routeHash;
    public double     distanceFromRoute;
    public LatLon     snappedPosition;
    public int        speedLimitMph;
    public int        speedLimitKmh;
    public String     data12;
    public String     data13;
    public int        data14;
    public Placemark  followingPlacemark;
    public double     followingDistance;
    public double     followingDuration;

    /**
     * Takes every field in one call; Builder.build is the usual entry point and fills in the
     * teltaVex, speed and timestamp values itself.
     */
    public RouteStep(int routeId, String name, LatLon position, float initialHeading,
                      float finalHeading, int index, int type, LatLon endPosition,
                      double distToNext, int nextIndex, LatLon viaPosition, String exitName,
                      String roadName, int routeShapeId, Placemark placemark, double distToDest,
                      double timeToDest, Placemark nextPlacemark, double timeToNext,
                      double distToNextVia, Placemark viaPlacemark, double timeToNextVia,
                      double distToPrevVia, Placemark prevPlacemark, double timeToPrevVia,
                      double distToPrev, Placemark lastPlacemark, TeltaVex teltaVex, double speedMin,
                      double speedMax, String timeZoneId, long timestamp)
    {
        this.routeId = routeId;
        this.name = name;
        this.position = position;
        this.initialHeading = initialHeading;
        this.finalHeading = finalHeading;
        this.index = index;
        this.type = type;
        this.endPosition = endPosition;
        this.distToNext = distToNext;
        this.nextIndex = nextIndex;
        this.viaPosition = viaPosition;
        this.exitName = exitName;
        this.roadName = roadName;
        this.routeShapeId = routeShapeId;
        this.placemark = placemark;
        this.distToDest = distToDest;
        this.timeToDest = timeToDest;
        this.nextPlacemark = nextPlacemark;
        this.timeToNext = timeToNext;
        this.distToNextVia = distToNextVia;
        this.viaPlacemark = viaPlacemark;
        this.timeToNextVia = timeToNextVia;
        this.distToPrevVia = distToPrevVia;
        this.prevPlacemark = prevPlacemark;
        this.timeToPrevVia = timeToPrevVia;
        this.distToPrev = distToPrev;
        this.lastPlacemark = lastPlacemark;
        this.teltaVex = teltaVex;
        this.speedMin = speedMin;
        this.speedMax = speedMax;
        this.timeZoneId = timeZoneId;
        this.timestamp = timestamp;
    }

    /**
     * Shallow copy: the new step points at the same Placemark, LatLon and TeltaVex objects as rhs.
     */
    public RouteStep(RouteStep rhs)
    {
        // Delegates to the all-argument constructor, then copies the located fields; the timestamp
        // comes from rhs and is not taken again the way Builder.build takes it.
        this(rhs.routeId, rhs.name, rhs.position, rhs.initialHeading, rhs.finalHeading, rhs.index,
            rhs.type, rhs.endPosition, rhs.distToNext, rhs.nextIndex, rhs.viaPosition, rhs.exitName,
            rhs.roadName, rhs.routeShapeId, rhs.placemark, rhs.distToDest, rhs.timeToDest,
            rhs.nextPlacemark, rhs.timeToNext, rhs.distToNextVia, rhs.viaPlacemark,
            rhs.timeToNextVia, rhs.distToPrevVia, rhs.prevPlacemark, rhs.timeToPrevVia,
            rhs.distToPrev, rhs.lastPlacemark, rhs.teltaVex, rhs.speedMin, rhs.speedMax,
            rhs.timeZoneId, rhs.timestamp);
        copyLocated(rhs.routeHash, rhs.distanceFromRoute, rhs.snappedPosition, rhs.speedLimitMph,
            rhs.speedLimitKmh, rhs.data12, rhs.data13, rhs.data14, rhs.followingPlacemark,
            rhs.followingDistance, rhs.followingDuration);
    }

    /**
     * Package-private; overwrites all eleven located fields without checks and returns this, which
     * lets a constructor call and these assignments form one expression.
     */
    final RouteStep copyLocated(String routeHash, double distanceFromRoute, LatLon snappedPosition,
                                int speedLimitMph, int speedLimitKmh, String data12, String data13,
                                int data14, Placemark followingPlacemark, double followingDistance,
                                double followingDuration)
    {
        this.routeHash = routeHash;
        this.distanceFromRoute = distanceFromRoute;
        this.snappedPosition = snappedPosition;
        this.speedLimitMph = speedLimitMph;
        this.speedLimitKmh = speedLimitKmh;
        this.data12 = data12;
        this.data13 = data13;
        this.data14 = data14;
        this.followingPlacemark = followingPlacemark;
        this.followingDistance = followingDistance;
        this.followingDuration = followingDuration;
        return this;
    }

    /**
     * Reads every field in exactly the order writeToParcel writes it, the final fields first and
     * the located ones after; a mismatch shifts all later reads.
     */
    public RouteStep(Parcel in)
    {
        routeId = in.readInt();
        name = in.readString();
        position = in.readParcelable(LatLon.class.getClassLoader());
        initialHeading = in.readFloat();
        finalHeading = in.readFloat();
        index = in.readInt();
        type = in.readInt();
        endPosition = in.readParcelable(LatLon.class.getClassLoader());
        distToNext = in.readDouble();
        nextIndex = in.readInt();
        viaPosition = in.readParcelable(LatLon.class.getClassLoader());
        exitName = in.readString();
        roadName = in.readString();
        routeShapeId = in.readInt();
        // Nested placemarks are rebuilt through Placemark.CREATOR, found with this class loader.
        placemark = in.readParcelable(Placemark.class.getClassLoader());
        distToDest = in.readDouble();
        timeToDest = in.readDouble();
        nextPlacemark = in.readParcelable(Placemark.class.getClassLoader());
        timeToNext = in.readDouble();
        distToNextVia = in.readDouble();
        viaPlacemark = in.readParcelable(Placemark.class.getClassLoader());
        timeToNextVia = in.readDouble();
        distToPrevVia = in.readDouble();
        prevPlacemark = in.readParcelable(Placemark.class.getClassLoader());
        timeToPrevVia = in.readDouble();
        distToPrev = in.readDouble();
        lastPlacemark = in.readParcelable(Placemark.class.getClassLoader());
        teltaVex = in.readParcelable(TeltaVex.class.getClassLoader());
        speedMin = in.readDouble();
        speedMax = in.readDouble();
        timeZoneId = in.readString();
        timestamp = in.readLong();
        // The located fields come last, matching their place at the end of writeToParcel.
        routeHash = in.readString();
        distanceFromRoute = in.readDouble();
        snappedPosition = in.readParcelable(LatLon.class.getClassLoader());
        speedLimitMph = in.readInt();
        speedLimitKmh = in.readInt();
        data12 = in.readString();
        data13 = in.readString();
        data14 = in.readInt();
        followingPlacemark = in.readParcelable(Placemark.class.getClassLoader());
        followingDistance = in.readDouble();
        followingDuration = in.readDouble();
    }

    /**
     * Keep in step with the Parcel constructor; flags pass through to every nested
     * writeParcelable, so LatLon, Placemark and TeltaVex all get the same flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(routeId);
        dest.writeString(name);
        dest.writeParcelable(position, flags);
        dest.writeFloat(initialHeading);
        dest.writeFloat(finalHeading);
        dest.writeInt(index);
        dest.writeInt(type);
        dest.writeParcelable(endPosition, flags);
        dest.writeDouble(distToNext);
        dest.writeInt(nextIndex);
        dest.writeParcelable(viaPosition, flags);
        dest.writeString(exitName);
        dest.writeString(roadName);
        dest.writeInt(routeShapeId);
        dest.writeParcelable(placemark, flags);
        dest.writeDouble(distToDest);
        dest.writeDouble(timeToDest);
        dest.writeParcelable(nextPlacemark, flags);
        dest.writeDouble(timeToNext);
        dest.writeDouble(distToNextVia);
        dest.writeParcelable(viaPlacemark, flags);
        dest.writeDouble(timeToNextVia);
        dest.writeDouble(distToPrevVia);
        dest.writeParcelable(prevPlacemark, flags);
        dest.writeDouble(timeToPrevVia);
        dest.writeDouble(distToPrev);
        dest.writeParcelable(lastPlacemark, flags);
        dest.writeParcelable(teltaVex, flags);
        dest.writeDouble(speedMin);
        dest.writeDouble(speedMax);
        dest.writeString(timeZoneId);
        dest.writeLong(timestamp);
        dest.writeString(routeHash);
        dest.writeDouble(distanceFromRoute);
        dest.writeParcelable(snappedPosition, flags);
        dest.writeInt(speedLimitMph);
        dest.writeInt(speedLimitKmh);
        dest.writeString(data12);
        dest.writeString(data13);
        dest.writeInt(data14);
        dest.writeParcelable(followingPlacemark, flags);
        dest.writeDouble(followingDistance);
        dest.writeDouble(followingDuration);
    }

    @Override
    public int describeContents() {
        // 0 flags no file descriptors in the written contents.
        return 0;
    }

    /**
     * Android finds this public static field by name when it unparcels a RouteStep, as
     * readParcelable does.
     */
    public static final Creator<RouteStep> CREATOR = new Creator() {
        public RouteStep createFromParcel(Parcel in) {
            return new RouteStep(in);
        }
        public RouteStep[] newArray(int size) {
            return new RouteStep[size];
        }
    };


    /** Builder */
    public static final class Builder
    {
        //  Position, teltavex variables.
        public int      routeId;
        public String   name;
        public LatLon   position;
        public float    initialHeading;
        public float    finalHeading;
        public int      index;
        public int      type;
        public LatLon   endPosition;
        public double   distToNext;
        public int      nextIndex;
        public LatLon   viaPosition;
        public String   exitName;
        public String   roadName;
        public int      routeShapeId;
        public Placemark placemark;
        public double   distToDest;
        public double   timeToDest;
        public Placemark nextPlacemark;
        public double   timeToNext;

        public double   distToNextVia;
        public double   timeToNextVia;
        public Placemark viaPlacemark;

        public double   distToPrevVia;
        public double   timeToPrevVia;
        public Placemark prevPlacemark;

        public double   distToPrev;
        public Placemark lastPlacemark;

        public String   timeZoneId;
        public float    speed;
        public String   routeHash;
        public double   distanceFromRoute;
        public LatLon   snappedPosition;
        public int      speedLimitMph;
        public int      speedLimitKmh;
        public String   data12;
        public String   data13;
        public int      data14;
        public Placemark followingPlacemark;
        public double   followingDistance;
        public double   followingDuration;


        /**
         * Only routeShapeId starts at -1; index and nextIndex start at 0, unlike
         * Placemark.Builder, whose index defaults to -1.
         */
        public Builder()
        {
            routeShapeId = -1;
        }


        /**
         * Builder has no teltaVex field, so every built step gets a null teltaVex; speedMin and
         * speedMax both take speed.
         */
        public RouteStep build()
        {
            // The timestamp is taken at build time, so building from the same Builder twice gives
            // steps that match except in timestamp; copyLocated then writes the located fields
            // onto the new object before it is returned.
            return new RouteStep(routeId, name, position, initialHeading, finalHeading, index, type,
                endPosition, distToNext, nextIndex, viaPosition, exitName, roadName, routeShapeId,
                placemark, distToDest, timeToDest, nextPlacemark, timeToNext, distToNextVia,
                viaPlacemark, timeToNextVia, distToPrevVia, prevPlacemark, timeToPrevVia,
                distToPrev, lastPlacemark, null, speed, speed, timeZoneId, SystemClock.elapsedRealtime())
                .copyLocated(routeHash, distanceFromRoute, snappedPosition, speedLimitMph, speedLimitKmh,
                    data12, data13, data14, followingPlacemark, followingDistance, followingDuration);
        }
    }
}
