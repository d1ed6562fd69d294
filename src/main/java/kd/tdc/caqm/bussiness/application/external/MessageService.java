/*
 * Sends template messages about a business document to users, and queries or retracts them. Every
 * public send method funnels into send, and the variants differ only in how the recipient list is
 * built and whether action buttons are shown. The person-based variant first resolves the person's
 * enabled users through HrpiService.
 */
package kd.tdc.caqm.bussiness.application.external;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.servicehelper.message.MessageCenter;
import kd.tdc.caqm.bussiness.application.ServiceFactory;

/**
 * 消息服务：按单据和模板给用户发消息（消息中心 bos_message），查询与撤回消息
 */
public class MessageService {
    /**
     * Shared instance taken from ServiceFactory when this service is constructed.
     */
    private final HrpiService hrpiService = ServiceFactory.getService(HrpiService.class);

    /**
     * 给一个用户发带操作按钮的消息
     */
    public void sendTemplateMessage(long bizId, long userId, String entityNumber, String templateNumber) {
        send(bizId, Collections.singletonList(userId), entityNumber, templateNumber, true);
    }

    /**
     * 给多个用户发带操作按钮的消息
     */
    public void sendTemplateMessage(long bizId, List<Long> userIds, String entityNumber, String templateNumber) {
        send(bizId, userIds, entityNumber, templateNumber, true);
    }

    /**
     * 给多个用户发不带操作按钮的消息
     */
    public void sendTemplateMessageNoBtn(long bizId, List<Long> userIds, String entityNumber, String templateNumber) {
        send(bizId, userIds, entityNumber, templateNumber, false);
    }

    /**
     * 给一个用户发不带操作按钮的消息
     */
    public void sendTemplateMessageNoBtn(long bizId, Long userId, String entityNumber, String templateNumber) {
        send(bizId, Collections.singletonList(userId), entityNumber, templateNumber, false);
    }

    /**
     * 给人员的用户发带操作按钮的消息
     *
     * @param personId 人员id
     */
    public void sendTemplateMessageWithPersonId(long bizId, long personId, String formNumber, String templateNumber) {
        // A person with several enabled users gets the message on each of them.
        send(bizId, hrpiService.getUserIdFromPersonId(personId, "person"), formNumber, templateNumber, true);
    }

    /**
     * 这些单据仍未处理的消息
     *
     * @return 消息id，不为 null
     */
    public List<Long> queryMessageId(List<Long> bizIds, String entityNumber) {
        // The result is copied into a new list, so callers may modify it.
        return new ArrayList<>(MessageCenter.queryMessageIds(bizIds, entityNumber));
    }

    /**
     * 撤回消息
     */
    public void retractMessage(long msgId) {
        MessageCenter.retract(msgId);
    }

    /**
     * 发消息；没有接收人（空或 0）时不发
     */
    private void send(long bizId, List<Long> userIds, String entityNumber, String templateNumber, boolean withButtons) {
        // Cleans the recipients before sending: ids of 0 are dropped and duplicates are removed,
        // keeping first-seen order. For example, [5, 0, 5, 7] becomes [5, 7].
        List<Long> receivers = userIds.stream().filter(id -> id != 0L).distinct()
                .collect(Collectors.toList());
        // If no recipient remains, nothing is sent and no error is raised. So a person without an
        // enabled user simply receives nothing.
        if (!receivers.isEmpty()) {
            MessageCenter.send(bizId, entityNumber, templateNumber, receivers, withButtons);
        }
    }
}
