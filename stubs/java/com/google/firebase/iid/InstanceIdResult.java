// Stand-in for Firebase Instance ID (not served by any registry): an instance id and its token.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getId();

    String getToken();
}
