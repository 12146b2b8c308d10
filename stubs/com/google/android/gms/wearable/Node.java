// Stand-in for Google Play services' wearable Node (Play services is not on this machine).
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
