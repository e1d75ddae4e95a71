/*
 * Consumes API-callback messages: the message text is passed to CallbackHelperUtil.callbackHandler
 * with a second argument of 0, and the message is then acked. A null message is discarded at once,
 * and when the handler throws, the exception text decides between discard and deny and the final
 * ack is skipped.
 */
package kd.imc.sim.mq.consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.imc.bdm.common.openapi.CallbackResponseVo;
import kd.imc.bdm.common.util.CallbackHelperUtil;

/**
 * @Description API回调
 **/
public class ApiConsumer implements MessageConsumer {


    private static final Log LOGGER = LogFactory.getLog(ApiConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker ack) {
        if (message == null){
            ack.discard(messageId);
            return;
        }
        // doAck becomes true only in the catch block, so the finally block acks exactly when no
        // exception was thrown, whether or not the handler returned a response.
        boolean doAck = false;// 预前先不ack
        try {
            //处理 API回调
            String msgContent = message.toString();
            CallbackResponseVo resp = CallbackHelperUtil.callbackHandler(msgContent,0);
            if(resp!=null){
                return;
            }

        } catch (Exception e) {
            LOGGER.error("ApiConsumer Exception：",e);
            // Only an exception message containing SocketTimeoutException leads to a deny; a
            // message mentioning Connection, a null message and anything else are discarded.
            if (e.getMessage()!=null && e.getMessage().contains("Connection")){
                ack.discard(messageId);
            }else if (e.getMessage()!=null && e.getMessage().contains("SocketTimeoutException")){
                ack.deny(messageId);
            }else {
                ack.discard(messageId);
            }
            doAck = true;
        }finally {
            if(!doAck){
                ack.ack(messageId);
            }
        }



    }
}
