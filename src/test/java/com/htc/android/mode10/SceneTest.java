/*
 * Checks that Scene's static setDirty and postEvent reach the registered callbacks only between
 * registerCallbacks and unregisterCallbacks. Calls made before and after that span must be dropped
 * without error.
 */
package com.htc.android.mode10;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SceneTest {

    @Test
    public void registeredCallbacksGetDirtyAndEventsUntilUnregistered() {
        List<String> calls = new ArrayList<>();
        Scene scene = new Scene() {
        };
        Scene.setDirty();
        Scene.postEvent(1, 0);

        scene.registerCallbacks(new Callbacks() {
            public void setDirty() {
                calls.add("dirty");
            }

            public void postEvent(int msgType, long arg) {
                calls.add(msgType + ":" + arg);
            }
        });
        Scene.setDirty();
        Scene.postEvent(0x1001, 5);
        scene.unregisterCallbacks();
        Scene.setDirty();
        Scene.postEvent(2, 0);

        // The callback writes msgType in decimal, so 0x1001 is recorded as 4097.
        assertEquals(List.of("dirty", "4097:5"), calls);
    }
}
