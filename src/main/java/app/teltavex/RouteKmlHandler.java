/*
 * Parses KML with extra tt: elements into routes through SAX callbacks: each Document becomes a
 * Route2 appended to routes when it closes, each Placemark in it a stop, and LineString
 * coordinates inside MultiGeometry the route's points. startElement sets container flags and turns
 * text collection on for chosen elements; characters appends to textBuffer only then; endElement
 * consumes the text, and its finally block clears both. Route-wide elements and a LineString clear
 * pendingStop, so such placemarks feed the route instead of becoming stops. At a Placemark's end,
 * finishStop rewrites the code and shield columns before the stop is built.
 */
package app.teltavex;

import android.text.TextUtils;

import app.road.ref.ColumnChecker;

import com.albetia.route_lib.model.LatLon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class RouteKmlHandler extends DefaultHandler {

    /**
     * Matches a value with at least one character on each side of a backslash, such as "A\B". A
     * value like "\A" does not match. It only decides whether a target name's backslashes get
     * rewritten to " / ".
     */
    public static final Pattern backslashPattern =
            Pattern.compile("^(.+?)(?:\\\\)(.+)$", Pattern.CASE_INSENSITIVE);

    /**
     * Text of the element being collected. Each callback returns at once if this is null. It is
     * reused and emptied after every end tag rather than reallocated.
     */
    public StringBuilder textBuffer;

    /**
     * True from the first Document start to its end; endElement ignores everything while it is
     * false.
     */
    public boolean inDocument;
    /**
     * Trimmed tt:compass text of the open placemark, kept apart from the builder because
     * finishStop reads it. It is cleared at each Placemark and Document end.
     */
    public String compass;
    /**
     * The container flags are set in startElement and cleared on the matching end tag.
     * ExtendedData, Point and MultiGeometry exclude one another, and inLineString counts only
     * inside MultiGeometry.
     */
    public boolean inExtendedData;
    public boolean inPoint;
    public boolean inMultiGeometry;
    public boolean inLineString;

    /**
     * Builder for the open placemark, null outside one. While it is non-null, startElement handles
     * only elements inside the placemark.
     */
    public Placemark.Builder currentStop;
    /**
     * Set by startElement for the elements whose text is wanted, reset by every endElement;
     * characters appends only while it is true.
     */
    public boolean collectingText;
    public Route2 currentRoute;
    /**
     * Set when a placemark opens inside a Document, cleared when the placemark proves to carry
     * route data. Only a placemark still pending at its end is added to stops.
     */
    public boolean pendingStop;
    /**
     * One entry per closed Document, in document order; the index used by getPoints and
     * getStopLine.
     */
    public final List<Route2> routes;

    public RouteKmlHandler() {
        super();

        // Initial capacity of 64 * 1024 chars for the shared buffer, which coordinate lists of
        // route lines fill.
        textBuffer = new StringBuilder((64 * 1024));

        inDocument = false;
        compass = null;
        currentStop = null;
        inExtendedData = false;
        inPoint = false;
        inMultiGeometry = false;
        inLineString = false;

        pendingStop = false;
        collectingText = false;
        routes = new ArrayList<>(2);
        currentRoute = null;
    }

    /**
     * A parser for this handler. It must be namespace aware: the handler tells KML elements by
     * their local name, and the tt: elements by their namespace URI and qualified name.
     */
    public static SAXParser newParser() throws ParserConfigurationException, SAXException {
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        // Without namespace awareness SAX passes an empty uri and localName, so none of the
        // element checks below would match.
        factory.setNamespaceAware(true);
        return factory.newSAXParser();
    }

    /**
     * Returns the coordinates of the route line read from
     * <code>&lt;Placemark&gt;&lt;MultiGeometry&gt;&lt;LineString&gt;&lt;coordinates&gt;</code>.
     *
     * @param routeIndex 0-based index of the route
     * @return unmodifiable list of coordinates for this route
     * @throws java.lang.IndexOutOfBoundsException if no route is present at this index
     */
    public List<LatLon> getPoints(int routeIndex) throws IndexOutOfBoundsException {
        // A read-only view over the route's list, not a copy.
        return Collections.unmodifiableList(routes.get(routeIndex).points);
    }

    /**
     * @param routeIndex 0-based index of the route
     * @return the 0-based stop line of the route, or null if none was read
     * @throws java.lang.IndexOutOfBoundsException if no route is present at this index
     */
    public Integer getStopLine(int routeIndex) throws IndexOutOfBoundsException {
        // Already 0-based: applyTagValue subtracts one from the file's value.
        return routes.get(routeIndex).stopLine;
    }

    /**
     * Completes the current stop: adjusts its message code and fills its columns from the exit
     * name and the target name.
     */
    public final void finishStop() {

        // Requires currentStop to be non-null; endElement calls this only after its null check on
        // currentStop.
        if (this.textBuffer == null) {
            return;
        }

        // without a target name these message codes are replaced by their alternative codes
        if (currentStop.targetName == null) {
            // Codes 8, 13 and 14 are not in this mapping, so they reach the next switch unchanged
            // whatever the target name.
            switch (currentStop.type) {
                case 1:
                    currentStop.type = 28;
                    break;
                case 2:
                    currentStop.type = 29;
                    break;
                case 3:
                    currentStop.type = 30;
                    break;
                case 4:
                    currentStop.type = 31;
                    break;
                case 7:
                    currentStop.type = 18;
                    break;
                case 15:
                    currentStop.type = 23;
                    break;
                case 100:
                    currentStop.type = 102;
                    break;
                case 101:
                    currentStop.type = 103;
                    break;
            }
        }
        // Code 8 with no compass stays 8; with a compass it is treated like 14. Code 14 becomes
        // 140000 plus the compass point's clockwise index from N (N 0, NE 1, E 2 … NW 7); an
        // unknown point gives 8, and no compass gives 8. With a target name that is final. Without
        // one, control falls into case 13, which overwrites the result with 130000 plus the same
        // index, or 80000 with no compass. Example: 14, compass "NE", no target gives 140001, then
        // 130001.
        switch (currentStop.type) {
            case 8:
                if (this.compass == null) {
                    break;
                }
                // fallthrough
            case 14:
                if (this.compass == null) {
                    currentStop.type = 8;
                } else {
                    switch (compass) {
                        case "S":
                            currentStop.type = 140004;
                            break;
                        case "N":
                            currentStop.type = 140000;
                            break;
                        case "E":
                            currentStop.type = 140002;
                            break;
                        case "W":
                            currentStop.type = 140006;
                            break;
                        case "SE":
                            currentStop.type = 140003;
                            break;
                        case "SW":
                            currentStop.type = 140005;
                            break;
                        case "NE":
                            currentStop.type = 140001;
                            break;
                        case "NW":
                            currentStop.type = 140007;
                            break;
                        default:
                            currentStop.type = 8;
                    }
                }

                if (this.currentStop.targetName != null) {
                    break;
                }
                // fallthrough
            case 13:
                if (compass == null) {
                    currentStop.type = 80000;
                } else {
                    switch (compass) {
                        case "S":
                            currentStop.type = 130004;
                            break;
                        case "N":
                            currentStop.type = 130000;
                            break;
                        case "E":
                            currentStop.type = 130002;
                            break;
                        case "W":
                            currentStop.type = 130006;
                            break;
                        case "SE":
                            currentStop.type = 130003;
                            break;
                        case "SW":
                            currentStop.type = 130005;
                            break;
                        case "NE":
                            currentStop.type = 130001;
                            break;
                        case "NW":
                            currentStop.type = 130007;
                            break;
                        default:
                            currentStop.type = 8;
                    }
                }
                break;
        }

        // the exit name takes the first column for these message codes
        int columnCount = 0;
        // The exit name goes to column 0 with shield type 3 only for codes 5, 32 and 33, moving
        // the target fields one column right.
        switch (currentStop.type) {
            case 5: // fallthrough
            case 32: // fallthrough
            case 33:
                if (currentStop.exitName != null) {
                    currentStop.shieldTypes[0] = 3;
                    currentStop.shieldRouteNums[0] = currentStop.exitName;
                    ++columnCount;
                }
                break;
        }
        if (currentStop.targetName != null) {
            // applyTagValue has already turned backslash separators into " / ", so both separator
            // styles split here.
            String[] fields = currentStop.targetName.split(" / ");

            if (fields.length > 0 && fields[0] != null) {
                String field = fields[0].trim();
                // Codes 100 and 101 survive to here only with a target name. They leave column 0
                // empty and start the first field in column 1.
                switch (currentStop.type) {
                    case 100:
                    case 101:
                        ++columnCount;
                        break;
                }
                // The patterns are tried in a fixed order: interstate (type 0), US route (1),
                // county (4), state (2), and for the first field only the exit pattern (3), which
                // stores the whole field. The first match wins. For interstate, the heading is
                // group 3 when non-empty, otherwise group 2.
                Matcher matcher = ColumnChecker.interstatePattern.matcher(field);
                if (matcher.matches()) {
                    this.currentStop.shieldTypes[columnCount] = 0;
                    this.currentStop.shieldRouteNums[columnCount] = matcher.group(1);
                    if (TextUtils.isEmpty(matcher.group(3))) {
                        this.currentStop.shieldHeadings[columnCount] = matcher.group(2);
                    } else {
                        this.currentStop.shieldHeadings[columnCount] = matcher.group(3);
                    }
                    this.currentStop.shieldAuxes[columnCount] = matcher.group(4);
                } else {
                    matcher = ColumnChecker.usRoutePattern.matcher(field);
                    if (matcher.matches()) {
                        this.currentStop.shieldTypes[columnCount] = 1;

                        this.currentStop.shieldRouteNums[columnCount] = matcher.group(1);
                        this.currentStop.shieldHeadings[columnCount] = matcher.group(2);
                        this.currentStop.shieldAuxes[columnCount] = matcher.group(3);
                    } else {
                        matcher = ColumnChecker.countyRoutePattern.matcher(field);
                        if (matcher.matches()) {
                            this.currentStop.shieldTypes[columnCount] = 4;

                            this.currentStop.shieldRouteNums[columnCount] = matcher.group(1);
                            this.currentStop.shieldHeadings[columnCount] = matcher.group(2);
                            this.currentStop.shieldAuxes[columnCount] = matcher.group(3);
                        } else {
                            matcher = ColumnChecker.stateRoutePattern.matcher(field);
                            if (matcher.matches()) {
                                this.currentStop.shieldTypes[columnCount] = 2;

                                this.currentStop.shieldRouteNums[columnCount] = matcher.group(1);
                                this.currentStop.shieldHeadings[columnCount] = matcher.group(2);
                                this.currentStop.shieldAuxes[columnCount] = matcher.group(3);
                            } else {
                                if (ColumnChecker.exitPattern.matcher(field).matches()) {
                                    this.currentStop.shieldTypes[columnCount] = 3;
                                    this.currentStop.shieldRouteNums[columnCount] = field;
                                }
                            }
                        }
                    }
                }
            }
            // The column advances even when no pattern matched, leaving that column unset, so each
            // field keeps its own slot.
            ++columnCount;

            // The second field has no exit-pattern fallback; only the four route patterns apply.
            if (fields.length > 1 && fields[1] != null) {
                String field = fields[1].trim();
                Matcher matcher = ColumnChecker.interstatePattern.matcher(field);
                if (matcher.matches()) {
                    this.currentStop.shieldTypes[columnCount] = 0;

                    this.currentStop.shieldRouteNums[columnCount] = matcher.group(1);
                    if (TextUtils.isEmpty(matcher.group(3))) {
                        this.currentStop.shieldHeadings[columnCount] = matcher.group(2);
                    } else {
                        this.currentStop.shieldHeadings[columnCount] = matcher.group(3);
                    }
                    this.currentStop.shieldAuxes[columnCount] = matcher.group(4);
                } else {
                    matcher = ColumnChecker.usRoutePattern.matcher(field);
                    if (matcher.matches()) {
                        this.currentStop.shieldTypes[columnCount] = 1;

                        this.currentStop.shieldRouteNums[columnCount] = matcher.group(1);
                        this.currentStop.shieldHeadings[columnCount] = matcher.group(2);
                        this.currentStop.shieldAuxes[columnCount] = matcher.group(3);
                    } else {
                        matcher = ColumnChecker.countyRoutePattern.matcher(field);
                        if (matcher.matches()) {
                            this.currentStop.shieldTypes[columnCount] = 4;

                            this.currentStop.shieldRouteNums[columnCount] = matcher.group(1);
                            this.currentStop.shieldHeadings[columnCount] = matcher.group(2);
                            this.currentStop.shieldAuxes[columnCount] = matcher.group(3);
                        } else {
                            matcher = ColumnChecker.stateRoutePattern.matcher(field);
                            if (matcher.matches()) {
                                this.currentStop.shieldTypes[columnCount] = 2;

                                this.currentStop.shieldRouteNums[columnCount] = matcher.group(1);
                                this.currentStop.shieldHeadings[columnCount] = matcher.group(2);
                                this.currentStop.shieldAuxes[columnCount] = matcher.group(3);
                            }
                        }
                    }
                }
            }
            ++columnCount;

            // The third field is used only when the first two started at column 0. After an exit
            // name or a 100/101 code, columnCount is already 3 here and the third field is
            // dropped.
            if (columnCount < 3 && fields.length > 2 && fields[2] != null) {
                String field = fields[2].trim();
                Matcher matcher = ColumnChecker.interstatePattern.matcher(field);
                if (matcher.matches()) {
                    this.currentStop.shieldTypes[columnCount] = 0;

                    this.currentStop.shieldRouteNums[columnCount] = matcher.group(1);
                    if (TextUtils.isEmpty(matcher.group(3))) {
                        this.currentStop.shieldHeadings[columnCount] = matcher.group(2);
                    } else {
                        this.currentStop.shieldHeadings[columnCount] = matcher.group(3);
                    }
                    this.currentStop.shieldAuxes[columnCount] = matcher.group(4);
                } else {
                    matcher = ColumnChecker.usRoutePattern.matcher(field);
                    if (matcher.matches()) {
                        this.currentStop.shieldTypes[columnCount] = 1;

                        this.currentStop.shieldRouteNums[columnCount] = matcher.group(1);
                        this.currentStop.shieldHeadings[columnCount] = matcher.group(2);
                        this.currentStop.shieldAuxes[columnCount] = matcher.group(3);
                    } else {
                        matcher = ColumnChecker.countyRoutePattern.matcher(field);
                        if (matcher.matches()) {
                            this.currentStop.shieldTypes[columnCount] = 4;

                            this.currentStop.shieldRouteNums[columnCount] = matcher.group(1);
                            this.currentStop.shieldHeadings[columnCount] = matcher.group(2);
                            this.currentStop.shieldAuxes[columnCount] = matcher.group(3);
                        } else {
                            matcher = ColumnChecker.stateRoutePattern.matcher(field);
                            if (matcher.matches()) {
                                this.currentStop.shieldTypes[columnCount] = 2;

                                this.currentStop.shieldRouteNums[columnCount] = matcher.group(1);
                                this.currentStop.shieldHeadings[columnCount] = matcher.group(2);
                                this.currentStop.shieldAuxes[columnCount] = matcher.group(3);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void characters(char ch[], final int start, final int length) {
        // SAX may split one element's text over several calls, so the text is appended, not
        // assigned.
        if ((this.textBuffer == null) || (!this.collectingText)) {
            return;
        }
        this.textBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(final String uri, final String localName, final String nsLocalName) throws SAXException {
        if (this.textBuffer == null) {
            return;
        }

        try {

            // Events outside a Document change nothing, though the finally block below still
            // empties the buffer.
            if (!this.inDocument) {
                return;
            }

            // Closing a Document resets all per-placemark state and stores the route. A Document
            // with no placemarks still adds an empty Route2.
            if ("Document".equals(localName)) {
                this.textBuffer.setLength(0);

                this.inDocument = false;
                this.compass = null;
                this.currentStop = null;
                this.inExtendedData = false;
                this.inPoint = false;
                this.inMultiGeometry = false;
                this.inLineString = false;

                this.pendingStop = false;
                routes.add(currentRoute);
                this.currentRoute = null;
                return;
            }

            // Outside a placemark only the Document end matters.
            if (this.currentStop == null) {
                return;
            }

            // The check is on the qualified name, so the file must use the tt prefix for this
            // namespace URI. An empty value is skipped. collectingText is true here only for tt
            // elements that startElement accepted inside ExtendedData.
            if (nsLocalName != null && "http://www.albetia.com/kml".equals(uri)
                    && this.collectingText && this.textBuffer.length() > 0) {

                if ("tt:compass".equals(nsLocalName)) {
                    this.compass = this.textBuffer.toString().trim();

                } else {
                    // Any NumberFormatException from a numeric tag reaches the catch below and
                    // stops parsing as a SAXException.
                    applyTagValue(nsLocalName, this.currentStop, this.textBuffer.toString().trim(), this.currentRoute);
                }
                return;
            }

            if (localName == null) {
                return;
            }

            switch (localName) {
                case "Placemark":
                    // finishStop must run before build so the rewritten code and columns reach the
                    // Placemark. Compass and builder are cleared even for non-pending placemarks.
                    if (this.pendingStop) {
                        finishStop();
                        this.currentRoute.stops.add(this.currentStop.build());
                        this.pendingStop = false;
                    }
                    this.compass = null;
                    this.currentStop = null;
                    break;
                case "Point":
                    this.inPoint = false;
                    break;
                case "coordinates":
                    if (this.collectingText && this.textBuffer.length() > 0) {

                        if (this.inMultiGeometry && this.inLineString) { // route line
                            // Tuples are "lon,lat[,alt]" separated by single spaces; the second
                            // number is passed first. Example: "8.5,47.3,0 8.6,47.4,0" adds
                            // LatLon(47.3, 8.5) and LatLon(47.4, 8.6). Two spaces in a row give an
                            // empty tuple with fewer than two parts, which raises SAXException.
                            String[] coordinates = this.textBuffer.toString().trim().split(" ");
                            for (String coord : coordinates) {
                                String[] parts = coord.split(",");
                                if ((parts.length <= 1) || (parts[0] == null) || (parts[1] == null)) {
                                    throw new SAXException("invalid coordinate in <Placemark><MultiGeometry><LineString><coordinates>");
                                }
                                this.currentRoute.points.add(new LatLon(Double.parseDouble(parts[1]), Double.parseDouble(parts[0])));
                            }
                        } else if (this.inPoint) {
                            // A Point holds a single tuple, so it is split on commas only and sets
                            // the stop's position.
                            String[] coordinates = this.textBuffer.toString().trim().split(",");
                            if ((coordinates.length <= 1) || (coordinates[0] == null) || (coordinates[1] == null)) {
                                throw new SAXException("invalid coordinate in <Placemark><Point><coordinates>");
                            }
                            this.currentStop.position = new LatLon(Double.parseDouble(coordinates[1]), Double.parseDouble(coordinates[0]));
                        }
                    }
                    break;
                case "ExtendedData":
                    this.inExtendedData = false;
                    break;
                case "MultiGeometry":
                    this.inMultiGeometry = false;
                    this.inLineString = false;
                    break;
                case "LineString":
                    this.inLineString = false;
                    break;
            }

        } catch (final NumberFormatException e) {
            // Keeps the parse failure inside SAX's declared exception type, carrying the original
            // message.
            throw new SAXException(e.getMessage());

        } finally {
            // Runs on every path, including the early returns, so each element's text starts empty
            // and must be turned on again by its own startElement.
            this.collectingText = false;

            if (this.textBuffer != null) {
                this.textBuffer.setLength(0);
            }
        }
    }

    @Override
    public void startElement(final String uri, final String localName, final String nsLocalName, final Attributes attributes) {

        if (this.textBuffer == null) {
            return;
        }

        // Inside a placemark, only known child elements act, and this branch always returns before
        // the Placemark/Document handling below.
        if (this.currentStop != null) {

            // tt elements count only inside ExtendedData; a non-tt element there falls to the KML
            // switch instead. Unlisted tt elements leave collection off, so their text is never
            // read.
            if (this.inExtendedData && nsLocalName != null && "http://www.albetia.com/kml".equals(uri)) {

                switch (nsLocalName) {
                    case "tt:compass":
                    case "tt:daymask":
                    case "tt:monthmask":
                    case "tt:messageCode":
                    case "tt:laneInfo":
                    case "tt:exitNumber":
                    case "tt:exitName":
                    case "tt:timeToDest":
                    case "tt:distToDest":
                    case "tt:slope":
                    case "tt:elevation":
                    case "tt:targetName":
                        collectingText = true;
                        break;

                    // These carry route-wide data, so the placemark holding them stops being a
                    // stop candidate.
                    case "tt:region":
                    case "tt:StopLine":
                    case "tt:distances":
                    case "tt:durations":
                    case "tt:elevations":
                    case "tt:speedsigns":
                        collectingText = true;
                        this.pendingStop = false;
                        break;
                }

            } else if (localName != null) {

                switch (localName) {
                    case "ExtendedData":
                        // Each container opens only when neither of the other two is open; one
                        // nested inside another is ignored.
                        if (!this.inPoint && !this.inMultiGeometry) {
                            this.inExtendedData = true;
                        }
                        break;

                    case "Point":
                        if (!this.inExtendedData && !this.inMultiGeometry) {
                            this.inPoint = true;
                        }
                        break;

                    case "MultiGeometry":
                        if (!this.inExtendedData && !this.inPoint) {
                            this.inMultiGeometry = true;
                        }
                        break;


                    case "LineString":
                        if (this.inMultiGeometry) {
                            this.inLineString = true;
                            // A line string marks a route-line placemark, which therefore is not
                            // added as a stop.
                            this.pendingStop = false;
                        }
                        break;

                    case "coordinates":
                        // Coordinates are collected only inside Point or a MultiGeometry
                        // LineString; elsewhere their text is ignored.
                        if (this.inPoint || this.inLineString) {
                            collectingText = true;
                        }
                        break;
                }
            }
            return;
        }

        // outside a placemark only the start of <Document> and <Placemark> matters
        if (localName != null) {

            if (localName.equals("Placemark")) {
                // A Placemark starts a stop only inside a Document.
                if (this.inDocument) {
                    this.currentStop = new Placemark.Builder();
                    this.pendingStop = true;
                }
            } else if (localName.equals("Document")) {
                // A Document start seen while one is open is ignored, so its content joins the
                // open route.
                if (!this.inDocument) {
                    this.inDocument = true;
                    this.currentRoute = new Route2();
                }
            }
        }
    }

    /**
     * Stores one trimmed tt value either on the stop or on the route. Numeric tags, apart from
     * tt:StopLine, throw NumberFormatException on bad text, and endElement turns that into a
     * SAXException.
     */
    public static void applyTagValue(String localName, Placemark.Builder stop, final String value, Route2 route) throws NumberFormatException {
        switch (localName) {
            case "tt:compass":
                break; // handled by the caller

            case "tt:region":
                // Split on single spaces and appended, so several tt:region elements accumulate in
                // one list.
                route.regions.addAll(Arrays.asList(value.split(" ")));
                break;

            case "tt:StopLine":
                try {
                    // The file's value is 1-based: "3" is stored as 2. Text that does not parse
                    // leaves the previous value, null if none.
                    route.stopLine = Integer.parseInt(value) - 1;
                } catch (NumberFormatException e) {
                    // wrong format
                }
                break;

            case "tt:laneInfo":
                stop.laneInfo = value;
                break;

            case "tt:daymask":
                stop.dayMask = value;
                break;
            case "tt:monthmask":
                stop.monthMask = value;
                break;
            case "tt:messageCode":
                // The raw code; finishStop later rewrites it from the compass and target name.
                stop.type = Integer.parseInt(value);
                break;

            case "tt:slope":
                stop.slope = Double.parseDouble(value);
                break;

            case "tt:elevation":
                stop.elevation = Double.parseDouble(value);
                break;

            case "tt:exitNumber":
                // Reset to 0 first, so any word not listed below leaves 0. Only the exact
                // spellings in the cases, capitalized or lowercase, are recognized.
                stop.exitOrdinal = 0;
                switch (value) {
                    case "First": // fallthrough
                    case "first":
                        stop.exitOrdinal = 1;
                        break;

                    case "Second": //fallthough
                    case "second":
                        stop.exitOrdinal = 2;
                        break;

                    case "Third": //fallthough
                    case "third":
                        stop.exitOrdinal = 3;
                        break;

                    case "Fourth": //fallthough
                    case "fourth":
                        stop.exitOrdinal = 4;
                        break;

                    case "Fifth": //fallthough
                    case "fifth":
                        stop.exitOrdinal = 5;
                        break;

                    case "Sixth": //fallthough
                    case "sixth":
                        stop.exitOrdinal = 6;
                        break;

                    case "Seventh": //fallthough
                    case "seventh":
                        stop.exitOrdinal = 7;
                        break;

                    case "Eight": //fallthough
                    case "eight":
                        stop.exitOrdinal = 8;
                        break;

                    case "Ninth": //fallthough
                    case "ninth":
                        stop.exitOrdinal = 9;
                        break;

                    case "Tenth": //fallthough
                    case "tenth":
                        stop.exitOrdinal = 10;
                        break;

                    case "Eleventh": //fallthough
                    case "eleventh":
                        stop.exitOrdinal = 11;
                        break;

                    case "Twelfth": //fallthough
                    case "twelfth":
                        stop.exitOrdinal = 12;
                        break;
                }
                break;
            case "tt:exitName":
                stop.exitName = value;
                break;

            case "tt:timeToDest":
                stop.timeToDest = Double.parseDouble(value);
                break;

            case "tt:distToDest":
                // Parsed as an int, so text like "12.5" throws.
                stop.distToDest = Integer.parseInt(value);
                break;

            case "tt:distances":
                // Values are appended in order: "1.5 2 3" adds 1.5, 2.0 and 3.0. Repeated elements
                // extend the same list.
                for (String part : value.split(" ")) {
                    route.distances.add(Double.parseDouble(part));
                }
                break;

            case "tt:durations":
                for (String part : value.split(" ")) {
                    route.durations.add(Double.parseDouble(part));
                }
                break;

            case "tt:elevations":
                for (String part : value.split(" ")) {
                    route.elevations.add(Double.parseDouble(part));
                }
                break;

            case "tt:speedsigns":
                for (String part : value.split(" ")) {
                    route.speedSigns.add(Integer.parseInt(part));
                }
                break;

            case "tt:targetName":
                stop.targetName = value;

                // Spaced forms are replaced first so a separator never gains doubled spaces.
                // Example: "A \ B\C" becomes "A / B\C", then "A / B / C".
                if (backslashPattern.matcher(value).matches()) {

                    // backslash separators become " / "
                    stop.targetName = stop.targetName.replace(" \\ ", " / ")
                            .replace(" \\", " / ")
                            .replace("\\ ", " / ")
                            .replace("\\", " / ").trim();
                }
                break;
        }
    }

    /**
     * Per-Document result. stops holds only placemarks still pending at their end. The lists other
     * than stops and points are filled by applyTagValue. stopLine stays null until a parsable
     * tt:StopLine is read.
     */
    public static class Route2 {
        public final List<Placemark> stops;
        public final List<LatLon> points;
        public final List<Double> distances;
        public final List<Double> durations;
        public final List<Double> elevations;
        public final List<Integer> speedSigns;
        public final List<String> regions;
        public Integer stopLine;

        public Route2() {
            stops = new ArrayList<>();
            points = new ArrayList<>();
            distances = new ArrayList<>();
            durations = new ArrayList<>();
            elevations = new ArrayList<>();
            speedSigns = new ArrayList<>();
            regions = new ArrayList<>();
            stopLine = null;
        }
    }
}
