/*
 * Queues messages and sends them in arrival order through their Runnables, subject to cancellation
 * and the shared gate. Each push tries to send the head of the queue once, and processMessages
 * drains the rest, with only one thread draining at a time.
 */
package kd.ai.gai.core.flow.chat;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.gai.flow.flow.core.CancellationToken;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

abstract class MessagePusher {

    private static final Log logger = LogFactory.getLog(MessagePusher.class);

    private final CancellationToken cancellationToken;

    private final AtomicBoolean isProcessing = new AtomicBoolean(false);

    private final MessageGate messageGate;

    private final ConcurrentLinkedQueue<FlowMessage> queue = new ConcurrentLinkedQueue<>();

    protected MessagePusher(CancellationToken cancellationToken, MessageGate messageGate) {
        this.cancellationToken = cancellationToken;
        this.messageGate = messageGate;

    }

    public void pushMessage(FlowMessage message) {
        if (cancellationToken.isCancelled()) {
            return;
        }
        boolean added = this.queue.offer(message);
        if (added) {
            // 尝试发送一次
            this.sendOneMessage();
        }
    }

    public void processMessages() {
        this.sendMessages();
    }

    private boolean sendOneMessage() {
        if (cancellationToken.isCancelled()) {
            return false;
        }
        // A closed or stopped gate leaves the message queued for a later processMessages call.
        if (messageGate.isGateClosed()) {
            //消息门已关闭
            return false;
        }
        FlowMessage firstMessage = this.queue.poll();
        if (firstMessage == null) {
            return false;
        }
        if (firstMessage.getMessageType() == MessageType.ASK_USER) {
            // A refused ASK_USER message is added back at the tail of the queue, behind messages
            // pushed after it.
            if (!messageGate.tryAcquireGate()) {
                //等待信号量释放
                this.queue.offer(firstMessage);
                return false;
            }
        }
        // The message is already removed from the queue, so if the Runnable throws it is not
        // retried.
        firstMessage.getRunnable().run();
        return true;
    }

    private void sendMessages() {
        // Only the thread that flips the flag drains; other threads return at once and rely on it.
        if (!isProcessing.compareAndSet(false, true)) {
            return;
        }

        try {
            // Stops when the queue empties or a send is refused, such as after an ASK_USER message
            // takes the permit; sends are spaced 20 ms apart.
            while (!queue.isEmpty() && this.sendOneMessage()) {
                Thread.sleep(20);
            }

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            logger.error(String.format("flowId=%s,processMessages Exception!", cancellationToken.getFlowId()), ex);
            throw ex;
        } finally {
            isProcessing.set(false);
        }

    }

}
