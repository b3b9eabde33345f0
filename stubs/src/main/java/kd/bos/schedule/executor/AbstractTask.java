// Stand-in for the host platform's schedule task base class: the runner plays the scheduler.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private volatile boolean stop;
    private final List<Map<String, Object>> feedback = new ArrayList<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** Called by the scheduler to ask the task to stop; the task sees it in checkIsStop. */
    public void stop() {
        stop = true;
    }

    public boolean checkIsStop() {
        if (stop) {
            throw new IllegalStateException("task stopped");
        }
        return false;
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("customData", data);
        feedback.add(item);
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("progress", progress);
        item.put("desc", desc);
        item.put("customData", customData);
        feedback.add(item);
    }

    /** What the task reported, in order: read by the runner. */
    public List<Map<String, Object>> getFeedback() {
        return feedback;
    }
}
