// Stand-in for the host platform class kd.bos.servicehelper.pushMessage.PushServiceHelper: pushes
// to the client; here every message is recorded in order in HostRecord as "push", then reaches the
// assistant page (AssistantPage).
package kd.bos.servicehelper.pushMessage;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.runner.AssistantPage;
import kd.bos.runner.HostRecord;

public final class PushServiceHelper {
    private PushServiceHelper() {
    }

    public static void push(PushMessage message) {
        if (message == null) {
            throw new IllegalArgumentException("push: no message");
        }
        HostRecord.record("push", message);
        AssistantPage.receive(message.getContent());
    }
}
