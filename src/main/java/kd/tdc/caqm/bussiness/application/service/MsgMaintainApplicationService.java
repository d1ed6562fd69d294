/*
 * Marks a document's open messages of one template as handled in the platform message center.
 */
package kd.tdc.caqm.bussiness.application.service;

import kd.bos.servicehelper.message.MessageCenter;

/**
 * 消息维护服务：处理消息中心（bos_message）的待办
 */
public class MsgMaintainApplicationService {
    /**
     * 把单据该模板的未处理消息标为已处理
     */
    public void dismissingMsg(long bizId, String entityNumber, String templateNumber) {
        MessageCenter.dismiss(bizId, entityNumber, templateNumber);
    }
}
