/*
 * Wraps a Runnable to carry the creating thread's trace id and RoundContext onto whichever thread
 * runs it. The constructor captures both at creation time. run copies the trace id into the
 * executing thread's RequestContext and binds it, then installs the RoundContext under its session
 * id before running the task. Each step is skipped when nothing was captured.
 */
package kd.ai.gai.core.thread;

import java.util.Optional;

import kd.ai.gai.core.flow.var.round.RoundContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.dataentity.utils.StringUtils;

public class SameTraceRunnable implements Runnable {
    private String traceId;
    private final Runnable r;
    private RoundContext roundContext;
    public SameTraceRunnable(Runnable r,RequestContext rc) {
        if (rc != null) {
            this.traceId = rc.getTraceId();
        }
        this.r = r;
        Optional<RoundContext> roundContextOptional = RoundContext.getFromCurrentThread();
        roundContextOptional.ifPresent(context -> roundContext = context);
    }

    @Override
    public void run() {
        if (StringUtils.isNotEmpty(this.traceId)) {
            RequestContext rc = RequestContext.get();
            rc.setTraceId(this.traceId);
            RequestContextThreadBinder.bind(rc);
        }
        if (roundContext != null) {
            RoundContext.setCurrentThreadContext(roundContext.getSessionId(), roundContext);
        }
        this.r.run();
    }
}
