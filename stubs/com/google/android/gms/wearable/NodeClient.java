// Stand-in for Google Play services' wearable NodeClient (Play services is not on this machine):
// no watch is ever connected here.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;

public class NodeClient {
    NodeClient() {
    }

    /**
     * This is always empty; the SDK lists the nodes that are actually connected.
     */
    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(Collections.<Node>emptyList());
    }
}
