// Stand-in for the Places SDK's AutocompleteActivityMode (its service is not reachable here): how
// the autocomplete screen shows; the stand-in screen shows the same either way.
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    FULLSCREEN
}
