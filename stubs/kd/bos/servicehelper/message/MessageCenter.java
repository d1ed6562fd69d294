// Stand-in of the host platform: the message centre, each message a record of store entity bos_message.
package kd.bos.servicehelper.message;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.store.EntityDao;

/**
 * Message fields: id, bizid, entitynumber, template, receivers (user ids joined by ","),
 * withbuttons ("1"/"0"), state ("sent", "retracted", "dismissed"), sendtime.
 */
public final class MessageCenter {
    public static final String ENTITY = "bos_message";
    private static final EntityDao DAO = new EntityDao(ENTITY);

    private MessageCenter() {
    }

    /** Sends one message to the users; returns its id. */
    public static long send(long bizId, String entityNumber, String templateNumber, List<Long> receiverUserIds,
                            boolean withButtons) {
        DynamicObject msg = DAO.newObject();
        msg.set("bizid", bizId);
        msg.set("entitynumber", entityNumber);
        msg.set("template", templateNumber);
        msg.set("receivers", receiverUserIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        msg.set("withbuttons", withButtons ? "1" : "0");
        msg.set("state", "sent");
        msg.set("sendtime", new Date());
        DAO.save(msg);
        return msg.getLong("id");
    }

    /** Ids of the messages still sent for those biz ids and that entity. */
    public static List<Long> queryMessageIds(List<Long> bizIds, String entityNumber) {
        return Arrays.stream(DAO.query("id", new QFilter("bizid", "in", bizIds),
                        new QFilter("entitynumber", "=", entityNumber), new QFilter("state", "=", "sent")))
                .map(m -> m.getLong("id")).collect(Collectors.toList());
    }

    public static void retract(long msgId) {
        DynamicObject msg = DAO.queryOne("id,state", msgId);
        msg.set("state", "retracted");
        DAO.save(msg);
    }

    /** Every sent message of that biz id, entity and template becomes dismissed. */
    public static void dismiss(long bizId, String entityNumber, String templateNumber) {
        DynamicObject[] msgs = DAO.query("id,state", new QFilter("bizid", "=", bizId),
                new QFilter("entitynumber", "=", entityNumber), new QFilter("template", "=", templateNumber),
                new QFilter("state", "=", "sent"));
        Arrays.stream(msgs).forEach(m -> m.set("state", "dismissed"));
        DAO.save(msgs);
    }
}
