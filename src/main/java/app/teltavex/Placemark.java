/*
 * Holds one placemark of a route as public final fields, built through the nested Builder and
 * passed between Android components as a Parcelable. Builder.build hands every value to the
 * private constructor, which also splits the laneInfo text into three derived integers.
 * writeToParcel and the Parcel constructor must walk the fields in the same order, and CREATOR is
 * how Android, and RouteStep's parcel code, rebuild an instance. equals, hashCode and toString all
 * cover the same full field set, including the derived lane integers.
 */
package app.teltavex;

import android.os.Parcel;
import android.os.Parcelable;

import app.billing.ParcelHelper;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;

import java.util.Objects;

/**
 * Immutable at the field level; position and teltaVex are shared references. The lane fields are
 * parsed once in the builder constructor and stored, and the parcel constructor restores all four
 * lane fields as written without parsing them again.
 */
public final class Placemark implements Parcelable
{
    /**
     * The Builder defaults this to -1 rather than 0, so a placemark built without setting it
     * carries -1.
     */
    public final int            routeShapeId;
    /**
     * Shared reference to the LatLon given to the Builder; nested in the parcel with
     * writeParcelable and read back with LatLon's class loader.
     */
    public final LatLon         position;
    /**
     * Builder default is -1, as for routeShapeId.
     */
    public final int            index;
    /**
     * This and the other doubles are compared in equals with Double.compare, so NaN matches NaN
     * and 0.0 does not match -0.0.
     */
    public final double         distToNext;
    public final double         timeToNext;
    /**
     * Builder default is -1; prevVia below gets the same default.
     */
    public final int            nextVia;
    public final double         distToNextVia;
    public final double         timeToNextVia;
    public final int            prevVia;
    /**
     * Written and read as a raw float in the parcel; the Builder leaves it at 0.0f when unset.
     */
    public final float          initialHeading;
    public final float          finalHeading;

    public final double         distToDest;
    public final double         timeToDest;
    /**
     * Stored as given; nothing in this class checks it against known time zones.
     */
    public final String         timeZoneId;


    /**
     * May be null; equals, hashCode and toString handle null for this and every other reference
     * field.
     */
    public final String         targetName;

    /** Exit name. */
    public final String         exitName;

    /** Exit number. */
    public final Integer        exitOrdinal;

    /** Mask of days of the week. */
    public final String         dayMask;

    /** Mask of month's of the year. */
    public final String         monthMask;

    /** Road slope. */
    public final Double         slope;

    /** Road elevation. */
    public final Double         elevation;

    /**
     * Plain int with no range check; the Builder leaves it at 0 when unset.
     */
    public final int            type;

    /**
     * The raw text is kept beside the parsed values, so texts that parse alike but are spelled
     * differently, such as "4,2,3" and "04,2,3", still make two placemarks unequal.
     */
    public final String         laneInfo;
    /**
     * Derived only in the builder constructor from laneInfo; the parcel path restores it as
     * stored.
     */
    public final int            laneInfoTotal;
    public final int            laneInfoStart;
    public final int            laneInfoEnd;

    /**
     * Shared reference, compared and hashed through TeltaVex's own equals and hashCode.
     */
    public final TeltaVex       teltaVex;

    //  Highway shield types.
    public final Integer    hwyShieldType1;
    public final Integer    hwyShieldType2;
    public final Integer    hwyShieldType3;

    //  Highway shield route numbers
    public final String     hwyShieldRtNum1;
    public final String     hwyShieldRtNum2;
    public final String     hwyShieldRtNum3;

    //  Highway shield headings
    public final String     hwyShieldHeading1;
    public final String     hwyShieldHeading2;
    public final String     hwyShieldHeading3;

    //  Highway shield aux labels
    public final String     hwyShieldAux1;
    public final String     hwyShieldAux2;
    public final String     hwyShieldAux3;

    /**
     * Written right before region in the parcel; the reader expects the pair in this order.
     */
    public final String     country;

    /** Region or state. */
    public final String     region;

    //  Layover time.
    public final int        layoverTime;


    /**
     * Only Builder.build calls this. Each shield array must hold at least three elements, since
     * indices 0 to 2 are read without a length check; the Builder's fixed arrays of length 3 meet
     * that.
     */
    private Placemark(String targetName, String exitName, Integer exitOrdinal, String dayMask,
                      String monthMask, Double slope, Double elevation, int type, String laneInfo,
                      double distToDest, double timeToDest, LatLon position,
                      int routeShapeId, float initialHeading, float finalHeading, TeltaVex teltaVex,
                      int index, double distToNext, double timeToNext, int nextVia,
                      double distToNextVia, double timeToNextVia, int prevVia,
                      String timeZoneId, Integer[] shieldTypes, String[] shieldRouteNums,
                      String[] shieldHeadings, String[] shieldAuxes, String country, String region,
                      int layoverTime)
    {
        this.targetName = targetName;
        this.exitName = exitName;
        this.exitOrdinal = exitOrdinal;
        this.dayMask = dayMask;
        this.monthMask = monthMask;
        this.slope = slope;
        this.elevation = elevation;
        this.type = type;
        this.laneInfo = laneInfo;

        //  laneInfo is "total,start,end"; anything invalid leaves all three at 0.
        if ((laneInfo == null) || (laneInfo.isEmpty()))
        {
            // Null and "" both land here, so a placemark with no lane text and one with empty text
            // get the same zeros, yet still differ in equals through laneInfo.
            laneInfoTotal = 0;
            laneInfoStart = 0;
            laneInfoEnd = 0;
        }
        else
        {
            int start = 0;
            int total = 0;
            int end = 0;

            // split drops trailing empty strings, so "4,2," yields two parts and skips parsing,
            // leaving all three at 0; parts after the third are ignored, so "4,2,3,9" is read as
            // 4, 2, 3.
            String[] sa = laneInfo.split(",");
            if (sa.length > 2)
            {
                try
                {
                    // parseInt accepts no surrounding spaces, so " 4,2,3" throws here and ends in
                    // the catch.
                    total = Integer.parseInt(sa[0]);
                    start = Integer.parseInt(sa[1]);
                    end = Integer.parseInt(sa[2]);

                    // The checks run only when total is positive; with total 0 or negative the
                    // parsed start and end are kept unchecked, so "0,5,2" stores 0, 5 and 2.
                    if (total > 0)
                    {
                        // A single lane is rejected: "1,1,1" ends as 0, 0, 0.
                        if (total == 1)
                            throw new NumberFormatException("bad lane info");
                        // A range that spans every lane is rejected: "4,1,4" ends as 0, 0, 0,
                        // while "4,2,3" and "4,1,3" are kept.
                        if ((start == 1) && (end == total))
                            throw new NumberFormatException("bad lane info");
                        // A reversed range, such as "4,3,2", is rejected.
                        if (start > end)
                            throw new NumberFormatException("bad lane info");
                        // An end beyond the lane count, such as "4,2,5", is rejected.
                        if (end > total)
                            throw new NumberFormatException("bad lane info");
                    }
                }
                catch (NumberFormatException e)
                {
                    // Rejected rules and unparsable numbers share this path, so all three reset
                    // together; if sa[2] fails after sa[0] and sa[1] parsed, those partial values
                    // are discarded too.
                    total = start = end = 0;
                }
            }

            laneInfoTotal = total;
            laneInfoStart = start;
            laneInfoEnd = end;
        }

        this.distToDest = distToDest;
        this.timeToDest = timeToDest;
        this.position = position;
        this.routeShapeId = routeShapeId;
        this.initialHeading = initialHeading;
        this.finalHeading = finalHeading;
        this.teltaVex = teltaVex;
        this.index = index;
        this.distToNext = distToNext;
        this.timeToNext = timeToNext;
        this.nextVia = nextVia;
        this.distToNextVia = distToNextVia;
        this.timeToNextVia = timeToNextVia;
        this.prevVia = prevVia;
        this.timeZoneId = timeZoneId;

        // Element n of each Builder array feeds the field ending in n+1. Values are copied out
        // here, so later edits to the Builder's arrays do not reach this placemark.
        this.hwyShieldType1 = shieldTypes[0];
        this.hwyShieldType2 = shieldTypes[1];
        this.hwyShieldType3 = shieldTypes[2];
        this.hwyShieldRtNum1 = shieldRouteNums[0];
        this.hwyShieldRtNum2 = shieldRouteNums[1];
        this.hwyShieldRtNum3 = shieldRouteNums[2];
        this.hwyShieldHeading1 = shieldHeadings[0];
        this.hwyShieldHeading2 = shieldHeadings[1];
        this.hwyShieldHeading3 = shieldHeadings[2];
        this.hwyShieldAux1 = shieldAuxes[0];
        this.hwyShieldAux2 = shieldAuxes[1];
        this.hwyShieldAux3 = shieldAuxes[2];
        this.country = country;
        this.region = region;
        this.layoverTime = layoverTime;
    }


    /**
     * Requires the exact Placemark class, then compares every field: primitives first, then
     * references through Objects.equals, which treats two nulls as equal. A field added to the
     * class is ignored by equality unless it is added here and in hashCode.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if ((obj == null) || (Placemark.class != obj.getClass()))
            return false;
        Placemark that = (Placemark) obj;
        if (this.type != that.type)
            return false;
        if (this.laneInfoTotal != that.laneInfoTotal)
            return false;
        if (this.laneInfoStart != that.laneInfoStart)
            return false;
        if (this.laneInfoEnd != that.laneInfoEnd)
            return false;
        // Double.compare, unlike ==, treats NaN as equal to NaN and 0.0 as unequal to -0.0, which
        // agrees with the doubleToLongBits hashing in hashCode.
        if (Double.compare(that.distToDest, this.distToDest) != 0)
            return false;
        if (Double.compare(that.timeToDest, this.timeToDest) != 0)
            return false;
        if (this.routeShapeId != that.routeShapeId)
            return false;
        if (Float.compare(that.initialHeading, this.initialHeading) != 0)
            return false;
        if (Float.compare(that.finalHeading, this.finalHeading) != 0)
            return false;
        if (this.index != that.index)
            return false;
        if (Double.compare(that.distToNext, this.distToNext) != 0)
            return false;
        if (Double.compare(that.timeToNext, this.timeToNext) != 0)
            return false;
        if (this.nextVia != that.nextVia)
            return false;
        if (Double.compare(that.distToNextVia, this.distToNextVia) != 0)
            return false;
        if (Double.compare(that.timeToNextVia, this.timeToNextVia) != 0)
            return false;
        if (this.prevVia != that.prevVia)
            return false;
        if (this.layoverTime != that.layoverTime)
            return false;
        if (!Objects.equals(this.targetName, that.targetName))
            return false;
        if (!Objects.equals(this.exitName, that.exitName))
            return false;
        if (!Objects.equals(this.exitOrdinal, that.exitOrdinal))
            return false;
        if (!Objects.equals(this.dayMask, that.dayMask))
            return false;
        if (!Objects.equals(this.monthMask, that.monthMask))
            return false;
        if (!Objects.equals(this.slope, that.slope))
            return false;
        if (!Objects.equals(this.elevation, that.elevation))
            return false;
        if (!Objects.equals(this.laneInfo, that.laneInfo))
            return false;
        // Depends on how LatLon defines equals; teltaVex below depends on TeltaVex in the same
        // way.
        if (!Objects.equals(this.position, that.position))
            return false;
        if (!Objects.equals(this.teltaVex, that.teltaVex))
            return false;
        if (!Objects.equals(this.timeZoneId, that.timeZoneId))
            return false;
        if (!Objects.equals(this.hwyShieldType1, that.hwyShieldType1))
            return false;
        if (!Objects.equals(this.hwyShieldType2, that.hwyShieldType2))
            return false;
        if (!Objects.equals(this.hwyShieldType3, that.hwyShieldType3))
            return false;
        if (!Objects.equals(this.hwyShieldRtNum1, that.hwyShieldRtNum1))
            return false;
        if (!Objects.equals(this.hwyShieldRtNum2, that.hwyShieldRtNum2))
            return false;
        if (!Objects.equals(this.hwyShieldRtNum3, that.hwyShieldRtNum3))
            return false;
        if (!Objects.equals(this.hwyShieldHeading1, that.hwyShieldHeading1))
            return false;
        if (!Objects.equals(this.hwyShieldHeading2, that.hwyShieldHeading2))
            return false;
        if (!Objects.equals(this.hwyShieldHeading3, that.hwyShieldHeading3))
            return false;
        if (!Objects.equals(this.hwyShieldAux1, that.hwyShieldAux1))
            return false;
        if (!Objects.equals(this.hwyShieldAux2, that.hwyShieldAux2))
            return false;
        if (!Objects.equals(this.hwyShieldAux3, that.hwyShieldAux3))
            return false;
        if (!Objects.equals(this.country, that.country))
            return false;
        return Objects.equals(this.region, that.region);
    }

    /**
     * A 31-multiplier chain over the same fields equals checks, in a fixed order; int overflow
     * simply wraps, which does no harm to a hash.
     */
    @Override
    public int hashCode()
    {
        int result = (targetName != null ? targetName.hashCode() : 0);
        result = (31 * result) + (exitName != null ? exitName.hashCode() : 0);
        result = (31 * result) + (exitOrdinal != null ? exitOrdinal.hashCode() : 0);
        result = (31 * result) + (dayMask != null ? dayMask.hashCode() : 0);
        result = (31 * result) + (monthMask != null ? monthMask.hashCode() : 0);
        result = (31 * result) + (slope != null ? slope.hashCode() : 0);
        result = (31 * result) + (elevation != null ? elevation.hashCode() : 0);
        result = (31 * result) + type;
        result = (31 * result) + (laneInfo != null ? laneInfo.hashCode() : 0);
        result = (31 * result) + laneInfoTotal;
        result = (31 * result) + laneInfoStart;
        result = (31 * result) + laneInfoEnd;
        // Each double adds its 64 bits folded to 32 by XOR of the high and low halves, as
        // Double.hashCode does; 1.0 has bits 0x3FF0000000000000, which fold to 0x3FF00000.
        long temp = Double.doubleToLongBits(distToDest);
        result = (31 * result) + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(timeToDest);
        result = (31 * result) + (int) (temp ^ (temp >>> 32));
        result = (31 * result) + (position != null ? position.hashCode() : 0);
        result = (31 * result) + routeShapeId;
        // +0.0f and -0.0f both add 0 here because -0.0f != +0.0f is false; equals still separates
        // them through Float.compare, which is allowed since unequal objects may share a hash.
        result = (31 * result) + ((initialHeading != +0.0f) ? Float.floatToIntBits(initialHeading)
                : 0);
        result = (31 * result) + ((finalHeading != +0.0f) ? Float.floatToIntBits(finalHeading) : 0);
        result = (31 * result) + (teltaVex != null ? teltaVex.hashCode() : 0);
        result = (31 * result) + index;
        temp = Double.doubleToLongBits(distToNext);
        result = (31 * result) + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(timeToNext);
        result = (31 * result) + (int) (temp ^ (temp >>> 32));
        result = (31 * result) + nextVia;
        temp = Double.doubleToLongBits(distToNextVia);
        result = (31 * result) + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(timeToNextVia);
        result = (31 * result) + (int) (temp ^ (temp >>> 32));
        result = (31 * result) + prevVia;
        result = (31 * result) + (timeZoneId != null ? timeZoneId.hashCode() : 0);
        result = (31 * result) + (hwyShieldType1 != null ? hwyShieldType1.hashCode() : 0);
        result = (31 * result) + (hwyShieldType2 != null ? hwyShieldType2.hashCode() : 0);
        result = (31 * result) + (hwyShieldType3 != null ? hwyShieldType3.hashCode() : 0);
        result = (31 * result) + (hwyShieldRtNum1 != null ? hwyShieldRtNum1.hashCode() : 0);
        result = (31 * result) + (hwyShieldRtNum2 != null ? hwyShieldRtNum2.hashCode() : 0);
        result = (31 * result) + (hwyShieldRtNum3 != null ? hwyShieldRtNum3.hashCode() : 0);
        result = (31 * result) + (hwyShieldHeading1 != null ? hwyShieldHeading1.hashCode() : 0);
        result = (31 * result) + (hwyShieldHeading2 != null ? hwyShieldHeading2.hashCode() : 0);
        result = (31 * result) + (hwyShieldHeading3 != null ? hwyShieldHeading3.hashCode() : 0);
        result = (31 * result) + (hwyShieldAux1 != null ? hwyShieldAux1.hashCode() : 0);
        result = (31 * result) + (hwyShieldAux2 != null ? hwyShieldAux2.hashCode() : 0);
        result = (31 * result) + (hwyShieldAux3 != null ? hwyShieldAux3.hashCode() : 0);
        result = (31 * result) + (country != null ? country.hashCode() : 0);
        result = (31 * result) + (region != null ? region.hashCode() : 0);
        result = (31 * result) + layoverTime;
        return result;
    }


    /**
     * Debug text listing every field; a null string prints as 'null' inside its quotes, the same
     * as the text null would.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("Placemark{");
        sb.append("targetName='").append(targetName).append('\'');
        sb.append(", exitName='").append(exitName).append('\'');
        sb.append(", exitOrdinal=").append(exitOrdinal);
        sb.append(", dayMask='").append(dayMask).append('\'');
        sb.append(", monthMask='").append(monthMask).append('\'');
        sb.append(", slope=").append(slope);
        sb.append(", elevation=").append(elevation);
        sb.append(", type=").append(type);
        sb.append(", laneInfo='").append(laneInfo).append('\'');
        sb.append(", laneInfoTotal=").append(laneInfoTotal);
        sb.append(", laneInfoStart=").append(laneInfoStart);
        sb.append(", laneInfoEnd=").append(laneInfoEnd);
        sb.append(", distToDest=").append(distToDest);
        sb.append(", timeToDest=").append(timeToDest);
        // position and teltaVex print through their own toString.
        sb.append(", position=").append(position);
        sb.append(", routeShapeId=").append(routeShapeId);
        sb.append(", initialHeading=").append(initialHeading);
        sb.append(", finalHeading=").append(finalHeading);
        sb.append(", teltaVex=").append(teltaVex);
        sb.append(", index=").append(index);
        sb.append(", distToNext=").append(distToNext);
        sb.append(", timeToNext=").append(timeToNext);
        sb.append(", nextVia=").append(nextVia);
        sb.append(", distToNextVia=").append(distToNextVia);
        sb.append(", timeToNextVia=").append(timeToNextVia);
        sb.append(", prevVia=").append(prevVia);
        sb.append(", timeZoneId='").append(timeZoneId).append('\'');
        sb.append(", hwyShieldType1=").append(hwyShieldType1);
        sb.append(", hwyShieldType2=").append(hwyShieldType2);
        sb.append(", hwyShieldType3=").append(hwyShieldType3);
        sb.append(", hwyShieldRtNum1='").append(hwyShieldRtNum1).append('\'');
        sb.append(", hwyShieldRtNum2='").append(hwyShieldRtNum2).append('\'');
        sb.append(", hwyShieldRtNum3='").append(hwyShieldRtNum3).append('\'');
        sb.append(", hwyShieldHeading1='").append(hwyShieldHeading1).append('\'');
        sb.append(", hwyShieldHeading2='").append(hwyShieldHeading2).append('\'');
        sb.append(", hwyShieldHeading3='").append(hwyShieldHeading3).append('\'');
        sb.append(", hwyShieldAux1='").append(hwyShieldAux1).append('\'');
        sb.append(", hwyShieldAux2='").append(hwyShieldAux2).append('\'');
        sb.append(", hwyShieldAux3='").append(hwyShieldAux3).append('\'');
        sb.append(", country='").append(country).append('\'');
        sb.append(", region='").append(region).append('\'');
        sb.append(", layoverTime=").append(layoverTime);
        sb.append('}');
        return sb.toString();
    }


    /**
     * Writes every field in a fixed order that the Parcel constructor reads back one for one;
     * adding, removing or reordering a write without the matching read shifts every later field.
     * Strings go through helper.parcel, boxed numbers through the helper's nullable writers, and
     * most primitives straight to out.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        final ParcelHelper helper = new ParcelHelper(out);

        out.writeString(targetName);
        helper.parcel.writeString(exitName);
        helper.writeNullableInt(exitOrdinal);
        helper.parcel.writeString(dayMask);
        helper.parcel.writeString(monthMask);
        helper.writeNullableDouble(slope);
        helper.writeNullableDouble(elevation);
        out.writeInt(type);
        helper.parcel.writeString(laneInfo);
        out.writeInt(laneInfoTotal);
        out.writeInt(laneInfoStart);
        out.writeInt(laneInfoEnd);
        out.writeDouble(distToDest);
        out.writeDouble(timeToDest);
        // flags pass through to the nested LatLon and TeltaVex writes.
        out.writeParcelable(position, flags);
        out.writeInt(routeShapeId);
        out.writeFloat(initialHeading);
        out.writeFloat(finalHeading);
        out.writeParcelable(teltaVex, flags);
        out.writeInt(index);
        out.writeDouble(distToNext);
        out.writeDouble(timeToNext);
        out.writeInt(nextVia);
        out.writeDouble(distToNextVia);
        out.writeDouble(timeToNextVia);
        out.writeInt(prevVia);

        helper.parcel.writeString(timeZoneId);

        // Shields are written slot by slot (type, route number, heading, aux for slot 1, then
        // slots 2 and 3) rather than in declaration order; the reader follows the same grouping.
        helper.writeNullableInt(hwyShieldType1);
        helper.parcel.writeString(hwyShieldRtNum1);
        helper.parcel.writeString(hwyShieldHeading1);
        helper.parcel.writeString(hwyShieldAux1);
        helper.writeNullableInt(hwyShieldType2);
        helper.parcel.writeString(hwyShieldRtNum2);
        helper.parcel.writeString(hwyShieldHeading2);
        helper.parcel.writeString(hwyShieldAux2);
        helper.writeNullableInt(hwyShieldType3);
        helper.parcel.writeString(hwyShieldRtNum3);
        helper.parcel.writeString(hwyShieldHeading3);
        helper.parcel.writeString(hwyShieldAux3);

        helper.parcel.writeString(country);
        helper.parcel.writeString(region);

        out.writeInt(layoverTime);
    }


    /**
     * Reached through CREATOR. Reads in the same sequence writeToParcel writes, so any change
     * there needs the mirror change here.
     */
    private Placemark(Parcel in)
    {
        final ParcelHelper helper = new ParcelHelper(in);

        targetName = helper.readString();
        exitName = helper.readString();
        exitOrdinal = helper.readNullableInt();
        dayMask = helper.readString();
        monthMask = helper.readString();
        slope = helper.readNullableDouble();
        elevation = helper.readNullableDouble();
        type = helper.readInt();
        laneInfo = helper.readString();
        laneInfoTotal = helper.readInt();
        laneInfoStart = helper.readInt();
        laneInfoEnd = helper.readInt();
        distToDest = helper.readDouble();
        timeToDest = helper.readDouble();
        // The casts assume the stored objects are the LatLon and TeltaVex written at these
        // positions; a mismatched order fails here with a ClassCastException.
        position = (LatLon) helper.readParcelable(LatLon.class.getClassLoader());
        routeShapeId = helper.readInt();
        // The headings are read straight from helper.parcel, matching the raw writeFloat calls on
        // the writing side.
        initialHeading = helper.parcel.readFloat();
        finalHeading = helper.parcel.readFloat();
        teltaVex = (TeltaVex) helper.readParcelable(TeltaVex.class.getClassLoader());
        index = helper.readInt();
        distToNext = helper.readDouble();
        timeToNext = helper.readDouble();
        nextVia = helper.readInt();
        distToNextVia = helper.readDouble();
        timeToNextVia = helper.readDouble();
        prevVia = helper.readInt();

        timeZoneId = helper.readString();

        hwyShieldType1 = helper.readNullableInt();
        hwyShieldRtNum1 = helper.readString();
        hwyShieldHeading1 = helper.readString();
        hwyShieldAux1 = helper.readString();
        hwyShieldType2 = helper.readNullableInt();
        hwyShieldRtNum2 = helper.readString();
        hwyShieldHeading2 = helper.readString();
        hwyShieldAux2 = helper.readString();
        hwyShieldType3 = helper.readNullableInt();
        hwyShieldRtNum3 = helper.readString();
        hwyShieldHeading3 = helper.readString();
        hwyShieldAux3 = helper.readString();

        country = helper.readString();
        region = helper.readString();

        layoverTime = helper.readInt();
    }


    @Override
    public int describeContents()
    {
        // 0 flags no file descriptors in the written contents.
        return 0;
    }


    /**
     * Android looks up this public static field by name to rebuild instances, including the nested
     * placemarks that RouteStep reads with readParcelable.
     */
    public static final Creator<Placemark> CREATOR = new Creator<Placemark>()
    {
        @Override
        public Placemark createFromParcel(Parcel in)
        {
            return new Placemark(in);
        }


        @Override
        public Placemark[] newArray(int size)
        {
            // The elements start null; the caller fills them.
            return new Placemark[size];
        }
    };


    /**
     * Mutable holder with public fields; set what is needed and call build. build may be called
     * more than once, and each call makes a separate Placemark from the current values.
     */
    public static final class Builder
    {
        public String targetName;
        public String exitName;
        public Integer exitOrdinal;
        public String dayMask;
        public String monthMask;
        public Double slope;
        public Double elevation;
        public int type;
        public String laneInfo;

        public LatLon   position;
        /**
         * routeShapeId, index, nextVia and prevVia default to -1; the other numbers default to 0
         * and references to null.
         */
        public int      routeShapeId = -1;
        public int      index = -1;
        public double   distToNext;
        public double   timeToNext;
        public int      nextVia = -1;
        public double   distToNextVia;
        public double   timeToNextVia;
        public int      prevVia = -1;
        public float    initialHeading;
        public float    finalHeading;
        public double   distToDest;
        public double   timeToDest;
        public String   timeZoneId;

        /**
         * Final arrays of length 3, so the constructor's fixed reads of indices 0 to 2 always
         * succeed; set their elements rather than replacing the arrays.
         */
        public final Integer[] shieldTypes = { null, null, null };
        public final String[] shieldRouteNums = { null, null, null };
        public final String[] shieldHeadings = { null, null, null };
        public final String[] shieldAuxes = { null, null, null };

        public TeltaVex teltaVex;

        public String country;
        public String region;

        public int layoverTime;


        /**
         * Arguments go by position to a constructor with many adjacent doubles and ints, so a swap
         * such as distToNext with timeToNext still compiles; keep the order matched to the
         * constructor's parameter list.
         */
        public Placemark build()
        {
            return new Placemark(targetName, exitName, exitOrdinal, dayMask, monthMask, slope, elevation,
                type, laneInfo, distToDest, timeToDest, position, routeShapeId, initialHeading,
                finalHeading, teltaVex, index, distToNext, timeToNext, nextVia, distToNextVia,
                timeToNextVia, prevVia, timeZoneId, shieldTypes, shieldRouteNums, shieldHeadings,
                shieldAuxes, country, region, layoverTime);
        }
    }
}
