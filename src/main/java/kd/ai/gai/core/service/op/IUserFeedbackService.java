/*
 * Reports a user's feedback action; create returns a new UserFeedbackServiceImpl on each call.
 */
package kd.ai.gai.core.service.op;

import kd.ai.gai.core.domain.op.UserFeedbackEventParams;

/**
 * 用户行为反馈（点赞、点踩、取消、正常结束、停止等）的上报。
 */
public interface IUserFeedbackService {

    /**
     * The feedback service of this module.
     */
    static IUserFeedbackService create() {
        return new UserFeedbackServiceImpl();
    }

    void reportUserFeedback(UserFeedbackEventParams userFeedbackEventParams);
}
