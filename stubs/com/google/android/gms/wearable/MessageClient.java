// Stand-in for Google Play services' wearable MessageClient (Play services is not on this
// machine): with no connected node, a message has nowhere to go and fails.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class MessageClient {
    MessageClient() {
    }

    /**
     * This always fails, whatever the node, path or data; the SDK delivers to a connected node.
     */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        return Tasks.forException(new ApiException(new Status(4000, "TARGET_NODE_NOT_CONNECTED")));
    }
}
